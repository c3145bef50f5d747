/*
 * Runs a fixed chain of network checks against the live Medula endpoint and returns one TestResult
 * per step for display. calistir reads the host from CANLI_UC and records the proxy route. It then
 * runs DNS, and only a DNS result of TRUE lets the TCP, TLS and WSDL GET steps run; otherwise
 * placeholder rows take their place, so the list always holds six rows in the same order. Each
 * step catches the I/O exceptions it expects and turns them into description and solution text
 * instead of throwing. The shared timeout and port 443 apply to every socket and HTTP connection.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.TestResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * SGK Medula'ya uçtan uca bağlanabildiğimizi adım adım ölçen teşhis servisi.
 *
 * <p>Canlı uç ({@link #CANLI_UC}) vekil sunucu, DNS, TCP, TLS ve WSDL indirme
 * adımlarıyla ölçülür; test ortamı ({@link #TEST_UC}) yalnızca TCP ile yoklanır.
 * Reçete ucuna POST atılmaz; bağlantı testi için <code>?wsdl</code> GET'i kullanılır.</p>
 */
@Slf4j
@Service
public class SgkErisimTesti {

    /** Canlı Medula uç noktası. */
    public static final String CANLI_UC =
            "https://medeczane.sgk.gov.tr/medula/eczane/saglikTesisiReceteIslemleriWS";

    /** SGK test ortamı uç noktası. */
    public static final String TEST_UC =
            "https://sgkt.sgk.gov.tr/medula/eczane/saglikTesisiReceteIslemleriWS";

    /**
     * Used as the connect timeout, the TLS socket read timeout and the HTTP connect and read
     * timeouts; the TCP timeout message divides it by 1000, so 8000 is shown as 8 seconds.
     */
    private static final int ZAMAN_ASIMI_MS = 8_000;

    private static final int HTTPS_PORT = 443;

    /**
     * SGK Medula erişiminin adım adım durumu.
     *
     * <p>Sırayla: vekil sunucu → DNS → TCP → TLS → WSDL indirme → test ortamı.
     * Ad çözümlenemezse TCP, TLS ve WSDL adımları denenmez; sonuçsuz,
     * açıklamalı bir satır olarak eklenir.</p>
     *
     * @return sırayla tüm adımların sonuçları
     */
    public List<TestResult> calistir() {
        List<TestResult> sonuclar = new ArrayList<>();
        // Only the host part of the URL is kept; DNS, TCP and TLS all work on this bare name,
        // while the WSDL step uses the full URL.
        String konak = konakAdi(CANLI_UC);

        // Kept in a local variable because its solution proposal may be cleared after every other
        // step has run.
        TestResult vekil = vekilSunucuDurumu();
        sonuclar.add(vekil);

        TestResult dnsSonuc = dnsCozumle(konak);
        sonuclar.add(dnsSonuc);
        // Boolean.TRUE.equals also copes with a result that was never set, which counts as not
        // resolved.
        boolean dnsOldu = Boolean.TRUE.equals(dnsSonuc.getResult());

        // TCP / TLS / WSDL indirme: DNS düşünce atlanır. Atlanan adım "geçti" ya
        // da "kaldı" demez — denemedik.
        sonuclar.add(dnsOldu
                ? tcpBaglan(konak)
                : atlandi("TCP 443 Bağlantısı — " + konak, "Ad çözümlenemediği için denenmedi."));

        sonuclar.add(dnsOldu
                ? tlsElSikismasi(konak)
                : atlandi("TLS El Sıkışması ve Sunucu Sertifikası", "Ad çözümlenemediği için denenmedi."));

        sonuclar.add(dnsOldu
                ? wsdlIndir(CANLI_UC)
                : atlandi("Medula WSDL İndirme (uçtan uca)", "Ad çözümlenemediği için denenmedi."));

        // Test ortamı yalnızca bilgi olarak yoklanır; başarı/başarısızlık sayılmaz.
        sonuclar.add(testOrtamiYoklamasi());

        // Hiçbir adım düşmediyse vekil sunucu önerisi gösterilmez.
        boolean birAdimDustu = sonuclar.stream().anyMatch(t -> Boolean.FALSE.equals(t.getResult()));
        // Only an explicit FALSE counts as a failure; the proxy row, skipped rows and the
        // test-environment row never set a result, so they can never trigger this. When DNS fails,
        // its own FALSE keeps the proxy advice visible.
        if (!birAdimDustu) {
            vekil.setSolutionProposal(null);
        }

        return sonuclar;
    }

