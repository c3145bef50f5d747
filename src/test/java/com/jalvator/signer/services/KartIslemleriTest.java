/*
 * Exercises card operations on the SoftHSM token, both through ESignatureController over a
 * standalone MockMvc, with HataYakalayici turning ImzaHatasi into JSON error bodies, and directly
 * on ESignatureService. Tests cover the certificate list, login and PIN caching, the XAdES, PAdES
 * and zipped XAdES endpoints, diagnostics, and the no-card and wrong-card states. Every test ends
 * with logoutAll, and fields changed by reflection are restored in finally so other tests see the
 * default configuration.
 */
package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvator.signer.config.HataYakalayici;
import com.jalvator.signer.controller.ESignatureController;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;
import com.jalvator.signer.runtime.SecretParameterPolicy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.TestPki;

/** Kart işleri (SoftHSM belirteci) REST uçlarından ve servislerden, programın kendi bean'leriyle. */
@ContextConfiguration(classes = {ESignatureController.class, XadesService.class, SecretParameterPolicy.class})
class KartIslemleriTest extends KartTestTabani {

    static final String API = "/api/v2/esign";
    // The payload is a small XML document, Base64-encoded as the signing endpoints expect.
    static final String VERI = Base64.getEncoder().encodeToString("<a>veri</a>".getBytes(StandardCharsets.UTF_8));

    @Autowired ESignatureController denetleyici;
    @Autowired ESignatureService kart;
    MockMvc mvc;

    @BeforeEach
    void kur() {
        // HataYakalayici is registered so errors reach the client as JSON with a kod field and a
        // mapped status.
        mvc = MockMvcBuilders.standaloneSetup(denetleyici).setControllerAdvice(new HataYakalayici()).build();
    }

    @AfterEach
    void kapat() {
        // Logs out every terminal after each test so no session or cached PIN leaks into the next
        // one.
        kart.logoutAll();
    }

    // Reads the certificate of the first card from a fresh card scan; the tests check signatures
    // against its public key.
    private X509Certificate imzaci() throws Exception {
        return kart.refreshSmartCards().get(0).getCertificate();
    }

    @Test
    void kartListesiTcAdVeSeriNoGosterir() throws Exception {
        X509Certificate c = imzaci();
        // Each entry is expected to show the SoftHSM slot as terminal, the TC, the readable name
        // PdfSignerInfo.readableName builds from the subject DN, and the decimal serial number.
        mvc.perform(get(API + "/certificates")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].terminal").value(org.hamcrest.Matchers.startsWith("SoftHSM slot")))
                .andExpect(jsonPath("$[0].citizenNumber").value(TestPki.TC))
                .andExpect(jsonPath("$[0].name").value(PdfSignerInfo.readableName(c.getSubjectX500Principal().getName())))
                .andExpect(jsonPath("$[0].serialNumber").value(c.getSerialNumber().toString()));
        assertEquals(KartDurumu.KART_VAR, kart.kartDurumu());
    }

    @Test
    void kartSinamasiOturumAcarVeLogoutPinOnbellediniSiler() throws Exception {
        String t = kart.findTerminalByTC(TestPki.TC, TestPki.PIN);
        CertificateModel m = kart.login(t, TestPki.PIN.toCharArray());
        assertEquals(TestPki.TC, m.getCitizenNumber());
        // A successful login stores a key store under the terminal and lets reloginUsingCachedPin
        // succeed; logout removes both, so a later relogin fails.
        assertNotNull(ESignatureService.activeKeyStores.get(t));
        assertTrue(kart.reloginUsingCachedPin(t));
        kart.logout(t);
        assertNull(ESignatureService.activeKeyStores.get(t));
        assertFalse(kart.reloginUsingCachedPin(t));
    }

