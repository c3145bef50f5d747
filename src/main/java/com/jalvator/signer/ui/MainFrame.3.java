package com.jalvator.signer.ui;
import com.jalvator.signer.license.LicenseStatus;
import com.jalvator.signer.remote.RemoteSignService;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.RuntimeInfo;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Main application window — dark aesthetic.
 */
@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    // ── Palette ───────────────────────────────────────────────────────────────
    static Color BG_BASE        = new Color(0x0E0F11);
    static Color BG_SURFACE     = new Color(0x16181D);
    static Color BG_ELEVATED    = new Color(0x1E2129);
    static Color BORDER_COLOR   = new Color(0x2A2D35);
    static Color ACCENT_CYAN    = new Color(0x00D4FF);
    static Color ACCENT_GREEN   = new Color(0x00E676);
    static Color ACCENT_AMBER   = new Color(0xFFB300);

    static Color TEXT_PRIMARY   = new Color(0xECEFF4);
    static Color TEXT_SECONDARY = new Color(0x7A8394);
    static Color TEXT_DIM       = new Color(0x4A5060);
    static Color SERIT          = new Color(0x1A1D23);   // seritli satir zemini (BG_SURFACE'e yakin)

    static Color LOG_METIN      = new Color(0x4AE3B5);   // günlük kaydı metni

    static Color SECIM_ZEMIN    = new Color(0x2000D4FF, true); // saydam cyan - tablo/liste secimi

    // ── Typography ────────────────────────────────────────────────────────────
    static final Font FONT_MONO_SM;
    static final Font FONT_UI;
    static final Font FONT_LABEL;

    // ── State ─────────────────────────────────────────────────────────────────
    private final RemoteSignService remoteSignService;

    private JLabel guncellemeEtiketi;
    /** Durum çubuğundaki uzaktan-imza göstergesi. */
    private JLabel remoteStatusLabel;

    private final JTable   table;

    private final JTextArea logArea;

    // ── Status bar ────────────────────────────────────────────────────────────
    private JLabel statusDot;
    private JLabel statusLabel;
    /** Durum çubuğundaki lisans göstergesi — {@link #lisansGostergesiniGuncelle()} ile dolar. */
    private JLabel lisansEtiketi;
    /** Durum çubuğundaki tema değiştirme ikonu. */
    private JComponent temaIkonu;

    /** Kayıt diyaloğunun sonucu: seçilen dosya (iptalde null) ve yerel pencerenin üzerine yazmayı sorup sormadığı. */
    private record KayitSecimi(File dosya, boolean yerelPencereSordu) {}

    /**
     * Asks for the target and confirms any overwrite on the calling thread, then builds and writes
     * the same zip that the upload uses.
     */
    private void saveLogArchive(File logFile, List<File> eskiler) {
        // The name has second resolution, so two saves within the same second propose the same
        // file name.
        String ulid = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        KayitSecimi secim = dosyaKaydet("Günlük Arşivini Kaydet", "Ornek_Uygulama-log-" + ulid + ".zip");
        // A null file means the dialog was cancelled, and the method returns without logging
        // anything.
        if (secim.dosya() == null) return;   // diyalog iptal edildi — hata göstermiyoruz

        File hedef = secim.dosya();
        boolean adDegisti = false;
        // Uzantı .zip değilse eklenir.
        if (!hedef.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            hedef = new File(hedef.getParentFile(), hedef.getName() + ".zip");
            adDegisti = true;
        }
        // Yerel pencere üzerine yazmayı zaten sorduysa ve ad değişmediyse tekrar sorulmaz.
        boolean yerelSormusSayilir = secim.yerelPencereSordu() && !adDegisti;
        if (hedef.exists() && !yerelSormusSayilir) {
            boolean overwrite = showConfirmDlg("Dosya Zaten Var", ACCENT_AMBER,
                    "Üzerine Yaz",
                    "Seçtiğiniz dosya zaten var ve üzerine yazılırsa mevcut içeriği KAYBOLUR:",
                    "",
                    hedef.getAbsolutePath(),
                    "",
                    "Devam etmek istiyor musunuz?");
            if (!overwrite) {
                logToArea("Günlük arşivi kaydedilmedi (üzerine yazma iptal edildi).");
                return;
            }
        }
        // The target is copied into an unmodified local because the lambda below cannot capture
        // the reassigned hedef.
        File dosya = hedef;
        // Zipping and writing run off the event thread so the window stays responsive. Dialogs are
        // pushed back onto it with invokeLater.
        new Thread(() -> {
            try {
                logToArea("Günlük arşivi hazırlanıyor...");
                byte[] zipBytes = zipLogFile(logFile, eskiler);
                // With no open options, Files.write creates the file or truncates an existing one.
                // This is why overwrite was confirmed above.
                Files.write(dosya.toPath(), zipBytes);
                // The file count is the current log plus each entry of eskiler.
                log.info("Günlük arşivi diske kaydedildi: {} dosya, {} byte (ZIP)",
                        1 + eskiler.size(), zipBytes.length);
                logToArea("Günlük arşivi kaydedildi: " + dosya.getAbsolutePath());
                setStatus("Günlük kaydedildi ✓", true);
                SwingUtilities.invokeLater(() -> showInfoDlg("Kaydedildi",
                        "Günlük arşivi şu dosyaya yazıldı: " + dosya.getAbsolutePath(), ACCENT_GREEN));
            } catch (Exception ex) {
                // Only the masked reason reaches the log area and the dialog. The full exception
                // goes to the application log on the next lines.
                String neden = com.jalvator.signer.runtime.PiiMask.istisna(ex);
                logError("Günlük arşivi kaydedilemedi: " + neden);
                log.error("SaveLog Error", ex);
                setStatus("Kayıt hatası", false);
                SwingUtilities.invokeLater(() -> showErrDlg("Kaydedilemedi",
                        "Günlük arşivi şu dosyaya yazılamadı: " + dosya.getAbsolutePath()
                        + " — " + neden));
            }
        }).start();
    }

    /**
     * Zipping and the HTTP round trip block the calling thread; nothing here moves the work
     * elsewhere. Success is reported with a dialog, while failures only update the log area and
     * status bar.
     */
    private void uploadLogArchive(File logFile, String targetUrl, String recipient, String subjectId, List<File> eskiler) {
        try {
            logToArea("Log dosyası hazırlanıyor...");
            setStatus("Log gönderiliyor...", true);

            // Dosyaları ZIP olarak sıkıştır (eski günlükler dahil — kaydet ile aynı paket)
            byte[] zipBytes = zipLogFile(logFile, eskiler);
            // Base64 grows the payload by a third, so a 3000-byte zip becomes 4000 characters
            // inside the JSON body.
            String base64Zip = Base64.getEncoder().encodeToString(zipBytes);

            log.info("Log sıkıştırıldı: {} dosya, {} byte (ZIP)", 1 + eskiler.size(), zipBytes.length);

            // The recipient and subject are escaped. The Base64 text needs no escaping because its
            // alphabet holds no quote, backslash or control character.
            String jsonPayload = String.format("""
                {
                  "email": "%s",
                  "subject": "Dsigner Log - %s",
                  "body": "Kullanıcı onayıyla gönderilen uygulama hata günlüğü.",
                  "attachmentBase64": "%s"
                }
                """, jsonEscape(recipient), jsonEscape(subjectId), base64Zip);

            URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "*/*");
            // The connect limit is 15 s and the read limit is 30 s, so a stalled server fails the
            // upload instead of hanging it.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            log.info("Log Send HTTP Status: {}", responseCode);

            // Only 200 and 201 count as delivered. Every other status, including other 2xx codes,
            // is reported as a server error.
            if (responseCode == 200 || responseCode == 201) {
                logToArea("Log dosyası başarıyla destek birimine iletildi.");
                setStatus("Log gönderildi ✓", true);
                SwingUtilities.invokeLater(() -> showInfoDlg("Başarılı", "Sistem logları başarıyla destek birimine gönderildi.", ACCENT_GREEN));
            } else {
                logError("Log gönderilemedi. Sunucu hatası: HTTP " + responseCode);
                setStatus("Gönderim hatası", false);
            }
        } catch (Exception ex) {
            logError("Log gönderme sırasında kritik hata: " + ex.getMessage());
            log.error("SendLog Error", ex);
            setStatus("Kritik hata", false);
        }
    }

    /**
     * Backslashes are doubled first so the backslashes added before quotes are not doubled again.
     * Null becomes an empty string, CR is dropped and LF becomes a space, so "a\r\nb" yields "a
     * b".
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", " ");
    }

    // ── UI builders ───────────────────────────────────────────────────────────

    private JPanel buildCenter() {
        JPanel center = new JPanel(new GridBagLayout());
        center.setBackground(BG_BASE);
        center.setBorder(new EmptyBorder(16, 16, 8, 16));

        // One constraints object is reused for all four rows. Each field keeps its value until
        // reassigned, so row 1 inherits the 12 px bottom inset set for row 0.
        GridBagConstraints g = new GridBagConstraints();
        g.fill    = GridBagConstraints.BOTH;
        g.weightx = 1;
        g.gridx   = 0;

        // Card table
        g.insets = new Insets(0, 0, 12, 0);
        g.gridy  = 0;
        g.weighty = 0;
        center.add(sectionLabel("BAĞLI AKILLI KARTLAR"), g);

        g.gridy   = 1;
        // Label rows have weight 0 and keep their natural height. Extra height is split 0.38 to
        // the table and 0.62 to the log.
        g.weighty = 0.38;
        center.add(buildTablePanel(), g);

        // Log
        g.gridy   = 2;
        g.weighty = 0;
        g.insets  = new Insets(4, 0, 8, 0);
        center.add(sectionLabel("İŞLEM KAYITLARI"), g);

        g.gridy   = 3;
        g.weighty = 0.62;
        g.insets  = new Insets(0, 0, 0, 0);
        center.add(buildLogPanel(), g);

        return center;
    }

    private JLabel sectionLabel(String t) {
        JLabel l = new JLabel(t);
        l.setFont(FONT_LABEL);
        l.setForeground(TEXT_DIM);
        l.setBorder(new EmptyBorder(0, 4, 4, 0));
        return l;
    }

    private JScrollPane buildTablePanel() {
        table.setBackground(BG_ELEVATED);
        table.setForeground(TEXT_PRIMARY);
        table.setFont(FONT_MONO_SM);
        table.setRowHeight(34);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionBackground(SECIM_ZEMIN);
        table.setSelectionForeground(TEXT_PRIMARY);
        table.setFillsViewportHeight(true);
        table.setBorder(BorderFactory.createEmptyBorder());

        // This replaces the renderer only for columns that fall back to Object. Columns whose
        // class has its own default renderer keep that renderer.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                // The super call sets the cell text and default colours first, so the overrides
                // below must come after it.
                super.getTableCellRendererComponent(t, v, sel, foc, row, col);
                setBorder(new EmptyBorder(0, 12, 0, 12));
                setFont(FONT_MONO_SM);
                if (sel) {
                    setBackground(SECIM_ZEMIN);
                    setForeground(ACCENT_CYAN);
                } else {
                    // Stripes follow the view row index. Column 0 is cyan, column 1 uses the
                    // primary text colour and all later columns use the secondary one.
                    setBackground(row % 2 == 0 ? BG_ELEVATED : SERIT);
                    setForeground(col == 0 ? ACCENT_CYAN : col == 1 ? TEXT_PRIMARY : TEXT_SECONDARY);
                }
                return this;
            }
        });

        JTableHeader h = table.getTableHeader();
        h.setBackground(BG_SURFACE);
        h.setForeground(TEXT_DIM);
        h.setFont(FONT_LABEL);
        h.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        h.setPreferredSize(new Dimension(0, 32));
        h.setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                super.getTableCellRendererComponent(t, v, sel, foc, row, col);
                setBackground(BG_SURFACE);
                setForeground(TEXT_DIM);
                setFont(FONT_LABEL);
                setBorder(new EmptyBorder(0, 12, 0, 12));
                setHorizontalAlignment(SwingConstants.LEFT);
                return this;
            }
        });

        JScrollPane sc = new JScrollPane(table);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.setBackground(BG_ELEVATED);
        sc.getViewport().setBackground(BG_ELEVATED);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getHorizontalScrollBar().setUI(new DarkScrollBarUI());
        return sc;
    }

    private JScrollPane buildLogPanel() {
        logArea.setEditable(false);
        logArea.setBackground(BG_SURFACE);
        logArea.setForeground(LOG_METIN);
        logArea.setFont(FONT_MONO_SM);
        logArea.setCaretColor(ACCENT_CYAN);
        logArea.setBorder(new EmptyBorder(10, 14, 10, 14));
        logArea.setLineWrap(true);
        // Wrapping at characters rather than words lets long unbroken tokens such as paths wrap
        // inside the area.
        logArea.setWrapStyleWord(false);

        JScrollPane sc = new JScrollPane(logArea);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.setBackground(BG_SURFACE);
        sc.getViewport().setBackground(BG_SURFACE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        return sc;
    }

    /** Durum çubuğundaki ilk bölüm: REST sunucusunun açık olduğunu (ve çalıştığı portu) gösterir. */
    private static String restApiStatusText() {
        // Before RuntimeInfo is initialized the port shows as "?". The text is computed only when
        // the bar is built.
        String port = RuntimeInfo.isInitialized() ? String.valueOf(RuntimeInfo.getPort()) : "?";
        return "REST API çalışıyor — port " + port;
    }

    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_SURFACE);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
        bar.setPreferredSize(new Dimension(0, 28));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        left.setOpaque(false);
        // The 28 px strut matches the bar height, so FlowLayout centres the labels vertically.
        left.add(Box.createVerticalStrut(28));

        statusDot = new JLabel("●");
        statusDot.setFont(FONT_UI.deriveFont(10f));
        statusDot.setForeground(ACCENT_GREEN);

        statusLabel = new JLabel(restApiStatusText());
        statusLabel.setFont(FONT_MONO_SM);
        statusLabel.setForeground(TEXT_DIM);

        left.add(statusDot);
        left.add(statusLabel);

        // "Yeni sürüm hazır — yeniden başlatın" — başta gizli; tıklayınca kurulumu başlatır.
        guncellemeEtiketi = new JLabel("Yeni sürüm hazır — yeniden başlatın");
        guncellemeEtiketi.setFont(FONT_MONO_SM);
        guncellemeEtiketi.setForeground(ACCENT_AMBER);
        guncellemeEtiketi.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        guncellemeEtiketi.setToolTipText("Yeni sürüm indirildi. Kurmak için tıklayın; uygulama kapanıp yeniden açılacak.");
        guncellemeEtiketi.setVisible(false);
        guncellemeEtiketi.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                guncellemeIcinYenidenBaslat(false);
            }
        });
        left.add(guncellemeEtiketi);

        // Lisans durumu — lisans değiştiğinde gösterge tazelenir.
        lisansEtiketi = new JLabel();
        lisansEtiketi.setFont(FONT_MONO_SM);
        lisansEtiketi.setBorder(new EmptyBorder(0, 12, 0, 0));
        // The label is filled once now. Later license changes may be reported from any thread, so
        // the refresh is moved onto the event thread.
        lisansGostergesiniGuncelle();
        com.jalvator.signer.license.LicenseStatus.dinle(
                () -> SwingUtilities.invokeLater(this::lisansGostergesiniGuncelle));
        left.add(lisansEtiketi);

        // Uzaktan-imza göstergesi — tıklayınca önizleme / oturumu kapatma / ayarlar menüsü açılır.
        remoteStatusLabel = new JLabel("");
        remoteStatusLabel.setFont(FONT_MONO_SM);
        remoteStatusLabel.setForeground(TEXT_DIM);
        remoteStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        remoteStatusLabel.setBorder(new EmptyBorder(0, 12, 0, 12));
        remoteStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        remoteStatusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Optional<String> onizleme = remoteSignService.sonOnizlemeAdresi();
                boolean oturumAcik = remoteSignService.imzaOturumu().isPresent();
                // Menüde gösterilecek bir şey yoksa doğrudan ayarlar açılır.
                if (onizleme.isEmpty() && !oturumAcik) {
                    RemoteSignSettingsDialog.show(MainFrame.this, remoteSignService);
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                if (onizleme.isPresent()) {
                    JMenuItem ac = new JMenuItem("Son belgeyi önizle: "
                            + remoteSignService.sonBelgeAdi().orElse(""));
                    // The get() call cannot fail because this item is added only when the preview
                    // is present.
                    ac.addActionListener(a -> onizlemeAc(onizleme.get()));
                    menu.add(ac);
                }
                if (oturumAcik) {
                    JMenuItem kapat = new JMenuItem("İmza oturumunu kapat (PIN unutulsun)");
                    kapat.addActionListener(a -> remoteSignService.imzaOturumunuKapat());
                    menu.add(kapat);
                }
                JMenuItem ayarlar = new JMenuItem("Uzaktan İmza Ayarları…");
                ayarlar.addActionListener(a -> RemoteSignSettingsDialog.show(MainFrame.this, remoteSignService));
                menu.add(ayarlar);
                // The popup opens at the click point, in the label's coordinates.
                menu.show(remoteStatusLabel, e.getX(), e.getY());
            }
        });

        // Sürüm — tıklayınca sürüm geçmişini açar
        JLabel ver = new JLabel("v" + SurumGecmisi.guncelSurum());
        ver.setFont(FONT_MONO_SM);
        ver.setForeground(TEXT_DIM);
        ver.setBorder(new EmptyBorder(0, 0, 0, 14));
        ver.setToolTipText("Sürüm geçmişi — bu sürümde ve öncekilerde ne değişti");
        ver.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ver.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e)  { surumGecmisiPenceresi(); }
            @Override public void mouseEntered(MouseEvent e)  { ver.setForeground(ACCENT_CYAN); }
            @Override public void mouseExited(MouseEvent e)   { ver.setForeground(TEXT_DIM); }
        });

        // Sağ taraf: tema ikonu + sürüm
        JPanel sag = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        sag.setOpaque(false);
        temaIkonu = buildTemaIkonu();
        sag.add(temaIkonu);
        sag.add(ver);

        bar.add(left,  BorderLayout.WEST);
        bar.add(remoteStatusLabel, BorderLayout.CENTER);
        bar.add(sag, BorderLayout.EAST);
        // Uzaktan imza göstergesini başlat.
        baslatUzaktanImzaGostergesi();
        return bar;
    }

    /**
     * Tema değiştirme ikonu: sıradaki tema açıksa güneş, koyuysa hilal çizer;
     * fare üzerindeyken vurgu rengine geçer, tıklayınca temayı değiştirir.
     */
    private JComponent buildTemaIkonu() {
        JComponent ikon = new JComponent() {
            private boolean uzerinde = false;
            {
                setPreferredSize(new Dimension(18, 18));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e)  { temayiDegistir(); }
                    @Override public void mouseEntered(MouseEvent e)  { uzerinde = true;  repaint(); }
                    @Override public void mouseExited(MouseEvent e)   { uzerinde = false; repaint(); }
                });
            }
            @Override protected void paintComponent(Graphics g) {
                // Drawing uses a copy so the antialiasing hint and stroke do not leak into the
                // caller's Graphics. The copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(uzerinde ? ACCENT_CYAN : TEXT_DIM);
                // The centre comes from the width alone, which assumes the 18×18 square set above.
                float m = getWidth() / 2f;
                if (Tema.digeri() == Tema.ACIK) {
                    // Sıradaki tema açık → güneş çiz.
                    g2.fill(new Ellipse2D.Float(m - 3.2f, m - 3.2f, 6.4f, 6.4f));
                    g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4.0;
                        float c = (float) Math.cos(a), s = (float) Math.sin(a);
                        g2.draw(new Line2D.Float(m + c * 5.4f, m + s * 5.4f, m + c * 7.4f, m + s * 7.4f));
                    }
                } else {
                    // Sıradaki tema koyu → hilal çiz.
                    Area hilal = new Area(new Ellipse2D.Float(m - 6f, m - 6f, 12f, 12f));
                    hilal.subtract(new Area(new Ellipse2D.Float(m - 2.6f, m - 8.4f, 12f, 12f)));
                    g2.fill(hilal);
                }
                g2.dispose();
            }
        };
        // The tooltip is fixed when the icon is built, while the drawn symbol is re-evaluated on
        // every paint.
        ikon.setToolTipText(temaIpucu());
        return ikon;
    }

    /** Tema ikonunun ipucu metni. */
    private static String temaIpucu() {
        // digeri() is the theme a click would switch to, so ACIK here means the current theme is
        // dark.
        return Tema.digeri() == Tema.ACIK ? "Açık temaya geç (şu an koyu tema)"
                                          : "Koyu temaya geç (şu an açık tema)";
    }
}
