/*
 * Runs the SGK e-prescription endpoints end to end through MockMvc. Requests reach the real
 * controller and services, signing uses the SoftHSM token named by the pkcs11 property, and the
 * outgoing SOAP calls reach SgkMedulaStub, which listens with TLS on local port 443. The stub is
 * started once for the class, and its kayitlar map holds the prescriptions it has registered, so
 * tests read the stub's state to confirm an operation really changed it. Most tests first register
 * the sample prescription taken from the controller's own API description, then work on the number
 * the stub returns.
 */
package com.jalvator.signer.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvator.signer.config.HataYakalayici;
import com.jalvator.signer.dto.SgkEreceteRequest;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.runtime.SecretParameterPolicy;
import com.jalvator.signer.services.*;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.swagger.v3.oas.annotations.Operation;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import stubs.SgkMedulaStub;
import stubs.TestPki;

/**
 * SGK e-reçete uçları, SoftHSM kartı ve {@link SgkMedulaStub} karşısında. SGK'nın adları stubs/hosts ile
 * 127.0.0.1'e, güven deposu test köküne gider (surefire argLine).
 */
@SpringJUnitWebConfig(classes = {SgkEreceteTest.Ayar.class, ESignatureController.class, ESignatureService.class,
        XadesService.class, PadesService.class, LogService.class, RevocationChecker.class, GuvenilirKokler.class,
        ZamanDamgasiDogrulayici.class, HardwareSupport.class, SecretParameterPolicy.class, HataYakalayici.class,
        SgkErisimTesti.class})
@TestPropertySource(properties = "app.pkcs11.libraries=" + TestPki.SOFTHSM)
class SgkEreceteTest {

    @EnableWebMvc
    static class Ayar {
        @Bean
        TimestampConfig timestampConfig() throws Exception {
            // TimestampConfig is built by hand with empty strings and a fresh temporary directory,
            // because the context lists no other bean that provides it.
            return new TimestampConfig("", "", "", Files.createTempDirectory("tsa"));
        }
    }

    static final InetSocketAddress SGK = new InetSocketAddress("127.0.0.1", 443);
    static SSLContext tls;
    static SgkMedulaStub sgk;

    @Autowired WebApplicationContext ctx;
    @Autowired SgkErisimTesti erisimTesti;

    @BeforeAll
    static void baslat() throws Exception {
        // The server certificate is issued by the shared test PKI for both SGK host names, so TLS
        // verification passes against the test root in the trust store.
        tls = SgkMedulaStub.tls(TestPki.ortak().sunucu("medeczane.sgk.gov.tr", "sgkt.sgk.gov.tr"));
        sgk = new SgkMedulaStub().start(SGK, tls);
    }

    @AfterAll
    static void durdur() {
        sgk.stop();
    }

