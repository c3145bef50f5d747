package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;
import com.jalvator.signer.timestamp.TimestampConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.test.util.ReflectionTestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.TestPki;

/** Kart işleri, SoftHSM belirteci ({@link TestPki}) üzerinden, servisler Spring'in kurduğu gibi. */
@SpringJUnitConfig(classes = {KartIslemleriTest.Ayar.class, ESignatureService.class, XadesService.class,
        PadesService.class, LogService.class, RevocationChecker.class, GuvenilirKokler.class,
        ZamanDamgasiDogrulayici.class, HardwareSupport.class, DiagnosticsService.class})
@TestPropertySource(properties = "app.pkcs11.libraries=" + TestPki.SOFTHSM)
class KartIslemleriTest {

    static class Ayar {
        @Bean
        TimestampConfig timestampConfig() throws Exception {
            return new TimestampConfig("", "", "", Files.createTempDirectory("tsa"));
        }
    }

    @Autowired ESignatureService kart;
    @Autowired XadesService xades;
    @Autowired PadesService pades;
    @Autowired DiagnosticsService tani;

    @BeforeAll
    static void belirtec() throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // EimzaApplication.main gibi
        TestPki.ortak();
    }

    @AfterEach
    void kapat() {
        kart.logoutAll();
    }

    private String terminal() throws Exception {
        return kart.findTerminalByTC(TestPki.TC, TestPki.PIN);
    }

    @Test
    void kartListesiTcAdVeSeriNoGosterir() throws Exception {
        assertEquals(KartDurumu.KART_VAR, kart.kartDurumu());
        CertificateModel m = kart.refreshSmartCards().get(0);
        X509Certificate c = m.getCertificate();
        assertTrue(m.getTerminal().startsWith("SoftHSM slot"), m.getTerminal());
        assertEquals(TestPki.TC, m.getCitizenNumber());
        assertEquals(PdfSignerInfo.readableName(c.getSubjectX500Principal().getName()), m.getName());
        assertEquals(c.getSerialNumber().toString(), m.getSerialNumber());
        assertTrue(m.isLoginRequired());
    }

    @Test
    void kartSinamasiOturumAcarVeKapatir() throws Exception {
        String t = terminal();
        CertificateModel m = kart.login(t, TestPki.PIN.toCharArray());
        assertEquals(TestPki.TC, m.getCitizenNumber());
        assertNotNull(ESignatureService.activeKeyStores.get(t));
        assertTrue(kart.reloginUsingCachedPin(t));
        kart.logout(t);
        assertNull(ESignatureService.activeKeyStores.get(t));
        assertFalse(kart.reloginUsingCachedPin(t), "logout PIN önbelleğini silmeli");
    }

    @Test
    void xadesJdkIleDogrulanirVeZipBesDegerDoner() throws Exception {
        String t = terminal();
        CertificateModel m = kart.login(t, TestPki.PIN.toCharArray());
        byte[] xml = xades.signXades("<a>veri</a>".getBytes(StandardCharsets.UTF_8), t, false, false);
        assertTrue(xmlDogrula(xml, m.getCertificate()));

        List<String> sonuc = xades.signXadesBESAsZipWithTimeStamp(m, "<a>veri</a>".getBytes(StandardCharsets.UTF_8));
        assertEquals(5, sonuc.size());
        assertEquals(TestPki.TC, sonuc.get(0));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sonuc.get(4))))) {
            assertNotNull(zip.getNextEntry());
            assertTrue(xmlDogrula(zip.readAllBytes(), m.getCertificate()));
        }
    }

    @Test
    void padesCmsBouncyCastleIleDogrulanir() throws Exception {
        String t = terminal();
        X509Certificate c = kart.login(t, TestPki.PIN.toCharArray()).getCertificate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(out);
        }
        byte[] imzali = pades.signPades(out.toByteArray(), t, false, false);
        try (PDDocument d = Loader.loadPDF(imzali)) {
            PDSignature s = d.getLastSignatureDictionary();
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(imzali)), s.getContents(imzali));
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
            assertEquals(imzali.length, s.getByteRange()[2] + s.getByteRange()[3]);
        }
    }

    @Test
    void tanilamaKartSatiriniVerir() throws Exception {
        assertTrue(kart.kartTanilamaTesti().getResult());
        assertTrue(tani.testSignatureProcess(kart.refreshSmartCards().get(0), kart.refreshSmartCards()).stream()
                .anyMatch(r -> r.getTestName().startsWith("ATR Sürücü Desteği — SoftHSM")));
    }

    @Test
    void yanlisPinAcikOturumdaBileReddedilir() throws Exception {
        String t = terminal();
        kart.login(t, TestPki.PIN.toCharArray());
        ImzaHatasi e = assertThrows(ImzaHatasi.class, () -> kart.login(t, "9999".toCharArray()));
        assertEquals(HataKodu.PIN_YANLIS, e.kod());
        assertNull(ESignatureService.activeKeyStores.get(t));
    }

    @Test
    void baskasininKartiVeKartsizDurum() throws Exception {
        assertEquals(HataKodu.KART_BASKASININ,
                assertThrows(ImzaHatasi.class, () -> kart.findTerminalByTC("12345678950", TestPki.PIN)).kod());
        ReflectionTestUtils.setField(kart, "pkcs11Kutuphaneleri", "");
        try {
            // Bu makinede pcscd yok: PC/SC altyapısı yok, kart listesi boş ama hata vermez.
            assertEquals(KartDurumu.ALTYAPI_YOK, kart.kartDurumu());
            assertTrue(kart.refreshSmartCards().isEmpty());
            assertEquals(HataKodu.KART_YOK,
                    assertThrows(ImzaHatasi.class, () -> kart.findTerminalByTC(TestPki.TC, TestPki.PIN)).kod());
        } finally {
            ReflectionTestUtils.setField(kart, "pkcs11Kutuphaneleri", TestPki.SOFTHSM);
        }
    }

    private static boolean xmlDogrula(byte[] xml, X509Certificate c) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        var sp = d.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
        if (sp.getLength() > 0) {
            ((Element) sp.item(0)).setIdAttributeNS(null, "Id", true);
        }
        DOMValidateContext v = new DOMValidateContext(c.getPublicKey(),
                d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(v).validate(v);
    }
}
