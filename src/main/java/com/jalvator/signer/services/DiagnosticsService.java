/*
 * Runs a fixed series of e-signature readiness checks and gathers their TestResult rows into one
 * list for display. testSignatureProcess calls them in this order: certificate validity dates,
 * then network reachability of the AIA and CRL addresses in the selected certificate, then a
 * Turkish-character check and a write test on the working directory, then an ATR driver lookup for
 * every listed device. The two address checks share the static helpers extractUrl and toplaUrl to
 * pull URI strings out of the certificate's ASN.1 extensions, and each address is probed over HTTP
 * with 10-second timeouts. The only state is the constant ATR map taken from ESignatureService.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.TestResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.springframework.stereotype.Service;

/**
 * E-imza hazırlık koşullarını denetleyen ve kullanıcıya gösterilecek
 * {@link TestResult} raporunu üreten servis.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class DiagnosticsService {

    /**
     * ATR kodu → desteklenen sürücü kütüphaneleri eşlemesi.
     */
    private static final Map<String, List<String>> ATR_LIBRARY_MAP = ESignatureService.ATR_LIBRARY_MAP;

    /**
     * Genel olarak hazırlık koşullarını denetleyen test metodu.
     *
     * @param certModel seçili e-imza cihazına ait sertifika modeli
     * @param allCerts listede görünen tüm cihazlara ait sertifika modelleri
     * @return hazırlık koşullarının durumları
     */
    public List<TestResult> testSignatureProcess(CertificateModel certModel, List<CertificateModel> allCerts) {
        List<TestResult> results = new ArrayList<>();

        // The row order of the report follows these calls. Only the selected model feeds the
        // certificate checks; the date and AIA checks each add a "no device selected" row when it
        // has no certificate, while the CRL check adds nothing in that case.
        results.add(checkCertificateDates(certModel));
        results.addAll(checkOcspCrl(certModel));
        results.addAll(checkCrlDagitimNoktalari(certModel));
        results.add(checkTurkishCharacters());
        results.add(checkWritableFolder());
        // The ATR check uses every listed device, not only the selected one, so it still reports
        // when no device is selected.
        results.addAll(checkAtrDriver(allCerts));

        return results;
    }

    /**
     * Sertifika Tarih Geçerlilik Kontrolü
     * <p>
     * Seçilen sertifikanın geçerlilik süresini kontrol eder.
     *
     * @return Testin sonucu
     */
    private TestResult checkCertificateDates(CertificateModel model) {
        TestResult result = new TestResult();
        result.setTestName("Sertifika Tarih Geçerlilik Kontrolü");

        // Eğer gelen modelde herhangi bir sertifika yoksa e-imza cihazı seçilmemiştir
        if (model == null || model.getCertificate() == null) {
            result.setResult(false);
            result.setResultDescription("Herhangi bir e-imza cihazı seçilmemiş.");
            result.setSolutionProposal("Bu test sadece e-imza cihazı seçildiğinde yapılabilir.");
            return result;
        }

        final X509Certificate cert = model.getCertificate();
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and this
        // bean is shared; dates print as day.month.year hour:minute in the default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        final Date now = new Date();
        // Both flags are compared against the same captured instant, and before/after are strict,
        // so at exactly notAfter the certificate still counts as valid. The not-yet-valid case is
        // tested first.
        final boolean notYetValid = now.before(cert.getNotBefore());
        final boolean expired = now.after(cert.getNotAfter());
        final List<String> ext = new ArrayList<>();
        ext.add("Geçerlilik başlangıcı : " + sdf.format(cert.getNotBefore()));
        ext.add("Geçerlilik bitişi     : " + sdf.format(cert.getNotAfter()));

        if (notYetValid) {
            result.setResult(false);
            result.setResultDescription("Sertifikanızın geçerlilik süresi henüz başlamamış.");
            result.setSolutionProposal("Sertifika " + sdf.format(cert.getNotBefore()) + " tarihinden itibaren kullanılabilir.");
        } else if (expired) {
            result.setResult(false);
            result.setResultDescription("Sertifikanızın geçerlilik süresi dolmuş.");
            result.setSolutionProposal("Yeni sertifika için e-imza sağlayıcınıza başvurunuz.");
        } else {
            result.setResult(true);
            result.setResultDescription("Sertifika tarih aralığı geçerli.");
        }

        // Both validity bounds are attached in every branch after the null guard, including the
        // passing one.
        result.setExtension(ext);

        return result;
    }

    /**
     * Sertifikanın AIA uzantısındaki adreslere erişimi doğrular.
     * <p>
     * Her AIA uzantı girdisi için ayrı bir satır döndürür: OCSP (access method
     * 1.3.6.1.5.5.7.48.1) ve CA verenler (access method 1.3.6.1.5.5.7.48.2)
     * ayrı satırlarla raporlanır; her satır için erişilebilirlik denemesi yapılır.
     *
     * @param model  e-imza modeli
     */
    private List<TestResult> checkOcspCrl(CertificateModel model) {
        List<TestResult> results = new ArrayList<>();

        if (model == null || model.getCertificate() == null) {
            TestResult r = new TestResult();
            r.setTestName("Online Sertifika Kontrolü (OCSP/CRL)");
            r.setResult(false);
            r.setResultDescription("Herhangi bir e-imza cihazı seçilmemiş.");
            r.setSolutionProposal("Bu test sadece e-imza cihazı seçildiğinde yapılabilir.");
            results.add(r);
            return results;
        }

        X509Certificate cert = model.getCertificate();
        byte[] aiaRaw = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (aiaRaw == null) {
            TestResult r = new TestResult();
            r.setTestName("Online Sertifika Kontrolü (OCSP/CRL)");
            // A certificate without AIA is reported as a pass, not a failure.
            r.setResult(true);
            r.setResultDescription("Sertifika üzerinde AIA (OCSP/CRL) uzantısı bulunamadı — kontrol atlandı.");
            results.add(r);
            return results;
        }

        try {
            // The casts throw if the bytes are not an OCTET STRING holding a SEQUENCE. The outer
            // catch handles that, so rows added for earlier entries stay and a failure row follows
            // them.
            byte[] aiaOctets = ((DEROctetString) ASN1OctetString.getInstance(aiaRaw)).getOctets();
            ASN1Sequence aiaSeq = (ASN1Sequence) new ASN1InputStream(
                new java.io.ByteArrayInputStream(aiaOctets)).readObject();

            for (ASN1Encodable item : aiaSeq) {
                ASN1Sequence entry = (ASN1Sequence) item;
                // Each AccessDescription is a SEQUENCE of the access-method OID and a GeneralName
                // location.
                ASN1ObjectIdentifier accessMethod = (ASN1ObjectIdentifier) entry.getObjectAt(0);
                ASN1Encodable accessLoc = entry.getObjectAt(1);
                String url = extractUrl(accessLoc);
                // Locations that are not a tag-6 URI or a plain string produce no row at all.
                if (url == null) continue;

                boolean isOcsp = accessMethod.getId().equals("1.3.6.1.5.5.7.48.1");
                boolean isCaIssuer = accessMethod.getId().equals("1.3.6.1.5.5.7.48.2");

                TestResult r = new TestResult();
                r.setTestName(isOcsp ? "OCSP Sunucusu Erişimi"
                    : isCaIssuer ? "CA Sertifikası Erişimi (AIA)" : "AIA Erişimi");
                List<String> ext = new ArrayList<>();
                ext.add(url);
                r.setExtension(ext);

                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(10_000);
                    // No request body is written, so the probe only measures whether the server
                    // answers, not whether it returns a usable OCSP response.
                    conn.setRequestMethod(isOcsp ? "POST" : "GET");
                    conn.connect();

                    int code = conn.getResponseCode();
                    // Any status from 200 to 599 counts as reachable, so a server answering 405 or
                    // 500 still passes. Only codes outside that range fail, such as -1 when the
                    // reply is not valid HTTP.
                    boolean reachable = code >= 200 && code < 600;
                    r.setResult(reachable);
                    r.setResultDescription(reachable
                        ? "Erişim sağlandı (HTTP " + code + ")"
                        : "Sunucudan geçersiz yanıt: HTTP " + code);
                    if (!reachable) {
                        r.setSolutionProposal(url + " adresine erişim için IT/Bilgi İşlem biriminizden destek talep ediniz.");
                    }
                    // Reading and closing the stream releases the connection. For error statuses
                    // getInputStream throws, and that is deliberately ignored because the result
                    // is already set.
                    try { conn.getInputStream().close(); } catch (Exception ignored) { }
                } catch (MalformedURLException ex) {
                    // MalformedURLException is a subclass of IOException, so its handler must come
                    // before the general one. This branch gives no solution proposal.
                    r.setResult(false);
                    r.setResultDescription("Sertifika içindeki adres geçersiz: " + ex.getMessage());
                } catch (java.io.IOException ex) {
                    // Covers unknown hosts, refused connections and the 10-second connect or read
                    // timeouts.
                    r.setResult(false);
                    r.setResultDescription("Bağlantı kurulamadı: " + ex.getMessage());
                    r.setSolutionProposal(url + " adresine erişim için güvenlik duvarı / proxy / VPN ayarlarını kontrol ediniz.");
                }
                results.add(r);
            }
        } catch (Exception ex) {
            log.error("AIA ayrıştırma hatası", ex);
            TestResult r = new TestResult();
            r.setTestName("Online Sertifika Kontrolü (OCSP/CRL)");
            r.setResult(false);
            r.setResultDescription("AIA uzantısı ayrıştırılamadı: " + ex.getMessage());
            // This row is appended after any per-URL rows already produced before the parse
            // failure.
            r.setSolutionProposal("Cihazda temassızlık mevcut olabilir.");
            results.add(r);
        }

        return results;
    }

    /**
     * Sertifikanın CRL dağıtım noktası uzantısındaki adreslere erişimi doğrular.
     * <p>
     * Uzantı yoksa test başarısız sayılmaz; seçili sertifika yoksa hiç satır döndürülmez.
     */
    private List<TestResult> checkCrlDagitimNoktalari(CertificateModel model) {
        List<TestResult> results = new ArrayList<>();

        // Unlike the other certificate checks, a missing certificate yields an empty list, so no
        // CRL row appears in the report.
        if (model == null || model.getCertificate() == null) return results;

        byte[] ham = model.getCertificate().getExtensionValue("2.5.29.31");
        if (ham == null) {
            TestResult r = new TestResult();
            r.setTestName("CRL Listesi Erişimi");
            r.setResult(true);
            r.setResultDescription("Sertifikada CRL dağıtım noktası yok — iptal denetimi OCSP ile yapılır. Bu bir arıza değildir.");
            results.add(r);
            return results;
        }

        List<String> adresler = new ArrayList<>();
        try {
            byte[] octets = ((DEROctetString) ASN1OctetString.getInstance(ham)).getOctets();
            ASN1Sequence dizi = (ASN1Sequence) new ASN1InputStream(
                    new java.io.ByteArrayInputStream(octets)).readObject();
            for (ASN1Encodable dp : dizi) {
                // toplaUrl walks each DistributionPoint into the shared list, which deduplicates
                // addresses across points.
                toplaUrl(dp, adresler);
            }
        } catch (Exception ex) {
            log.error("CRL dağıtım noktası ayrıştırma hatası", ex);
            TestResult r = new TestResult();
            r.setTestName("CRL Listesi Erişimi");
            r.setResult(false);
            r.setResultDescription("CRL dağıtım noktası uzantısı ayrıştırılamadı: " + ex.getMessage());
            results.add(r);
            return results;
        }

        // This is reached when the extension holds no tag-6 names, for example only directory
        // names, so there is nothing to probe.
        if (adresler.isEmpty()) {
            TestResult r = new TestResult();
            r.setTestName("CRL Listesi Erişimi");
            r.setResult(true);
            r.setResultDescription("CRL dağıtım noktası uzantısı var ama içinde HTTP adresi yok.");
            results.add(r);
            return results;
        }

        for (String url : adresler) {
            TestResult r = new TestResult();
            r.setTestName("CRL Listesi Erişimi");
            List<String> ext = new ArrayList<>();
            ext.add(url);
            r.setExtension(ext);

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                conn.setRequestMethod("GET");
                conn.connect();

                int code = conn.getResponseCode();
                // This uses the same 200–599 reachability rule as the AIA probe, so HTTP 404 from
                // a CRL server still passes.
                boolean ulasildi = code >= 200 && code < 600;
                r.setResult(ulasildi);
                r.setResultDescription(ulasildi
                        ? "Erişim sağlandı (HTTP " + code + ")"
                        : "Sunucudan geçersiz yanıt: HTTP " + code);
                if (!ulasildi) {
                    r.setSolutionProposal(url + " adresine erişim için IT/Bilgi İşlem biriminizden destek talep ediniz.");
                }
                try { conn.getInputStream().close(); } catch (Exception ignored) { }
            } catch (MalformedURLException ex) {
                r.setResult(false);
                r.setResultDescription("Sertifika içindeki adres geçersiz: " + ex.getMessage());
            } catch (java.io.IOException ex) {
                r.setResult(false);
                r.setResultDescription("Bağlantı kurulamadı: " + ex.getMessage());
                r.setSolutionProposal(url + " adresine erişim için güvenlik duvarı / proxy / VPN ayarlarını kontrol ediniz.");
            }
            results.add(r);
        }

        return results;
    }

    /**
     * Bir CRL dağıtım noktası düğümünün altındaki URI GeneralName'leri özyinelemeli
     * olarak toplar. Yaygın biçimler: [0] { [0] { [6] URI } } veya [6] URI.
     */
    private static void toplaUrl(ASN1Encodable dugum, List<String> hedef) {
        // Any context tag 6 at any depth is treated as a URI GeneralName. Other tags are unwrapped
        // and searched, so for SEQUENCE { [0] { [0] { [6] uri } } } the code descends two tagged
        // layers before recording the string.
        if (dugum instanceof ASN1TaggedObject tag) {
            if (tag.getTagNo() == 6) {
                String url = extractUrl(tag);
                // A URL seen earlier is skipped, so the list keeps first-seen order without
                // duplicates.
                if (url != null && !hedef.contains(url)) hedef.add(url);
                return;
            }
            // Sarmayı aç, içindekileri ara.
            try {
                // An inner object that cannot be read is skipped quietly, so one malformed branch
                // does not stop the walk over its siblings.
                toplaUrl(tag.getBaseObject(), hedef);
            } catch (Exception ignored) { }
        } else if (dugum instanceof ASN1Sequence dizi) {
            for (ASN1Encodable c : dizi) toplaUrl(c, hedef);
        }
    }

    /**
     * ASN1Encodable'dan (AccessDescription'ın 2. elemanı veya GeneralName [6])
     * URL'yi çıkarır. Hem [6] IMPLICIT IA5String hem de düz ASN1String nesnelerini
     * destekler; aksi hâlde null döner.
     */
    private static String extractUrl(ASN1Encodable generalName) {
        try {
            if (generalName instanceof ASN1TaggedObject tag) {
                // [6] URI: IMPLICIT IA5String içeriği
                if (tag.getTagNo() == 6) {
                    // Under implicit tagging the tag's content is the IA5String bytes themselves,
                    // so they are read as an octet string and decoded as US-ASCII.
                    return new String(ASN1OctetString.getInstance(tag, false).getOctets(),
                            java.nio.charset.StandardCharsets.US_ASCII);
                }
                // Tagged names other than a URI, such as directory names, are not addresses and
                // give null.
                return null;
            }
            // Untagged string objects are returned as they are; any other type gives null.
            if (!(generalName instanceof ASN1String s)) return null;
            return s.getString();
        } catch (Exception ignored) {
            // Any parse error also returns null, so callers simply skip the entry rather than
            // fail.
            return null;
        }
    }

    /**
     * Çalışma klasörünün yolu Türkçe karakter içeriyor mu testi
     * @return Test durumu
     */
    private TestResult checkTurkishCharacters() {
        TestResult result = new TestResult();
        result.setTestName("Çalışma Klasörü Türkçe Karakter Testi");

        String workDir = System.getProperty("user.dir");
        // Falls back to "." so the regex below never runs on null.
        if (workDir == null) workDir = ".";

        // String.matches must match the whole string, hence the surrounding .* wrappers. Only
        // these twelve letters count, so "C:\Users\x\Masaüstü" fails and "C:\eimza2" passes.
        boolean hasTurkish = workDir.matches(".*[ğüşıöçĞÜŞİÖÇ].*");
        result.setResult(!hasTurkish);
        if (hasTurkish) {
            result.setResultDescription("Çalışma dizininde Türkçe karakter mevcut: " + workDir);
            result.setSolutionProposal("Uygulamayı Türkçe harf içermeyen bir dizine taşıyınız. Örnek: C:\\eimza2");
        } else {
            result.setResultDescription("Çalışma dizininde Türkçe karakter yok. (" + workDir + ")");
        }

        return result;
    }

    /**
     * Çalışma klasörüne geçici dosya oluşturma iznini test eder.
     * @return Test durumu
     */
    private TestResult checkWritableFolder() {
        TestResult result = new TestResult();
        result.setTestName("Çalışma Klasörü Yazılabilir Testi");

        // The probe file has a fixed name inside the working directory, the same folder that the
        // Turkish-character check inspects.
        File testFile = new File(System.getProperty("user.dir"), "tempsign_probe.xml");
        try {
            Files.writeString(testFile.toPath(),
                "<DenemeVeri>Bu Bir Deneme Veridir</DenemeVeri>",
                StandardCharsets.UTF_8);
            // The file is deleted right after writing, and both steps must succeed to pass. If the
            // delete throws, the test fails and the probe file is left in place.
            Files.delete(testFile.toPath());
            result.setResult(true);
            result.setResultDescription("Geçici dosya yazma/silme testi başarılı.");
        } catch (IOException ex) {
            log.error("Yazma testi başarısız: {}", ex.getMessage());
            result.setResult(false);
            result.setResultDescription("Geçici dosya oluşturulamadı: " + ex.getMessage());
            result.setSolutionProposal(
                "Uygulamanın çalıştığı klasöre yazma izni veriniz (35 MB yeterlidir). Klasör: " + testFile.getParent());
        }

        return result;
    }

    /**
     * Cihazların ATR kodlarını desteklenen sürücü listesiyle karşılaştırır.
     * ATR kodu tanınırsa eşleşen sürücüler gösterilir.
     * @return Cihaz sürücüsü destek listesinin durumu
     */
    private List<TestResult> checkAtrDriver(List<CertificateModel> allCerts) {
        List<TestResult> results = new ArrayList<>();

        // An empty or null device list yields a single failing row instead of one row per device.
        if (allCerts == null || allCerts.isEmpty()) {
            TestResult r = new TestResult();
            r.setTestName("Cihaz ATR Sürücü Desteği");
            r.setResult(false);
            r.setResultDescription("Hiçbir cihaz listede görünmüyor.");
            r.setSolutionProposal("Cihazınızın sağlıklı takılı olduğundan emin olunuz. Sorun devam ederse ATR kodunuzla destek talep ediniz.");
            results.add(r);
            return results;
        }

        for (CertificateModel model : allCerts) {
            TestResult r = new TestResult();
            // One row is produced per listed device, named after its terminal.
            r.setTestName("ATR Sürücü Desteği — " + model.getTerminal());

            // Kart takılıysa ATR doğrudan karttan okunur; okunamazsa modeldeki değer kullanılır.
            String atr = model.getCardATR();
            try {
                // Any PC/SC failure, such as the service being unavailable, a missing terminal or
                // a connect error, is swallowed, and the ATR stored in the model is used instead.
                TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
                CardTerminal terminal = factory.terminals().getTerminal(model.getTerminal());
                if (terminal != null && terminal.isCardPresent()) {
                    // "*" accepts whichever protocol the card offers. disconnect(false) releases
                    // the card without resetting it.
                    Card card = terminal.connect("*");
                    atr = formatBytes(card.getATR().getBytes());
                    card.disconnect(false);
                }
            } catch (Exception ignored) { }

            List<String> ext = new ArrayList<>();
            ext.add("ATR: " + (atr != null ? atr : "okunamadı"));
            r.setExtension(ext);

            if (atr == null || atr.isBlank()) {
                r.setResult(false);
                r.setResultDescription("ATR kodu okunamadı.");
                r.setSolutionProposal("Cihazı çıkarıp tekrar takınız.");
            } else {
                // The ATR is upper-cased before lookup, so a lower-case value stored in the model
                // and the upper-case hex from formatBytes reach the same key.
                List<String> driver = ATR_LIBRARY_MAP.get(atr.toUpperCase());
                if (driver != null) {
                    r.setResult(true);
                    r.setResultDescription("ATR tanındı — sürücü: " + String.join(",", driver));
                    r.setSolutionProposal("Sürücü yüklü ise cihaz kullanıma hazır.");
                } else {
                    r.setResult(false);
                    r.setResultDescription("Bu ATR kodu desteklenen listede bulunamadı.");
                    r.setSolutionProposal("Cihaz sağlıklı çalışıyorsa şu ATR koduyla destek talep ediniz: " + atr);
                }
            }
            results.add(r);
        }

        return results;
    }

    /**
     * Produces upper-case hex with no separators, two characters per byte. A negative byte formats
     * as its unsigned value, so {0x3B, (byte)0x8F} becomes "3B8F".
     */
    static String formatBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