    /**
     * Adım 1 — vekil sunucu ayarlarını ve bu adres için seçilen yolu listeler.
     *
     * <p><code>useSystemProxies=true</code> Java'ya işletim sisteminin vekil
     * ayarlarını kullanmasını söyler.</p>
     */
    private TestResult vekilSunucuDurumu() {
        TestResult r = new TestResult();
        r.setTestName("Ağ Yolu ve Vekil Sunucu (Proxy)");

        List<String> ext = new ArrayList<>();

        // Read directly rather than through ozellik, so a blank value is shown as it is and only
        // null gets the placeholder.
        String sistemVekili = System.getProperty("java.net.useSystemProxies");
        ext.add("java.net.useSystemProxies : " + (sistemVekili == null ? "(ayarlanmamış)" : sistemVekili));
        ext.add("https.proxyHost           : " + ozellik("https.proxyHost"));
        ext.add("http.proxyHost            : " + ozellik("http.proxyHost"));

        // Bu adres için varsayılan ProxySelector'ın seçtiği yol.
        String secilen;
        try {
            // Only the first proxy in the selector's list is reported; a null or empty list is
            // treated as a direct route. Any exception, including a missing default selector, is
            // caught and shown as text.
            List<Proxy> vekiller = ProxySelector.getDefault().select(URI.create(CANLI_UC));
            secilen = vekiller == null || vekiller.isEmpty() ? "DIRECT" : vekiller.get(0).toString();
        } catch (Exception e) {
            secilen = "okunamadı (" + e + ")";
        }
        ext.add("Bu adres için seçilen yol : " + secilen);
        r.setExtension(ext);

        // Proxy.NO_PROXY prints as "DIRECT", which is what this prefix matches; the "okunamadı"
        // text from the catch does not match, so that case gets the proxy branch.
        boolean vekilYok = secilen.startsWith("DIRECT");
        if (vekilYok) {
            r.setResultDescription("Uygulama SGK'ya <b>doğrudan</b> çıkıyor; Windows'un vekil sunucu (proxy) ayarları kullanılmıyor.");
            r.setSolutionProposal("Kurumunuzda internete vekil sunucu üzerinden çıkılıyorsa sebep bu olabilir: "
                    + "tarayıcı SGK'yı açabildiği hâlde bu uygulama açamıyorsa ilk bakılacak yer burasıdır.");
        } else {
            // Sonuç işaretlenmez; yalnızca bilgi verilir.
            r.setResultDescription("Bağlantılar bir <b>vekil sunucu üzerinden</b> gidiyor (ayrıntı aşağıda).");
            r.setSolutionProposal("Aşağıdaki adımlar düştüyse önce bu vekil sunucunun adresinin doğru ve bu bilgisayardan erişilebilir olduğunu doğrulayın.");
        }
        return r;
    }

    /** Adım 2. */
    private TestResult dnsCozumle(String konak) {
        TestResult r = new TestResult();
        r.setTestName("DNS Çözümleme — " + konak);

        // nanoTime is used for elapsed time only; gecen converts the difference to whole
        // milliseconds.
        long t0 = System.nanoTime();
        try {
            // Returns every address for the name, both IPv4 and IPv6; each one becomes a line,
            // followed by the duration.
            InetAddress[] adresler = InetAddress.getAllByName(konak);
            List<String> ext = new ArrayList<>();
            for (InetAddress a : adresler) {
                ext.add(a.getHostAddress());
            }
            ext.add("Süre: " + gecen(t0));
            r.setResult(true);
            r.setResultDescription(adresler.length + " adres çözüldü.");
            r.setExtension(ext);
        } catch (UnknownHostException e) {
            r.setResult(false);
            r.setResultDescription("Ad çözümlenemedi: " + konak);
            r.setSolutionProposal("Bilgisayarın DNS ayarlarını ve internet bağlantısını kontrol edin. "
                    + "Diğer siteler açılıyorsa kurumsal DNS bu adı süzüyor olabilir.");
        }
        return r;
    }

