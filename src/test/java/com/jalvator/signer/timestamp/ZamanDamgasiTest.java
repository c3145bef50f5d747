/*
 * Tests TsaIstemcisi directly against ZamanDamgasiSunucusu instances, each started per test with
 * its own user, password and credit and closed by try-with-resources. The @BeforeAll builds a
 * fresh TestPki in a temporary directory and keeps its TSA key entry. tsa() wraps that entry in a
 * server, damga() requests a stamp over "veri" and parses the reply into a TimeStampToken, and
 * kamuSm() builds the Kamu SM preset with customer number "42". The tests cover identity and Basic
 * authentication failures, refusal when credit is zero, balance queries, and which digest
 * algorithm ends up in the message imprint.
 */
package com.jalvator.signer.timestamp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;
import stubs.ZamanDamgasiSunucusu;

/** Zaman damgası işleri, {@code stubs.ZamanDamgasiSunucusu} karşısında (Kamu SM adı stubs/hosts ile 127.0.0.1). */
class ZamanDamgasiTest {

    static KeyStore.PrivateKeyEntry tsaSertifikasi;
    /**
     * Both message callbacks of damgaAl get this consumer, which drops every message.
     */
    static final Consumer<String> SESSIZ = m -> { };

    @BeforeAll
    static void pki(@TempDir Path dizin) throws Exception {
        tsaSertifikasi = TestPki.ac(dizin).tsa();
    }

    static ZamanDamgasiSunucusu tsa(String kullanici, String sifre, int kredi) throws Exception {
        return new ZamanDamgasiSunucusu(tsaSertifikasi.getPrivateKey(), (X509Certificate) tsaSertifikasi.getCertificate(),
                0, kullanici, sifre, kredi);
    }

    static TimeStampToken damga(TimestampSettings ayar, String ozet) throws Exception {
        // damgaAl returns encoded CMS signed data, which is wrapped in a TimeStampToken so its
        // TSTInfo can be read.
        return new TimeStampToken(new CMSSignedData(TsaIstemcisi.damgaAl(ayar, "veri".getBytes(), ozet, SESSIZ, SESSIZ)));
    }

    static TimestampSettings kamuSm(ZamanDamgasiSunucusu t, String sifre) {
        // The preset uses the Kamu SM host name with the test server's port and the provider name
        // from TsaSaglayici.KAMUSM.
        return new TimestampSettings("http://zd.kamusm.gov.tr:" + t.port(), "42", sifre, true,
                TsaSaglayici.KAMUSM.ad(), 0, 0);
    }

    /** Kamu SM hazır ayarı identity başlığıyla damgalar; bakiye sorgusu azalan krediyi gösterir. */
    @Test
    void kamuSmIdentityVeBakiye() throws Exception {
        try (var t = tsa("42", "gizli", 10)) {
            damga(kamuSm(t, "gizli"), "SHA-256");
            // The server starts with 10 credits, and one stamp brings the balance to 9.
            assertEquals(9, TsaIstemcisi.kamuSmBakiye(kamuSm(t, "gizli")));
        }
    }

    /** Kamu SM: yanlış şifre ya da müşteri numarası hem damgada hem bakiyede sunucunun nedeniyle reddedilir. */
    @Test
    void identityReddedilir() throws Exception {
        try (var t = tsa("42", "gizli", 10)) {
            var e = assertThrows(IllegalStateException.class, () -> damga(kamuSm(t, "yanlis"), "SHA-256"));
            assertTrue(e.getMessage().contains("şifre hatalı"), e.getMessage());
            e = assertThrows(IllegalStateException.class, () -> TsaIstemcisi.kamuSmBakiye(kamuSm(t, "yanlis")));
            assertTrue(e.getMessage().contains("şifre hatalı"), e.getMessage());
            // Same URL and password, but customer number "43" where the server expects "42".
            var baska = new TimestampSettings(kamuSm(t, "gizli").url(), "43", "gizli", true, "", 0, 0);
            e = assertThrows(IllegalStateException.class, () -> damga(baska, "SHA-256"));
            assertTrue(e.getMessage().contains("müşteri numarası tanımsız"), e.getMessage());
            // None of the refused requests used a credit.
            assertEquals(10, t.kalanKredi());
        }
    }

    @Test
    void basicYanlisSifreReddedilir() throws Exception {
        try (var t = tsa("ali", "dogru", 10)) {
            String adres = "http://127.0.0.1:" + t.port();
            // With the flag false the request goes the non-Kamu SM way; the right password
            // succeeds and the wrong one must give HTTP 401.
            damga(new TimestampSettings(adres, "ali", "dogru", false, "", 0, 0), "SHA-256");
            var e = assertThrows(IllegalStateException.class,
                    () -> damga(new TimestampSettings(adres, "ali", "yanlis", false, "", 0, 0), "SHA-256"));
            assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
        }
    }

    /** TSA'nın ret yanıtı (kredi bitti) durum metni ve çevrilmiş nedenle bildirilir. */
    @Test
    void tsaRetYanitiBildirilir() throws Exception {
        // Zero credit makes the server refuse, and the message must carry both the status text and
        // the reason.
        try (var t = tsa("ali", "dogru", 0)) {
            var e = assertThrows(IllegalStateException.class, () -> damga(
                    new TimestampSettings("http://127.0.0.1:" + t.port(), "ali", "dogru", false, "", 0, 0), "SHA-256"));
            assertTrue(e.getMessage().contains("kredi bitti") && e.getMessage().contains("kabul edilmedi"), e.getMessage());
        }
    }

    /** Özet: Kamu SM'de her zaman SHA-256, başka TSA'da çağıranın seçtiği. */
    @Test
    void ozetAlgoritmasiSecimi() throws Exception {
        try (var t = tsa("42", "gizli", 10)) {
            // SHA-384 is asked for, but the Kamu SM preset still stamps with SHA-256.
            assertEquals(NISTObjectIdentifiers.id_sha256, imprint(damga(kamuSm(t, "gizli"), "SHA-384")));
            var diger = new TimestampSettings("http://127.0.0.1:" + t.port(), "42", "gizli", false, "", 0, 0);
            assertEquals(NISTObjectIdentifiers.id_sha384, imprint(damga(diger, "SHA-384")));
            assertEquals(NISTObjectIdentifiers.id_sha512, imprint(damga(diger, "SHA-512")));
        }
    }

    static ASN1ObjectIdentifier imprint(TimeStampToken t) {
        // The algorithm is read from the token's message imprint.
        return t.getTimeStampInfo().getMessageImprintAlgOID();
    }
}
