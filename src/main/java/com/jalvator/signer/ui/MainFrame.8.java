package com.jalvator.signer.ui;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.runtime.GuncellemeGozcusu;
import com.jalvator.signer.runtime.IslemDurumu;
import com.jalvator.signer.services.SgkErisimTesti;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Ana uygulama penceresi — KOYU (dark) Swing arayüzü.
 */
@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    // ── Renk paleti ──────────────────────────────────────────────────────────────
    static Color BG_BASE              = new Color(0x0E0F11);
    static Color BG_ELEVATED          = new Color(0x1E2129);
    static Color BORDER_COLOR         = new Color(0x2A2D35);
    static Color ACCENT_CYAN          = new Color(0x00D4FF);
    static Color ACCENT_GREEN         = new Color(0x00E676);
    static Color ACCENT_AMBER         = new Color(0xFFB300);
    static Color ACCENT_RED           = new Color(0xFF4C4C);
    static Color TEXT_PRIMARY         = new Color(0xECEFF4);
    static Color TEXT_SECONDARY       = new Color(0x7A8394);
    static Color TEXT_DIM             = new Color(0x4A5060);

    // ── Tipografi ──
    static final Font FONT_MONO_SM;
    static final Font FONT_UI;
    static final Font FONT_UI_BOLD;
    static final Font FONT_LABEL;
    static final Font FONT_TITLE;
    private final SgkErisimTesti sgkErisimTesti;
    private final ObjectProvider<GuncellemeGozcusu> gozcuSaglayici;
    private final transient IslemDurumu islemDurumu;


    // ─── GÜNCELLEME AKIŞI ─────────────────────────────────────────────────────

    /** "Güncellemeleri Denetle…" — anında yoklama; kullanıcı bastığı için onay zaten var. */
    private void handleGuncellemeDenetle() {
        // getIfAvailable yields null when no update watcher bean exists in this setup; the user
        // then gets an info dialog and no thread is started.
        var gozcu = gozcuSaglayici.getIfAvailable();
        if (gozcu == null) {
            JOptionPane.showMessageDialog(this,
                    "Güncelleme denetimi bu kurulumda kapalı.",
                    "Güncellemeleri Denetle", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        logToArea("Güncelleme denetleniyor...");
        setStatus("Güncelleme denetleniyor...", true);

        // Yoklama EDT'yi tutmamak için arka plan iş parçacığında.
        new Thread(() -> {
            GuncellemeGozcusu.YoklamaSonucu sonuc;
            try {
                sonuc = gozcu.simdiYokla();
            } catch (Exception e) {
                log.error("Güncelleme denetimi çalıştırılamadı: {}", e.toString(), e);
                logToArea("Güncelleme denetimi başarısız: " + e.getMessage());
                setStatus("Güncelleme denetimi başarısız", false);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Güncelleme denetimi yapılamadı: " + e.getMessage(),
                        "Güncellemeleri Denetle", JOptionPane.ERROR_MESSAGE));
                return;
            }
            // Sonucu göster — tüm Swing işini EDT'de yap.
            SwingUtilities.invokeLater(() -> guncellemeSonucunuGoster(sonuc));
        }, "guncelleme-denetle").start();
    }

    /** Bir yoklama sonucunu kullanıcıya anlaşılır şekilde sunar. */
    private void guncellemeSonucunuGoster(GuncellemeGozcusu.YoklamaSonucu sonuc) {
        // Missing version strings are shown as "bilinmiyor" so the dialogs never print "null".
        String kurulu = sonuc.kuruluSurum() == null ? "bilinmiyor" : sonuc.kuruluSurum();
        String uzak   = sonuc.yeniSurum()  == null ? "bilinmiyor" : sonuc.yeniSurum();

        switch (sonuc.durum()) {
            case GUNCEL -> {
                logToArea("Güncelleme denetimi: sürüm güncel (" + kurulu + ").");
                setStatus("Sürüm güncel", true);
                JOptionPane.showMessageDialog(this,
                        sonuc.ayrinti() + "\n\nKurulu sürüm: " + kurulu,
                        "Güncellemeleri Denetle", JOptionPane.INFORMATION_MESSAGE);
            }
            case OKUNAMADI -> {
                logToArea("Güncelleme denetimi yapılamadı: " + sonuc.ayrinti());
                setStatus("Güncelleme denetlenemedi", false);
                JOptionPane.showMessageDialog(this,
                        sonuc.ayrinti(),
                        "Güncellemeleri Denetle", JOptionPane.WARNING_MESSAGE);
            }
            case YENI_SURUM_VAR -> {
                logToArea("Güncelleme denetimi: YENİ SÜRÜM var (kurulu " + kurulu + ", sunucu " + uzak + ").");
                setStatus("Yeni sürüm hazır", true);

                // The restart warning is appended only while an operation is running; otherwise it
                // is the empty string and the message is unchanged.
                String uyari = islemDurumu.isVar()
                        ? "\n\nDİKKAT: şu anda süren bir işlem var (" + islemDurumu.ozet() + "). "
                          + "Şimdi yeniden başlatırsanız o işlem yarıda kalır."
                        : "";

                // showOptionDialog returns the index of the chosen button. "Şimdi kur" is index 0,
                // which equals YES_OPTION, "Daha sonra" is 1, and closing the window gives
                // CLOSED_OPTION (-1), so only the first button starts the update.
                int cevap = JOptionPane.showOptionDialog(this,
                        sonuc.ayrinti()
                        + "\n\nKurulu sürüm : " + kurulu
                        + "\nSunucudaki   : " + uzak
                        + uyari,
                        "Güncellemeleri Denetle",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new Object[]{"Şimdi kur ve yeniden başlat", "Daha sonra"},
                        "Şimdi kur ve yeniden başlat");

                if (cevap == JOptionPane.YES_OPTION) {
                    log.info("GÜNCELLEME — kullanıcı elle denetimden kurulumu başlattı.");
                    guncellemeIcinYenidenBaslat(false); // kullanıcı zaten onay verdi
                }
            }
            // Any other state produces no log line, status or dialog.
            default -> {
            }
        }
    }

    // ─── SGK ERİŞİM TESTİ ────────────────────────────────────────────────────

    /** SGK erişim testlerini arka plan thread'inde çalıştırır. */
    private void handleSgkErisimTesti() {
        logToArea("SGK erişim testi başlatılıyor...");
        log.info("SGK-ERISIM START");
        setStatus("SGK erişimi sınanıyor...", true);

        new Thread(() -> {
            List<TestResult> res;
            try {
                res = sgkErisimTesti.calistir();
            } catch (Exception e) {
                log.error("SGK erişim testi çalıştırılamadı: {}", e.toString(), e);
                logToArea("SGK erişim testi çalıştırılamadı: " + e.getMessage());
                setStatus("SGK erişim testi başarısız", false);
                return;
            }

            // Results whose value is null count as neither passed nor failed, so p + f can be less
            // than the list size. For example, 3 true, 1 false and 1 null give "3 başarılı / 1
            // başarısız".
            long p = res.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
            long f = res.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();
            log.info("SGK-ERISIM DONE — {} başarılı / {} başarısız", p, f);
            logToArea("SGK erişim testi tamamlandı — " + p + " başarılı / " + f + " başarısız.");
            // The status is positive only when no step failed; null (informational) results never
            // turn it negative.
            setStatus(f == 0 ? "SGK erişimi çalışıyor" : f + " adım başarısız", f == 0);

            // The report dialog is built on the EDT; counts, log and status were already produced
            // on the worker thread.
            SwingUtilities.invokeLater(() -> showDiagDlg("SGK Erişim Testi Raporu", res));
        }, "sgk-erisim-testi").start();
    }

    /** Karanlık diyalog içinde test sonuçlarını gösterir (başarı/başarısızlık + açıklama + çözüm). */
    private void showDiagDlg(String baslik, List<TestResult> results) {
        // Counted again with the same rule as handleSgkErisimTesti so the pills match the logged
        // totals.
        long p = results.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
        long f = results.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();

        DarkDialog dlg = new DarkDialog(baslik, 720, 580);

        // Özet hap rozetleri.
        JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
        pills.setOpaque(false);
        pills.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        // The success pill is always shown, even with 0; the failure pill only when at least one
        // step failed.
        pills.add(pill(p + " Başarılı", ACCENT_GREEN));
        if (f > 0) pills.add(pill(f + " Başarısız", ACCENT_RED));
        pills.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

        // Adım kartları.
        JPanel cards = new JPanel();
        cards.setLayout(new BoxLayout(cards, BoxLayout.Y_AXIS));
        cards.setBackground(BG_BASE);
        cards.setBorder(new EmptyBorder(6, 2, 6, 2));
        for (TestResult tr : results) {
            cards.add(diagCard(tr));
            // A strut follows every card, including the last one.
            cards.add(Box.createVerticalStrut(5));
        }

        JScrollPane sc = new JScrollPane(cards);
        sc.setBorder(null);
        sc.getViewport().setBackground(BG_BASE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        // Scroll 16px per wheel notch or arrow click; the default step is much slower for tall
        // cards.
        sc.getVerticalScrollBar().setUnitIncrement(16);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(pills, BorderLayout.NORTH);
        body.add(sc, BorderLayout.CENTER);

        dlg.setContent(body);
        // The clipboard text is built at click time from the same result list shown in the dialog.
        dlg.addFooterButton("Panoya Kopyala", ACCENT_AMBER, e -> {
            String metin = taniRaporuMetni(baslik, results);
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(metin), null);
            log.info("DIAGNOSTICS — rapor panoya kopyalandı ({} karakter)", metin.length());
            logToArea("Tanı raporu panoya kopyalandı (" + metin.length() + " karakter).");
            setStatus("Rapor panoya kopyalandı", true);
        });
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /** Tanı sonuçlarını metin olarak biçimler (panoya kopyalama). */
    private static String taniRaporuMetni(String baslik, List<TestResult> results) {
        StringBuilder sb = new StringBuilder();
        sb.append("Jalvator Signer — ").append(baslik).append('\n');
        sb.append("=================================\n\n");
        for (TestResult tr : results) {
            // A null result is labelled [BİLGİ], matching the amber "…" card.
            String durum = Boolean.TRUE.equals(tr.getResult()) ? "[BAŞARILI]"
                         : Boolean.FALSE.equals(tr.getResult()) ? "[BAŞARISIZ]" : "[BİLGİ]";
            sb.append(durum).append(" ").append(tr.getTestName()).append("\n");
            if (tr.getResultDescription() != null && !tr.getResultDescription().isBlank())
                sb.append("  ").append(tr.getResultDescription()).append("\n");
            if (tr.getExtension() != null)
                for (String satir : tr.getExtension())
                    sb.append("  ").append(satir).append("\n");
            if (tr.getSolutionProposal() != null && !tr.getSolutionProposal().isBlank())
                sb.append("  Çözüm: ").append(tr.getSolutionProposal()).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    // ─── SÜRÜM GEÇMİŞİ ───────────────────────────────────────────────────────

    /** Sürüm geçmişini karanlık temalı bir diyalogda listeler. */
    private void surumGecmisiPenceresi() {
        List<SurumGecmisi.Girdi> girdiler = SurumGecmisi.girdiler();

        DarkDialog dlg = new DarkDialog("Sürüm Geçmişi", 760, 620);

        // ── Üst şerit: çalışan sürüm + son sürüm etiketi ───────────────────────
        JPanel ust = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 6));
        ust.setOpaque(false);
        ust.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        ust.add(pill("Çalışan sürüm: v" + SurumGecmisi.guncelSurum(), ACCENT_CYAN));
        // guncelEtiket() must not return null; a blank label simply omits the second pill.
        if (!SurumGecmisi.guncelEtiket().isBlank())
            ust.add(pill(SurumGecmisi.guncelEtiket(), ACCENT_AMBER));
        ust.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

        // ── Sürüm kartları ────────────────────────────────────────────────────
        JPanel kartlar = new JPanel();
        kartlar.setLayout(new BoxLayout(kartlar, BoxLayout.Y_AXIS));
        kartlar.setBackground(BG_BASE);
        kartlar.setBorder(new EmptyBorder(6, 2, 6, 2));

        // An empty list is shown as an error card instead of an empty scroll area; the footer
        // buttons stay available.
        if (girdiler.isEmpty()) {
            JLabel bos = html("Sürüm geçmişi okunamadı (surum-gecmisi.txt bulunamadı). "
                            + "Ayrıntı günlük dosyasında.", ACCENT_RED);
            bos.setBorder(new EmptyBorder(14, 16, 14, 16));
            kartlar.add(bos);
        } else {
            for (int i = 0; i < girdiler.size(); i++) {
                // Only index 0 gets the amber accent; all other entries use cyan.
                kartlar.add(surumKarti(girdiler.get(i), i == 0));   // ilk girdi vurgulanır
                kartlar.add(Box.createVerticalStrut(5));
            }
        }

        JScrollPane sc = new JScrollPane(kartlar);
        sc.setBorder(null);
        sc.getViewport().setBackground(BG_BASE);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(16);

        JPanel govde = new JPanel(new BorderLayout(0, 10));
        govde.setOpaque(false);
        govde.add(ust, BorderLayout.NORTH);
        govde.add(sc, BorderLayout.CENTER);
        dlg.setContent(govde);

        dlg.addFooterButton("Panoya Kopyala", ACCENT_AMBER, e -> {
            String metin = surumGecmisiMetni(girdiler);
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(metin), null);
            log.info("SÜRÜM GEÇMİŞİ — panoya kopyalandı ({} karakter)", metin.length());
            setStatus("Sürüm geçmişi panoya kopyalandı", true);
        });
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        log.info("SÜRÜM GEÇMİŞİ — pencere açıldı, {} sürüm listelendi", girdiler.size());
        dlg.setVisible(true);
    }

    /** Tek bir sürüm kaydının kartı: numara + etiket + maddeler. */
    private JPanel surumKarti(SurumGecmisi.Girdi g, boolean guncel) {
        Color ac = guncel ? ACCENT_AMBER : ACCENT_CYAN;

        JPanel kart = new JPanel(new BorderLayout(12, 0)) {
            @Override protected void paintComponent(Graphics gr) {
                super.paintComponent(gr);
                // The 3px accent bar is drawn after super.paintComponent so the background does
                // not cover it.
                gr.setColor(ac); gr.fillRect(0, 0, 3, getHeight());   // sol vurgu çubuğu
            }
        };
        kart.setBackground(BG_ELEVATED);
        kart.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(12, 16, 12, 14)));
        // An unbounded maximum size lets the vertical BoxLayout stretch each card to the full
        // viewport width.
        kart.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        // Başlık satırı: sürüm numarası + etiket
        JPanel baslik = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        baslik.setOpaque(false);
        baslik.setAlignmentX(LEFT_ALIGNMENT);
        JLabel no = new JLabel("v" + g.surum());
        no.setFont(FONT_TITLE.deriveFont(Font.BOLD, 17f));
        no.setForeground(ac);
        baslik.add(no);
        // etiket() must not be null, since isBlank is called on it directly; a blank label adds no
        // second label.
        if (!g.etiket().isBlank()) {
            JLabel et = new JLabel(g.etiket());
            et.setFont(FONT_MONO_SM);
            et.setForeground(TEXT_SECONDARY);
            baslik.add(et);
        }
        // Capping the header's maximum height at its preferred height stops BoxLayout from handing
        // it the card's extra vertical space.
        baslik.setMaximumSize(new Dimension(Integer.MAX_VALUE, baslik.getPreferredSize().height));
        govde.add(baslik);

        // Maddeler.
        for (String madde : g.maddeler()) {
            govde.add(Box.createVerticalStrut(5));
            govde.add(gecmisMaddesi(madde));
        }

        kart.add(govde, BorderLayout.CENTER);
        return kart;
    }

    /** Sürüm geçmişindeki bir madde — sarmalanan HTML etiketi, düz metin kaçışlı. */
    private JLabel gecmisMaddesi(String metin) {
        // The ampersand must be escaped first; otherwise the entities made by the later replaces
        // get escaped again, e.g. "a<b" would become "a&amp;lt;b" instead of "a&lt;b". A null item
        // becomes an empty bullet.
        String guvenli = metin == null ? "" : metin
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The fixed body width makes the HTML label wrap long items instead of widening the card.
        JLabel l = new JLabel("<html><body style='width:640px'>• " + guvenli + "</body></html>");
        l.setFont(FONT_UI);
        l.setForeground(TEXT_SECONDARY);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** Sürüm geçmişini panoya kopyalamak için düz metin olarak biçimler. */
    private static String surumGecmisiMetni(List<SurumGecmisi.Girdi> girdiler) {
        StringBuilder sb = new StringBuilder();
        sb.append("Jalvator Signer — Sürüm Geçmişi\n");
        sb.append("=================================\n\n");
        for (SurumGecmisi.Girdi g : girdiler) {
            sb.append("v").append(g.surum());
            if (!g.etiket().isBlank()) sb.append("  (").append(g.etiket()).append(")");
            sb.append("\n");
            // The clipboard copy is plain text, so items are written raw without HTML escaping.
            for (String madde : g.maddeler())
                sb.append("  - ").append(madde).append("\n");
            sb.append("\n");
        }
        return sb.toString();
    }

    /** Renkli durum rozeti. */
    private JLabel pill(String text, Color color) {
        JLabel l = new JLabel(text) {
            @Override protected void paintComponent(Graphics g) {
                // Paint on a copy of the Graphics so the antialias hint and the tint colour do not
                // leak into the label's own text painting. Alpha 22 of 255 gives roughly a 9% tint
                // of the accent colour.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 22));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 20, 20));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        l.setFont(FONT_LABEL);
        l.setForeground(color);
        l.setBorder(new EmptyBorder(4, 12, 4, 12));
        // Non-opaque so that only the rounded fill shows and the corners outside the 20px arcs
        // stay transparent.
        l.setOpaque(false);
        return l;
    }

    /** Tek bir test sonucunun kartı: durum ikonu + ad + açıklama + çözüm + ek satırlar. */
    private JPanel diagCard(TestResult tr) {
        boolean pass = Boolean.TRUE.equals(tr.getResult());
        boolean fail = Boolean.FALSE.equals(tr.getResult());
        // Green for true, red for false, amber for a null result.
        Color ac = pass ? ACCENT_GREEN : fail ? ACCENT_RED : ACCENT_AMBER;
        String icon = pass ? "✔" : fail ? "✖" : "…";

        JPanel card = new JPanel(new BorderLayout(12, 0)) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(ac); g.fillRect(0, 0, 3, getHeight());
            }
        };
        card.setBackground(BG_ELEVATED);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
                new EmptyBorder(10, 16, 10, 14)));
        // An unbounded maximum size lets each card fill the width of the vertical BoxLayout.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel ico = new JLabel(icon);
        ico.setFont(FONT_TITLE);
        ico.setForeground(ac);
        // A fixed 20px icon cell keeps the text column aligned across all cards.
        ico.setPreferredSize(new Dimension(20, 20));
        ico.setVerticalAlignment(SwingConstants.TOP);

        JPanel txt = new JPanel();
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        txt.setOpaque(false);

        // A null test name is shown as "—".
        JLabel nm = new JLabel(tr.getTestName() != null ? tr.getTestName() : "—");
        nm.setFont(FONT_UI_BOLD);
        nm.setForeground(TEXT_PRIMARY);
        nm.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(nm);

        if (tr.getResultDescription() != null && !tr.getResultDescription().isBlank()) {
            txt.add(Box.createVerticalStrut(3));
            txt.add(html(tr.getResultDescription(), TEXT_SECONDARY));
        }
        // The solution hint is shown only for failed or informational (null) steps, never for
        // passing ones.
        if (!pass && tr.getSolutionProposal() != null && !tr.getSolutionProposal().isBlank()) {
            txt.add(Box.createVerticalStrut(5));
            txt.add(html("💡 " + tr.getSolutionProposal(), ACCENT_AMBER));
        }
        if (tr.getExtension() != null) {
            for (String e : tr.getExtension()) {
                // Null and blank extension lines are skipped so they add no empty rows or struts.
                if (e == null || e.isBlank()) continue;
                txt.add(Box.createVerticalStrut(2));
                txt.add(html(e, TEXT_DIM));
            }
        }

        card.add(ico, BorderLayout.WEST);
        card.add(txt, BorderLayout.CENTER);
        return card;
    }

}
