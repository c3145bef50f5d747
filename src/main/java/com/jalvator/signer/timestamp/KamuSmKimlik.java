package com.jalvator.signer.timestamp;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Kamu SM zaman damgası sunucuları için kimlik başlığını üretir.
 *
 * <p>Şema:
 * <pre>
 * KamuSM ::= SEQUENCE { kullaniciAdi INTEGER, tuz OCTET STRING, iterasyon INTEGER,
 *                       ivDegeri OCTET STRING, kriptoluOzet OCTET STRING }
 * </pre>
 * Üretim: 16 baytlık rastgele tuz, şifreden PBKDF2/HMAC-SHA-256 ile AES-256 anahtarı, bununla
 * verilen özet üzerinde AES/CBC şifreleme. Başlık bu yapının DER kodlamasının hex'idir.
 */
public final class KamuSmKimlik {

    /** PBKDF2 iterasyon sayısı; başlıkta da aynı değer gönderilir. */
    static final int TUR = 100;

    private static final SecureRandom RASTGELE = new SecureRandom();

    private KamuSmKimlik() {}

    /**
     * Ayar, kimlik başlığı üretilecek bir Kamu SM / TÜRKTRUST sunucusunu mu gösteriyor? Kullanıcı adı
     * (müşteri numarası) da yalnız rakamlardan oluşmalıdır.
     */
    public static boolean kamuSmMi(TimestampSettings ayar) {
        // A URL and a non-blank username are required, but the password may be empty.
        if (ayar == null || !ayar.isConfigured() || !ayar.hasCredentials()) return false;
        String host;
        try {
            // The URL is trimmed first. A URI that fails to parse, or one with no host part (such
            // as a bare path), gives false.
            host = URI.create(ayar.url().trim()).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // At most 18 digits always fits in a long, whose maximum has 19 digits, so the later
        // Long.parseLong cannot overflow for a name that passed here.
        return (alanda(host, "kamusm.gov.tr") || alanda(host, "turktrust.com.tr"))
                && ayar.username().trim().matches("\\d{1,18}");
    }

    /** Sunucu adı verilen alanın kendisi ya da bir alt alanı mı. */
    private static boolean alanda(String host, String alan) {
        // The leading dot makes "abckamusm.gov.tr" fail, while "tsa.kamusm.gov.tr" and
        // "kamusm.gov.tr" itself match.
        return host.equals(alan) || host.endsWith("." + alan);
    }

    /** Bakiye sorgusu yalnız kamusm.gov.tr alanındaki sunucularda desteklenir. */
    public static boolean bakiyeDestekli(TimestampSettings ayar) {
        if (!kamuSmMi(ayar)) return false;
        // kamuSmMi has already returned true, so the URI parses and has a host at this point.
        String host = URI.create(ayar.url().trim()).getHost().toLowerCase(Locale.ROOT);
        return alanda(host, "kamusm.gov.tr");
    }

    /** Müşteri numarası, şifre ve verilen özetle kimlik başlığını üretir. */
    public static String baslik(String musteriNo, String sifre, byte[] ozet) {
        // baslik itself does not check the digits. A non-numeric musteriNo throws
        // NumberFormatException.
        return uret(Long.parseLong(musteriNo.trim()), sifre, ozet);
    }

    /** Bakiye sorgusu başlığı: özet, {@code SHA-1(müşteriNo || zamanMs)} üzerinden üretilir. */
    static String bakiyeBasligi(String musteriNo, String sifre, long zamanMs) {
        try {
            // The hash input is the trimmed number's digits directly followed by the decimal
            // milliseconds, in ASCII; for example, "42" and 1000 give "421000".
            byte[] ozet = MessageDigest.getInstance("SHA-1")
                    .digest((musteriNo.trim() + zamanMs).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return uret(Long.parseLong(musteriNo.trim()), sifre, ozet);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Şemadaki yapıyı kurar ve DER kodlamasını hex olarak döndürür. */
    static String uret(long musteriNo, String sifre, byte[] ozet) {
        try {
            // A fresh salt on each call means two headers for the same input never repeat.
            byte[] tuz = new byte[16];
            RASTGELE.nextBytes(tuz);

            // IV olarak tuzun kopyası kullanılır.
            byte[] iv = tuz.clone();

            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // A 256-bit derived key gives AES-256. A null password is derived as the empty
            // password.
            byte[] anahtar = f.generateSecret(
                    new PBEKeySpec((sifre == null ? "" : sifre).toCharArray(), tuz, TUR, 256)).getEncoded();

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(anahtar, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to 16-byte blocks, so a 20-byte SHA-1 digest becomes 32
            // bytes.
            byte[] sifreli = c.doFinal(ozet);

            ASN1EncodableVector v = new ASN1EncodableVector();
            // The add order must follow the schema field order, because the server reads the
            // fields by position.
            v.add(new ASN1Integer(BigInteger.valueOf(musteriNo)));   // kullaniciAdi
            v.add(new DEROctetString(tuz));
            // TUR is sent so the server derives the key with the same count. Changing TUR changes
            // both the derivation and the header together.
            v.add(new ASN1Integer(TUR));
            v.add(new DEROctetString(iv));
            v.add(new DEROctetString(sifreli));
            return HexFormat.of().formatHex(new DERSequence(v).getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalStateException("Kamu SM kimlik başlığı üretilemedi: " + e.getMessage(), e);
        }
    }
}
