package com.jalvator.signer.ui;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.ImzaciSonucu;
import com.jalvator.signer.dto.VerificationResult;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;
import org.springframework.stereotype.Component;

@Component
public class MainFrame extends JFrame {

    // ═══════════════════════════════════════════════════════════════════════
    // RENK PALETİ
    // ═══════════════════════════════════════════════════════════════════════

    static Color BG_SURFACE     = new Color(0x16181D);   // başlık satırı zemini
    static Color BG_ELEVATED    = new Color(0x1E2129);   // bütünleşik yüzeyler

    static Color BORDER_COLOR   = new Color(0x2A2D35);   // ince kenarlıklar

    static Color ACCENT_CYAN    = new Color(0x00D4FF);   // ana aksan
    static Color ACCENT_GREEN   = new Color(0x00E676);   // başarı
    static Color ACCENT_AMBER   = new Color(0xFFB300);   // uyarı
    static Color ACCENT_RED     = new Color(0xFF4C4C);   // hata

    static Color TEXT_PRIMARY   = new Color(0xECEFF4);   // birincil metin
    static Color TEXT_SECONDARY = new Color(0x7A8394);   // ikincil metin
    static Color TEXT_DIM       = new Color(0x4A5060);   // soluk etiket

    /** Alternatif satır rengi (çok-satırlı key-value paneli). */
    static Color SERIT          = new Color(0x1A1D23);
    /** Kaydırma çubuğu tutacı. */
    static Color KAYDIRMA_TUTAC = new Color(0x2E3340);
    /** Kaydırma çubuğu yolu. */
    static Color KAYDIRMA_YOL   = new Color(0x16181D);

    // ═══════════════════════════════════════════════════════════════════════
    // FONTLAR
    // ═══════════════════════════════════════════════════════════════════════

    static final Font FONT_MONO_SM;
    static final Font FONT_UI;
    static final Font FONT_LABEL;
    static final Font FONT_TITLE;

    // ═══════════════════════════════════════════════════════════════════════
    // ÜYE ALANLAR — SELECTED KART BİLGİLERİ
    // ═══════════════════════════════════════════════════════════════════════

    private final JTable table;

    public  List<CertificateModel>  currentCerts;   // tabloya yüklenen sertifikalar

    // ═══════════════════════════════════════════════════════════════════════
    // İMZA DOĞRULAMA SONUCU DİYALOGu
    // ═══════════════════════════════════════════════════════════════════════

