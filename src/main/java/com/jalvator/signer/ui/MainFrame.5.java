package com.jalvator.signer.ui;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.runtime.DosyaYolu;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.Platform;
import com.jalvator.signer.services.BatchSignService;
import com.jalvator.signer.services.BatchUnsignService;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.PdfInventoryService;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;
import java.awt.Color;
import java.awt.FileDialog;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Elektronik İmza Uygulaması ana pencere.
 * <p>
 * Kart sınama, sertifika görüntüleme, imzalama ve doğrulama
 * işlemlerini tek pencerede sunar.
 */
@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    /** Zaman damgası (RFC 3161) açık mı; yapılandırmadan okunur. */
    @Value("${app.timestampEnabled:'false'}")
    private String timestampEnabled;

    @Value("${app.ltvEnabled:'false'}")
    private String ltvEnabled;

    // ── Dizayn sabitleri ──────────────────────────────────────────────────────

    /** Siyan vurgu rengi — başlıklar, aktif buton. */
    static Color ACCENT_CYAN  = new Color(0x00D4FF);
    /** Yeşil vurgu — başarı durumları. */
    static Color ACCENT_GREEN = new Color(0x00E676);
    /** Amber vurgu — uyarı durumları. */
    static Color ACCENT_AMBER = new Color(0xFFB300);
    /** Kırmızı vurgu — hata durumları. */
    static Color ACCENT_RED   = new Color(0xFF4C4C);
    /** Birincil metin rengi. */
    static Color TEXT_PRIMARY = new Color(0xECEFF4);
    /** İkincil/bilgi metni rengi. */
    static Color TEXT_SECONDARY = new Color(0x7A8394);

    // ── Bağımlılıklar ─────────────────────────────────────────────────────────

    private final ESignatureService signatureService;
    private final PdfInventoryService pdfInventoryService;
    private final BatchSignService batchSignService;
    private final BatchUnsignService batchUnsignService;
    private final TimestampConfig timestampConfig;

    // ── UI Bileşenleri ────────────────────────────────────────────────────────

    /** Sertifika listesini gösteren ana tablo. */
    private final JTable table;

    /** Sertifika tablosunun modeli. */
    public final DefaultTableModel tableModel;

    /** Tabloda gösterilen sertifikaların listesi; satır sırası tabloyla aynıdır. */
    public List<CertificateModel> currentCerts;

    // ── Kullanıcı Eylemi İşleyicileri ─────────────────────────────────────────

    /**
     * Kart sınaması: seçilen kart için PIN sorulur; PIN doğrulanırsa satır kart
     * bilgileriyle güncellenir ve başarı bildirilir. Açılan oturum işlem sonunda
     * (başarı ya da hata) kapatılır.
     */
    private void handleLogin() {
        // A negative index means there is no row to act on, so nothing is prompted.
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel cert = currentCerts.get(row);
        char[] pin = askPin(cert.getTerminal(), cert.getName());
        // A null PIN means the prompt was cancelled, and no thread is started.
        if (pin == null) return;

        new Thread(() -> {
            // This flag is set only after login returns. That way the logout in finally runs only
            // when a session was actually opened, and a failed PIN check never triggers logout.
            boolean acildi = false;
            try {
                logToArea("Kart sınanıyor: " + cert.getTerminal());
                log.info("CARD-TEST START — terminal='{}'", cert.getTerminal());
                setStatus("PIN doğrulanıyor...", true);
                CertificateModel upd = signatureService.login(cert.getTerminal(), pin);
                // Buraya varıldıysa PIN doğru; oturum açıldı.
                acildi = true;
                // The PIN is wiped on both paths, here and in the catch, because the finally block
                // does not touch it.
                Arrays.fill(pin, '\0');
                log.info("CARD-TEST OK — terminal='{}' TC='{}'",
                        cert.getTerminal(), PiiMask.tckn(upd.getCitizenNumber()));
                SwingUtilities.invokeLater(() -> {
                    // Row order in currentCerts matches the table, so the index captured before
                    // the thread started updates both. Columns 0–6 hold the masked TC, name, card
                    // type, terminal, ATR, algorithm OID and algorithm name.
                    currentCerts.set(row, upd);
                    // The table uses the tcknOrta form, while the log lines use tckn.
                    tableModel.setValueAt(PiiMask.tcknOrta(upd.getCitizenNumber()), row, 0);
                    tableModel.setValueAt(upd.getName(),                row, 1);
                    tableModel.setValueAt(upd.getCardType(),            row, 2);
                    tableModel.setValueAt(upd.getTerminal(),            row, 3);
                    tableModel.setValueAt(upd.getCardATR(),             row, 4);
                    tableModel.setValueAt(upd.getSignatureAlgorithmOID(),  row, 5);
                    tableModel.setValueAt(upd.getSignatureAlgorithmName(), row, 6);
                    logToArea("Kart sınaması başarılı: " + PiiMask.isim(upd.getName()));
                    setStatus("Kart hazır — " + upd.getName(), true);
                    showInfoDlg("Kart Sınaması Başarılı",
                        upd.getName() + "\n\n" +
                        "Kart okundu ve PIN'iniz doğrulandı.\n\n" +
                        "İmzalama sırasında PIN yeniden sorulur; bu sınama\n" +
                        "kalıcı bir oturum açmaz.",
                        ACCENT_GREEN);
                });
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                logError("Kart sınaması başarısız: " + e.getMessage());
                log.error("CARD-TEST FAILED — terminal='{}' hata='{}'", cert.getTerminal(), e.getMessage());
                setStatus("Kart sınaması başarısız", false);
                SwingUtilities.invokeLater(() ->
                    showErrDlg("Kart Sınaması Başarısız", e.getMessage()));
            } finally {
                // Başarılı ya da başarısız — açıldıysa oturumu KAPAT.
                if (acildi) {
                    try {
                        signatureService.logout(cert.getTerminal());
                        log.info("CARD-TEST LOGOUT OK — terminal='{}'", cert.getTerminal());
                    } catch (RuntimeException le) {
                        log.warn("CARD-TEST LOGOUT başarısız — terminal='{}' hata='{}'",
                                cert.getTerminal(), le.getMessage());
                    }
                }
            }
        }).start();
    }

    /** Seçili satır için sertifika ayrıntılarını pencerede gösterir. */
    private void handleShowCertificate() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;

        CertificateModel m = currentCerts.get(row);
        // Hangi kartın sertifikasının görüntülendiği log'a düşer (yalnız terminal adı).
        log.info("SERTİFİKA BİLGİSİ — terminal='{}'", m.getTerminal());
        DarkDialog dlg = new DarkDialog("Sertifika Bilgileri", 500, 330);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        body.add(kv("Terminal", m.getTerminal()));
        body.add(hsep());
        body.add(kv("Sahibi", m.getName()));
        body.add(hsep());
        body.add(kv("TC No", m.getCitizenNumber()));
        body.add(hsep());
        body.add(kv("Seri No", m.getSerialNumber()));
        body.add(hsep());
        body.add(kv("Algoritma", m.getSignatureAlgorithmName()));
        body.add(hsep());
        body.add(kv("OID", m.getSignatureAlgorithmOID()));
        body.add(hsep());
        body.add(kv("Kart ATR", m.getCardATR()));

        dlg.setContent(body);
        dlg.addFooterButton("Kapat", ACCENT_CYAN, e -> dlg.dispose());
        dlg.setVisible(true);
    }

    /**
     * Dosya seçtirir; seçilen dosyanın imzasını arka planda doğrular ve
     * sonucu diyalogda gösterir.
     */
    private void handleVerify() {
        File file = dosyaAc("Doğrulanacak Dosyayı Seçin");
        if (file == null) return;

        new Thread(() -> {
            try {
                logToArea("Doğrulanıyor: " + file.getName());
                log.info("VERIFY START — dosya='{}'", file.getName());
                setStatus("Doğrulanıyor...", true);
                // The whole file is read into memory before verification.
                VerificationResult res =
                    signatureService.verifySignature(Files.readAllBytes(file.toPath()));
                log.info("VERIFY RESULT — dosya='{}' sonuc={} iptal={} tür={}",
                    file.getName(), res.getSonuc(), res.getRevocationStatus(), res.getSignatureType());
                logToArea(buildLogLine(res, file.getName()));
                // The switch covers all three Sonuc values with no default. A new constant will
                // not compile until it is added here and in buildLogLine.
                String statusText = switch (res.getSonuc()) {
                    case GECERLI      -> "Doğrulama başarılı";
                    case DOGRULANMADI -> "İmza sağlam ama iptal denetimi yapılamadı";
                    case GECERSIZ     -> "Doğrulama başarısız";
                };
                // Only GECERLI counts as success. DOGRULANMADI (signature intact, revocation not
                // checked) is shown as a non-success status.
                setStatus(statusText, res.getSonuc() == VerificationResult.Sonuc.GECERLI);
                SwingUtilities.invokeLater(() -> showVerifyDlg(res, file.getName()));
            } catch (Exception e) {
                // Errors here go only to the log area and the status bar; no dialog is shown.
                logError("Doğrulama HATA: " + e.getMessage());
                log.error("VERIFY FAILED — dosya='{}' hata='{}'", file.getName(), e.getMessage());
                setStatus("Doğrulama hatası", false);
            }
        }).start();
    }

    /** Doğrulama sonucu için log satırı oluşturur. */
    private String buildLogLine(VerificationResult r, String f) {
        String label = switch (r.getSonuc()) {
            case GECERLI      -> "GEÇERLİ ✓";
            case DOGRULANMADI -> "DOĞRULANMADI ?";
            case GECERSIZ     -> "GEÇERSİZ ✗";
        };
        String etiket = label;
        return etiket + "[" + f + "]"
            + "  İmzacı: " + PiiMask.isim(nvl(r.getSignerName()))
            + "İptal: " + str(r.getRevocationStatus());
    }

    /** Yapılandırmada zaman damgası açık mı? */
    private boolean zamanDamgasiAcik() {
        // Only "true", in any letter case and after trimming, turns the feature on. Any other
        // value, blank or unset, means off.
        return StringUtils.isNotBlank(timestampEnabled)
                && "true".equalsIgnoreCase(timestampEnabled.trim());
    }

    /**
     * Zaman damgası isteniyorsa: sunucu yapılandırılmamışsa uyarıp false döner
     * (imza başlamaz); kredi azalıyorsa işlemi durdurmadan uyarır, sonra true döner.
     */
    private boolean zamanDamgasiOnayi(boolean timestampAdd) {
        if (!timestampAdd) return true; // zaman damgası istenmiyor → onay gerekmez
        // Empty settings mean no server is configured, and returning false stops signing from
        // starting.
        Optional<TimestampSettings> ayar = timestampConfig.effective();
        if (ayar.isEmpty()) {
            showInfoDlg("Zaman Damgası Yapılandırılmamış",
                "Zaman damgası açık ama sunucu bilgileri girilmemiş.\n\n" +
                "Araçlar → Zaman Damgası Ayarları bölümünden ZDK adresinizi,\n" +
                "kullanıcı adınızı ve şifrenizi girin.\n\n" +
                "Zaman damgası olmadan imzalamak isterseniz yapılandırmada\n" +
                "app.timestampEnabled=false yapın.", ACCENT_AMBER);
            return false;
        }
        // The low-credit warning never blocks; the method still returns true after showing it.
        if (timestampConfig.shouldWarnLowCredit()) {
            // Kalan kredi yerel sayaca göredir; kesin bakiye sağlayıcı panelindedir.
            showInfoDlg("Zaman Damgası Kredisi Azalıyor",
                "Yerel sayaca göre " + ayar.get().creditRemaining() +
                " zaman damgası krediniz kaldı.\n\n" +
                "Bu sayı yalnız bu bilgisayarda alınan damgaları sayar;\n" +
                "kesin bakiye sağlayıcınızın panelindedir.", ACCENT_AMBER);
        }
        return true;
    }

    /**
     * Toplu imzalama penceresini açar. Seçili (ya da tek) kartın PIN alıcısı,
     * terminal adı ve sahibi pencereye geçirilir; birden fazla kart varsa ve
     * hiçbiri seçili değilse seçim istenir.
     */
    private void handleBatchSign() {
        // Tek/seçili cihaz beklenir; birden fazla varsa seçtir.
        CertificateModel m = null;

        // A selected row wins even when several cards are listed. With a null or empty list and no
        // selection, kart stays null and the dialog still opens; its PIN supplier then returns
        // null, and terminal and name are passed as null.
        int row = table.getSelectedRow();
        if (row >= 0) {
            m = currentCerts.get(row);
        } else if (currentCerts != null && currentCerts.size() == 1) {
            m = currentCerts.get(0);
        } else if (currentCerts != null && currentCerts.size() > 1) {
            showErrDlg("Seçim Gerekli", "Lütfen tablodan bir cihaz seçiniz.");
            return;
        }

        final CertificateModel kart = m;

        // zamanDamgasiOnayi(true) is passed as a supplier, so the timestamp configuration is
        // checked at every start rather than once when the dialog opens. ltvAcik() is read only
        // once, here.
        BatchSignDialog dlg = new BatchSignDialog(this,
                pdfInventoryService, batchSignService, batchUnsignService,
                () -> kart == null ? null : askPin(kart.getTerminal(), kart.getName()),
                kart == null ? null : kart.getTerminal(),
                kart == null ? null : kart.getName(),
                // Her başlatışta zaman damgası yapılandırmasını denetle:
                // yapılandırma yoksa imza başlamaz.
                () -> zamanDamgasiOnayi(true),
                ltvAcik());
        dlg.setVisible(true);
    }

    /** Yapılandırmada LTV açık mı? */
    private boolean ltvAcik() {
        // Same rule as zamanDamgasiAcik: only a trimmed, case-insensitive "true" turns LTV on.
        return StringUtils.isNotBlank(ltvEnabled)
                && "true".equalsIgnoreCase(ltvEnabled.trim());
    }

    // ── Çıktı Dosyası (Overwrite-Guard) ───────────────────────────────────────

    /**
     * İmzalanmış PDF için çıktı adını çözer; aynı adlı dosya zaten varsa içindeki
     * imzaları gösteren bir onay diyaloğu açar: yanına yeni dosya ({@link #ilkBosAd}),
     * üzerine yazma (o imzalar geri alınamaz şekilde kaybolur, yedek alınmaz) ya da vazgeçme.
     *
     * @return yazılacak dosya; kullanıcı vazgeçtiyse {@code null} (dosyaya dokunulmaz)
     */
    private File ciktiDosyasiniCoz(File f) {
        // The output goes into the same folder as the input with an "imzali_" prefix, e.g.
        // rapor.pdf becomes imzali_rapor.pdf.
        File out = new File(f.getParent(), "imzali_" + f.getName());
        if (!out.exists()) return out; // çakışma yok

        // This may be null. In that case the dialog offers only overwrite or cancel.
        File yeniAd = ilkBosAd(out); // "yanına yeni dosya" için ilk boş ad

        // Mevcut imzaları diyalog + log için özetle; okunamazsa sebebi gösterilir.
        Path kok = out.getParentFile() == null ? null : out.getParentFile().toPath();
        PdfEntry mevcut = pdfInventoryService.read(kok, out.toPath());
        // When the existing file cannot be read, its problem text replaces the signature summary
        // in both the dialog and the log.
        String mevcutOzet = mevcut.getProblem() != null
                ? "(okunamadı: " + mevcut.getProblem() + ")"
                : imzalariOzetle(mevcut);

        log.info("PDF-SIGN — çıktı dosyası zaten var, kullanıcıya soruldu: '{}' (mevcut imzalar: {})",
                out.getName(), mevcutOzet);

        DarkDialog dlg = new DarkDialog("Dosya Zaten Var", 700, 360);
        JPanel govde = new JPanel();
        govde.setLayout(new BoxLayout(govde, BoxLayout.Y_AXIS));
        govde.setOpaque(false);

        govde.add(html("Bu klasörde aynı adlı bir dosya zaten var:", TEXT_PRIMARY));
        govde.add(Box.createVerticalStrut(4));
        govde.add(html(out.getName(), ACCENT_CYAN));

        govde.add(Box.createVerticalStrut(10));
        govde.add(html("İçindeki imzalar: " + mevcutOzet, TEXT_SECONDARY));

        govde.add(Box.createVerticalStrut(10));
        govde.add(html("DİKKAT — üzerine yazarsanız o imzalar kalıcı olarak kaybolur. "
                + "Geri alınamaz ve yedek alınmaz.", ACCENT_RED));
        if (yeniAd != null) {
            govde.add(Box.createVerticalStrut(10));
            govde.add(html("\"Yanına Yeni Dosya\" şunu oluşturur:", TEXT_SECONDARY));
            govde.add(Box.createVerticalStrut(4));
            govde.add(html(yeniAd.getName(), ACCENT_GREEN));
        }
        dlg.setContent(govde);

        // A one-element array lets the button lambdas record the choice, since a captured local
        // must be effectively final.
        final File[] sonuc = {null}; // null = iptal/vazgeç
        if (yeniAd != null) {
            dlg.addFooterButton("Yanına Yeni Dosya", ACCENT_GREEN, e -> { sonuc[0] = yeniAd; dlg.dispose(); });
        }
        // Overwrite returns out itself, so the old file and its signatures are replaced with no
        // backup. That is why this choice is logged at warn level below.
        dlg.addFooterButton("Üzerine Yaz", ACCENT_RED, e -> { sonuc[0] = out; dlg.dispose(); });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);

        // The choice is read only after setVisible returns, so this relies on the dialog blocking
        // until it is disposed. Closing it without a button leaves null, which is treated as
        // cancel.
        if (sonuc[0] == null) {
            log.info("PDF-SIGN — kullanıcı vazgeçti, dosyaya dokunulmadı: '{}'", out.getName());
            logToArea("İmzalama iptal edildi; " + out.getName() + " dosyasına dokunulmadı.");
        } else if (sonuc[0].equals(out)) {
            // Kalıcı imza kaybını denetim izine işle.
            log.warn("PDF-SIGN — kullanıcı ÜZERİNE YAZMAYI seçti: '{}' (kaybolan imzalar: {})",
                    out.getName(), mevcutOzet);
        }
        return sonuc[0];
    }

    /** Mevcut belgenin imzalarını denetim/diyalog için tek satırlık özet: "(imzasız)" veya "1) … 2) …". */
    private static String imzalariOzetle(PdfEntry e) {
        // With two signers the result is "1) A   2) B", items separated by three spaces. Zero
        // signers gives "(imzasız)".
        int n = e.signerCount();
        if (n == 0) return "(imzasız)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append("   ");
            sb.append(i + 1).append(") ").append(e.signerText(i));
        }
        return sb.toString();
    }

    /**
     * İmza öncesi: girdi dosyasının var olduğunu, düz dosya olduğunu, okunabildiğini
     * ve boş olmadığını denetler. Değilse sebebi log'a ve diyaloğa yazıp {@code false} döner.
     */
    private boolean girdiOkunabilirMi(File f, String tur) {
        if (f != null && f.isFile() && f.canRead() && f.length() > 0L) {
            return true;
        }
        String sebep;
        // exists() is tested first because a missing file also reports length 0 and would
        // otherwise be described as empty.
        if (f != null && f.exists()) {
            if (!f.isFile()) {
                sebep = "Seçilen şey bir dosya değil.";
            } else if (f.length() == 0L) {
                sebep = "Dosya boş (0 bayt); imzalanacak içerik yok.";
            } else {
                // Reaching this branch means the file exists, is a regular file and is non-empty,
                // so canRead() was the check that failed.
                sebep = "Dosya okunamıyor. Başka bir program açık tutuyor olabilir.";
            }
        } else {
            sebep = "Dosya bulunamadı. Taşınmış, adı değişmiş veya silinmiş olabilir; "
                  + "dosya seçme penceresinde doğru klasörde olduğunuzdan emin olun.";
        }
        log.warn("{} — girdi dosyası okunamıyor: '{}' ({})",
                tur, f == null ? "(yok)" : f.getAbsolutePath(), sebep);
        logError(tur + " iptal: " + sebep);
        // This runs before any card access, which is why the message can say the card was not
        // touched. Returning false stops the caller.
        showErrDlg(tur + " — Dosya Okunamadı",
                (f == null ? "" : f.getName() + "\n\n") + sebep + "\n\nKartınıza hiç dokunulmadı.");
        return false;
    }

    /**
     * İmza sırasında oluşan istisnayı kullanıcıya gösterilecek Türkçe bir mesaja
     * çevirir. Dosya bulunamadı/okunamadı ayrımı yapar; genel hatada istisnanın
     * kendi mesajına döner.
     */
    private static String imzaHataMetni(Exception e, File f) {
        String ad = f == null ? "" : f.getName();
        // NoSuchFileException comes from java.nio.file calls and FileNotFoundException from
        // java.io streams. Both are reported as the same missing-file case.
        if (e instanceof NoSuchFileException || e instanceof FileNotFoundException) {
            return "Dosya bulunamadı:\n" + ad + "\n\nTaşınmış, adı değişmiş veya silinmiş olabilir.";
        }
        if (e instanceof AccessDeniedException) {
            return "Dosya okunamadı:\n" + ad
                 + "\n\nBaşka bir program dosyayı açık tutuyor olabilir; kapatıp tekrar deneyin.";
        }
        String m = e.getMessage(); // beklenmeyen hatada istisnanın kendi mesajı
        // A null or blank message falls back to a generic text, so the dialog never has an empty
        // body.
        return (m == null || m.isBlank()) ? "İmzalama tamamlanamadı." : m;
    }

    // ── Yardımcılar ───────────────────────────────────────────────────────────

    /**
     * Dosya açma diyaloğu. Windows'ta yerel {@link FileDialog}, diğer platformlarda
     * {@link JFileChooser} kullanılır. Seçilen dosya {@link DosyaYolu#acilacak} ile çözülür.
     */
    private File dosyaAc(String baslik) {
        if (Platform.current() == Platform.WINDOWS) {
            FileDialog fd = new FileDialog(this, baslik, FileDialog.LOAD);
            fd.setVisible(true);
            String ad = fd.getFile();
            // getFile returns null on cancel. Otherwise the directory and name are joined before
            // being resolved.
            return ad == null ? null : DosyaYolu.acilacak(new File(fd.getDirectory(), ad));
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(baslik);
        // Any result other than approve, including cancel and error, counts as no selection.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        return DosyaYolu.acilacak(fc.getSelectedFile());
    }

    /**
     * Kaydetme diyaloğunun sonucu. {@code yerelPencereSordu}, dosya yerel Windows
     * kaydetme penceresiyle seçildiyse {@code true} olur; iptalde {@code dosya} null'dur.
     */
    private record KayitSecimi(File dosya, boolean yerelPencereSordu) { }

    /**
     * Kaydetme diyaloğu. Windows'ta yerel {@link FileDialog}, diğer platformlarda
     * {@link JFileChooser} kullanılır; seçilen yol {@link DosyaYolu#yazilacak} ile çözülür.
     *
     * @param varsayilanAd diyalogda önerilen dosya adı (kullanıcı istediğini yazar)
     */
    private KayitSecimi dosyaKaydet(String baslik, String varsayilanAd) {
        if (Platform.current() == Platform.WINDOWS) {
            FileDialog fd = new FileDialog(this, baslik, FileDialog.SAVE);
            fd.setFile(varsayilanAd);
            fd.setVisible(true);
            String ad = fd.getFile();
            // Cancel gives a null file with the flag false on both platforms. The flag is true
            // only for a file picked in the native Windows dialog.
            if (ad == null) return new KayitSecimi(null, false);
            return new KayitSecimi(DosyaYolu.yazilacak(new File(fd.getDirectory(), ad)), true);
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(baslik);
        fc.setSelectedFile(new File(varsayilanAd));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return new KayitSecimi(null, false);
        }
        return new KayitSecimi(DosyaYolu.yazilacak(fc.getSelectedFile()), false);
    }

}
