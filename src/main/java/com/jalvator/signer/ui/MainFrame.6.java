package com.jalvator.signer.ui;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.services.BatchSignService;
import com.jalvator.signer.services.BatchUnsignService;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.PdfInventoryService;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component public class MainFrame extends JFrame {

	private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

	static Color BG_ELEVATED = new Color(0x1E2129); static Color BORDER_COLOR = new Color(0x2A2D35);
    static Color ACCENT_CYAN = new Color(0x00D4FF); static Color ACCENT_GREEN = new Color(0x00E676);
    static Color ACCENT_AMBER = new Color(0xFFB300); static Color ACCENT_RED = new Color(0xFF4C4C);
    static Color TEXT_PRIMARY = new Color(0xECEFF4); static Color TEXT_SECONDARY = new Color(0x7A8394);
    static Color TEXT_DIM = new Color(0x4A5060);

    static final Font FONT_UI;

    private final ESignatureService signatureService;

    private final PadesService padesService;

    private final PdfInventoryService pdfInventoryService;

    private final BatchUnsignService batchUnsignService;

    /** Seçili kartların listesi. */
    public List<CertificateModel> currentCerts;

    // ── Tek dosya imzalama: yalnız PDF ────────

    /**
     * Üzerine yazmadan önce kullanıcıya SORAR. Mevcut dosya sessizce ezilirse içindeki imza kalıcı
     * kaybolur; bu yüzden hedef dosya zaten varken onay penceresi açılır.
     *
     * @return yazılacak dosya; <b>null</b> ise kullanıcı vazgeçti ve mevcut dosyaya DOKUNULMAMALIDIR.
     */
    private File ciktiOnayiGenel(File hedef) {
        // A path that does not exist yet is returned at once, with no dialog and no log line.
        if (!hedef.exists()) return hedef;
        // Worked out before the dialog so the dialog can name it. It is null when the target has
        // no parent folder or when every name from "(2)" to "(99)" is taken, and then the "Yanına
        // Yeni Dosya" button is not offered.
        File yeniAd = ilkBosAd(hedef);
        String ozet   = String.format("%,d bayt · %s",
                hedef.length(),
                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(hedef.lastModified())));
        log.info("İMZA — çıktı dosyası zaten var, kullanıcıya soruldu: '{}' ({})", hedef.getName(), ozet);

        DarkDialog dlg = new DarkDialog("Dosya Zaten Var", 700, 340);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);
        govde.add(html("Bu klasörde aynı adlı bir dosya zaten var:", TEXT_PRIMARY));
        govde.add(Box.createVerticalStrut(4));
        govde.add(html(hedef.getName(), ACCENT_CYAN));
        govde.add(Box.createVerticalStrut(10));
        govde.add(html("Mevcut dosya: " + ozet, TEXT_SECONDARY));
        govde.add(Box.createVerticalStrut(10));
        govde.add(html("DİKKAT — üzerine yazarsanız içindeki imza kalıcı olarak kaybolur. "
                + "Geri alınamaz ve yedek alınmaz.", ACCENT_RED));
        if (yeniAd != null) {
            govde.add(Box.createVerticalStrut(10));
            govde.add(html("\"Yanına Yeni Dosya\" şunu oluşturur:", TEXT_SECONDARY));
            govde.add(Box.createVerticalStrut(4));
            govde.add(html(yeniAd.getName(), ACCENT_GREEN));
        }
        dlg.setContent(govde);
        // This is a one-element array because the button lambdas cannot assign a local. It stays
        // null on "Vazgeç" or when the window is closed, and the caller reads null as "leave the
        // existing file untouched".
        File[] sonuc = { null };
        if (yeniAd != null) {
            dlg.addFooterButton("Yanına Yeni Dosya", ACCENT_GREEN,
                    e -> { sonuc[0] = yeniAd; dlg.dispose(); });
        }
        dlg.addFooterButton("Üzerine Yaz", ACCENT_RED,
                e -> { sonuc[0] = hedef; dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        // The result is read right after this call, so this relies on the call returning only
        // after a button or the close action has disposed the dialog.
        dlg.setVisible(true);

        if (sonuc[0] == null) {
            log.info("İMZA — kullanıcı vazgeçti, dosyaya dokunulmadı: '{}'", hedef.getName());
            logToArea("İmzalama iptal edildi; " + hedef.getName() + " dosyasına dokunulmadı.");
        } else if (sonuc[0].equals(hedef)) {
            log.warn("İMZA — kullanıcı ÜZERİNE YAZMAYI seçti: '{}' ({})", hedef.getName(), ozet);
        }
        return sonuc[0];
    }

    /** {@code ad (2).uzanti} biçiminde, klasörde var olmayan ilk ad; yoksa null. */
    private static File ilkBosAd(File taban) {
        // With no parent folder there is nowhere to look for a free name. "rapor.pdf" gives "rapor
        // (2).pdf", and "rapor" with no dot gives "rapor (2)".
        File dizin = taban.getParentFile();
        if (dizin == null) return null;
        String ad = taban.getName();
        int nokta = ad.lastIndexOf('.');
        String govde = nokta < 0 ? ad : ad.substring(0, nokta);
        String uzanti = nokta < 0 ? "" : ad.substring(nokta);
        // At most 98 candidates, (2) to (99), are tried before giving up.
        for (int i = 2; i <= 99; i++) {
            File aday = new File(dizin, govde + " (" + i + ")" + uzanti);
            if (!aday.exists()) return aday;
        }
        return null;
    }

    private void handlePdfSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);
        File f = dosyaAc("İmzalanacak PDF Dosyasını Seçin");
        if (f == null) return;
        tekImzaPaneli(f, m);
    }

    /**
     * Belgenin İMZA DURUMUNU gösterir; imza eklemeyi ve son imzayı geri almayı sunar.
     */
    private void tekImzaPaneli(File f, CertificateModel kart) {
        byte[] veri;
        try {
            veri = java.nio.file.Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            showErrDlg("Dosya Okunamadı", imzaHataMetni(e, f));
            return;
        }
        List<ESignatureService.BelgeImzasi> imzalar = signatureService.imzalariOzetle(veri);
        // The match is by signer name, not by certificate, so a different card with the same name
        // also counts as "already signed".
        boolean zatenImzali = imzalar.stream()
                .anyMatch(i -> PdfSignerInfo.sameName(kart.getName(), i.ad()));

        // The height is 400 plus 76 per signature, counting an unsigned file as one, capped at
        // 720. Zero signatures give 476, three give 628, and five or more hit the cap.
        int yukseklik = Math.min(720, 400 + Math.max(1, imzalar.size()) * 76);
        DarkDialog dlg = new DarkDialog("Belge İmzalama — " + f.getName(), 660, yukseklik);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        JPanel satirlar = new JPanel();
        satirlar.setLayout(new BoxLayout(satirlar, BoxLayout.Y_AXIS));
        satirlar.setOpaque(false);
        addVRow(satirlar, "Dosya", f.getName());
        addVRow(satirlar, "Boyut", String.format("%,d bayt", veri.length));
        addVRow(satirlar, "Kartınız", nvl(kart.getName()));

        if (imzalar.isEmpty()) {
            addVBaslik(satirlar, "BELGEDE İMZA YOK", TEXT_DIM);
        } else {
            for (ESignatureService.BelgeImzasi im : imzalar) {
                boolean benim = PdfSignerInfo.sameName(kart.getName(), im.ad());
                addVBaslik(satirlar,
                        "İMZA " + im.sira() + " / " + imzalar.size()
                                + (benim ? "   ★ SİZİN İMZANIZ" : ""),
                        benim ? ACCENT_AMBER : ACCENT_CYAN);
                addVRow(satirlar, "İmzacı", nvl(im.ad()));
                addVRow(satirlar, "TC Kimlik", PiiMask.tcknOrta(im.tckn()));
                addVRow(satirlar, "İmza Zamanı",
                        im.beyanZamani() == null ? "—"
                                : instant(im.beyanZamani()) + "  (imzalayan beyanı)");
                addVRow(satirlar, "Zaman Damgası",
                        damgaMetni(im.damgaDurumu(), im.damgaMakami(), null),
                        damgaRengi(im.damgaDurumu()));
                if (im.damgaZamani() != null)
                    addVRow(satirlar, "Damga Zamanı", instant(im.damgaZamani()));
            }
        }
        JScrollPane sc = new JScrollPane(satirlar);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);
        sc.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        sc.getVerticalScrollBar().setUnitIncrement(14);
        govde.add(sc);
        govde.add(Box.createVerticalStrut(8));
        govde.add(solaYasli(html("Bu liste belgede KİMİN İMZASI olduğunu gösterir; imzaların geçerli "
                + "olup olmadığını DENETLEMEZ. Bunun için İmzala → İmza Doğrula.", TEXT_DIM)));
        if (zatenImzali) {
            govde.add(Box.createVerticalStrut(6));
            govde.add(solaYasli(html("⚠ Bu belgede SİZİN ADINIZA ATILMIŞ BİR İMZA ZATEN VAR. "
                    + "Devam ederseniz ikinci bir imza eklenir.", ACCENT_AMBER)));
        }

        JCheckBox damgaKutu = temaliKutu("Zaman damgası ekle", zamanDamgasiAcik());
        JCheckBox ltvKutu   = temaliKutu("LTV ekle (uzun süreli doğrulama)", ltvAcik());
        JLabel ltvNot = html("LTV eklenirse bu imza sonradan GERİ ALINAMAZ; veri imzadan sonra "
                + "eklendiği için kesme işlemi güvenli olmaz.", TEXT_DIM);
        ltvNot.setBorder(new EmptyBorder(0, 24, 0, 0));
        govde.add(Box.createVerticalStrut(10));
        govde.add(solaYasli(damgaKutu));
        govde.add(solaYasli(ltvKutu));
        govde.add(solaYasli(ltvNot));
        dlg.setContent(govde);

        /*
         * Son imza kartın sahibine aitse ve kapsamı tamsa geri alınabilir. Engel varsa buton
         * KAPANIR ve sebebi ipucunda açıklanır.
         */
        String engel = geriAlmaEngeli(veri, imzalar, kart);
        JButton imzalaBtn = dlg.addFooterButton("İmzala", ACCENT_GREEN, e -> {
            dlg.dispose();
            // The checkbox states are read at click time, not when the panel was built.
            imzalamayiSurdur(f, kart, damgaKutu.isSelected(), ltvKutu.isSelected(), zatenImzali);
        });
        imzalaBtn.setToolTipText("Belgeyi kartınızla imzalar");

        JButton geriAlBtn = dlg.addFooterButton("Son İmzayı Geri Al", ACCENT_RED, e -> {
            dlg.dispose();
            sonImzayiGeriAl(f, kart);
        });
        // A blocked undo stays visible but disabled, and the tooltip carries the reason.
        if (engel != null) {
            geriAlBtn.setEnabled(false);
            geriAlBtn.setToolTipText(engel);
        } else {
            geriAlBtn.setToolTipText("Belgeyi imza atılmadan önceki hâline döndürür "
                    + "(dosya YERİNDE değiştirilir)");
        }

        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Son imza geri alınamıyorsa NEDENİNİ döner; alınabilirse null. {@code imzalariOzetle} sıralı
     * döner, son eleman = son imza.
     */
    private String geriAlmaEngeli(byte[] veri, List<ESignatureService.BelgeImzasi> imzalar,
                                  CertificateModel kart) {
        if (imzalar.isEmpty()) return "Belgede imza yok.";
        // This relies on imzalariOzetle listing signatures in document order.
        ESignatureService.BelgeImzasi son = imzalar.get(imzalar.size() - 1);
        if (!PdfSignerInfo.sameName(kart.getName(), son.ad()))
            return "Son imza başkasına ait (" + nvl(son.ad())
                    + "); yalnız kendi son imzanızı geri alabilirsiniz.";
        if (!son.kapsamTam()) {
            // This is the byte count past the range the last signature covers. For example,
            // 120,000 total minus 118,500 covered gives 1,500 trailing bytes.
            long fazla = son.toplamBayt() - son.kapsananBayt();
            // İmzadan sonra eklenen veri LTV ise mesaj bunu ayrıca belirtir.
            boolean ltv = BatchUnsignService.ltvIzi(veri, (int) son.kapsananBayt());
            return ltv
                    ? String.format("İmzadan sonra %,d baytlık LTV (uzun süreli doğrulama) verisi "
                            + "eklenmiş; kesmek onu da atardı.", fazla)
                    : String.format("İmzadan sonra belgeye %,d bayt eklenmiş; ne olduğu bilinmediği "
                            + "için kesilmiyor.", fazla);
        }
        return null;
    }

    /** "İmzala" kapısının gerçek gövdesi: onay → çıktı adı → zaman damgası onayı → PIN → imza. */
    private void imzalamayiSurdur(File f, CertificateModel m, boolean damga, boolean ltv,
                                  boolean zatenImzali) {
        // Order matters. The duplicate confirmation, the output name and the timestamp consent all
        // come before the PIN prompt, so cancelling any of them returns without touching the card.
        if (zatenImzali && !showConfirmDlg("Bu Belge Zaten İmzalı", ACCENT_AMBER, "Yine de İmzala",
                "Bu belgede " + m.getName() + " adına ATILMIŞ BİR İMZA ZATEN VAR.", "",
                "Devam ederseniz belgeye AYNI KİŞİDEN ikinci bir imza eklenir. Belge ilk imzadan "
                        + "sonra değiştiyse bu doğru olabilir; değişmediyse gereksiz bir imzadır.")) return;
        // Null means the user declined to write; nothing further happens.
        File cikti = ciktiDosyasiniCoz(f);
        if (cikti == null) return;
        if (!zamanDamgasiOnayi(damga)) return;
        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;
        pdfImzala(f, cikti, m, damga, ltv, pin);
    }

    /**
     * Belgedeki son imzayı geri alır; dosya YERİNDE değişir ve yedek alınmaz.
     */
    private void sonImzayiGeriAl(File f, CertificateModel kart) {
        if (!showConfirmDlg("İmzayı Geri Al", ACCENT_RED, "Geri Al",
                "Belgedeki SON imza kaldırılacak: " + f.getName(), "",
                "Dosya YERİNDE değiştirilir ve YEDEK ALINMAZ. Belge, o imza atılmadan önceki hâline "
                        + "döner.", "", "Bu işlem geri alınamaz.")) return;
        // The undo runs off the event thread so the window stays responsive. Dialogs are raised
        // back on it through invokeLater.
        new Thread(() -> {
            try {
                setStatus("İmza geri alınıyor...", true);
                // A file with no parent folder is read with a null root.
                java.nio.file.Path kok = f.getParentFile() == null ? null
                        : f.getParentFile().toPath();
                PdfEntry girdi = pdfInventoryService.read(kok, f.toPath());
                BatchSignService.Result r =
                        batchUnsignService.run(List.of(girdi), kart.getName(), p -> {}, () -> false);
                // On failure, the text shown to the user is whatever the run left on the entry.
                String sonuc = girdi.getResult();
                SwingUtilities.invokeLater(() -> {
                    // With one entry, ok() > 0 means exactly this file was processed.
                    if (r.ok() > 0) {
                        logToArea("İmza geri alındı ✓  →  " + f.getName());
                        setStatus("İmza geri alındı", true);
                        showInfoDlg("İmza Geri Alındı",
                                "Belge imza atılmadan önceki hâline döndü:\n" + f.getName(),
                                ACCENT_GREEN);
                    } else {
                        setStatus("İmza geri alınamadı", false);
                        // Without a result text, the user still gets a generic "not touched"
                        // message.
                        showErrDlg("İmza Geri Alınamadı", sonuc != null ? sonuc
                                : "Belgeye dokunulmadı; sebep belirlenemedi.");
                    }
                });
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.error("UNSIGN-TEK FAILED — dosya='{}' hata='{}'", f.getName(), e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setStatus("İmza geri alma hatası", false);
                    showErrDlg("İmza Geri Alınamadı", e.getMessage());
                });
            }
        }).start();
    }

    /** Koyu temaya uygun onay kutusu. */
    private JCheckBox temaliKutu(String metin, boolean secili) {
        JCheckBox c = new JCheckBox(metin, secili);
        c.setOpaque(false);
        c.setForeground(TEXT_PRIMARY);
        c.setFont(FONT_UI);
        c.setFocusPainted(false);
        return c;
    }

    /** Dikey yığılmada bileşeni sola yapıştırır. */
    private JComponent solaYasli(JComponent c) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(c, BorderLayout.WEST);
        // Capping the height at preferred plus 4 keeps BoxLayout from stretching the row
        // vertically. The width stays unbounded so the row spans the column.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                c.getPreferredSize().height + 4));
        return p;
    }

    private void pdfImzala(File f, File cikti, CertificateModel m,
                           boolean timestampAdd, boolean ltvAdd, char[] pin) {
        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("PDF imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("PDF-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                // The card session uses the terminal name, and the same name is passed to
                // signPades.
                signatureService.login(terminal, pin);
                // The PIN is wiped as soon as login succeeds. If login throws, this line is
                // skipped and the catch block wipes it instead.
                java.util.Arrays.fill(pin, '\0');

                log.info("PDF-SIGN LOGIN OK — terminal='{}'", terminal);
                logToArea("Giriş başarılı, PDF imzalanıyor: " + f.getName());
                log.info("PDF-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);
                // The file is read again here, so what gets signed is the file's current content,
                // not the bytes shown in the panel.
                byte[] sig = padesService.signPades(
                        java.nio.file.Files.readAllBytes(f.toPath()), terminal, timestampAdd, ltvAdd);

                // This may be the input file itself when "Üzerine Yaz" was chosen. Files.write
                // then truncates and replaces it, dropping the earlier content.
                java.nio.file.Files.write(cikti.toPath(), sig);

                log.info("PDF-SIGN OK — çıktı='{}' boyut={} byte", cikti.getName(), sig.length);
                logToArea("PDF imzalandı ✓  →  " + cikti.getName());
                setStatus("İmzalama tamamlandı", true);

                // The result dialog is shown on the event thread.
                SwingUtilities.invokeLater(() -> showInfoDlg("PAdES İmzalama",
                        "Dosya oluşturuldu:\n" + cikti.getName(), ACCENT_GREEN));

            } catch (Exception e) {
                // This covers a failure during login, where the earlier wipe never ran.
                java.util.Arrays.fill(pin, '\0');
                logError("PDF HATA: " + e.getMessage());
                log.error("PDF-SIGN FAILED — terminal='{}' hata='{}'", terminal, e.getMessage());
                setStatus("İmzalama hatası", false);
                // The raw exception message is shown to the user and may be null.
                SwingUtilities.invokeLater(() -> showErrDlg("PDF Hata", e.getMessage()));
            } finally {
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("PDF-SIGN LOGOUT — terminal='{}'", terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("PDF-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("PDF-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

}