    /** Adım 3. */
    private TestResult tcpBaglan(String konak) {
        TestResult r = new TestResult();
        r.setTestName("TCP 443 Bağlantısı — " + konak);

        long t0 = System.nanoTime();
        // Only opening the connection is tested; nothing is sent, and try-with-resources closes
        // the socket on every path.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(konak, HTTPS_PORT), ZAMAN_ASIMI_MS);
            r.setResult(true);
            r.setResultDescription("Bağlantı kuruldu (" + gecen(t0) + ").");
        } catch (SocketTimeoutException e) {
            r.setResult(false);
            r.setResultDescription("Zaman aşımı — " + (ZAMAN_ASIMI_MS / 1000) + " sn içinde yanıt gelmedi.");
            r.setSolutionProposal("Paketler sessizce düşürülüyor. Bu tipik olarak bir güvenlik duvarıdır: "
                    + konak + ":443 adresine izin verilmesi için Bilgi İşlem biriminize başvurun.");
        } catch (ConnectException e) {
            r.setResult(false);
            r.setResultDescription("Bağlantı reddedildi: " + e.getMessage());
            r.setSolutionProposal("Karşı taraf bağlantıyı etkin biçimde reddetti. Ağdaki bir vekil/güvenlik cihazı engelliyor olabilir.");
        } catch (IOException e) {
            r.setResult(false);
            r.setResultDescription("Bağlantı kurulamadı: " + e);
            r.setSolutionProposal("Güvenlik duvarı, vekil sunucu ve VPN ayarlarını kontrol edin.");
        }
        return r;
    }

    /**
     * Adım 4 — varsayılan güven deposuyla TLS el sıkışması yapar ve sunucu
     * sertifikasının konu, ihraççı ve geçerlilik bilgilerini listeler.
     */
    private TestResult tlsElSikismasi(String konak) {
        TestResult r = new TestResult();
        r.setTestName("TLS El Sıkışması ve Sunucu Sertifikası");

        long t0 = System.nanoTime();
        // The plain socket is created outside the try, so the finally block can close it even when
        // connect fails before any SSLSocket exists.
        Socket ham = new Socket();
        try {
            ham.connect(new InetSocketAddress(konak, HTTPS_PORT), ZAMAN_ASIMI_MS);

            // Java'nın varsayılan güven deposu kullanılır.
            SSLSocketFactory fabrika = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The TLS layer is built over the already connected socket with autoClose true, so
            // closing tls also closes ham; the extra close in finally then does nothing.
            try (SSLSocket tls = (SSLSocket) fabrika.createSocket(ham, konak, HTTPS_PORT, true)) {
                // Without a read timeout, a server that accepts TCP but never answers the
                // handshake could block this call indefinitely.
                tls.setSoTimeout(ZAMAN_ASIMI_MS);
                // SNI açıkça konak adıyla ayarlanır.
                SSLParameters p = tls.getSSLParameters();
                // Replaces any server names already in the parameters with this single host.
                p.setServerNames(List.of(new SNIHostName(konak)));
                tls.setSSLParameters(p);

                // Chain validation happens here; an untrusted or intercepted certificate fails
                // with SSLHandshakeException and reaches the first catch.
                tls.startHandshake();

                List<String> ext = new ArrayList<>();
                ext.add("Protokol : " + tls.getSession().getProtocol());
                ext.add("Şifreleme: " + tls.getSession().getCipherSuite());

                // Uç sertifikanın ihraççısı da listelenir; araya girilmişse burada görünür.
                Certificate[] zincir = tls.getSession().getPeerCertificates();
                // Only the leaf certificate at index 0 is described; a chain that is empty or not
                // X.509 adds no certificate lines but still passes.
                if (zincir.length > 0 && zincir[0] instanceof X509Certificate sunucu) {
                    // Dates are formatted in the JVM's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    ext.add("Sunucu   : " + sunucu.getSubjectX500Principal().getName());
                    ext.add("İhraççı  : " + sunucu.getIssuerX500Principal().getName());
                    ext.add("Geçerlilik: " + sdf.format(sunucu.getNotBefore()) + " → " + sdf.format(sunucu.getNotAfter()));
                }
                ext.add("Süre: " + gecen(t0));

                r.setResult(true);
                r.setResultDescription("Güvenli bağlantı kuruldu. <b>İhraççı satırını doğrulayın</b>: "
                        + "SGK dışında bir ihraççı görünüyorsa trafiğe araya girilmiş demektir.");
                r.setExtension(ext);
            }
        } catch (SSLHandshakeException e) {
            // Handshake failures get the interception advice; other I/O errors, such as a connect
            // timeout, fall through to the generic IOException catch.
            r.setResult(false);
            r.setResultDescription("TLS el sıkışması başarısız: " + e.getMessage());
            r.setSolutionProposal("Ağda trafiği açıp yeniden imzalayan bir güvenlik cihazı (SSL inspection) olabilir. "
                    + "Java kendi güven deposunu kullandığı için tarayıcı çalışsa bile bu uygulama çalışmaz. "
                    + "Bilgi İşlem biriminden bu adresin denetimden muaf tutulmasını isteyin.");
        } catch (IOException e) {
            r.setResult(false);
            r.setResultDescription("Güvenli bağlantı kurulamadı: " + e);
            r.setSolutionProposal("Güvenlik duvarı, vekil sunucu ve VPN ayarlarını kontrol edin.");
        } finally {
            try {
                // Runs on success, on failure and when connect itself throws; a failure while
                // closing is ignored so the result already built is returned.
                ham.close();
            } catch (IOException ignored) {}
        }
        return r;
    }

    /** Adım 5. */
    private TestResult wsdlIndir(String uc) {
        TestResult r = new TestResult();
        r.setTestName("Medula WSDL İndirme (uçtan uca)");

        // A GET on the WSDL address shows the whole path works without sending a real prescription
        // request.
        String adres = uc + "?wsdl";
        List<String> ext = new ArrayList<>();
        ext.add(adres);

        long t0 = System.nanoTime();
        HttpURLConnection conn = null;
        try {
            // URL connections consult the default ProxySelector, so this step takes the route
            // reported in step 1.
            conn = (HttpURLConnection) new URL(adres).openConnection();
            conn.setConnectTimeout(ZAMAN_ASIMI_MS);
            conn.setReadTimeout(ZAMAN_ASIMI_MS);
            conn.setRequestMethod("GET");
            conn.connect();

            // The request is actually sent here; for 4xx and 5xx codes, getInputStream throws, and
            // ilkBaytlar falls back to the error stream.
            int kod = conn.getResponseCode();
            String govde = ilkBaytlar(conn);
            ext.add("HTTP " + kod + " · ilk " + govde.length() + " bayt okundu · " + gecen(t0));

            // A substring check on the first part of the body; for example, an HTML login page
            // that contains neither marker ends up in the second branch.
            boolean wsdlMi = govde.contains("definitions") || govde.contains("wsdl:");
            if (kod == 200 && wsdlMi) {
                r.setResult(true);
                r.setResultDescription("SGK Medula servis tanımı okundu — <b>erişim çalışıyor</b>.");
            } else if (kod == 200) {
                // 200 geldi ama içerik WSDL değil: araya bir oturum açma portalı ya da
                // bir vekil sunucu sayfası girmiş olabilir.
                r.setResult(false);
                r.setResultDescription("Sunucu HTTP 200 döndü ama gelen içerik servis tanımı değil.");
                r.setSolutionProposal("Araya giren bir vekil sunucu ya da oturum açma portalı kendi sayfasını döndürüyor olabilir. "
                        + "Gelen içeriğin ilk satırları aşağıda; Bilgi İşlem birimine bu raporu iletin.");
                // The body is collapsed to one line and cut to 160 characters so the report stays
                // short.
                ext.add("Gelen içeriğin başı: " + kisalt(govde));
            } else {
                r.setResult(false);
                // Any code other than 200 lands here, such as 503 or a redirect that was not
                // followed.
                r.setResultDescription("Beklenmeyen yanıt: HTTP " + kod);
                r.setSolutionProposal("SGK sunucusuna ulaşıldı ama servis tanımı alınamadı. SGK tarafında geçici bir kesinti "
                        + "olabilir; bir süre sonra yeniden deneyin.");
            }
        } catch (SSLHandshakeException e) {
            // Ayrıntılı TLS açıklaması adım 4'te verilir; burada kısa tutulur.
            r.setResult(false);
            r.setResultDescription("TLS hatası: " + e.getMessage());
            r.setSolutionProposal("Bkz. yukarıdaki TLS satırı.");
        } catch (IOException e) {
            r.setResult(false);
            r.setResultDescription("İstek tamamlanamadı: " + e);
            r.setSolutionProposal("Güvenlik duvarı, vekil sunucu ve VPN ayarlarını kontrol edin.");
        } finally {
            // conn stays null when openConnection throws, for example with a
            // MalformedURLException, so the check avoids a NullPointerException.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Set after the try, so the requested address line appears even when the request failed.
        r.setExtension(ext);
        return r;
    }

    /**
     * Adım 6 — yalnızca bilgi. Test ortamına TCP ile ulaşılıp ulaşılamadığını yazar.
     */
    private TestResult testOrtamiYoklamasi() {
        TestResult r = new TestResult();
        String konak = konakAdi(TEST_UC);
        r.setTestName("SGK Test Ortamı — " + konak);

        long t0 = System.nanoTime();
        // No result is ever set here, so a success or failure of this probe never affects the
        // overall check in calistir.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(konak, HTTPS_PORT), ZAMAN_ASIMI_MS);
            r.setResultDescription("Ulaşılabiliyor (" + gecen(t0) + ").");
        } catch (IOException e) {
            r.setResultDescription("Ulaşılamıyor. <b>Test ortamını kullanmıyorsanız bu normaldir</b> "
                    + "ve üretim erişimini etkilemez.");
        }
        return r;
    }

    // ==========================================================================
    // Yardımcılar
    // ==========================================================================

    /** Henüz denenmemiş adım — yeşil/kırmızı değil, açıklamalı bir satır. */
    private static TestResult atlandi(String ad, String sebep) {
        // Leaves the result unset, so this row matches neither the TRUE check for DNS nor the
        // FALSE check for failures.
        TestResult r = new TestResult();
        r.setTestName(ad);
        r.setResultDescription(sebep);
        return r;
    }

    /**
     * Null and blank values both show the same placeholder.
     */
    private static String ozellik(String ad) {
        String d = System.getProperty(ad);
        return d == null || d.isBlank() ? "(ayarlanmamış)" : d;
    }

    /** URL'den yalnız konak adını çıkarır. */
    private static String konakAdi(String url) {
        // Called only with the two constant URLs, which both have a host; URI.getHost would return
        // null for a URL without one.
        return java.net.URI.create(url).getHost();
    }

    private static String gecen(long baslangicNano) {
        // Integer division truncates; for example, 1,999,999 ns is shown as "1 ms".
        return ((System.nanoTime() - baslangicNano) / 1_000_000) + " ms";
    }

    /**
     * Boşlukları tek boşluğa indirip tek satır yapar ve 160 karakterden uzunsa kısaltır.
     */
    private static String kisalt(String s) {
        // Every run of whitespace, including newlines and tabs, becomes one space; for example,
        // "a\n   b" becomes "a b".
        String tek = s.replaceAll("\\s+", " ").trim();
        // A 200-character string keeps its first 160 characters, followed by an ellipsis.
        return tek.length() <= 160 ? tek : tek.substring(0, 160) + "…";
    }

    /**
     * Gövdenin yaklaşık ilk {@code TAVAN} baytını okur; tüm gövde belleğe alınmaz.
     */
    private static String ilkBaytlar(HttpURLConnection conn) {
        // The cap is checked before each read, so up to 1023 more bytes can get through: a buffer
        // at 8191 bytes plus a full 1024-byte read gives 9215.
        final int TAVAN = 8_192;
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            // 4xx/5xx cevaplarında gövde error stream'dedir.
            is = conn.getErrorStream();
        }
        // getErrorStream returns null when the server sent no body or no error occurred, which
        // gives an empty body.
        if (is == null) {
            return "";
        }
        // Whichever stream was chosen is closed here, whether reading succeeds or fails.
        try (InputStream akis = is) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tampon = new byte[1024];
            int okunan;
            // The loop ends at the cap or at end of stream, where read returns -1.
            while (bos.size() < TAVAN && (okunan = akis.read(tampon)) > 0) {
                bos.write(tampon, 0, okunan);
            }
            // Decoded as UTF-8; a multi-byte character split at the cap becomes a replacement
            // character.
            return bos.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed read is only logged at debug level; the empty string means a 200 response
            // is reported as non-WSDL content.
            log.debug("WSDL gövdesi okunamadı: {}", e.toString());
            return "";
        }
    }
}
