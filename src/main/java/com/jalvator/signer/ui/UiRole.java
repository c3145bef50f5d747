package com.jalvator.signer.ui;

import java.util.Locale;

/**
 * Kullanıcı arayüzü rolü.
 *
 * <ul>
 *   <li>{@link #OPERATOR} — kullanıcı.</li>
 *   <li>{@link #ADMIN} — yönetici (varsayılan); tanılamayı yalnız bu rol kullanabilir.</li>
 * </ul>
 */
public enum UiRole {
    OPERATOR, ADMIN;

    /** Varsayılan rol: yönetici. */
    public static final UiRole DEFAULT = ADMIN;

    /** Konfigürasyon değerinden çözer; tanınmayan değer {@link #DEFAULT}. */
    public static UiRole parse(String raw) {
        if (raw == null) return DEFAULT;
        // Locale.ROOT keeps "ADMIN" from lowercasing to a dotless-i form under a Turkish default
        // locale.
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // Quotes are stripped so values such as 'admin' parse.
        s = s.replace("'", "").replace("\"", "");
        // Aksanlı ve aksansız yazımlar kabul edilir.
        return switch (s) {
            case "operator", "kullanici", "kullanıcı" -> OPERATOR;
            case "admin", "yonetici", "yönetici" -> ADMIN;
            // Any unrecognized value, including a typo, resolves to ADMIN.
            default -> DEFAULT;
        };
    }

    /** Tanılama penceresini yalnız ADMIN kullanabilir. */
    public boolean canUseDiagnostics() {
        return this == ADMIN;
    }

    public String label() {
        return this == ADMIN ? "Yönetici" : "Kullanıcı";
    }
}
