/*
 * Runs RemoteSignService against WebIsgSunucusu, a local HTTPS job server, with real signing
 * through ESignatureService on the SoftHSM card and a local timestamp server. Each test gets a
 * fresh server and service. baslat logs in with the password and registers the agent key; the
 * service then polls the server, signs each queued job and posts the result back, and the test
 * waits on the server for the job's final status. A shared kayma offset moves both the service
 * clock and the signing-session clock, so tests can age tokens and sessions without sleeping.
 */
package com.jalvator.signer.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;
import com.jalvator.signer.runtime.IslemDurumu;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.GuvenilirKokler;
import com.jalvator.signer.services.HardwareSupport;
import com.jalvator.signer.services.LogService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.RevocationChecker;
import com.jalvator.signer.services.XadesService;
import com.jalvator.signer.services.ZamanDamgasiDogrulayici;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;
import com.jalvator.signer.timestamp.TsaSaglayici;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import stubs.TestPki;
import stubs.WebIsgSunucusu;
import stubs.ZamanDamgasiSunucusu;

/** Uzaktan imza işleri: {@link RemoteSignService}, SoftHSM kartı ve {@code stubs.WebIsgSunucusu} karşısında. */
@SpringJUnitConfig(classes = {ESignatureService.class, PadesService.class, XadesService.class, LogService.class,
        RevocationChecker.class, ZamanDamgasiDogrulayici.class, GuvenilirKokler.class, HardwareSupport.class,
        RemoteSignServiceTest.Ayar.class})
@TestPropertySource(properties = "app.pkcs11.libraries=" + TestPki.SOFTHSM)
class RemoteSignServiceTest {

    // The password the job server accepts for TestPki.TC; baslat sends it.
    static final String SIFRE = "ibys-sifre";
    static KeyStore.PrivateKeyEntry tls;
    WebIsgSunucusu webIsg;
    static AgentKeyPair anahtar;
    static SSLContext eskiSsl;
    static ZamanDamgasiSunucusu tsa;

    @Configuration
    static class Ayar {
        @Bean
        TimestampConfig timestampConfig() throws Exception {
            return new TimestampConfig("", "", "", Files.createTempDirectory("zd"));
        }
    }

    @Autowired ESignatureService imza;
    @Autowired XadesService xades;
    @Autowired PadesService pades;
    @Autowired TimestampConfig zamanDamgasi;
    @TempDir Path dizin;

    // The offset added to now() by both clocks given to the service; it starts at zero, and tests
    // move it forward to simulate elapsed time.
    final AtomicReference<Duration> kayma = new AtomicReference<>(Duration.ZERO);
    RemoteSignService servis;

