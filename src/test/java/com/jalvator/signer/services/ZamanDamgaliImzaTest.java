/*
 * Signs data with timestamps requested, both through the REST controller and by calling the
 * services directly, then checks the results. The signatures must verify with a trusted timestamp,
 * credit usage must be recorded, and the low-credit and unapproved warnings must each report once.
 * One test checks the failure message when no timestamp settings exist. Another builds a
 * four-certificate RSA hierarchy and a local HTTP server that answers timestamp requests and
 * serves issuer certificates, then inspects the resulting PDF signature. Timestamp settings are
 * shared state in zd, so every test that saves them clears them in a finally block.
 */
package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvator.signer.controller.ESignatureController;
import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.runtime.SecretParameterPolicy;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import stubs.TestPki;

/** Zaman damgalı imzalar (REST) ZDK stand-in'inden jeton taşır; kredi sayılır, uyarılar bir kez. */
@ContextConfiguration(classes = {ESignatureController.class, XadesService.class, SecretParameterPolicy.class})
class ZamanDamgaliImzaTest extends KartTestTabani {

    static final String API = "/api/v2/esign";
    // The xades and cades endpoints receive this Base64 text as a text/plain body.
    static final String VERI = Base64.getEncoder().encodeToString("damgali veri".getBytes(StandardCharsets.UTF_8));

    @Autowired ESignatureController denetleyici;
    @Autowired ESignatureService es;
    @Autowired TimestampConfig zd;
    @Autowired LogService log;
    @Autowired RevocationChecker iptal;
    @Autowired PadesService pades;

