/*
 * Adds the REST controller and XadesService to the inherited context and signs through MockMvc at
 * the pades, xades and cades endpoints with addTimeStamp=true and the PIN in a header. Each result
 * is checked through ESignatureService.verifySignature, which must report a trusted timestamp.
 * Saved TimestampSettings carry a credit figure; the test checks that three signatures count three
 * credits and that each warning flag answers true once and then false. A second test builds
 * XadesService by hand with an empty timestamp URL and expects signing to stop with an
 * IllegalStateException.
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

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
    static final String VERI = Base64.getEncoder().encodeToString("damgali veri".getBytes(StandardCharsets.UTF_8));

    @Autowired ESignatureController denetleyici;
    @Autowired ESignatureService es;
    @Autowired TimestampConfig zd;
    @Autowired LogService log;
    @Autowired RevocationChecker iptal;

    byte[] imzala(String uc) throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(denetleyici).build();
        // PAdES sends the PDF as a multipart file and gets raw PDF bytes back; the other two post
        // Base64 text and get Base64 back, which is decoded here.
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
        // clear runs in finally so the saved settings do not carry over to later tests that share
        // the same cached context.
        try {
            for (String uc : new String[] {"pades", "xades", "cades"}) {
                VerificationResult r = es.verifySignature(imzala(uc));
                assertEquals(VerificationResult.DamgaDurumu.GUVENILIR, r.getDamgaDurumu(), uc + ": " + r.getDamgaAciklama());
            }
            // Three stamped signatures count three credits: 51 minus 3 leaves 48.
            assertEquals(3, zd.saved().orElseThrow().creditUsed());
            assertTrue(zd.shouldWarnLowCredit());
            // The second call answering false shows each warning is given only once.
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
        // An empty URL and an empty directory mean there are no settings to fall back on.
        var xades = new XadesService(log, es, new TimestampConfig("", "", "", bos), iptal);
        String t = yazilimKarti(PKI.imzaci(TestPki.TC, TestPki.AD));
        // A timestamp is requested with no server configured, so the message must be the code's
        // own text and not a connection error.
        var e = assertThrows(IllegalStateException.class, () -> xades.signXades("x".getBytes(), t, true, false));
        assertTrue(e.getMessage().startsWith("Zaman damgası sunucusu yapılandırılmamış"), e.getMessage());
    }
}
