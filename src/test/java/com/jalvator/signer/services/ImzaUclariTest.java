/*
 * Calls the CAdES and verification REST endpoints through a standalone MockMvc over the
 * ESignatureController bean, then checks the returned signatures with BouncyCastle. PIN-bearing
 * endpoints find and open the card themselves, while the PIN-less ones need allowAutoSign switched
 * on and a session opened through ESignatureService first; both are undone in finally. The verify
 * endpoints are expected to answer 200 for a valid signature and 422 when the detached original
 * differs.
 */
package com.jalvator.signer.services;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvator.signer.controller.ESignatureController;
import com.jalvator.signer.runtime.SecretParameterPolicy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import stubs.TestPki;

/** CAdES ve doğrulama REST uçları, denetleyici programdaki bean'lerle kurulu. */
@ContextConfiguration(classes = {ESignatureController.class, SecretParameterPolicy.class})
class ImzaUclariTest extends KartTestTabani {

    // The endpoints take Base64 text as the request body, so the payload is stored already
    // encoded.
    static final String VERI = Base64.getEncoder().encodeToString("rest verisi".getBytes(StandardCharsets.UTF_8));
    static final String API = "/api/v2/esign";

    @Autowired
    ESignatureController denetleyici;
    @Autowired
    ESignatureService es;
    MockMvc mvc;

    @BeforeEach
    void kur() {
        // Standalone setup wires only this controller, with no controller advice, and each test
        // gets a fresh MockMvc.
        mvc = MockMvcBuilders.standaloneSetup(denetleyici).build();
    }

    // Posts VERI to /sign/cades with the TC as a parameter and the PIN in the X-DSigner-Pin
    // header; the response body is Base64 text and is decoded into CMS bytes.
    byte[] cades(boolean ayrik) throws Exception {
        return Base64.getDecoder().decode(mvc.perform(post(API + "/sign/cades").param("tc", TestPki.TC)
                        .param("detached", String.valueOf(ayrik)).header("X-DSigner-Pin", TestPki.PIN)
                        .contentType(MediaType.TEXT_PLAIN).content(VERI))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    // Takes the first signer, finds its certificate inside the CMS by signer id and verifies with
    // BouncyCastle; for detached CMS the caller must already have attached the original content.
    static void bcDogrular(CMSSignedData c) throws Exception {
        SignerInformation s = c.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder h = (X509CertificateHolder) c.getCertificates().getMatches(s.getSID()).iterator().next();
        assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h)));
    }

    /** /sign/cades birleşik ve ayrık; /egitim/cades PIN girişiyle Base64(Base64(ayrık CMS)). */
    @Test
    void cadesUclari() throws Exception {
        bcDogrular(new CMSSignedData(cades(false)));
        byte[] ham = Base64.getDecoder().decode(VERI);
        // The detached signature is checked against the decoded raw bytes, not the Base64 text
        // that was sent.
        bcDogrular(new CMSSignedData(new CMSProcessableByteArray(ham), cades(true)));
        String cift = mvc.perform(post(API + "/egitim/cades").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"data\":\"" + VERI + "\",\"tc\":\"" + TestPki.TC + "\",\"pin\":\"" + TestPki.PIN + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The response is Base64 of ASCII text that is itself Base64 of the detached CMS, so it is
        // decoded twice.
        byte[] cms = Base64.getDecoder().decode(new String(Base64.getDecoder().decode(cift), StandardCharsets.US_ASCII));
        bcDogrular(new CMSSignedData(new CMSProcessableByteArray(ham), cms));
        // The PIN-bearing endpoints are expected to leave no key store open once they return.
        assertTrue(ESignatureService.activeKeyStores.isEmpty());
    }

    /** PIN'siz uçlar ayar kapalıyken 404; açıkken açık oturumla imzalar. */
    @Test
    void pinsizUclar() throws Exception {
        MockMultipartFile dosya = new MockMultipartFile("file", "a.txt", "text/plain", "veri".getBytes());
        mvc.perform(multipart(API + "/auto-sign/cades/" + TestPki.TC).file(dosya)).andExpect(status().isNotFound());
        // The flag is set by reflection on the controller bean, so it is reset in finally for the
        // other tests sharing the context.
        ReflectionTestUtils.setField(denetleyici, "allowAutoSign", true);
        String t = es.findTerminalByTC(TestPki.TC, TestPki.PIN);
        es.login(t, TestPki.PIN.toCharArray());
        try {
            // The auto-sign endpoint takes the TC in the path and uses the session opened above;
            // its body is raw CMS bytes, not Base64.
            bcDogrular(new CMSSignedData(mvc.perform(multipart(API + "/auto-sign/cadest/" + TestPki.TC).file(dosya))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()));
            // The timestamp endpoint is addressed by terminal name rather than by TC.
            mvc.perform(post(API + "/sign/cades/timestamp").param("terminal", t).contentType(MediaType.TEXT_PLAIN).content(VERI))
                    .andExpect(status().isOk());
        } finally {
            es.logout(t);
            ReflectionTestUtils.setField(denetleyici, "allowAutoSign", false);
        }
    }

    /** /verify, /verify/base64, /verify/detached: GECERLI 200; değişmiş veri 422. */
    @Test
    void dogrulamaUclari() throws Exception {
        byte[] ekli = cades(false), ayrik = cades(true);
        mvc.perform(multipart(API + "/verify").file(new MockMultipartFile("file", "a.p7m", null, ekli)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.signerCitizenNumber").value(TestPki.TC))
                .andExpect(jsonPath("$.revocationStatus").value("GOOD"));
        mvc.perform(post(API + "/verify/base64").contentType(MediaType.TEXT_PLAIN).content(Base64.getEncoder().encodeToString(ekli)))
                .andExpect(status().isOk());
        // The first original matches the signed text and gives 200; baska does not and gives 422.
        for (String orijinal : new String[] {"rest verisi", "baska"}) {
            mvc.perform(multipart(API + "/verify/detached").file(new MockMultipartFile("signatureFile", ayrik))
                            .file(new MockMultipartFile("originalFile", orijinal.getBytes(StandardCharsets.UTF_8))))
                    .andExpect(orijinal.equals("baska") ? status().isUnprocessableEntity() : status().isOk());
        }
    }
}