    private void showVerifyDlg(VerificationResult r, String fileName) {
        // These switch expressions cover every constant and have no default. A null result throws
        // NullPointerException, and a new enum constant will not compile until it is added here.
        Color ac = switch (r.getSonuc()) {
            case GECERLI      -> ACCENT_GREEN;
            case DOGRULANMADI -> ACCENT_AMBER;
            case GECERSIZ     -> ACCENT_RED;
        };
        // Üst rozet genel sonucu gösterir; her imzanın kendi sonucu aşağıdaki
        // imzacı bloklarında ayrıca satırlanır.
        String rozetMetni = switch (r.getSonuc()) {
            case GECERLI      -> "İMZA GEÇERLİ";
            case DOGRULANMADI -> "DOĞRULANMADI";
            case GECERSIZ     -> "İMZA GEÇERSİZ";
        };

        List<ImzaciSonucu> imzacilar = r.getImzacilar();
        // With no signer list, a single summary entry is built from the overall result. The loop
        // and imzaciSatirlari below then always have at least one element.
        if (imzacilar == null || imzacilar.isEmpty()) {
            // İmzacı listesi yoksa tek özet imzacı üret ki
            // aşağıdaki döngü her durumda tutarlı çalışsın.
            imzacilar = List.of(ImzaciSonucu.ozetten(r, 1, 0L, 0L));
        }

        // The dialog is taller when there are several signers, to fit the extra heading rows.
        DarkDialog dlg = new DarkDialog("İmza Doğrulama — " + fileName, 620,
                imzacilar.size() > 1 ? 640 : 560);

        // Üst rozet etiketi (özel boyama)
        JLabel badge = new JLabel(rozetMetni, SwingConstants.CENTER) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Alpha 20 and 70 out of 255 give a faint fill and a stronger outline in the same
                // accent colour.
                g2.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 20));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                g2.setColor(new Color(ac.getRed(), ac.getGreen(), ac.getBlue(), 70));
                g2.setStroke(new BasicStroke(1));
                // The half-pixel offset with width and height reduced by 1 keeps the 1 px stroke
                // inside the component's bounds.
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 8, 8));
                g2.dispose();
                // The tinted box is drawn first and the label text on top of it. setOpaque(false)
                // keeps super.paintComponent from filling the background over the box.
                super.paintComponent(g);
            }
        };
        badge.setFont(FONT_TITLE);
        badge.setForeground(ac);
        badge.setBorder(new EmptyBorder(10, 0, 10, 0));
        badge.setPreferredSize(new Dimension(0, 44));
        badge.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        badge.setOpaque(false);

        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setOpaque(false);

        // Genel özet (dosya, imza türü ve sayısı)
        addVRow(rows, "Dosya", fileName);
        addVRow(rows, "İmza Türü", str(r.getSignatureType()));
        addVRow(rows, "İmza Sayısı", String.valueOf(r.getSignatureCount()));

        // Her imza ayrı bir blok
        boolean cokImzaci = imzacilar.size() > 1;
        for (ImzaciSonucu im : imzacilar) {
            // Headings are shown only when there is more than one signature, so a single signer's
            // rows follow the summary directly.
            if (cokImzaci) {
                addVBaslik(rows,
                        "İMZA " + im.getSira() + " / " + imzacilar.size()
                                + "   " + kisaSonuc(im.getSonuc()),
                        sonucRengi(im.getSonuc()));
            }
            imzaciSatirlari(rows, im);
        }
        // The check time is added after all signer blocks, so it ends the list.
        addVRow(rows, "Kontrol Zamanı", instant(r.getCheckedAt()));

        JScrollPane sc = new JScrollPane(rows);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        // Each wheel or arrow step scrolls 14 px.
        sc.getVerticalScrollBar().setUnitIncrement(14);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(badge, BorderLayout.NORTH);
        body.add(sc,    BorderLayout.CENTER);

        dlg.setContent(body);
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    // ── İmza doğrulamadan çıkarılan tek bir imzacının alanları (yardımcılar) ─────
    /** Tek bir imzacı sonucunu key-value satırları olarak çizer. */
    private void imzaciSatirlari(JPanel p, ImzaciSonucu im) {
        addVRow(p, "İmzacı",          nvl(im.getSignerName()));
        addVRow(p, "TC Kimlik",       nvl(im.getSignerCitizenNumber()));
        addVRow(p, "Veren (CA)",      nvl(im.getIssuer()));
        addVRow(p, "Güven Zinciri",   zincirMetni(im), zincirRengi(im.getZincirDurumu()));
        addVRow(p, "Seri No",         nvl(im.getSerialNumber()));
        // This time is shown with a note that it is the signer's own claim, unlike the timestamp
        // rows below.
        addVRow(p, "İmza Zamanı",     im.getSigningTime() == null ? "—"
                : instant(im.getSigningTime()) + "  (imzalayan beyanı)");
        // Zaman damgası: durum, makam adı ve varsa açıklama
        addVRow(p, "Zaman Damgası",   damgaMetni(im.getDamgaDurumu(), im.getDamgaMakami(), im.getDamgaAciklama()),
                damgaRengi(im.getDamgaDurumu()));
        // The timestamp time row appears only when a time was found.
        if (im.getDamgaZamani() != null) {
            addVRow(p, "Damga Zamanı", instant(im.getDamgaZamani()));
        }
        addVRow(p, "Cert. Başl.",     instant(im.getCertNotBefore()));
        addVRow(p, "Cert. Bitiş",     instant(im.getCertNotAfter()));
        addVRow(p, "İptal Durumu",    revBadge(im.getRevocationStatus()));
        addVRow(p, "İptal Yöntemi",   nvl(im.getRevocationMethod()));
        addVRow(p, "İptal URL",       nvl(im.getRevocationUrl()));
        // İmzanın belgenin hangi bölümünü kapsadığı; belgeye sonradan ekleme yapılmış olabilir.
        if (im.getToplamBayt() > 0) {
            addVRow(p, "İmzalanan Bölüm", kapsamMetni(im));
        }
        if (im.getErrorDetails() != null && !im.getErrorDetails().isBlank()) {
            addVRow(p, "Hata", im.getErrorDetails());
        }
    }

    /**
     * İmzanın dosyanın hangi bölümünü kapsadığını söyler. {@code kapsananBayt} imzanın
     * kapsadığı bayt sayısı, {@code toplamBayt} dosyanın toplam boyutudur; aradaki fark
     * sonradan eklenmiş bölümün boyutudur.
     */
    private String kapsamMetni(ImzaciSonucu im) {
        if (im.kapsamTam()) {
            return String.format("Belgenin tamamı (%,d bayt)", im.getToplamBayt());
        }
        // The added part is the total minus the covered bytes. For example, 10000 total and 8000
        // covered show the first 8000 bytes and 2000 added, grouped per the default locale.
        return String.format("İlk %,d bayt  (%,d bayt sonradan eklendi)",
                im.getKapsananBayt(), im.getToplamBayt() - im.getKapsananBayt());
    }

    private String zincirMetni(ImzaciSonucu im) {
        VerificationResult.ZincirDurumu z = im.getZincirDurumu();
        // A null chain state shows as "Denetlenmedi", matching TEXT_DIM in zincirRengi.
        if (z == null) return "Denetlenmedi";
        return switch (z) {
            case GUVENILIR  -> "✔ " + nvl(im.getZincirKok())
                    + (im.getZincirKaynak() != null ? "  (" + im.getZincirKaynak() + ")" : "");
            case TANINMIYOR -> "⚠ Kök tanınmıyor — sertifikayı verenin kimliği doğrulanamadı";
        };
    }

    private Color zincirRengi(VerificationResult.ZincirDurumu z) {
        if (z == null) return TEXT_DIM;
        // Any non-null state other than GUVENILIR is shown in amber.
        return z == VerificationResult.ZincirDurumu.GUVENILIR ? ACCENT_GREEN : ACCENT_AMBER;
    }

    /** Tek bir imzacının genel sonucunu başlıkta kullanmak için kısa metin. */
    private static String kisaSonuc(VerificationResult.Sonuc s) {
        return switch (s) {
            case GECERLI      -> "✔ GEÇERLİ";
            case DOGRULANMADI -> "⚠ DOĞRULANMADI";
            case GECERSIZ     -> "✖ GEÇERSİZ";
        };
    }

    /**
     * This uses the same colours as the badge accent in showVerifyDlg, so each signer heading
     * matches the overall badge scheme.
     */
    private Color sonucRengi(VerificationResult.Sonuc s) {
        return switch (s) {
            case GECERLI      -> ACCENT_GREEN;
            case DOGRULANMADI -> ACCENT_AMBER;
            case GECERSIZ     -> ACCENT_RED;
        };
    }

    /** İmzacı bloğu arasındaki belirgin ayırma başlığı satırı. */
    private void addVBaslik(JPanel p, String metin, Color renk) {
        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(BG_SURFACE);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(7, 14, 7, 14)));
        JLabel l = new JLabel(metin);
        l.setFont(FONT_LABEL);
        l.setForeground(renk);
        row.add(l, BorderLayout.WEST);
        p.add(row);
        // This cap is the same as in addVRow, without the extra 4 px. The preferred height already
        // includes the matte and empty borders.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
    }

    /** Doğrulama diyalogunda tek satır key-value satırı ekler. */
    private void addVRow(JPanel p, String label, String val) {
        addVRow(p, label, val, TEXT_PRIMARY);
    }

    private void addVRow(JPanel p, String label, String val, Color renk) {
        // The stripe colour is chosen from the number of components already in the panel, and
        // heading rows from addVBaslik count as well. So the pattern restarts after each heading.
        // For example, Dosya, İmza Türü and İmza Sayısı take indexes 0, 1 and 2, the heading takes
        // 3, and the first signer row (4) is BG_ELEVATED again.
        int idx = p.getComponentCount();
        JPanel row = new JPanel(new GridBagLayout());
        row.setBackground(idx % 2 == 0 ? BG_ELEVATED : SERIT);
        row.setBorder(new EmptyBorder(6, 14, 6, 14));

        GridBagConstraints g = new GridBagConstraints();
        g.anchor  = GridBagConstraints.WEST;
        g.insets  = new Insets(0, 0, 0, 20);
        g.gridx   = 0; g.gridy = 0; g.weightx = 0;

        JLabel lbl = new JLabel(label);
        lbl.setFont(FONT_LABEL);
        lbl.setForeground(TEXT_DIM);
        // A fixed label width keeps value columns aligned across all rows.
        lbl.setPreferredSize(new Dimension(130, 16));
        p.add(row);
        row.add(lbl, g);

        g.gridx   = 1;
        g.weightx = 1;
        g.fill    = GridBagConstraints.HORIZONTAL;
        JLabel v = new JLabel(val != null ? val : "—");
        v.setFont(FONT_MONO_SM);
        v.setForeground(renk);
        // The full text goes into a tooltip only when it is longer than 42 characters, where the
        // label may be cut off.
        if (val != null && val.length() > 42) v.setToolTipText(val);
        row.add(v, g);

        // A Y_AXIS BoxLayout stretches children up to their maximum size. Capping the height at
        // the preferred height plus 4 keeps rows from growing to fill a tall viewport, while the
        // width may still stretch.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + 4));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ÖZEL DİYALOGLAR (koyu tema)
    // ═══════════════════════════════════════════════════════════════════════

    /** Bilgi diyalogu (yalnızca TAMAM butonu). */
    private void showInfoDlg(String title, String msg, Color accent) {
        DarkDialog dlg = new DarkDialog(title, 420, 200);
        // The -1 limit keeps trailing empty strings, so a message ending in a newline still ends
        // with a blank line. A null message shows as one empty line.
        JLabel l = htmlLines(TEXT_PRIMARY, msg == null ? new String[]{""} : msg.split("\n", -1));
        l.setFont(FONT_UI);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));
        dlg.setContent(l);
        dlg.addFooterButton("Tamam", accent, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Onay diyalogu.
     * @return true → kullanıcı onayladı.
     *         false → iptal veya pencere kapatıldı.
     */
    private boolean showConfirmDlg(String title, Color accent, String confirmLabel, String... lines) {
        JLabel l = htmlLines(TEXT_PRIMARY, lines);
        l.setFont(FONT_UI);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));

        // Pencere boyutu içeriğin gerçek ihtiyacına göre hesaplanır (genişlik ve
        // yükseklik), ama makul bir alt/üst sınır içinde tutulur.
        Dimension tercih = l.getPreferredSize();
        Dimension enAz   = l.getMinimumSize();
        int icerikGenislik = Math.max(tercih.width, enAz.width);
        // The content's preferred height plus 140 leaves room for the title and footer, clamped to
        // 200..640. For example, 300 gives 440 and 600 gives 640. Width is clamped to 620..980, so
        // a 560 px body plus 40 gives 620.
        int height = Math.min(640, Math.max(200, tercih.height + 140));
        int width  = Math.min(980, Math.max(620, icerikGenislik + 40));
        DarkDialog dlg = new DarkDialog(title, width, height);
        dlg.setContent(l);

        // The holder is effectively final, so the button lambda can set it. It is read right after
        // setVisible returns, so it only reflects the user's choice if that call blocks until the
        // dialog closes.
        AtomicBoolean confirmed = new AtomicBoolean(false);
        dlg.addFooterButton(confirmLabel, accent, e -> { confirmed.set(true); dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);
        return confirmed.get();
    }

    /** Satırları HTML kaçışlı, <br> ile ayrılmış tek bir etikete dizer. */
    private JLabel htmlLines(Color color, String... lines) {
        // The ampersand must be escaped first. Escaping it after the brackets would turn the
        // "&lt;" and "&gt;" just written into "&amp;lt;" and "&amp;gt;".
        StringBuilder sb = new StringBuilder("<html><body style='width:560px'>");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append("<br>");
            String line = lines[i] == null ? "" : lines[i];
            // Escaping stops JLabel from reading the caller's text as HTML markup. Each line
            // becomes literal text between the <br> breaks.
            sb.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        sb.append("</body></html>");
        JLabel l = new JLabel(sb.toString());
        l.setFont(FONT_MONO_SM); l.setForeground(color); l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** Hata diyalogu — sadece TAMAM butonu. */
    private void showErrDlg(String title, String msg) {
        DarkDialog dlg = new DarkDialog(title, 480, 210);
        JLabel l = html(msg != null ? msg : "Bilinmeyen hata.", ACCENT_RED);
        l.setFont(FONT_MONO_SM);
        l.setBorder(new EmptyBorder(8, 0, 8, 0));
        dlg.setContent(l);
        dlg.addFooterButton("Tamam", ACCENT_RED, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Seçili satırı döndürür; seçim yoksa ve tek sertifika varsa 0 döner.
     * Aksi halde kullanıcıya hata gösterip -1 döner.
     */
    private int getSelectedRowOrFirst() {
        // An explicit table selection always takes precedence.
        int r = table.getSelectedRow();
        if (r >= 0) return r;
        if (currentCerts != null && !currentCerts.isEmpty()) {
            // With exactly one certificate and no selection, that certificate is used. With
            // several, the user must choose.
            if (currentCerts.size() == 1) return 0;
            showErrDlg("Seçim Gerekli", "Lütfen tablodan bir cihaz seçiniz.");
            return -1;
        }
        showErrDlg("Seçim Gerekli", "Bağlı kart bulunamadı.");
        return -1;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ÖZEL KAYDIRMA ÇUBUĞU (koyu tema)
    // ═══════════════════════════════════════════════════════════════════════

    static class DarkScrollBarUI extends BasicScrollBarUI {

        @Override protected void configureScrollBarColors() {
            thumbColor            = KAYDIRMA_TUTAC;
            trackColor            = KAYDIRMA_YOL;
            // This is assigned after trackColor, so the dark shadow blends into the track.
            thumbDarkShadowColor   = trackColor;
            thumbHighlightColor   = thumbColor;
            thumbLightShadowColor = thumbColor;
        }

        /**
         * Zero-size buttons hide the arrow buttons, so the bar shows only the track and thumb.
         */
        @Override protected JButton createDecreaseButton(int o) { return spacerBtn(); }
        @Override protected JButton createIncreaseButton(int o) { return spacerBtn(); }
        private JButton spacerBtn() {
            JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0)); b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
            // An empty thumb rectangle is skipped. Otherwise the thumb is inset by 2 px on each
            // side, which gives negative sizes below 4 px.
            if (r.isEmpty()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(KAYDIRMA_TUTAC);
            g2.fill(new RoundRectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 4, 4));
            g2.dispose();
        }

        @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            g.setColor(KAYDIRMA_YOL);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // YARDIMCI UI FABRİKALARI VE ARAÇLAR
    // ═══════════════════════════════════════════════════════════════════════

    private static JLabel fieldLabel(String t) {
        JLabel l = new JLabel(t); l.setFont(FONT_LABEL); l.setForeground(TEXT_DIM); return l;
    }

    private static JLabel fieldValue(String t) {
        JLabel l = new JLabel(t != null ? t : "—");
        l.setFont(FONT_MONO_SM); l.setForeground(TEXT_PRIMARY); return l;
    }

    /** İki sütunlu anahtar-değer satırı. */
    private static JPanel kv(String k, String v) {
        JPanel p = new JPanel(new BorderLayout(12, 0));
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(5, 0, 5, 0));
        p.add(fieldLabel(k), BorderLayout.WEST);
        p.add(fieldValue(v), BorderLayout.CENTER);
        return p;
    }

    private static JSeparator hsep() {
        JSeparator s = new JSeparator();
        s.setForeground(BORDER_COLOR);
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return s;
    }

    /** HTML içerikli renkli etiket — hata/bilgi metni için. */
    private JLabel html(String text, Color color) {
        // The ampersand is replaced first for the same reason as in htmlLines. A null text becomes
        // an empty body.
        String safe = text == null ? ""
                : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        JLabel l = new JLabel("<html><body style='width:560px'>" + safe + "</body></html>");
        l.setFont(FONT_MONO_SM); l.setForeground(color); l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private String nvl(String s) { return s != null ? s : "—"; }

    private String str(Object o) { return o != null ? o.toString() : "—"; }

    /**
     * The time is formatted in the machine's default zone, so the same instant can read
     * differently on other hosts.
     */
    private String instant(Instant i) {
        if (i == null) return "—";
        return ZonedDateTime.ofInstant(i, ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }

    /**
     * Bir imzanın zaman damgası durumunu kullanıcıya gösterilebilir metne çevirir.
     */
    private String damgaMetni(VerificationResult.DamgaDurumu d, String makam, String aciklama) {
        // With no status, the description is shown if one is present. Otherwise "Denetlenmedi" is
        // shown, in the dim colour from damgaRengi.
        if (d == null) return aciklama != null ? aciklama : "Denetlenmedi";
        return switch (d) {
            case YOK        -> "Yok";
            case GUVENILIR  -> "✔ Doğrulandı — " + (makam != null ? makam : "makam adı okunamadı");
            case TANINMIYOR -> "⚠ Makam tanınmıyor — " + (makam != null ? makam : "?");
            case BOZUK      -> "✖ " + (aciklama != null ? aciklama : "Zaman damgası doğrulanamadı.");
        };
    }

    /** {@link #damgaMetni} ile aynı dalları izler — metinle rengi her zaman eşleşir. */
    private Color damgaRengi(VerificationResult.DamgaDurumu d) {
        if (d == null) return TEXT_DIM;
        return switch (d) {
            case YOK        -> TEXT_DIM;
            case GUVENILIR  -> ACCENT_GREEN;
            case TANINMIYOR -> ACCENT_AMBER;
            case BOZUK      -> ACCENT_RED;
        };
    }

    private String revBadge(VerificationResult.RevocationStatus s) {
        if (s == null) return "—";
        return switch (s) {
            case GOOD     -> "✔ GEÇERLİ";
            case REVOKED  -> "✖ İPTAL EDİLMİŞ";
            case UNKNOWN  -> "? BİLİNMİYOR";
            case OFFLINE  -> "⚠ ÇEVRİMDIŞI";
        };
    }
}