    @Test
    void xadesUcuJdkIleDogrulananImzaVerirPinHatalariniBildirir() throws Exception {
        String b64 = mvc.perform(post(API + "/sign/xades").param("tc", TestPki.TC).header("X-DSigner-Pin", TestPki.PIN)
                .contentType(MediaType.TEXT_PLAIN).content(VERI)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertTrue(xmlDogrula(Base64.getDecoder().decode(b64), imzaci()));
        // A wrong PIN is expected to surface as HTTP 500 with kod PIN_YANLIS, while a blank PIN is
        // refused earlier with 400.
        mvc.perform(post(API + "/sign/xades").param("tc", TestPki.TC).header("X-DSigner-Pin", "9999")
                .contentType(MediaType.TEXT_PLAIN).content(VERI)).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.kod").value("PIN_YANLIS"));
        mvc.perform(post(API + "/sign/xades").param("tc", TestPki.TC).header("X-DSigner-Pin", " ")
                .contentType(MediaType.TEXT_PLAIN).content(VERI)).andExpect(status().isBadRequest());
    }

    @Test
    void padesUcuDogrulananPdfVerirIkinciImzayiUyarirYaDaReddeder() throws Exception {
        byte[] imzali = pades(pdf("pades"), status().isOk()).andExpect(header().doesNotExist("X-DSigner-Warning"))
                .andReturn().getResponse().getContentAsByteArray();
        try (PDDocument d = Loader.loadPDF(imzali)) {
            PDSignature s = d.getLastSignatureDictionary();
            // The CMS is rebuilt from the signature's /Contents and the bytes its /ByteRange
            // covers, then verified with the card's certificate.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(imzali)), s.getContents(imzali));
            assertTrue(cms.getSignerInfos().getSigners().iterator().next()
                    .verify(new JcaSimpleSignerInfoVerifierBuilder().build(imzaci())));
            // The second range ending exactly at the file length means the signature covers
            // everything after the /Contents gap and nothing is appended.
            assertEquals(imzali.length, s.getByteRange()[2] + s.getByteRange()[3]);
        }
        // Signing the already signed PDF again with the same TC succeeds but sets the
        // duplicate-signer warning header; with rejectDuplicateSigner on, the same request is
        // expected to give 409.
        pades(imzali, status().isOk()).andExpect(header().string("X-DSigner-Warning", "duplicate-signer"));
        ReflectionTestUtils.setField(denetleyici, "rejectDuplicateSigner", true);
        try {
            pades(imzali, status().isConflict());
        } finally {
            ReflectionTestUtils.setField(denetleyici, "rejectDuplicateSigner", false);
        }
    }

    // Uploads the PDF as multipart part file with TC and PIN, and applies the expected status so
    // callers can chain more matchers.
    private org.springframework.test.web.servlet.ResultActions pades(byte[] pdf,
            org.springframework.test.web.servlet.ResultMatcher beklenen) throws Exception {
        return mvc.perform(multipart(API + "/sign/pades").file(new MockMultipartFile("file", "a.pdf", "application/pdf", pdf))
                .param("tc", TestPki.TC).header("X-DSigner-Pin", TestPki.PIN)).andExpect(beklenen);
    }

    @Test
    void zipUcuBesDegerVeImzaliXmlDoner() throws Exception {
        // The response is expected to be a JSON array of five strings whose first is the TC and
        // whose fifth is a Base64 zip.
        String json = mvc.perform(post(API + "/sign-xades-bes-enveloped-as-zip-with-timestamp").contentType(MediaType.APPLICATION_JSON)
                .content("{\"citizenNumber\":\"" + TestPki.TC + "\",\"pass\":\"" + TestPki.PIN + "\",\"base64WillSignData\":\"" + VERI + "\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(5)).andExpect(jsonPath("$[0]").value(TestPki.TC))
                .andReturn().getResponse().getContentAsString();
        String zip = new com.fasterxml.jackson.databind.ObjectMapper().readTree(json).get(4).asText();
        // Only the first zip entry is read; its bytes must be signed XML that verifies with the
        // card's key.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zip)))) {
            assertNotNull(z.getNextEntry());
            assertTrue(xmlDogrula(z.readAllBytes(), imzaci()));
        }
    }

    @Test
    void tanilamaKartSatiriniVerir() throws Exception {
        assertTrue(kart.kartTanilamaTesti().getResult());
        // DiagnosticsService is built directly and given the first card plus the full card list;
        // one of its rows must report ATR driver support for SoftHSM.
        assertTrue(new DiagnosticsService().testSignatureProcess(kart.refreshSmartCards().get(0), kart.refreshSmartCards())
                .stream().anyMatch(r -> r.getTestName().startsWith("ATR Sürücü Desteği — SoftHSM")));
        mvc.perform(get(API + "/get-back-from-tray")).andExpect(status().isOk());
    }

    @Test
    void yanlisPinAcikOturumdaBileReddedilir() throws Exception {
        String t = kart.findTerminalByTC(TestPki.TC, TestPki.PIN);
        kart.login(t, TestPki.PIN.toCharArray());
        // A wrong PIN is rejected even while a session is already open, and that session is then
        // dropped from activeKeyStores.
        assertEquals(HataKodu.PIN_YANLIS, assertThrows(ImzaHatasi.class, () -> kart.login(t, "9999".toCharArray())).kod());
        assertNull(ESignatureService.activeKeyStores.get(t));
    }

    @Test
    void baskasininKartiKartsizVePcscsizDurum() throws Exception {
        // Looking up a TC other than the card's yields KART_BASKASININ.
        assertEquals(HataKodu.KART_BASKASININ,
                assertThrows(ImzaHatasi.class, () -> kart.findTerminalByTC("12345678950", TestPki.PIN)).kod());
        // Clearing pkcs11Kutuphaneleri is expected to give ALTYAPI_YOK, an empty certificate list
        // with 200, and KART_YOK on lookup; the finally restores TestPki.SOFTHSM.
        ReflectionTestUtils.setField(kart, "pkcs11Kutuphaneleri", "");
        try {
            // pcscd yok: altyapı yok denir, kart listesi boş döner, hata vermez.
            assertEquals(KartDurumu.ALTYAPI_YOK, kart.kartDurumu());
            mvc.perform(get(API + "/certificates")).andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(0));
            assertEquals(HataKodu.KART_YOK,
                    assertThrows(ImzaHatasi.class, () -> kart.findTerminalByTC(TestPki.TC, TestPki.PIN)).kod());
        } finally {
            ReflectionTestUtils.setField(kart, "pkcs11Kutuphaneleri", TestPki.SOFTHSM);
        }
    }

    // Validates the first ds:Signature element with the JDK XML signature API and the given
    // certificate's public key.
    private static boolean xmlDogrula(byte[] xml, X509Certificate c) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        var sp = d.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
        // A DOM parsed without a schema does not know that Id is an ID attribute, so the fragment
        // reference to the XAdES SignedProperties would not resolve unless it is marked here.
        if (sp.getLength() > 0) {
            ((Element) sp.item(0)).setIdAttributeNS(null, "Id", true);
        }
        DOMValidateContext v = new DOMValidateContext(c.getPublicKey(),
                d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(v).validate(v);
    }
}