    // Wraps only the autowired controller in a standalone MockMvc and requires HTTP 200. The pades
    // endpoint returns raw PDF bytes, while the other endpoints return Base64 text that is decoded
    // here, so verifySignature always receives raw signature bytes.
    byte[] imzala(String uc) throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(denetleyici).build();
        // PAdES is the only endpoint here that takes a multipart PDF upload; every other value of
        // uc is posted as plain text to "/sign/" + uc.
        var istek = uc.equals("pades")
                ? multipart(API + "/sign/pades").file(new MockMultipartFile("file", "a.pdf", "application/pdf", pdf("damga")))
                : post(API + "/sign/" + uc).contentType(MediaType.TEXT_PLAIN).content(VERI);
        var y = mvc.perform(istek.param("tc", TestPki.TC).param("addTimeStamp", "true").header("X-DSigner-Pin", TestPki.PIN))
                .andExpect(status().isOk()).andReturn().getResponse();
        return uc.equals("pades") ? y.getContentAsByteArray() : Base64.getDecoder().decode(y.getContentAsString());
    }

    @Test
    void padesXadesCadesDamgaliVeKrediSayilir() throws Exception {
        // Kayıtlı, onaysız, 51 kredili ayar: üç damgadan sonra 48 kalır → düşük kredi ve onaysız uyarısı birer kez.
        assertTrue(zd.save(new TimestampSettings("http://127.0.0.1:" + TSA.port() + "/tsa", "", "", false, "Diğer", 51, 0)));
        // The finally block clears the saved settings and credit count even when an assertion
        // fails, so they cannot leak into other tests sharing this context.
        try {
            for (String uc : new String[] {"pades", "xades", "cades"}) {
                VerificationResult r = es.verifySignature(imzala(uc));
                assertEquals(VerificationResult.DamgaDurumu.GUVENILIR, r.getDamgaDurumu(), uc + ": " + r.getDamgaAciklama());
            }
            // Each of the three signatures above must add exactly one to creditUsed.
            assertEquals(3, zd.saved().orElseThrow().creditUsed());
            // The second call returns false because the first one consumed the warning, so the
            // order of these calls matters.
            assertTrue(zd.shouldWarnLowCredit());
            assertFalse(zd.shouldWarnLowCredit());
            assertTrue(zd.shouldWarnUnapproved());
            assertFalse(zd.shouldWarnUnapproved());
        } finally {
            zd.clear();
        }
    }

    /** ZDK ayarı yokken damgalı imza kodun kendi iletisiyle durur. */
    @Test
    void zdkYoksaDamgaliImzaDurur(@TempDir Path bos) throws Exception {
        // This TimestampConfig points at an empty temporary directory, so it is separate from the
        // autowired zd and has no saved settings.
        var xades = new XadesService(log, es, new TimestampConfig("", "", "", bos), iptal);
        String t = yazilimKarti(PKI.imzaci(TestPki.TC, TestPki.AD));
        var e = assertThrows(IllegalStateException.class, () -> xades.signXades("x".getBytes(), t, true, false));
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().startsWith("Zaman damgası sunucusu yapılandırılmamış"), e.getMessage());
    }

    /**
     * Ara SM'li RSA-4096 zincir gömülür, ZDK jetonu kendi zincirini taşır; CMS PDFBox'ın varsayılan
     * ~9 KB'ını aşar, PDF'te ayrılan yer yine yeter.
     */
    @Test
    void uzunZincirVeZincirliDamgaPdfeSigar() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the URLs.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String adres = "http://localhost:" + h.getAddress().getPort();
        // The root and intermediate keys are 4096-bit and the signer and timestamp keys 2048-bit.
        // These large keys and signatures help push the CMS past the default size checked below.
        KeyPair kk = anahtar(4096), ak = anahtar(4096), ik = anahtar(2048), dk = anahtar(2048);
        String sm = "C=TR, L=Ankara, O=Test Kamu Sertifikasyon Merkezi, OU=Kamu SM, CN=Test ";
        // Passing null as the parent makes the root self-signed with its own key, with no CRL or
        // AIA extensions.
        X509Certificate kok = sertifika(sm + "Kok Sertifika Hizmet Saglayicisi - Surum 1", kk, null, kk.getPrivate(), null, null);
        X509Certificate ara = sertifika(sm + "Nitelikli Elektronik Sertifika Hizmet Saglayicisi - Surum 1",
                ak, kok, kk.getPrivate(), adres + "/kok.crt", null);
        // The DN lacks "Saglayicisi", so sertifika makes this an end-entity certificate issued by
        // the intermediate.
        X509Certificate imzaci = sertifika("C=TR, SERIALNUMBER=" + TestPki.TC + ", CN=" + TestPki.AD,
                ik, ara, ak.getPrivate(), adres + "/ara.crt", null);
        // The timestamp certificate gets a critical timeStamping extended key usage and is issued
        // by the intermediate.
        X509Certificate damga = sertifika(sm + "Zaman Damgasi Sunucusu S1", dk, ara, ak.getPrivate(), adres + "/ara.crt",
                KeyPurposeId.id_kp_timeStamping);
        var jeton = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", dk.getPrivate(), damga),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        // The token carries its own three-certificate chain inside it, apart from the chain in the
        // outer signature.
        jeton.addCertificates(new JcaCertStore(List.of(damga, ara, kok)));
        var zdk = new TimeStampResponseGenerator(jeton, TSPAlgorithms.ALLOWED);
        Map<String, X509Certificate> dosyalar = Map.of("/kok.crt", kok, "/ara.crt", ara);
        // The /tsa path returns a timestamp response with serial 1 and the current time, and every
        // other path returns the mapped certificate. try (x) closes each exchange once its
        // response is written.
        h.createContext("/", x -> {
            try (x) {
                byte[] b = x.getRequestURI().getPath().equals("/tsa")
                        ? zdk.generate(new TimeStampRequest(x.getRequestBody().readAllBytes()), BigInteger.ONE, new Date()).getEncoded()
                        : dosyalar.get(x.getRequestURI().getPath()).getEncoded();
                // The exact body length is declared before the bytes are written.
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        h.start();
        try {
            // A limit of 1000 credits leaves ample room, so credit warnings do not interfere here.
            assertTrue(zd.save(new TimestampSettings(adres + "/tsa", "", "", false, "Diğer", 1000, 0)));
            // The key entry holds signer, intermediate and root, so the whole chain is available
            // to embed.
            String terminal = yazilimKarti(new KeyStore.PrivateKeyEntry(ik.getPrivate(), new Certificate[] {imzaci, ara, kok}));
            try (PDDocument d = Loader.loadPDF(pades.signPades(pdf("uzun zincir"), terminal, true, false))) {
                CMSSignedData cms = new CMSSignedData(d.getLastSignatureDictionary().getContents());
                // getMatches(null) returns every certificate in the outer CMS. The timestamp chain
                // lives inside the token, so only signer, intermediate and root are counted.
                assertEquals(3, cms.getCertificates().getMatches(null).size());
                assertTrue(cms.getEncoded().length > SignatureOptions.DEFAULT_SIGNATURE_SIZE);
            }
        } finally {
            // Stops the server immediately, with zero seconds of delay.
            h.stop(0);
            zd.clear();
        }
    }

    // Makes a fresh RSA pair of the given size on each call.
    static KeyPair anahtar(int bit) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bit);
        return g.generateKeyPair();
    }

    /** Gerçek SM sertifikaları gibi: politika, CRL ve AIA adresleri; ust == null ise kendinden imzalı. */
    static X509Certificate sertifika(String dn, KeyPair kp, X509Certificate ust, PrivateKey ustAnahtari, String ustAdresi,
                                     KeyPurposeId eku) throws Exception {
        // A child's issuer is copied from the parent's encoded subject so the names match byte for
        // byte; the root reuses its own DN.
        X500Name yayinci = ust == null ? new X500Name(dn) : X500Name.getInstance(ust.getSubjectX500Principal().getEncoded());
        // nanoTime gives serials that differ from call to call. Validity runs from 86,400,000 ms
        // (24 h) before now to 24 h after now.
        var b = new JcaX509v3CertificateBuilder(yayinci, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name(dn), kp.getPublic());
        // The CA flag comes from the DN text: root and intermediate contain "Saglayicisi" and get
        // keyCertSign and cRLSign. "Zaman Damgasi Sunucusu S1" does not, so it gets
        // digitalSignature and nonRepudiation.
        boolean sm = dn.contains("Saglayicisi");
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(sm))
                .addExtension(Extension.keyUsage, true, new KeyUsage(sm ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                .addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()))
                .addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
                        new ASN1ObjectIdentifier("2.16.792.1.2.1.1.5.7.1.9"),
                        new DERSequence(new PolicyQualifierInfo("http://localhost/belgeler/sertifika-uygulama-esaslari.pdf")))));
        // Only issued certificates get CRL and AIA entries. For example, ustAdresi ".../ara.crt"
        // gives the CRL ".../ara.crl", OCSP ".../ara.crt/ocsp" and caIssuers ".../ara.crt". Of
        // these, the test server serves only the caIssuers certificate.
        if (ust != null) {
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
                            ustAdresi.replace(".crt", ".crl")))), null, null)}))
                    .addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                            new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ustAdresi + "/ocsp")),
                            new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, ustAdresi))}));
        }
        if (eku != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
        }
        // Signs with the parent's private key; for the root that is its own key.
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ustAnahtari)));
    }
}
