/*
 * Derives a publishable instance id from a stored secret and compares such ids. deriveFrom hashes
 * a fixed domain separator followed by the trimmed secret with SHA-256, then keeps the first 16
 * bytes as 32 lowercase hex characters. matches compares two ids ignoring surrounding spaces and
 * letter case, and rejects blanks.
 */
package com.jalvator.signer.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Yerel örneğin yayınlanabilir kimliği.
 *
 * <p>Kimlik, kayıtlı gizli değerden alan ayırıcıyla birlikte SHA-256 özeti
 * alınarak türetilir; özetin ilk baytları onaltılık metin olarak döner.
 * Gizli değerin kendisi bu kimlikten geri elde edilemez.
 */
public final class InstanceId {

    /** Kimliğin onaltılık karakter uzunluğu (128 bit). */
    public static final int LENGTH = 32;

    /**
     * The prefix keeps this digest distinct from any other hash of the same secret; changing it
     * changes every derived id.
     */
    private static final String DOMAIN_SEPARATOR = "jalvator-dsigner|instance-id|v1|";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private InstanceId() {
    }

    /**
     * Kayıtlı gizli değeri yayınlanabilir kimliğe indirger.
     *
     * @param token kayıtlı gizli değer
     * @return kimlik; değer boş veya eksikse {@code ""}
     */
    public static String deriveFrom(String token) {
        // A blank secret yields an empty id rather than a hash, and matches never accepts an empty
        // id.
        if (token == null || token.isBlank()) {
            return "";
        }
        final var digest = sha256();
        final var hash = digest.digest(
                (DOMAIN_SEPARATOR + token.trim()).getBytes(StandardCharsets.UTF_8));
        // LENGTH / 2 = 16 bytes; each byte becomes two hex characters, giving 32 characters (128
        // bits).
        return toHex(hash, LENGTH / 2);
    }

    /**
     * İki kimlik, boşluk ve harf büyüklüğü gözetilmeden aynı mı?
     *
     * @param expected bu sürecin bildiği kimlik
     * @param provided dışarıdan alınan kimlik
     */
    public static boolean matches(String expected, String provided) {
        // Two blank ids are never equal, so two processes without a secret are not taken to be the
        // same one.
        if (expected == null || provided == null
                || expected.isBlank() || provided.isBlank()) {
            return false;
        }
        return expected.trim().equalsIgnoreCase(provided.trim());
    }

    private static String toHex(byte[] bytes, int count) {
        // Math.min keeps the loop inside the array if count exceeds the digest length.
        final int length = Math.min(count, bytes.length);
        final var out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking turns the signed byte into 0..255. For example, byte -1 gives 255, whose
            // high nibble (>>> 4) and low nibble (& 0x0F) both map to 'f'.
            final int value = bytes[i] & 0xFF;
            out[i * 2] = HEX_DIGITS[value >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(out);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected; it is rethrown unchecked so that callers need no catch.
            throw new IllegalStateException("SHA-256 özet algoritması bulunamadı.", e);
        }
    }
}
