package com.jalvator.signer.ui;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.services.DiagnosticsService;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.XadesService;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    @Value("${app.ltvEnabled:'false'}")
    private String ltvEnabled;

    // ── Koyu tema paleti ─────────────────────────────────────────────────────
    static Color BG_BASE       = new Color(0x0E0F11);
    static Color BG_ELEVATED   = new Color(0x1E2129);
    static Color BORDER_COLOR  = new Color(0x2A2D35);
    static Color ACCENT_CYAN   = new Color(0x00D4FF);
    static Color ACCENT_GREEN  = new Color(0x00E676);
    static Color ACCENT_AMBER  = new Color(0xFFB300);
    static Color ACCENT_RED    = new Color(0xFF4C4C);
    static Color TEXT_PRIMARY  = new Color(0xECEFF4);
    static Color TEXT_SECONDARY = new Color(0x7A8394);

    // ── Fontlar ───────────────────────────────────────────────────────────────
    static final Font FONT_MONO_SM;
    static final Font FONT_UI;

    private final ESignatureService signatureService;
    private final XadesService xadesService;
    private final DiagnosticsService diagnosticsService;
    private final JTable table;
    public List<CertificateModel> currentCerts;

    /* ── İmzalama işlemleri ── */

    private void handleXadesSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);

        File f = dosyaAc("İmzalanacak Dosyayı Seçin");
        if (f == null) return;
        // The timestamp confirmation is asked only on the XAdES path. CAdES signing never asks it.
        if (!zamanDamgasiOnayi(zamanDamgasiAcik())) return;
        if (!girdiOkunabilirMi(f, "XAdES")) return;
        File xadesCikti = ciktiOnayiGenel(new File(f.getParent(), f.getName() + ".xml"));
        if (xadesCikti == null) return;

        // The PIN is asked last, so every earlier cancel returns before a PIN array exists.
        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;

        // Card login and signing run off the Swing thread, so the window does not freeze. Dialogs
        // are sent back to it through invokeLater.
        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("XAdES imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("XADES-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                signatureService.login(terminal, pin);
                // The PIN is wiped right after login. The catch block wipes it again because login
                // can throw before this line is reached.
                Arrays.fill(pin, '\0');
                log.info("XADES-SIGN LOGIN OK — terminal='{}'", terminal);

                logToArea("Giriş başarılı, XAdES imzalanıyor: " + f.getName());
                log.info("XADES-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);
                // The timestamp setting is read again here, on the worker thread, and this value
                // is the one passed to the signer.
                boolean timestampAdd = zamanDamgasiAcik();
                // Only the value "true", in any case and with surrounding spaces trimmed, turns
                // LTV on. Blank, the quoted default 'false' and any other text leave it off.
                boolean ltvAdd = StringUtils.isNotBlank(ltvEnabled) && "true".equalsIgnoreCase(ltvEnabled.trim());
                // The whole input file is read into memory before signing.
                byte[] sig = xadesService.signXades(Files.readAllBytes(f.toPath()), terminal, timestampAdd, ltvAdd);

                File out = xadesCikti;
                // The output path was confirmed before the thread started. Files.write with no
                // options creates the file or truncates an existing one.
                Files.write(out.toPath(), sig);
                log.info("XADES-SIGN OK — çıktı='{}' boyut={} byte", out.getName(), sig.length);
                logToArea("XAdES imzalandı ✓  →  " + out.getName());
                setStatus("İmzalama tamamlandı", true);

                SwingUtilities.invokeLater(() ->
                        showInfoDlg("XAdES İmzalama", "Dosya oluşturuldu:\n" + out.getName(), ACCENT_GREEN));
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                String kullaniciMetni = imzaHataMetni(e, f);
                logError("XAdES HATA: " + kullaniciMetni);
                log.error("XADES-SIGN FAILED — terminal='{}' hata='{}'",
                        terminal, e.getMessage());
                setStatus("İmzalama hatası", false);
                SwingUtilities.invokeLater(() ->
                        showErrDlg("XAdES Hata", kullaniciMetni));
            } finally {
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("XADES-SIGN LOGOUT — terminal='{}'", terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("XADES-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("XADES-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

    private void handleCadesSign() {
        int row = getSelectedRowOrFirst();
        if (row < 0) return;
        CertificateModel m = currentCerts.get(row);

        File f = dosyaAc("İmzalanacak Dosyayı Seçin");
        if (f == null) return;
        if (!girdiOkunabilirMi(f, "CAdES")) return;
        // The output goes next to the input, named as the input plus ".p7m".
        File cadesCikti = ciktiOnayiGenel(new File(f.getParent(), f.getName() + ".p7m"));
        if (cadesCikti == null) return;

        char[] pin = askPin(m.getTerminal(), m.getName());
        if (pin == null) return;

        new Thread(() -> {
            String terminal = m.getTerminal();
            try {
                logToArea("CAdES imzalama başlıyor — giriş yapılıyor: " + terminal);
                log.info("CADES-SIGN LOGIN START — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("Giriş yapılıyor...", true);
                signatureService.login(terminal, pin);
                Arrays.fill(pin, '\0');
                log.info("CADES-SIGN LOGIN OK — terminal='{}'", terminal);

                logToArea("Giriş başarılı, CAdES imzalanıyor: " + f.getName());
                log.info("CADES-SIGN SIGNING — terminal='{}' dosya='{}'", terminal, f.getName());
                setStatus("İmzalanıyor...", true);

                // The user message comes from imzaHataMetni. The exception message and type go
                // only to the log.
                byte[] sig = signatureService.signCadesBes(Files.readAllBytes(f.toPath()), terminal, false);

                File out = cadesCikti;
                Files.write(out.toPath(), sig);
                log.info("CADES-SIGN OK — çıktı='{}' boyut={} byte", out.getName(), sig.length);
                logToArea("CAdES imzalandı ✓  →  " + out.getName());
                setStatus("İmzalama tamamlandı", true);

                SwingUtilities.invokeLater(() ->
                        showInfoDlg("CAdES İmzalama", "Dosya oluşturuldu:\n" + out.getName(), ACCENT_GREEN));
            } catch (Exception e) {
                Arrays.fill(pin, '\0');
                String kullaniciMetni = imzaHataMetni(e, f);
                logError("CAdES HATA: " + kullaniciMetni);
                log.error("CADES-SIGN FAILED — terminal='{}' tür='{}' hata='{}'",
                        terminal, e.getClass().getSimpleName(), e.getMessage());
                setStatus("İmzalama hatası", false);
                SwingUtilities.invokeLater(() ->
                        showErrDlg("CAdES Hata", kullaniciMetni));
            } finally {
                try {
                    logToArea("Oturum kapatılıyor: " + terminal);
                    log.info("CADES-SIGN LOGOUT — terminal='{}'", terminal);
                    logToArea("Oturum kapatıldı: " + terminal);
                    log.info("CADES-SIGN LOGOUT OK — terminal='{}'", terminal);
                } catch (Exception ex) {
                    log.warn("CADES-SIGN LOGOUT WARN — terminal='{}' hata='{}'", terminal, ex.getMessage());
                }
            }
        }).start();
    }

    /* ── IBYS Lisans Girişi ── */

    /** Kullanıcı lisansı elle doğrular. */
    private void handleIbysLogin() {
        com.jalvator.signer.license.LicenseGate kapi =
                com.jalvator.signer.license.LicenseRuntime.current().orElse(null);
        // An empty Optional means no license gate exists in this session. The user is told, and no
        // check runs.
        if (kapi == null) {
            showInfoDlg("Acmesoft İBYS",
                    "Lisans katmanı bu oturumda kurulmadığı için giriş yapılamıyor.", ACCENT_RED);
            return;
        }
        log.info("IBYS-LOGIN — kullanıcı elle doğrulama başlattı");
        // The check runs on its own named thread because it may contact a server, as the
        // ALLOWED_OFFLINE message shows.
        new Thread(() -> {
            com.jalvator.signer.license.LicenseGate.Result sonuc;
            try {
                sonuc = kapi.check(false);
            } catch (RuntimeException e) {
                log.error("IBYS-LOGIN — doğrulama hatası: {}", e.toString());
                SwingUtilities.invokeLater(() -> showInfoDlg("Acmesoft İBYS",
                        "Doğrulama sırasında hata: " + e.getMessage(), ACCENT_RED));
                return;
            }
            log.info("IBYS-LOGIN — sonuç: {}", sonuc);
            // This statement switch need not cover every constant. The switch expression below
            // must, so adding a Result constant breaks compilation there until it gets a message.
            switch (sonuc) {
                case ALLOWED, ALLOWED_OFFLINE -> com.jalvator.signer.license.LicenseStatus.ibysDogrulandi();
                case DISABLED                 -> com.jalvator.signer.license.LicenseStatus.kapali();
                case DENIED                   -> com.jalvator.signer.license.LicenseStatus.bekleniyor();
            }
            String mesaj = switch (sonuc) {
                case ALLOWED -> "Giriş doğrulandı.";
                case ALLOWED_OFFLINE -> "Sunucuya ulaşılamadı; çevrimdışı payla geçildi.";
                case DISABLED -> "Lisans denetimi yapılandırmayla kapalı (app.license.enabled=false); doğrulama yapılmadı.";
                case DENIED -> "Doğrulama başarısız. Uygulama açık kalmaya devam ediyor.";
            };
            // Every result except DENIED is shown as success, including DISABLED.
            boolean iyi = sonuc != com.jalvator.signer.license.LicenseGate.Result.DENIED;
            SwingUtilities.invokeLater(() -> {
                showInfoDlg("Acmesoft İBYS", mesaj, iyi ? ACCENT_GREEN : ACCENT_RED);
                setStatus("İBYS: " + mesaj, iyi);
            });
        }, "ibys-login").start();
    }

    /* ── Tarayıcı kart testi ── */

    /** Paketten çıkarılmış {@code tarayici-kart-testi.html} sayfasını varsayılan tarayıcıda açar. */
    private void handleBrowserCardTest() {
        File hedef;
        try (java.io.InputStream is = MainFrame.class.getResourceAsStream("/arac/tarayici-kart-testi.html")) {
            if (is == null) {
                throw new java.io.FileNotFoundException("/arac/tarayici-kart-testi.html pakette bulunamadı");
            }
            // A browser cannot open a resource inside the jar, so the page is copied to a uniquely
            // named temp file. deleteOnExit keeps it until the JVM exits.
            java.nio.file.Path p = java.nio.file.Files.createTempFile("dsigner-kart-testi-", ".html");
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file. Without it the copy would fail with FileAlreadyExistsException.
            java.nio.file.Files.copy(is, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            hedef = p.toFile();
            hedef.deleteOnExit();
        } catch (Exception e) {
            log.error("TARAYICI TESTİ — sayfa çıkarılamadı: {}", e.getMessage(), e);
            showErrDlg("Tarayıcı Kart Testi", "Test sayfası hazırlanamadı:\n" + e.getMessage());
            return;
        }
        // The first catch returns, so hedef is always set here. If no browser can be launched, its
        // path is shown so the user can open it by hand.
        try {
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Bu ortamda tarayıcı açılamıyor");
            }
            java.awt.Desktop.getDesktop().browse(hedef.toURI());
            log.info("TARAYICI TESTİ — sayfa açıldı: {}", hedef);
        } catch (Exception e) {
            log.warn("TARAYICI TESTİ — tarayıcı açılamadı: {}", e.getMessage());
            showInfoDlg("Tarayıcı Kart Testi",
                    "Tarayıcı kendiliğinden açılamadı. Test sayfası şuraya yazıldı:\n\n"
                            + hedef.getAbsolutePath()
                            + "\n\nDosyayı bir tarayıcıda açın. Tarayıcı BU bilgisayarda\n"
                            + "çalışmalıdır; ajan yalnız 127.0.0.1 adresini dinler.",
                    ACCENT_AMBER);
        }
    }

    /* ── Sistem Tanı Testi ── */

    /**
     * Teşhis için odak kartı belirler. Satır seçiliyse o; tek kart varsa kendiliğinden o;
     * hiç kart yoksa {@code null}. Birden fazla kart varken satır seçilmemişse kullanıcıya
     * sorulur; kullanıcı vazgeçerse {@code iptal=true} döner.
     */
    private record KartSecimi(boolean iptal, CertificateModel kart) {}

    private KartSecimi taniIcinKartSec() {
        // A null card list is treated as empty.
        List<CertificateModel> kartlar = currentCerts != null
                ? currentCerts : java.util.Collections.emptyList();
        int row = table.getSelectedRow();
        // A selected row is used only if it falls inside the card list. Otherwise the choice falls
        // back to the empty, single-card and dialog cases, in that order.
        if (row >= 0 && row < kartlar.size()) {
            return new KartSecimi(false, kartlar.get(row));
        }
        if (kartlar.isEmpty()) {
            return new KartSecimi(false, null);
        }
        if (kartlar.size() == 1) {
            // Tek kart var; görünür şekilde kendiliğinden seç.
            table.setRowSelectionInterval(0, 0);
            log.info("DIAGNOSTICS — tek kart var, kendiliğinden seçildi");
            return new KartSecimi(false, kartlar.get(0));
        }
        int secilen = kartSecPenceresi(kartlar);
        if (secilen < 0) return new KartSecimi(true, null); // kullanıcı iptal etti
        // The dialog lists cards in list order, so its index is also used as the table row.
        table.setRowSelectionInterval(secilen, secilen);    // ana ekranda da görünür olsun
        return new KartSecimi(false, kartlar.get(secilen));
    }

    /** Birden çok kart varken hangisi üzerinde sistem tanısı yapılacağını sorar.
     *  İptal ya da pencere kapatıldığında {@code -1} döner. */
    private int kartSecPenceresi(List<CertificateModel> kartlar) {
        DefaultListModel<String> model = new DefaultListModel<>();
        for (CertificateModel k : kartlar) {
            // Blank or null names get a placeholder, and the citizen number is masked before
            // display. Missing card type and terminal go through nvl.
            String ad = k.getName() != null && !k.getName().isBlank() ? k.getName() : "(ad okunamadı)";
            String tc = k.getCitizenNumber() != null ? PiiMask.tckn(k.getCitizenNumber()) : "—";
            model.addElement(ad + "   ·   TC " + tc + "   ·   " + nvl(k.getCardType())
                    + "   ·   " + nvl(k.getTerminal()));
        }
        JList<String> liste = new JList<>(model);
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With the first row preselected, pressing Seç without clicking returns 0 rather than -1.
        liste.setSelectedIndex(0); // varsayılan: ilk kart
        liste.setFont(FONT_MONO_SM);
        liste.setBackground(BG_ELEVATED);
        liste.setForeground(TEXT_PRIMARY);
        liste.setSelectionBackground(ACCENT_CYAN);
        liste.setSelectionForeground(BG_BASE);
        liste.setBorder(new EmptyBorder(6, 8, 6, 8));
        JScrollPane sc = new JScrollPane(liste);
        sc.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        sc.getViewport().setBackground(BG_ELEVATED);

        JPanel govde = new JPanel(new BorderLayout(0, 8));
        govde.setOpaque(false);
        JLabel aciklama = new JLabel("Birden çok kart bağlı. Tanının hangi kart üzerinde çalışacağını seçin.");
        aciklama.setFont(FONT_UI);
        aciklama.setForeground(TEXT_SECONDARY);
        govde.add(aciklama, BorderLayout.NORTH);
        govde.add(sc, BorderLayout.CENTER);

        DarkDialog dlg = new DarkDialog("Sistem Tanısı — Kart Seçimi", 620, 300);
        dlg.setContent(govde);
        // The one-element array lets the button lambda set the result. It stays -1 for Vazgeç, for
        // closing the window, or if Seç is pressed with nothing selected.
        int[] sonuc = {-1};
        dlg.addFooterButton("Seç", ACCENT_CYAN, e -> {
            sonuc[0] = liste.getSelectedIndex();
            dlg.dispose();
        });
        dlg.addFooterButton("Vazgeç", TEXT_SECONDARY, e -> dlg.dispose());
        dlg.setVisible(true);
        // The value is read after setVisible returns. It is meaningful only if that call blocks
        // until the dialog is closed.
        return sonuc[0];
    }

    private void handleDiagnostics() {
        // Bağlı tüm kartlar test edilir; seçilen kart odak kart olur.
        KartSecimi secim = taniIcinKartSec();
        // Only an explicit cancel stops here. With no cards, cert is null and the tests still run
        // on the empty list.
        if (secim.iptal()) {
            log.info("DIAGNOSTICS — kullanıcı kart seçiminden vazgeçti");
            return;
        }
        CertificateModel cert = secim.kart();
        List<CertificateModel> all = currentCerts != null
                ? currentCerts : java.util.Collections.emptyList();

        logToArea("Sistem tanısı başlatılıyor...");
        log.info("DIAGNOSTICS START — {} kart üzerinde test yapılıyor", all.size());
        setStatus("Sistem tanısı çalışıyor...", true);

        new Thread(() -> {
            // The results are copied into an ArrayList so the card report can be inserted at index
            // 0 whatever list type the service returns.
            List<TestResult> res = new ArrayList<>(
                    diagnosticsService.testSignatureProcess(cert, all));

            // Seçili karttan bağımsız kart tanılama raporu en başa eklenir.
            try {
                // If the card report fails, it is only logged, and the remaining results are still
                // shown.
                res.add(0, signatureService.kartTanilamaTesti());
            } catch (Exception kartHatasi) {
                log.warn("Kart tanılama raporu üretilemedi: {}", kartHatasi.toString());
            }

            // Results whose getResult is null count as neither passed nor failed. The status
            // reports success whenever nothing failed, even if nothing passed.
            long p = res.stream().filter(r -> Boolean.TRUE.equals(r.getResult())).count();
            long f = res.stream().filter(r -> Boolean.FALSE.equals(r.getResult())).count();
            log.info("DIAGNOSTICS DONE — {} başarılı / {} başarısız", p, f);
            logToArea("Sistem tanısı tamamlandı — " + p + " başarılı / " + f + " başarısız.");
            setStatus(f == 0 ? "Tüm testler başarılı" : f + " test başarısız", f == 0);

            SwingUtilities.invokeLater(() -> showDiagDlg("Ortam & Sertifika Tanı Raporu", res));
        }).start();
    }

}
