/*
 * Holds the agent's RSA key pair, loaded from or saved to a JSON record inside a SecureFile made
 * of a data file and a key file in a given directory. loadOrCreate asks oku for a stored pair. oku
 * returns empty for a missing, malformed or under-3072-bit record, and then uret generates a fresh
 * pair and yaz stores it. A failed write is only logged, so the pair lives in memory for this run
 * only. The constructor computes the public-key SPKI encoding and its SHA-256 fingerprint once.
 * Decoded or encoded copies of the private key are zeroed in finally blocks after use.
 */
package com.jalvator.signer.remote;

import com.jalvator.signer.runtime.RuntimeDescriptorStore;
import com.jalvator.signer.runtime.SecureFile;
import com.jalvator.signer.runtime.SimpleJson;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * İmza ajanının RSA anahtar çifti. Özel anahtar bu sınıfın dışına açılmaz; yalnızca
 * {@link #coz} (RSA-OAEP-SHA256) yoluyla kullanılır. Açık anahtar webİSG'ye kayıt içindir.
 *
 * <p>Çift, PKCS#8 (özel) ve X.509 SPKI (açık) olarak Base64 ile bir JSON içinde
 * {@link SecureFile} üzerinden saklanır. Yoksa 3072 bitlik yeni bir çift üretilir.
 */
public final class AgentKeyPair {

    /**
     * The data file and the key file are passed together to SecureFile as its two paths.
     */
    public static final String DATA_FILE_NAME = "agent-key.dat";
    public static final String KEY_FILE_NAME = "agent-key.key";
    public static final int ANAHTAR_BITI = 3072;
    /**
     * Written into the record's algorithm field by yaz and shown in log lines and toString.
     */
    public static final String ALGORITMA_ADI = "RSA-3072";

    private static final String ALAN_OZEL = "ozelAnahtar";
    private static final String ALAN_ACIK = "acikAnahtar";
    private static final String ALAN_ALG = "algoritma";

    private static final System.Logger LOG = System.getLogger(AgentKeyPair.class.getName());

    private final PrivateKey ozel;
    private final PublicKey acik;
    /**
     * Computed once in the constructor; spki() hands out clones so callers cannot change this
     * array.
     */
    private final byte[] spki;
    private final String parmakIzi;

    /**
     * Private: instances come only from uret and oku, which supply a matching private and public
     * key.
     */
    private AgentKeyPair(PrivateKey ozel, PublicKey acik) {
        this.ozel = ozel;
        this.acik = acik;
        this.spki = acik.getEncoded();
        this.parmakIzi = hesaplaParmakIzi(spki);
    }

    /** Uygulamanın varsayılan veri dizinindeki anahtar çifti; yoksa üretilip saklanır. */
    public static AgentKeyPair defaultKeyPair() {
        return loadOrCreate(RuntimeDescriptorStore.defaultDirectory());
    }

    /**
     * Verilen dizindeki anahtar çifti; yoksa üretilir ve aynı yere yazılır. Okunamayan/bozuk
     * dosyanın yerine yeni anahtar yazılır.
     */
    public static AgentKeyPair loadOrCreate(Path directory) {
        var dosya = dosya(directory);
        // An empty result covers a missing file, a corrupt record and a key that is too short; all
        // of these lead to a new pair.
        var kayitli = oku(dosya);
        if (kayitli.isPresent()) {
            return kayitli.get();
        }
        var yeni = uret();
        // A failed write does not stop the program; the new pair is returned and used anyway.
        if (!yaz(dosya, yeni)) {
            LOG.log(System.Logger.Level.WARNING,
                    "İmza ajanı anahtarı diske yazılamadı; anahtar yalnız bu oturum boyunca geçerli. "
                    + "Uygulama yeniden başlatıldığında webİSG'ye yeniden kaydedilmesi gerekecek.");
        }
        return yeni;
    }

    /** Mevcut anahtar dosyasını siler; sonraki {@link #loadOrCreate} yeni çift üretir. */
    public static boolean clear(Path directory) {
        // Returns whatever SecureFile.delete reports for the file pair.
        return dosya(directory).delete();
    }

    private static SecureFile dosya(Path directory) {
        // Made absolute so both file paths resolve against the same base directory.
        var base = directory.toAbsolutePath();
        return new SecureFile(base.resolve(DATA_FILE_NAME), base.resolve(KEY_FILE_NAME));
    }

    /** Açık anahtarın X.509 SubjectPublicKeyInfo DER kodlaması (webİSG'ye kayıt için). */
    public byte[] spki() {
        return spki.clone();
    }

    /** Açık anahtar SPKI'si, Base64. */
    public String spkiBase64() {
        return Base64.getEncoder().encodeToString(spki);
    }

    /** Açık anahtarın SHA-256 parmak izi, büyük harf hex (64 karakter). */
    public String parmakIzi() {
        return parmakIzi;
    }

    /** Parmak izinin kullanıcıya gösterilecek kısa hâli: 16 hane, dört grupta. */
    public String parmakIziKisa() {
        // Capacity 19 is 16 hex digits plus 3 spaces; a fingerprint starting 0123456789ABCDEF
        // becomes "0123 4567 89AB CDEF".
        var sb = new StringBuilder(19);
        for (int i = 0; i < 16; i += 4) {
            if (i > 0) sb.append(' ');
            sb.append(parmakIzi, i, i + 4);
        }
        return sb.toString();
    }

    /** Açık anahtarın modülüs bit uzunluğu. */
    public int bitUzunlugu() {
        // Returns 0 for a non-RSA key, which oku then rejects as too short.
        return acik instanceof RSAPublicKey rsa ? rsa.getModulus().bitLength() : 0;
    }

    /**
     * RSA-OAEP-SHA256 ile çözer. Biçim bozuksa ya da anahtar uyuşmazsa
     * GeneralSecurityException fırlar.
     */
    public byte[] coz(byte[] sifreli) throws GeneralSecurityException {
        var cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Both the digest and the MGF1 hash are set to SHA-256 explicitly rather than left to the
        // provider's OAEP defaults, so the result matches an encryptor using OAEP-SHA256.
        cipher.init(Cipher.DECRYPT_MODE, ozel,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT));
        return cipher.doFinal(sifreli);
    }

    static AgentKeyPair uret() {
        try {
            // Measures generation time for the log line only.
            var t0 = System.nanoTime();
            var uretici = KeyPairGenerator.getInstance("RSA");
            uretici.initialize(ANAHTAR_BITI, new SecureRandom());
            var cift = uretici.generateKeyPair();
            var ms = (System.nanoTime() - t0) / 1_000_000;
            var sonuc = new AgentKeyPair(cift.getPrivate(), cift.getPublic());
            LOG.log(System.Logger.Level.INFO, "İmza ajanı anahtarı üretildi — " + ALGORITMA_ADI
                    + ", parmak izi " + sonuc.parmakIziKisa() + " (" + ms + " ms)");
            return sonuc;
        } catch (GeneralSecurityException e) {
            // Turns the checked exception into an unchecked one, so loadOrCreate declares no
            // checked exceptions.
            throw new IllegalStateException("RSA anahtar çifti üretilemedi: " + e.getMessage(), e);
        }
    }

    private static Optional<AgentKeyPair> oku(SecureFile dosya) {
        var icerik = dosya.read();
        // An unreadable or absent file gives the same result as having no key.
        if (icerik.isEmpty()) return Optional.empty();
        // Declared outside the try so the finally block can zero it whatever path is taken.
        byte[] ozelDer = null;
        try {
            var alanlar = SimpleJson.parseObject(icerik.get());
            var ozelB64 = SimpleJson.optString(alanlar, ALAN_OZEL, "");
            var acikB64 = SimpleJson.optString(alanlar, ALAN_ACIK, "");
            // A record missing either key field is treated as if there were no file.
            if (ozelB64.isBlank() || acikB64.isBlank()) return Optional.empty();
            ozelDer = Base64.getDecoder().decode(ozelB64);
            var acikDer = Base64.getDecoder().decode(acikB64);
            var fabrika = KeyFactory.getInstance("RSA");
            var ozel = fabrika.generatePrivate(new PKCS8EncodedKeySpec(ozelDer));
            var acik = fabrika.generatePublic(new X509EncodedKeySpec(acikDer));
            var cift = new AgentKeyPair(ozel, acik);
            /* Gereken uzunluktan kısa kayıtlı anahtar kullanılmaz; yenisi üretilir. */
            if (cift.bitUzunlugu() < ANAHTAR_BITI) {
                LOG.log(System.Logger.Level.WARNING, "Kayıtlı imza ajanı anahtarı " + cift.bitUzunlugu()
                        + " bit; en az " + ANAHTAR_BITI + " bit gerekiyor. Yenisi üretilecek.");
                return Optional.empty();
            }
            LOG.log(System.Logger.Level.INFO, "İmza ajanı anahtarı okundu — parmak izi " + cift.parmakIziKisa());
            return Optional.of(cift);
        } catch (GeneralSecurityException | RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Kayıtlı imza ajanı anahtarı okunamadı, yenisi üretilecek: " + e.getMessage());
            return Optional.empty();
        } finally {
            // Zeroes the decoded private key bytes; the KeyFactory has already built the key
            // object from them.
            if (ozelDer != null) Arrays.fill(ozelDer, (byte) 0);
        }
    }

    private static boolean yaz(SecureFile dosya, AgentKeyPair cift) {
        // getEncoded gives the PKCS#8 form, which oku later reads back with PKCS8EncodedKeySpec.
        var ozelDer = cift.ozel.getEncoded();
        try {
            // The JSON is built by hand; the Base64 alphabet needs no JSON escaping, so only the
            // algorithm name goes through escape.
            var json = "{\"" + ALAN_ALG + "\":\"" + SimpleJson.escape(ALGORITMA_ADI)
                    + "\",\"" + ALAN_OZEL + "\":\"" + Base64.getEncoder().encodeToString(ozelDer)
                    + "\",\"" + ALAN_ACIK + "\":\"" + cift.spkiBase64() + "\"}";
            return dosya.write(json);
        } finally {
            // Runs even if the write throws, so the encoded private key never outlives this call.
            Arrays.fill(ozelDer, (byte) 0);
        }
    }

    private static String hesaplaParmakIzi(byte[] spki) {
        try {
            var ozet = MessageDigest.getInstance("SHA-256").digest(spki);
            var sb = new StringBuilder(ozet.length * 2);
            for (byte b : ozet) {
                // Writes two hex digits per byte, masking with 0xF to drop the sign extension;
                // byte 0xAB (-85) gives "a" then "b", and 32 digest bytes give 64 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            // Locale.ROOT keeps the upper-casing the same in every default locale.
            return sb.toString().toUpperCase(Locale.ROOT);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, so the constructor that calls this declares no checked
            // exception.
            throw new IllegalStateException("SHA-256 bulunamadı", e);
        }
    }

    @Override
    public String toString() {
        // Shows only the short fingerprint, never key material.
        return "AgentKeyPair[" + ALGORITMA_ADI + ", parmakIzi=" + parmakIziKisa() + "]";
    }
}
