/*
 * Drives ESignatureService, PadesService and XadesService against the card set up by
 * KartTestTabani: each test opens a session with kartiAc, signs inside a try whose finally logs
 * out, then verifies the output with BouncyCastle and through verifySignature or verifyCades.
 * Expected results cover the verdict, signer fields, chain and revocation state, timestamp state,
 * and tampered, unsigned or unrecognised input. Tests that change jalvator.certUrl system
 * properties restore them in finally because they are JVM-wide.
 */
package com.jalvator.signer.services;

import static com.jalvator.signer.dto.VerificationResult.Sonuc.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.runtime.ImzaHatasi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.IptalSunucusu;
import stubs.TestPki;

/** CAdES imzalama ve imza doğrulama işleri (SoftHSM kartı, OCSP/CRL ve ZDK yedekleri). */
class ImzaDogrulamaTest extends KartTestTabani {

    /**
     * Fixed payload for every signature; the tampering cases change one character of this text.
     */
    static final byte[] VERI = "merhaba dünya".getBytes(StandardCharsets.UTF_8);

    @Autowired
    ESignatureService es;
    @Autowired
    PadesService pades;
    @Autowired
    XadesService xades;

    /**
     * Finds the terminal whose card belongs to TestPki.TC, then logs in with the PIN; the session
     * stays open until the caller logs out, so callers do so in finally.
     */
    String kartiAc() throws Exception {
        String t = es.findTerminalByTC(TestPki.TC, TestPki.PIN);
        es.login(t, TestPki.PIN.toCharArray());
        return t;
    }