    @BeforeAll
    static void kur(@TempDir Path d) throws Exception {
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()); // as EimzaApplication.main
        TestPki pki = TestPki.ortak();
        // An in-memory PKCS12 trust store holding only the test root becomes the JVM default SSL
        // context, so HTTPS calls trust the stub's certificate; the old default is restored in
        // bitir.
        KeyStore guven = KeyStore.getInstance("PKCS12");
        guven.load(null, null);
        guven.setCertificateEntry("kok", pki.kok);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(guven);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        eskiSsl = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
        tls = pki.sunucu("localhost", "127.0.0.1");
        KeyStore.PrivateKeyEntry t = pki.tsa();
        tsa = new ZamanDamgasiSunucusu(t.getPrivateKey(), (X509Certificate) t.getCertificate(), 0, null, null, 0);
        // The agent key pair lives in a class-level temp directory, so every service built in this
        // class presents the same key and fingerprint.
        anahtar = AgentKeyPair.loadOrCreate(d);
    }

    @AfterAll
    static void bitir() {
        tsa.close();
        SSLContext.setDefault(eskiSsl);
    }

    @BeforeEach
    void servisKur() throws Exception {
        // Port 0 picks a free port, and the server is given the shared timestamp server's address.
        webIsg = new WebIsgSunucusu(tls, 0, "http://127.0.0.1:" + tsa.port() + "/tsa");
        webIsg.kullanici(TestPki.TC, SIFRE);
        servis = yeniServis();
    }

    @AfterEach
    void durdur() {
        servis.kapat();
        webIsg.close();
    }

    RemoteSignService yeniServis() {
        // The session limits and clock go to ImzaOturumu; both that clock and the service's saat
        // add kayma, so moving kayma ages sessions and tokens together.
        RemoteSignService s = new RemoteSignService(new SmartCardGateway(imza, xades, pades), anahtar, dizin,
                new ImzaOturumu(new ImzaOturumu.Sinirlar(true, 30, 480), () -> LocalDateTime.now().plus(kayma.get())),
                UykuEngeli.YOK, new IslemDurumu());
        s.bekle = 1;
        s.saat = () -> Instant.now().plus(kayma.get());
        return s;
    }

    String baslat() throws Exception {
        // Logs in with the /token address, the test TC and SIFRE, and returns the service's status
        // text, which starts with HATA on failure.
        return servis.baslat(new RemoteSettings(webIsg.adres() + "/token", TestPki.TC, true, ""), SIFRE.toCharArray());
    }

    static byte[] pdf() throws Exception {
        // Builds a one-page empty PDF in memory with PDFBox.
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            d.addPage(new PDPage());
            d.save(o);
            return o.toByteArray();
        }
    }

    static final byte[] XML = "<recete><ilac>Parol</ilac></recete>".getBytes(StandardCharsets.UTF_8);

    WebIsgSunucusu.Is bitir(String id) throws Exception {
        // Waits up to 60 seconds for the stub to report the job's final state.
        return webIsg.bitmesiniBekle(id, Duration.ofSeconds(60));
    }

    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Checks the condition up to 200 times with 100 ms sleeps, about 20 seconds, then asserts
        // it once more so a timeout fails.
        for (int i = 0; i < 200 && !kosul.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(kosul.getAsBoolean());
    }

    /** Yanlış şifre HATA; doğru şifre anahtarı kaydeder, ayarı saklar; yeniden açılışta şifre beklenir; Durdur kapatır. */
    @Test
    void baslatVeDurdur() throws Exception {
        // A wrong password against the bare address returns HATA and leaves the setting off; the
        // correct call then registers the key and saves the address and fingerprint.
        assertTrue(servis.baslat(new RemoteSettings(webIsg.adres(), TestPki.TC, true, ""), "yanlis".toCharArray())
                .startsWith("HATA"));
        assertFalse(servis.ayar().acik());
        assertFalse(baslat().startsWith("HATA"));
        assertEquals(RemoteSignService.Durum.CALISIYOR, servis.durum());
        assertTrue(webIsg.anahtarKayitli());
        assertEquals(anahtar.parmakIzi(), servis.ayar().kayitliParmakIzi());
        assertEquals(webIsg.adres() + "/token", servis.ayar().webisgUrl());
        // A new service with the saved setting on waits for the password again.
        assertEquals(RemoteSignService.Durum.SIFRE_BEKLENIYOR, yeniServis().durum());
        servis.kapat();
        assertEquals(RemoteSignService.Durum.KAPALI, servis.durum());
        assertFalse(servis.ayar().acik());
        // After kapat the saved setting is off, so a new service starts KAPALI.
        assertEquals(RemoteSignService.Durum.KAPALI, yeniServis().durum());
    }

    /**
     * PDF indirilir, kartla imzalanır (zaman damgası İBYS aracıyla, kuyruk jetonuyla), yüklenir; imza
     * doğrulanır; önizleme adresi ve belge adı tutulur.
     */
    @Test
    void pdfIsi() throws Exception {
        // The timestamp settings point at the job server with the IBYS provider, and the job asks
        // for a timestamp through zamanDamgasi.
        zamanDamgasi.save(new TimestampSettings(webIsg.adres(), "", "", true, TsaSaglayici.IBYS.ad(), 0, 0));
        baslat();
        String id = webIsg.isEkle("PDF", TestPki.TC, pdf(), TestPki.PIN, false, Map.of("zamanDamgasi", true));
        WebIsgSunucusu.Is is = bitir(id);
        assertEquals("IMZALANDI", is.durum);
        VerificationResult sonuc = imza.verifySignature(is.imzali);
        // The uploaded signature must verify, name the test TC as signer, and carry a timestamp
        // time.
        assertTrue(sonuc.isValid(), sonuc.getErrorDetails());
        assertEquals(TestPki.TC, sonuc.getSignerCitizenNumber());
        assertNotNull(sonuc.getDamgaZamani());
        // The document name is the job id plus .pdf, and the preview address is built from the
        // server address and the id.
        assertEquals(id + ".pdf", servis.sonBelgeAdi().orElseThrow());
        assertEquals(webIsg.adres() + "/onizle/" + id, servis.sonOnizlemeAdresi().orElseThrow());
    }

    /** XML işi imzalanıp satır içinde döner. */
    @Test
    void xmlIsi() throws Exception {
        baslat();
        WebIsgSunucusu.Is is = bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null));
        assertEquals("IMZALANDI", is.durum);
        assertTrue(imza.verifySignature(is.imzali).isValid(), imza.verifySignature(is.imzali).getErrorDetails());
    }

    /**
     * PIN paketi oturumu kartta da açar; sonraki işler yalnız kanıtla, PIN'siz CAdES açık kart oturumuyla
     * imzalanır (PIN'le giriş-çıkış yapan XML işinden sonra da); "oturumu kapat" sonrası ikisi de geçmez.
     */
    @Test
    void imzaOturumu() throws Exception {
        baslat();
        // A PIN job with the session flag opens a signing session; a direct signCadesAutomatic
        // call then succeeds without a PIN, so the card session is open too.
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("PDF", TestPki.TC, pdf(), TestPki.PIN, true, null)).durum);
        assertTrue(servis.imzaOturumu().isPresent());
        assertTrue(imza.verifySignature(imza.signCadesAutomatic(TestPki.TC, XML, false)).isValid());
        // Jobs without a PIN now go through the open session, including an XML job after the PIN
        // job.
        WebIsgSunucusu.Is is = bitir(webIsg.isEkle("PDF", TestPki.TC, pdf(), null, false, null));
        assertTrue(imza.verifySignature(is.imzali).isValid());
        is = bitir(webIsg.isEkle("XML", TestPki.TC, XML, null, false, null));
        assertEquals("IMZALANDI", is.durum);
        assertNotNull(is.imzali);
        assertTrue(imza.verifySignature(imza.signCadesAutomatic(TestPki.TC, XML, false)).isValid());
        // Once the session is closed, direct signing fails with KART_YOK and a PIN-less job comes
        // back OTURUM_YOK.
        servis.imzaOturumunuKapat();
        assertTrue(servis.imzaOturumu().isEmpty());
        assertEquals(HataKodu.KART_YOK, assertThrows(ImzaHatasi.class,
                () -> imza.signCadesAutomatic(TestPki.TC, XML, false)).kod());
        assertEquals("OTURUM_YOK", bitir(webIsg.isEkle("XML", TestPki.TC, XML, null, false, null)).hataKodu);
    }

    /** Başka TC, bozuk paket, bozuk kanıt, bilinmeyen tür kodlarıyla döner; kuyruk sürer. */
    @Test
    void hataliIsler() throws Exception {
        baslat();
        // Each faulty job returns its own error code, and valid jobs still succeed afterwards, so
        // one failure does not stop the queue.
        assertEquals("TC_UYUSMAZLIGI", bitir(webIsg.isEkle("XML", "12345678901", XML, TestPki.PIN, false, null)).hataKodu);
        assertEquals("PIN_YOK", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false,
                Map.of("pinPaketi", "QUJDRA=="))).hataKodu);
        assertEquals("TUR_TANINMIYOR", bitir(webIsg.isEkle("DOCX", TestPki.TC, XML, TestPki.PIN, false, null)).hataKodu);
        // This job opens a session; the malformed kanit that follows gives KANIT_GECERSIZ, after
        // which no session remains.
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, true, null)).durum);
        assertEquals("KANIT_GECERSIZ", bitir(webIsg.isEkle("XML", TestPki.TC, XML, null, false,
                Map.of("kanit", "QUJDRA=="))).hataKodu);
        assertTrue(servis.imzaOturumu().isEmpty());
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null)).durum);
    }

    /** Aynı yoklamada gelen okunamaz iş (adrese yazılamayan kimlik) atlanır; listenin kalanı işlenir. */
    @Test
    void okunamayanIsAtlanir() throws Exception {
        // The first job's id holds path characters and cannot be used in an address; both jobs are
        // queued before baslat so they arrive in the same poll.
        webIsg.isEkle("XML", TestPki.TC, XML, null, false, Map.of("id", "../x"));
        String id = webIsg.isEkle("XML", TestPki.TC, XML, null, false, null);
        baslat();
        // The second job has no PIN and no session, so PIN_YOK shows it was processed rather than
        // skipped along with the first.
        assertEquals("PIN_YOK", bitir(id).hataKodu);
    }

    /** 401: bir dakikadan eski jeton tazelenip iş sürer; tazeleme hemen ardından yine 401 olursa kalıcı HATA. */
    @Test
    void yetkisiz401() throws Exception {
        baslat();
        // Counts the tokens issued so far; moving the clocks two minutes makes the current token
        // older than a minute, so after revocation exactly one new token must be fetched.
        int verilen = webIsg.verilenJetonlar.get();
        kayma.set(Duration.ofMinutes(2));
        webIsg.jetonlariIptalEt();
        bekle(() -> webIsg.verilenJetonlar.get() == verilen + 1);
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null)).durum);
        // Revoking again straight after the refresh must leave the service in HATA with an
        // authorization message.
        webIsg.jetonlariIptalEt();
        bekle(() -> servis.durum() == RemoteSignService.Durum.HATA && servis.durumMetni().contains("yetki"));
    }

    /** 409: kira dolunca imzalı sonuç iletilemez, uyarı kalır; sonraki teslim uyarıyı kaldırır. */
    @Test
    void kiraKaybi409() throws Exception {
        baslat();
        // A zero lease makes the result undeliverable, so the job ends KIRA_BITTI and a warning
        // stays; with a normal lease the next delivery clears it.
        webIsg.kira = Duration.ZERO;
        assertEquals("KIRA_BITTI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null)).durum);
        bekle(() -> servis.imzalanamayanUyarisi().isPresent());
        webIsg.kira = Duration.ofMinutes(5);
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null)).durum);
        bekle(() -> servis.imzalanamayanUyarisi().isEmpty());
    }

    /** Ağ hatası: yoklama HATA'ya düşer, artan beklemeyle yeniden dener ve bağlantı dönünce sürer. */
    @Test
    void agHatasindaGeriCekilir() throws Exception {
        baslat();
        // The server drops polls for four seconds, and only 2 to 8 dropped polls are allowed,
        // which bounds the growing wait between retries.
        webIsg.yoklamaDusur = true;
        int once = webIsg.dusenYoklamalar.get();
        Thread.sleep(4000);
        int dusen = webIsg.dusenYoklamalar.get() - once;
        assertEquals(RemoteSignService.Durum.HATA, servis.durum());
        assertTrue(dusen >= 2 && dusen <= 8, "düşen yoklama: " + dusen);
        // When polls succeed again the next job is signed and the state returns to CALISIYOR.
        webIsg.yoklamaDusur = false;
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, false, null)).durum);
        assertEquals(RemoteSignService.Durum.CALISIYOR, servis.durum());
    }

    /** Oturum süresi: atıl süre dolunca oturum kapanır ve kanıtlı iş OTURUM_YOK ile döner. */
    @Test
    void oturumSuresiDolar() throws Exception {
        baslat();
        assertEquals("IMZALANDI", bitir(webIsg.isEkle("XML", TestPki.TC, XML, TestPki.PIN, true, null)).durum);
        // Moving the clocks 21 minutes past the session-opening job ends the idle session, so
        // direct signing throws and a PIN-less job gets OTURUM_YOK.
        kayma.set(Duration.ofMinutes(21));
        assertTrue(servis.imzaOturumu().isEmpty());
        assertThrows(ImzaHatasi.class, () -> imza.signCadesAutomatic(TestPki.TC, XML, false));
        assertEquals("OTURUM_YOK", bitir(webIsg.isEkle("XML", TestPki.TC, XML, null, false, null)).hataKodu);
    }
}
