package com.jalvator.signer.ui;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.license.LicenseStatus;
import com.jalvator.signer.remote.RemoteSignService;
import com.jalvator.signer.services.ESignatureService;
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
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    // ── Palette (dark) ───────────────────────────────────────────────────────
    static       Color BG_SURFACE    = new Color(0x16181D);
    static       Color BG_ELEVATED   = new Color(0x1E2129);
    static       Color BORDER_COLOR  = new Color(0x2A2D35);
    static       Color ACCENT_GREEN  = new Color(0x00E676);
    static       Color ACCENT_AMBER  = new Color(0xFFB300);
    static       Color ACCENT_RED    = new Color(0xFF4C4C);
    static       Color TEXT_PRIMARY   = new Color(0xECEFF4);
    static       Color TEXT_SECONDARY = new Color(0x7A8394);
    static       Color TEXT_DIM       = new Color(0x4A5060);

    // Fonts
    static final Font FONT_MONO;
    static final Font FONT_UI;
    static final Font FONT_UI_BOLD;
    static final Font FONT_TITLE;

    private final ESignatureService signatureService;
    private final RemoteSignService remoteSignService;

    // ── UI State ─────────────────────────────────────────────────────────────
    /** Uzaktan imza göstergesi — durum renk/metin değiştirir. */
    private JLabel remoteStatusLabel;

    public  final DefaultTableModel tableModel;
    private final JTextArea         logArea;
    public  List<CertificateModel>  currentCerts;
    private JLabel      statusDot;
    private JLabel      statusLabel;
    private JLabel      lisansEtiketi;
    // Tema düğmesi — her tema değişiminde ipucu ve simge yeniden çizilsin diye referans tutuluyor (temayiDegistir).
    private JComponent  temaIkonu;
    private TrayIcon    trayIcon;

    private boolean uzaktanImzaUyarisiGosterildi = false;
    private boolean imzaYarimUyarisiGosterildi = false;

    /** Önizleme adresini tarayıcıda açar; açılamazsa adresi bir bilgi diyaloğunda gösterir. */
    private void onizlemeAc(String adres) {
        try {
            // The unsupported case is thrown so it ends up in the same fallback as a bad URI or a
            // failed browse: the address is shown for manual opening.
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Bu ortamda tarayıcı açılamıyor");
            }
            java.awt.Desktop.getDesktop().browse(new java.net.URI(adres));
        } catch (Exception e) {
            log.warn("ÖNİZLEME — tarayıcı açılamadı: {}", e.getMessage());
            showInfoDlg("Belge Önizleme",
                    "Tarayıcı kendiliğinden açılamadı. Adresi elle açın:\n\n" + adres,
                    ACCENT_AMBER);
        }
    }

    /** Uzaktan imza durum göstergesini başlatır ve 3 sn'de bir tazeler. */
    private void baslatUzaktanImzaGostergesi() {
        // Both timers fire on the event dispatch thread, so this refresh can touch the label
        // directly. Each call starts another repeating 3 s timer that is never stopped, so call
        // this method once.
        Runnable tazele = () -> {
            RemoteSignService.Durum d = remoteSignService.durum();
            String metin = (d == RemoteSignService.Durum.KAPALI)
                    ? "" : remoteSignService.durumMetni();  // KAPALI'da rozet boş
            remoteStatusLabel.setText(metin);
            // Tooltip precedence: an open signing session first, then the last document name, else
            // no tooltip.
            String ipucu = remoteSignService.imzaOturumu()
                    .map(g -> "İmza oturumu açık: " + g.atilDk()
                            + " dk imza atılmazsa ya da en geç "
                            + g.bitis().format(DateTimeFormatter.ofPattern("HH:mm"))
                            + "'de kapanır. Kapatmak için tıklayın.").orElse(null);
            remoteStatusLabel.setToolTipText(ipucu != null ? ipucu
                    : remoteSignService.sonBelgeAdi().map(ad -> "Son belge: " + ad).orElse(null));
            // This switch expression has no default, so adding a Durum constant will not compile
            // until it gets a colour here.
            remoteStatusLabel.setForeground(switch (d) {
                case CALISIYOR -> ACCENT_GREEN;
                case HATA -> ACCENT_RED;
                case SIFRE_BEKLENIYOR -> ACCENT_AMBER;
                case KAPALI -> TEXT_DIM;
            });
            // İmza yarıda kaldıysa göstergeyi kırmızıya çevir ve yalnız bir kez tepsi bildirimi göster
            final java.util.Optional<String> imzaUyarisi = remoteSignService.imzalanamayanUyarisi();
            // This runs after the normal colour and tooltip are set, so an unfinished-signature
            // warning overrides both on every tick.
            if (imzaUyarisi.isPresent()) {
                remoteStatusLabel.setForeground(ACCENT_RED);  // dikkat çeksin
                remoteStatusLabel.setToolTipText(imzaUyarisi.get());
                // The flag is set only when the tray notification is actually shown. With no tray
                // icon it stays false, so the notification can still appear once a tray icon
                // exists.
                if (!imzaYarimUyarisiGosterildi && trayIcon != null) {
                    TepsiBildirimi.goster("İmza yarıda kaldı", imzaUyarisi.get(),
                            true, this::getBackFromTray);
                    imzaYarimUyarisiGosterildi = true;
                }
            } else {
                // Clearing the flag once the warning is gone means the next interruption gets its
                // own notification.
                imzaYarimUyarisiGosterildi = false;  // imza toparlandı, yeni kesinti yeniden bildirilir
            }
        };
        tazele.run();
        new javax.swing.Timer(3000, e -> tazele.run()).start();

        // 2 sn sonra bir kez: İBYS şifresi bekleniyorsa yoklama başlatılamadığını bildir
        new javax.swing.Timer(2000, e -> {
            if (remoteSignService.durum() != RemoteSignService.Durum.SIFRE_BEKLENIYOR) return;
            log.info("UZAKTAN-IMZA — İBYS şifresi bekleniyor; yoklama başlatılamadı");
            if (!uzaktanImzaUyarisiGosterildi && trayIcon != null) {
                TepsiBildirimi.goster("Uzaktan imza başlatılamadı",
                        "Norvia İBYS şifresi girilmediği için kuyruk yoklanmıyor ve " +
                                "reçeteler imzalanmıyor. Araçlar → Uzaktan İmza " +
                                "Ayarları'ndan şifreyi girin.", true,
                        this::getBackFromTray);
                uzaktanImzaUyarisiGosterildi = true;
            }
        }) {{ setRepeats(false); }}.start();
    }

    static JButton buildIconButton(String label, Color accent, ActionListener action) {
        JButton btn = new JButton(label) {
            private boolean hov = false;
            { addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hov = true;  repaint(); }
                public void mouseExited(MouseEvent e)  { hov = false; repaint(); }
            }); }
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Hover: soluk accent arka plan ve ince accent çerçeve
                Color accentŞimdi = getForeground();
                // Alpha 28 gives a faint hover fill. When not hovered, the fill is fully
                // transparent.
                Color bg = hov
                        ? new Color(accentŞimdi.getRed(), accentŞimdi.getGreen(), accentŞimdi.getBlue(), 28)
                        : new Color(0, 0, 0, 0);
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
                if (hov) {
                    g2.setColor(new Color(accentŞimdi.getRed(), accentŞimdi.getGreen(), accentŞimdi.getBlue(), 80));
                    g2.setStroke(new BasicStroke(1f));
                    // The half-pixel offset and the size reduced by 1 keep the 1 px stroke inside
                    // the component bounds, so no edge is clipped.
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth()-1, getHeight()-1, 6, 6));
                }
                g2.dispose();
                // Content area filling is off, so the superclass paints only the label over the
                // custom background.
                super.paintComponent(g);
            }
        };
        btn.setFont(FONT_UI.deriveFont(12f));
        btn.setForeground(accent.equals(TEXT_SECONDARY) ? TEXT_SECONDARY : accent);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(0, 12, 0, 12));
        dugmeOlcusunuTazele(btn);  // genişlik etikete göre ayarlansın
        btn.addActionListener(action);
        return btn;
    }

    /** Tercih edilen boyutu sıfırlayıp etikete göre yeniden hesaplar: +6 px genişlik, 30 px yükseklik. */
    static void dugmeOlcusunuTazele(JButton b) {
        // Clearing the fixed size first makes getPreferredSize() measure the label again. Without
        // it, each call would add another 6 px to the previous result. Example: a label measuring
        // 80 px gives 86 × 30.
        b.setPreferredSize(null);
        b.setPreferredSize(new Dimension(b.getPreferredSize().width + 6, 30));
    }

    /** Açık ⇄ koyu tema geçişi; tema düğmesinin ipucunu ve simgesini tazeler. */
    private void temayiDegistir() {
        // Tema.digeri() gives the other theme, so each call toggles between light and dark.
        Tema.uygula(Tema.digeri());
        if (temaIkonu != null) {
            temaIkonu.setToolTipText(temaIpucu());
            temaIkonu.repaint();  // simge yenilensin
        }
        // The whole frame is repainted so the other components pick up the new theme colours.
        repaint();
        log.info("Tema değiştirildi: {}", Tema.simdiki().ad());
    }

    public void logToArea(String msg) {
        SwingUtilities.invokeLater(() -> {
            // The timestamp is taken when the update runs on the event dispatch thread, not when
            // this method is called. This method can be called from any thread.
            String t = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            logArea.append("[" + t + "]  " + msg + "\n");
            // Moving the caret to the end keeps the log scrolled to the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    public void logError(String msg) {
        SwingUtilities.invokeLater(() -> {
            String t = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            // Same as logToArea, with an error marker after the timestamp.
            logArea.append("[" + t + "] ❌ " + msg + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    public void setStatus(String msg, boolean ok) {
        // Posted to the event dispatch thread, so worker threads can call this.
        SwingUtilities.invokeLater(() -> {
            statusDot.setForeground(ok ? ACCENT_GREEN : ACCENT_RED);
            statusLabel.setText(msg);
        });
    }

    // ── License status display ────────────────────────────────────────────────
    private void lisansGostergesiniGuncelle() {
        switch (LicenseStatus.kaynak()) {
            case BEKLIYOR -> {
                lisansEtiketi.setText("Lisans bekleniyor...");
                lisansEtiketi.setForeground(ACCENT_AMBER);
                lisansEtiketi.setToolTipText("Norvia İBYS doğrulaması henüz yapılmadı. Araçlar → "
                        + "Norvia İBYS Girişi ile doğrulayabilirsiniz; webİSG'deki reçete penceresinden "
                        + "Cihaz Kontrolü çalıştırıldığında da sağlanır. İmzalama bu arada ÇALIŞMAYA DEVAM EDER.");
                lisansEtiketi.setVisible(true);
            }
            case IBYS -> {
                lisansEtiketi.setText("Lisans ✓");
                lisansEtiketi.setForeground(TEXT_DIM);
                lisansEtiketi.setToolTipText("Norvia İBYS doğrulaması bugün için yapıldı.");
                lisansEtiketi.setVisible(true);
            }
            case KOKEN -> {
                lisansEtiketi.setText("Lisans ✓ (webİSG)");
                lisansEtiketi.setForeground(TEXT_DIM);
                lisansEtiketi.setToolTipText("Güvenilen webİSG adresinden lisans kaydı alındı "
                        + "(Cihaz Kontrolü); lisans bugün için sağlanmış sayılıyor.");
                lisansEtiketi.setVisible(true);
            }
            case KAPALI -> lisansEtiketi.setVisible(false);
            // Any other source leaves the label's text, colour and visibility as they were.
            default -> { }
        }
    }

    // ── Custom Dark Dialog ────────────────────────────────────────────────────

    /**
     * Generic dark-styled modal dialog. Callers set the content with
     * {@link #setContent} and add buttons with {@link #addFooterButton} before showing.
     */
    private class DarkDialog extends JDialog {
        private final JPanel contentSlot;
        private final JPanel footer;

        DarkDialog(String title, int w, int h) {
            super(MainFrame.this, title, true);
            setUndecorated(true);
            setSize(w, h);
            // This runs after setSize so the dialog is centred using its final dimensions.
            setLocationRelativeTo(MainFrame.this);
            // A translucent background is only allowed on an undecorated window, so this must stay
            // after setUndecorated(true). Together they let the root panel paint rounded corners
            // with no frame behind them.
            setBackground(new Color(0, 0, 0, 0));

            // ── Root panel (rounded background + border) ─────────────────────
            JPanel root = new JPanel(new BorderLayout()) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(BG_SURFACE);
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                    // border outline
                    g2.setColor(BORDER_COLOR);
                    g2.setStroke(new BasicStroke(1f));
                    // The outline is inset by half a pixel so the 1 px border stays fully inside
                    // the rounded panel.
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth()-1, getHeight()-1, 12, 12));
                    g2.dispose();
                }
            };
            root.setOpaque(false);

            // ── Title bar (drag + close button) ─────────────────────────────
            JPanel titleBar = new JPanel(new BorderLayout());
            titleBar.setOpaque(false);
            titleBar.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                    new EmptyBorder(0, 18, 0, 8)));
            titleBar.setPreferredSize(new Dimension(0, 46));

            JLabel titleLbl = new JLabel(title);
            titleLbl.setFont(FONT_UI_BOLD);
            titleLbl.setForeground(TEXT_PRIMARY);

            // The hover fill uses the red accent at alpha 45. The normal state paints only the
            // glyph.
            JButton xBtn = new JButton("×") {
                private boolean hov = false;
                { addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e){hov=true;repaint();}
                    public void mouseExited(MouseEvent e) {hov=false;repaint();}
                });}
                protected void paintComponent(Graphics g){
                    if(hov){
                        Graphics2D g2=(Graphics2D)g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(new Color(ACCENT_RED.getRed(),ACCENT_RED.getGreen(),ACCENT_RED.getBlue(),45));
                        g2.fill(new RoundRectangle2D.Float(0,0,getWidth(),getHeight(),6,6));
                        g2.dispose();
                    }
                    super.paintComponent(g);
                }
            };
            xBtn.setFont(FONT_TITLE.deriveFont(Font.PLAIN, 20f));
            xBtn.setForeground(TEXT_DIM);
            xBtn.setContentAreaFilled(false);
            xBtn.setBorderPainted(false);
            xBtn.setFocusPainted(false);
            xBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            xBtn.setPreferredSize(new Dimension(40, 40));
            // Closing with × only disposes the dialog, so askPin treats it as a cancel.
            xBtn.addActionListener(e -> dispose());

            titleLbl.setBorder(new EmptyBorder(0, 0, 0, 8));
            titleBar.add(titleLbl, BorderLayout.CENTER);
            titleBar.add(xBtn, BorderLayout.EAST);

            // Drag
            final Point[] drag = {null};
            titleBar.addMouseListener(new MouseAdapter() {
                // The press point is kept in title-bar coordinates. Each drag event moves the
                // window by the pointer's offset from that point.
                public void mousePressed(MouseEvent e){ drag[0] = e.getPoint(); }
                public void mouseReleased(MouseEvent e){ drag[0] = null; }
            });
            titleBar.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e){
                    // A drag that did not start with a press on the title bar is ignored.
                    if(drag[0]==null)return;
                    Point p = getLocation();
                    setLocation(p.x + e.getX()-drag[0].x, p.y + e.getY()-drag[0].y);
                }
            });

            // ── Content slot ─────────────────────────────────────────────────
            contentSlot = new JPanel(new BorderLayout());
            contentSlot.setOpaque(false);
            contentSlot.setBorder(new EmptyBorder(14, 20, 8, 20));

            // ── Footer (callers add buttons) ─────────────────────────────────
            footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            footer.setOpaque(false);
            footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));

            root.add(titleBar,    BorderLayout.NORTH);
            root.add(contentSlot, BorderLayout.CENTER);
            root.add(footer,      BorderLayout.SOUTH);
            setContentPane(root);

            // ESC closes
            getRootPane().registerKeyboardAction(e -> dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        void setContent(JComponent c) {
            contentSlot.removeAll();
            contentSlot.add(c, BorderLayout.CENTER);
        }

        JButton addFooterButton(String label, Color accent, ActionListener act) {
            JButton b = buildIconButton(label, accent, act);
            // This replaces the 30 px size set by buildIconButton. A footer button ends up 22 px
            // wider than its label and 34 px high.
            b.setPreferredSize(new Dimension(b.getPreferredSize().width + 16, 34));
            footer.add(b);
            return b;
        }
    }

    // ── PIN Dialog (password field) ───────────────────────────────────────────

    /**
     * Shows a dark-styled PIN input dialog with the card holder info.
     *
     * @param terminalName the card reader terminal label
     * @param cardOwner    cardholder display name (may be null)
     * @return the entered PIN as a char[], or {@code null} if cancelled
     */
    private char[] askPin(String terminalName, String cardOwner) {
        DarkDialog dlg = new DarkDialog("PIN Giriş — " + terminalName, 440, 240);

        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.insets  = new Insets(6, 0, 6, 12);
        g.anchor  = GridBagConstraints.WEST;

        // Row 0: Terminal
        g.gridx = 0; g.gridy = 0; g.weightx = 0;
        body.add(fieldLabel("Terminal"), g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        body.add(fieldValue(terminalName), g);

        // Row 1: Cardholder
        g.gridx = 0; g.gridy = 1; g.weightx = 0; g.fill = GridBagConstraints.NONE;
        body.add(fieldLabel("Kart Sahibi"), g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        // A null card owner is shown as a placeholder instead of an empty value.
        body.add(fieldValue(cardOwner != null ? cardOwner : "Giriş sonrası görünür"), g);

        // Row 2: PIN field
        g.gridx = 0; g.gridy = 2; g.weightx = 0; g.fill = GridBagConstraints.NONE;
        body.add(fieldLabel("PIN Kodu"), g);

        JPasswordField pin = new JPasswordField();
        pin.setFont(FONT_MONO);
        pin.setBackground(BG_ELEVATED);
        pin.setForeground(ACCENT_GREEN);
        pin.setCaretColor(ACCENT_GREEN);
        pin.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_COLOR),
                new EmptyBorder(6, 10, 6, 10)));
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        body.add(pin, g);

        dlg.setContent(body);

        // ── Result holder (array so lambda can mutate) ────────────────────────
        final boolean[] confirmed = {false};
        JButton okBtn = dlg.addFooterButton("Giriş Yap", ACCENT_GREEN, e -> {
            // The flag is set before dispose() because dispose() lets setVisible(true) return, and
            // the result is read right after that. Closing with Esc, × or İptal leaves it false,
            // so null is returned.
            confirmed[0] = true;
            dlg.dispose();
        });
        dlg.addFooterButton("İptal", TEXT_SECONDARY, e -> dlg.dispose());

        // Pressing Enter in the PIN field goes through the OK button, so it follows the same
        // confirm path.
        pin.addActionListener(e -> okBtn.doClick()); // Enter submits
        // This is queued before the modal dialog opens and is run by the dialog's own event loop
        // while it is showing.
        SwingUtilities.invokeLater(() -> { 
            try { Thread.sleep(500); } catch (Exception e) {} 
            pin.requestFocusInWindow();
        });

        dlg.setVisible(true); // blocks until dispose()

        // The returned char[] is a copy; the caller should zero it after use
        if (!confirmed[0]) {
            log.info("PIN girişi iptal edildi — terminal='{}'", terminalName);
            return null;
        }
        return pin.getPassword();
    }

    // ── Data refresh ─────────────────────────────────────────────────────────

    public void refreshTable() {
        SwingUtilities.invokeLater(() -> {
            // The scan runs on its own thread, started from the event dispatch thread, so a slow
            // card reader does not freeze the window. Table changes are posted back with
            // invokeLater.
            new Thread(() -> {
                try {
                    logToArea("Cihazlar taranıyor...");
                    log.info("REFRESH — akıllı kart taraması başlıyor");
                    setStatus("Taranıyor...", true);
                    // If this returns null, certs.size() below throws. The catch then leaves
                    // currentCerts as an empty list and the table empty.
                    List<CertificateModel> certs = signatureService.refreshSmartCards();
                    currentCerts = certs;   // tek referans ataması — tam dolu liste ya da önceki
                    log.info("REFRESH — {} kart bulundu", certs.size());
                    SwingUtilities.invokeLater(() -> {
                        tableModel.setRowCount(0);
                        for (CertificateModel c : certs) {
                            // The values must stay in the table model's column order: citizen
                            // number, name, card type, terminal, ATR, algorithm OID, algorithm
                            // name.
                            tableModel.addRow(new Object[]{
                                    c.getCitizenNumber() != null
                                            ? com.jalvator.signer.runtime.PiiMask.tcknOrta(c.getCitizenNumber())
                                            : "Giriş Bekliyor",
                                    c.getName() != null ? c.getName() : "Bilinmiyor",
                                    c.getCardType(),
                                    c.getTerminal(),
                                    c.getCardATR(),
                                    c.getSignatureAlgorithmOID(),
                                    c.getSignatureAlgorithmName()
                            });
                        }
                        logToArea("Tarama tamamlandı. Bulunan cihaz: " + certs.size());
                        setStatus(restApiStatusText(), true);
                    });
                } catch (Exception e) {
                    // Tarama başarısız — liste ve tablo temizlenir
                    log.warn("REFRESH — tarama başarısız, liste temizleniyor: {}", e.getMessage());
                    logError("Tarama HATA: " + e.getMessage());
                    SwingUtilities.invokeLater(() -> {
                        // The failure path resets the list on the event dispatch thread, while the
                        // success path assigns it from the scan thread.
                        currentCerts = new ArrayList<>();
                        tableModel.setRowCount(0);
                        setStatus("Tarama hatası", false);
                    });
                }
            }).start();
        });
    }

}
