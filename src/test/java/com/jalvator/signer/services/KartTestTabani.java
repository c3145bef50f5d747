/*
 * Shared base for the service tests: it puts the program's own signing beans into one Spring test
 * context and points the PKCS#11 library property at the TestPki token. The static block runs when
 * the class is loaded, before Spring builds any bean. It registers Bouncy Castle, sets the
 * certificate-URL and TLS trust-store system properties, builds the shared TestPki and starts one
 * ZamanDamgasiSunucusu with the TSA key. Ayar then reads that server's port into the
 * TimestampConfig bean, so it relies on this block having run. Software key sessions made by
 * yazilimKarti are put into ESignatureService.activeKeyStores under a "yazilim-" name, and the
 * after-each hook removes them by that prefix.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.timestamp.TimestampConfig;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterEach;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import stubs.TestPki;
import stubs.ZamanDamgasiSunucusu;

/**
 * İmza servisleri, programın kendi bean'leriyle: kart = SoftHSM belirteci (TestPki), OCSP/CRL/AIA =
 * stubs.IptalSunucusu, ZDK = stubs.ZamanDamgasiSunucusu; güven deposu = test kökü.
 */
@SpringJUnitConfig(classes = {ESignatureService.class, PadesService.class, RevocationChecker.class,
        ZamanDamgasiDogrulayici.class, GuvenilirKokler.class, LogService.class, HardwareSupport.class,
        BatchSignService.class, BatchUnsignService.class, PdfInventoryService.class, XadesService.class,
        KartTestTabani.Ayar.class})
@TestPropertySource(properties = "app.pkcs11.libraries=" + TestPki.SOFTHSM)
abstract class KartTestTabani {

    // Both are static finals, so every subclass and the Ayar bean share one PKI and one running
    // time-stamp server for the whole JVM.
    static final TestPki PKI;
    static final ZamanDamgasiSunucusu TSA;

    static {
        try {
            java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            // These are set here so they are already in place when the context's beans are created
            // and the local stub servers are contacted.
            System.setProperty("jalvator.certUrl.hosts", "localhost");
            System.setProperty("jalvator.certUrl.allowLocal", "true");
            PKI = TestPki.ortak();
            // The default JSSE context reads these properties when it is first set up, so they
            // must be set before any TLS connection is made for TLS in the tests to trust the test
            // root.
            System.setProperty("javax.net.ssl.trustStore", PKI.guvenDeposu().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            KeyStore.PrivateKeyEntry t = PKI.tsa();
            // The user and password are null here, which matches the empty user and password that
            // Ayar gives TimestampConfig.
            TSA = new ZamanDamgasiSunucusu(t.getPrivateKey(), (X509Certificate) t.getCertificate(), 0, null, null, 0);
        } catch (Exception e) {
            // Any failure makes class initialisation fail, so every test in the subclasses then
            // errors instead of running against a half-built PKI.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Configuration
    static class Ayar {
        @Bean
        TimestampConfig timestampConfig() throws Exception {
            // The URL is built from the port of the server started in the static block; each bean
            // creation also gets a fresh temporary directory.
            return new TimestampConfig("http://127.0.0.1:" + TSA.port() + "/tsa", "", "",
                    Files.createTempDirectory("zd"));
        }
    }

    @AfterEach
    void oturumlariKapat() {
        // Only software sessions are removed here; card sessions are left for the services to
        // close, which TopluImzaTest checks directly.
        ESignatureService.activeKeyStores.keySet().removeIf(t -> t.startsWith("yazilim-"));
    }

    /** Sağlayıcısız (yazılım) anahtarla bir "kart" oturumu: PadesService'in yazılım yolu. */
    static String yazilimKarti(KeyStore.PrivateKeyEntry g) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key is stored under alias "imza" with an empty password and the entry's full
        // certificate chain.
        ks.setKeyEntry("imza", g.getPrivateKey(), new char[0], g.getCertificateChain());
        // Adding nanoTime keeps the names from successive calls distinct, and the prefix marks
        // them for the after-each cleanup.
        String terminal = "yazilim-" + System.nanoTime();
        ESignatureService.activeKeyStores.put(terminal, ks);
        return terminal;
    }

    static byte[] pdf(String metin) throws Exception {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage s = new PDPage();
            d.addPage(s);
            try (PDPageContentStream c = new PDPageContentStream(d, s, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                // tablo hücresi: üst/alt kenar çizgi, sol/sağ kenar ince dolu dikdörtgen
                c.moveTo(100, 560);
                c.lineTo(300, 560);
                c.moveTo(100, 500);
                c.lineTo(300, 500);
                c.stroke();
                // Each rectangle is 1 unit wide and centred on a horizontal line's end (99.5 to
                // 100.5, and 299.5 to 300.5), and 60 tall so it spans y 500 to 560 between the two
                // strokes.
                c.addRect(99.5f, 500, 1, 60);
                c.addRect(299.5f, 500, 1, 60);
                c.fill();
                c.beginText();
                c.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                // The text starts at (110, 530), inside the 100–300 by 500–560 cell.
                c.newLineAtOffset(110, 530);
                c.showText(metin);
                c.endText();
            }
            d.save(out);
            return out.toByteArray();
        }
    }
}
