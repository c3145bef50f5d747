/*
 * Creates, compares and masks the agent's session token; all methods are static and share one
 * SecureRandom.
 */
package com.jalvator.signer.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Ajanın oturum jetonu: üretir, sabit sürede karşılaştırır ve günlükler için maskeler.
 */
public final class SessionToken {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionToken() {

    }

    /**
     * 32 rastgele bayt, dolgusuz URL-güvenli Base64 (43 karakter): başlıkta, sorgu değerinde ve
     * JSON içinde kaçışsız taşınır.
     */
    public static String generate() {
        // 32 bytes encode to 43 characters without padding, drawn only from letters, digits, '-'
        // and '_'.
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Boş ya da null değer hiçbir zaman eşleşmez; kırpılmış değerler büyük-küçük harf duyarlı ve
     * sabit sürede karşılaştırılır.
     */
    public static boolean matches(String expected, String provided) {
        if (expected == null || provided == null || expected.isBlank() || provided.isBlank()) {
            return false;
        }
        // MessageDigest.isEqual does not return early at the first differing byte; because both
        // sides are trimmed first, "abc " matches "abc".
        return MessageDigest.isEqual(expected.trim().getBytes(StandardCharsets.UTF_8),
                provided.trim().getBytes(StandardCharsets.UTF_8));
    }

    /** Jetonun yalnız ilk 4 karakteri ve uzunluğu görünür. */
    public static String mask(String token) {
        if (token == null) {
            return "(yok)";
        }
        String t = token.trim();
        // Tokens of 8 characters or fewer are hidden entirely; a 43-character token is shown as
        // its first four characters followed by "…(43)".
        if (t.length() <= 8) {
            return "***";
        }
        return t.substring(0, 4) + "…(" + t.length() + ")";
    }
}