    /** CAdES birleşik/ayrık: BouncyCastle doğrular; doğrulama GECERLI, imzacı, TC, kök ve OCSP durumu. */
    @Test
    void cadesImzaVeDogrulama() throws Exception {
        String t = kartiAc();
        CMSSignedData ekli, ayrik;
        try {
            // signCades returns attached CMS, so the content can be read back from it;
            // signCadesBes with true gives a detached signature, which CMSSignedData can only
            // check once the original bytes are supplied.
            ekli = new CMSSignedData(es.signCades(VERI, t, false, false, false));
            ayrik = new CMSSignedData(new CMSProcessableByteArray(VERI), es.signCadesBes(VERI, t, true));
        } finally {
            es.logout(t);
        }
        assertArrayEquals(VERI, (byte[]) ekli.getSignedContent().getContent());
        for (CMSSignedData c : List.of(ekli, ayrik)) {
            // Independent check with BouncyCastle: the first signer's certificate is found in the
            // embedded store by its signer id and used to verify the signature.
            SignerInformation s = c.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder h = (X509CertificateHolder) c.getCertificates().getMatches(s.getSID()).iterator().next();
            assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h)));
        }
        // verifySignature is expected to read the signer's name and TC from the certificate and to
        // report the chain root and that OCSP was used for revocation.
        VerificationResult r = es.verifySignature(ekli.getEncoded());
        assertEquals(GECERLI, r.getSonuc(), r.getErrorDetails());
        assertEquals(TestPki.AD, r.getSignerName());
        assertEquals(TestPki.TC, r.getSignerCitizenNumber());
        assertEquals("Test Kok SM", r.getZincirKok());
        assertEquals("OCSP", r.getRevocationMethod());
        assertEquals(GECERLI, es.verifyCades(ayrik.getEncoded(), VERI).getSonuc());
        // değişmiş içerik, orijinalsiz ayrık imza, tanınmayan biçim
        assertEquals(GECERSIZ, es.verifyCades(ayrik.getEncoded(), "merhaba dünyA".getBytes(StandardCharsets.UTF_8)).getSonuc());
        // A detached signature without its original cannot be validated but is still recognised as
        // CAdES; plain bytes are reported as UNKNOWN.
        VerificationResult orijinalsiz = es.verifySignature(ayrik.getEncoded());
        assertFalse(orijinalsiz.isValid());
        assertEquals(VerificationResult.SignatureType.CADES, orijinalsiz.getSignatureType());
        assertEquals(VerificationResult.SignatureType.UNKNOWN, es.verifySignature(VERI).getSignatureType());
    }

    /** XAdES (damgalı) doğrulanır; imzalı öğe değişince GECERSIZ. */
    @Test
    void xadesDogrulama() throws Exception {
        String t = kartiAc();
        String xml;
        try {
            xml = new String(xades.signXades("<belge><tutar>100</tutar></belge>".getBytes(StandardCharsets.UTF_8), t, true, false),
                    StandardCharsets.UTF_8);
        } finally {
            es.logout(t);
        }
        VerificationResult r = es.verifySignature(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals(GECERLI, r.getSonuc(), r.getErrorDetails());
        assertEquals(VerificationResult.DamgaDurumu.GUVENILIR, r.getDamgaDurumu(), r.getDamgaAciklama());
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        // The signed XML carries the document Base64-encoded, so swapping that encoding for the
        // 900 variant changes signed data while the XML stays well formed.
        String bozuk = xml.replace(b64.encodeToString("<belge><tutar>100</tutar></belge>".getBytes(StandardCharsets.UTF_8)),
                b64.encodeToString("<belge><tutar>900</tutar></belge>".getBytes(StandardCharsets.UTF_8)));
        assertEquals(GECERSIZ, es.verifySignature(bozuk.getBytes(StandardCharsets.UTF_8)).getSonuc());
    }

    /** PIN'siz uçlar: açık oturum yokken reddedilir; açıkken CAdES ve CAdES-T, damga doğrulanır. */
    @Test
    void acikOturumlaImza() throws Exception {
        // Before any login there is no open session for the TC, so the PIN-less call is expected
        // to throw ImzaHatasi.
        assertThrows(ImzaHatasi.class, () -> es.signCadesAutomatic(TestPki.TC, VERI, false));
        String t = kartiAc();
        try {
            assertEquals(GECERLI, es.verifySignature(es.signCadesAutomatic(TestPki.TC, VERI, false)).getSonuc());
            VerificationResult r = es.verifySignature(es.signCadesTAutomatic(TestPki.TC, VERI, false));
            assertEquals(VerificationResult.DamgaDurumu.GUVENILIR, r.getDamgaDurumu(), r.getDamgaAciklama());
            assertEquals(GECERLI, r.getSonuc());
            assertEquals(VerificationResult.DamgaDurumu.GUVENILIR,
                    es.verifyCades(es.signCadesT(VERI, t, true), VERI).getDamgaDurumu());
        } finally {
            es.logout(t);
        }
    }

    /** PDF: imza listesi; doğrulama; değişmiş belge GECERSIZ; imzasız belge; PAdES/CAdES LTV'nin gömülü OCSP'si ağsız okunur; belgedeki /DSS girdileri korunur. */
    @Test
    void pdfImzalari() throws Exception {
        // bos is a one-page PDF; crlli becomes the same document with a /DSS dictionary already
        // holding an empty /CRLs array, used to check that LTV signing keeps existing DSS entries.
        byte[] bos = pdf("Belge metni");
        byte[] crlli;
        try (PDDocument d = Loader.loadPDF(bos); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            COSDictionary dss = new COSDictionary();
            dss.setItem(COSName.getPDFName("CRLs"), new COSArray());
            d.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("DSS"), dss);
            d.save(o);
            crlli = o.toByteArray();
        }
        String t = kartiAc();
        byte[] imzali, ltvli, cadesLtv;
        try {
            // Four outputs from one session: plain PAdES, PAdES LTV, the DSS-prepared copy signed
            // with LTV, and CAdES LTV; the LTV ones are expected to carry embedded OCSP.
            imzali = pades.signPades(bos, t, false, false);
            ltvli = pades.signPades(bos, t, false, true);
            crlli = pades.signPades(crlli, t, false, true);
            cadesLtv = es.signCades(VERI, t, false, false, true);
        } finally {
            es.logout(t);
        }
        List<ESignatureService.BelgeImzasi> l = es.imzalariOzetle(imzali);
        assertEquals(1, l.size());
        assertEquals(TestPki.AD, l.get(0).ad());
        assertEquals(TestPki.TC, l.get(0).tckn());
        assertTrue(l.get(0).kapsamTam());
        assertFalse(es.imzalariOzetle(ltvli).get(0).kapsamTam());
        VerificationResult r = es.verifySignature(imzali);
        assertEquals(GECERLI, r.getSonuc(), r.getErrorDetails());
        assertTrue(r.getImzacilar().get(0).kapsamTam());
        byte[] bozuk = imzali.clone();
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset; this relies on
        // the page text being stored literally, and turning B into b changes signed bytes.
        int i = new String(bozuk, StandardCharsets.ISO_8859_1).indexOf("Belge metni");
        bozuk[i] = 'b';
        assertEquals(GECERSIZ, es.verifySignature(bozuk).getSonuc());
        VerificationResult imzasiz = es.verifySignature(bos);
        assertEquals(GECERSIZ, imzasiz.getSonuc());
        assertEquals("Belgede imza yok.", imzasiz.getErrorDetails());
        // Pointing the allowed certificate URL hosts at an unreachable .invalid name blocks
        // network revocation lookups, so a GECERLI result must come from OCSP embedded in the
        // signature, reported as DSS-OCSP.
        System.setProperty("jalvator.certUrl.hosts", "yok.invalid");
        try {
            for (byte[] gomulu : List.of(ltvli, cadesLtv)) {
                VerificationResult g = es.verifySignature(gomulu);
                assertEquals("DSS-OCSP", g.getRevocationMethod());
                assertEquals(GECERLI, g.getSonuc());
            }
        } finally {
            System.setProperty("jalvator.certUrl.hosts", "localhost");
        }
        try (PDDocument d = Loader.loadPDF(crlli)) {
            // The pre-existing /CRLs entry must survive, and a /Certs entry must have been added
            // by the LTV signing.
            COSDictionary dss = (COSDictionary) d.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS"));
            assertNotNull(dss.getDictionaryObject(COSName.getPDFName("CRLs")));
            assertNotNull(dss.getDictionaryObject(COSName.getPDFName("Certs")));
        }
    }

    /** İptal edilmiş sertifika REVOKED; tanınmayan kök DOGRULANMADI; politikanın reddettiği adresler. */
    @Test
    void iptalKokVePolitika() throws Exception {
        KeyStore.PrivateKeyEntry iptal = PKI.imzaci("20000000008", "IPTAL KISI");
        // Revoking the freshly issued certificate on the revocation server before signing makes
        // the OCSP answer REVOKED.
        IptalSunucusu.iptalEt(PKI, (X509Certificate) iptal.getCertificate());
        VerificationResult r = es.verifySignature(es.signCadesBes(VERI, yazilimKarti(iptal), false));
        assertEquals(VerificationResult.RevocationStatus.REVOKED, r.getRevocationStatus());
        assertEquals(GECERSIZ, r.getSonuc());
        // A second PKI in its own temp directory issues a signer whose root the service does not
        // know, so the chain is TANINMIYOR and the verdict DOGRULANMADI rather than GECERSIZ.
        TestPki yabanci = TestPki.ac(Files.createTempDirectory("yabanci"));
        VerificationResult y = es.verifySignature(es.signCadesBes(VERI,
                yazilimKarti(yabanci.imzaci("30000000004", "YABANCI KISI")), false));
        assertEquals(VerificationResult.ZincirDurumu.TANINMIYOR, y.getZincirDurumu());
        assertEquals(DOGRULANMADI, y.getSonuc());
        String ocsp = TestPki.ortakIptal.adres() + "/ocsp";
        // The local revocation server's URL passes the policy; a file URL and an unlisted host are
        // refused.
        assertTrue(CertificateUrlPolicy.isAllowed(ocsp));
        assertFalse(CertificateUrlPolicy.isAllowed("file:///etc/passwd"));
        assertFalse(CertificateUrlPolicy.isAllowed("http://baska.example/ocsp"));
        // With allowLocal turned off, even that allowed URL is not opened and openGuarded returns
        // null; the finally puts the property back to true.
        System.setProperty("jalvator.certUrl.allowLocal", "false");
        try {
            assertNull(CertificateUrlPolicy.openGuarded(ocsp, 1000, 1000));
        } finally {
            System.setProperty("jalvator.certUrl.allowLocal", "true");
        }
    }

    /** Tablo hücresindeki <<TC>> işaretine atılan görünür imzanın kutusu hücreye oturur (HucreCizgileri). */
    @Test
    void kutuHucreyeOturur() throws Exception {
        String t = kartiAc();
        byte[] imzali;
        try {
            imzali = pades.signPades(pdf("<<" + TestPki.TC + ">>"), t, false, false);
        } finally {
            es.logout(t);
        }
        try (PDDocument d = Loader.loadPDF(imzali)) {
            // The widget rectangle is compared with fixed coordinates to within 0.01 point, so any
            // change to the page layout from pdf() or to cell detection shifts these values.
            PDRectangle k = d.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
            assertEquals(101.2f, k.getLowerLeftX(), 0.01f);
            assertEquals(501.2f, k.getLowerLeftY(), 0.01f);
            assertEquals(197.6f, k.getWidth(), 0.01f);
            assertEquals(57.6f, k.getHeight(), 0.01f);
        }
    }
}