    /** Uca istek; 200 ise Base64 yanıtın çözülmüş XML'i, değilse gövde. */
    String cagir(String uc, String xml, String pin, boolean test, String sgkPass, int durum) throws Exception {
        // The body carries the XML as Base64 plus card and SGK credentials; doctor, SGK user and
        // card holder all use TestPki.TC, and testOrtami picks SGK's test environment.
        String govde = new ObjectMapper().writeValueAsString(Map.of("xmlData",
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "tc", TestPki.TC, "pin", pin,
                "drTckno", TestPki.TC, "tesisKodu", "11349903", "sgkUser", TestPki.TC, "sgkPass", sgkPass, "testOrtami", test));
        // A new MockMvc is built per call from the shared web context; the status is asserted
        // before the body is read, so a wrong status fails here.
        String yanit = MockMvcBuilders.webAppContextSetup(ctx).build()
                .perform(post("/api/v2/esign/sgk/erecete/" + uc).contentType(MediaType.APPLICATION_JSON).content(govde))
                .andExpect(status().is(durum)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Only success bodies are Base64; error bodies, such as the 400 for an empty PIN or the
        // 500 for a reply without Return, come back as plain text.
        return durum == 200 ? new String(Base64.getDecoder().decode(yanit), StandardCharsets.UTF_8) : yanit;
    }

    String cagir(String uc, String xml) throws Exception {
        // Default call: the card PIN, test environment, an empty SGK password, and 200 expected.
        return cagir(uc, xml, TestPki.PIN, true, "", 200);
    }

    static String ornekRecete() throws Exception {
        // The sample XML is read from the Operation description of sgkEreceteKayit, so the test
        // always sends the example the API documentation shows.
        String d = ESignatureController.class.getMethod("sgkEreceteKayit", SgkEreceteRequest.class)
                .getAnnotation(Operation.class).description();
        // Keeps the text between the first xml fence and the last fence; adding 6 skips the length
        // of the opening marker.
        return d.substring(d.indexOf("```xml") + 6, d.lastIndexOf("```"));
    }

    static String alan(String xml, String ad) {
        // Returns the text of the first element with exactly that name, or null when there is
        // none; the pattern only matches elements without attributes or nested tags.
        Matcher m = Pattern.compile("<" + ad + ">([^<]*)</" + ad + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    String kayit() throws Exception {
        String yanit = cagir("kayit", ornekRecete());
        // The full reply is the failure message, so a rejection shows SGK's own text.
        assertEquals("0000", alan(yanit, "sonucKodu"), yanit);
        return alan(yanit, "ereceteNo");
    }

    /** Örnek reçete kartla imzalanır, SGK numara verir; test ortamında test tesis/doktor kullanılır. */
    @Test
    void kayitSgkNumarasiDoner() throws Exception {
        String no = kayit();
        // Looks up the stub's own record by the returned number, which proves the number came from
        // a stored registration.
        SgkMedulaStub.Kayit k = sgk.kayitlar.get(no);
        assertNotNull(k, no);
        // The facility code and doctor TC the stub stored differ from those sent, because the test
        // environment replaces them with these values.
        assertEquals("11069903", k.tesisKodu);
        assertEquals("99999999990", k.dvo.getElementsByTagName("doktorTcKimlikNo").item(0).getTextContent());
    }

    /** Her işlem kaydı değiştirir ya da okur; boş PIN 400; silinen numara SGK'nın hata kodunu alır. */
    @Test
    void islemlerKaydaIsler() throws Exception {
        // n is the identifying element reused in every follow-up request body.
        String no = kayit(), n = "<ereceteNo>" + no + "</ereceteNo>";
        SgkMedulaStub.Kayit k = sgk.kayitlar.get(no);
        String aciklama = "<aciklamaListesi><aciklama>Tok karnına</aciklama><aciklamaTuru>1</aciklamaTuru></aciklamaListesi>";
        assertEquals("0000", alan(cagir("tani-ekle", "<ereceteTaniBilgisi>" + n
                + "<taniListesi><taniKodu>I10</taniKodu></taniListesi></ereceteTaniBilgisi>"), "sonucKodu"));
        assertEquals("0000", alan(cagir("aciklama-ekle", "<ereceteAciklamaBilgisi>" + n + aciklama
                + "</ereceteAciklamaBilgisi>"), "sonucKodu"));
        assertEquals("0000", alan(cagir("ilac-aciklama-ekle", "<ereceteIlacAciklamaBilgisi>" + n
                + "<barkod>8680199193503</barkod>" + aciklama + "</ereceteIlacAciklamaBilgisi>"), "sonucKodu"));
        // Reads the last element of each list in the stub's stored document, where this test's
        // entries are the newest. getTextContent joins child texts, so the explanation and its
        // type 1 read as Tok karnına1.
        for (String liste : List.of("ereceteTaniListesi", "ereceteAciklamaListesi", "ilacAciklamaListesi")) {
            var l = k.dvo.getElementsByTagName(liste);
            assertTrue(l.item(l.getLength() - 1).getTextContent().matches("I10|Tok karnına1"), liste);
        }

        // The query reads the stored record back, and the result must now include the added
        // diagnosis.
        String sorgu = cagir("sorgula", "<ereceteSorguBilgisi>" + n + "</ereceteSorguBilgisi>");
        assertTrue(sorgu.contains("<taniKodu>I10</taniKodu>") && sorgu.contains(n), sorgu);
        String hasta = "<hastaTcKimlikNo>12345678901</hastaTcKimlikNo>";
        // The list query and the unfinished-medicine query go by patient TC rather than by
        // prescription number.
        assertTrue(cagir("liste-sorgula", "<ereceteListeSorguBilgisi>" + hasta + "</ereceteListeSorguBilgisi>").contains(n));
        assertTrue(cagir("bitmemis-ilac-sorgula", "<kisiKullanimiBitmemisIlacSorguBilgisi>" + hasta
                + "</kisiKullanimiBitmemisIlacSorguBilgisi>").contains("<barkod>8699624090041</barkod>"));

        // Approval type 2 is written into the stub's record, and cancelling the approval sets it
        // back to null.
        String onay = n + "<receteOnayTuru>2</receteOnayTuru>";
        assertEquals("0000", alan(cagir("onay", "<ereceteOnayBilgisi>" + onay + "</ereceteOnayBilgisi>"), "sonucKodu"));
        assertEquals(2, k.onayTuru);
        assertEquals("0000", alan(cagir("onay-iptal", "<ereceteOnayIptalBilgisi>" + onay + "</ereceteOnayIptalBilgisi>"), "sonucKodu"));
        assertNull(k.onayTuru);

        String sil = "<ereceteSilBilgisi>" + n + "</ereceteSilBilgisi>";
        // An empty PIN must give 400 and leave the record in place, so the request never reached
        // SGK.
        cagir("sil", sil, "", true, "", 400);
        assertTrue(sgk.kayitlar.containsKey(no));
        assertEquals("0000", alan(cagir("sil", sil), "sonucKodu"));
        assertFalse(sgk.kayitlar.containsKey(no));
        // Once the record is deleted, the stub answers a query for that number with error code
        // 9003.
        assertEquals("9003", alan(cagir("sorgula", "<ereceteSorguBilgisi>" + n + "</ereceteSorguBilgisi>"), "sonucKodu"));
    }

    /** Kayit-test SGK'ya gitmeden, PIN'le ve PIN'siz, numaralı sahte yanıt verir. */
    @Test
    void kayitTestSgkyaGitmez() throws Exception {
        // Snapshot of the stub's record count: kayit-test must answer by itself without
        // registering anything.
        int once = sgk.kayitlar.size();
        for (String pin : List.of(TestPki.PIN, "")) {
            String yanit = cagir("kayit-test", ornekRecete(), pin, true, "", 200);
            assertEquals("0000", alan(yanit, "sonucKodu"));
            // The reply carries a seven-character uppercase alphanumeric number and an R11
            // diagnosis, both with and without a PIN.
            assertTrue(alan(yanit, "ereceteNo").matches("[A-Z0-9]{7}") && yanit.contains("<taniKodu>R11</taniKodu>"), yanit);
        }
        assertEquals(once, sgk.kayitlar.size());
    }

    /**
     * SGK Erişim Testi'nin DNS, TCP, TLS ve WSDL adımları geçer; test ortamı adımı bilgi amaçlı. Sistem
     * vekili açıkken (SistemVekili'nin yaptığı gibi) seçilen yol DIRECT ise satır doğrudan çıkışı söyler.
     */
    @Test
    void erisimTestiGecer() {
        // useSystemProxies is set only for this call and always cleared in finally, so later tests
        // see the default proxy behaviour.
        System.setProperty("java.net.useSystemProxies", "true");
        List<TestResult> sonuc;
        try {
            sonuc = erisimTesti.calistir();
        } finally {
            System.clearProperty("java.net.useSystemProxies");
        }
        // Six rows: row 0 describes the chosen route; subList(1, 5) covers rows 1 to 4, the DNS,
        // TCP, TLS and WSDL steps, which must be TRUE; row 5 is the informational step with a null
        // result.
        assertEquals(6, sonuc.size());
        assertTrue(sonuc.get(0).getResultDescription().contains("doğrudan"), sonuc.get(0).toString());
        sonuc.subList(1, 5).forEach(r -> assertEquals(Boolean.TRUE, r.getResult(), r.toString()));
        assertNull(sonuc.get(5).getResult());
    }

    /** Yanlış SGK şifresi hata kodu alır; Return öğesi olmayan SGK yanıtı 500 BEKLENMEDIK olur. */
    @Test
    void yanlisKimlikVeReturnsuzYanit() throws Exception {
        String sil = "<ereceteSilBilgisi><ereceteNo>YOK1234</ereceteNo></ereceteSilBilgisi>";
        // A wrong SGK password with testOrtami false still gives HTTP 200, with SGK's error code
        // 9000 inside the reply.
        assertEquals("9000", alan(cagir("sil", sil, TestPki.PIN, false, "yanlis", 200), "sonucKodu"));
        // The stub is stopped to free port 443 for a bare server that answers every call at the
        // stub's path with an empty delete response.
        sgk.stop();
        HttpsServer bos = HttpsServer.create(SGK, 0);
        try {
            bos.setHttpsConfigurator(new HttpsConfigurator(tls));
            bos.createContext(SgkMedulaStub.PATH, ex -> {
                byte[] b = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<ns1:imzaliEreceteSilResponse xmlns:ns1=\"http://servisler.ws.eczane.gss.sgk.gov.tr\"/>"
                        + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            bos.start();
            // A SOAP body without a Return element must come back as HTTP 500 with BEKLENMEDIK in
            // the text.
            assertTrue(cagir("sil", sil, TestPki.PIN, true, "", 500).contains("BEKLENMEDIK"));
        } finally {
            bos.stop(0);
            // A new stub is started on the same port in finally, so durdur and the later tests
            // still find SGK running.
            sgk = new SgkMedulaStub().start(SGK, tls);
        }
    }
}
