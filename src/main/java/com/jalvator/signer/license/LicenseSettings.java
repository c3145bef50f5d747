/*
 * Turns the app.license.* startup properties into one immutable settings value used by the rest of
 * the license code. The static factory from reads each key with its fallback default, clamps the
 * numbers to fixed ranges, normalizes the token path through LicenseUrls and splits the
 * trusted-suffix list, so every field is already in range when a caller reads it.
 */
package com.jalvator.signer.license;

import com.jalvator.signer.runtime.StartupProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Effective license-check tuning, read from the startup properties under the {@code app.license.*}
 * namespace. Every key has a default, so the app runs with 3-day grace, 5 attempts and https-only
 * addresses when nothing is configured. Numeric values are clamped to fixed ranges.
 */
public record LicenseSettings(
        boolean enabled,
        String tokenPath,
        int graceDays,
        int maxAttempts,
        boolean allowInsecureUrl,
        Duration timeout,
        boolean recheckOnDayChange,
        List<String> trustedOriginSuffixes
) {

    // property keys
    public static final String KEY_ENABLED = "app.license.enabled";
    public static final String KEY_TOKEN_PATH = "app.license.tokenPath";
    public static final String KEY_GRACE_DAYS = "app.license.graceDays";
    public static final String KEY_MAX_ATTEMPTS = "app.license.maxAttempts";
    public static final String KEY_ALLOW_INSECURE = "app.license.allowInsecureUrl";
    public static final String KEY_TIMEOUT_SECONDS = "app.license.timeoutSeconds";
    public static final String KEY_RECHECK_ON_DAY_CHANGE = "app.license.recheckOnDayChange";
    /** Comma-separated origin host suffixes trusted to mark the license as provided for today. */
    public static final String KEY_TRUSTED_ORIGIN_SUFFIXES = "app.license.trustedOriginSuffixes";

    /**
     * Default trusted origin suffixes. A suffix starting with a dot matches hosts ending with it and
     * the host equal to it without the dot; any other suffix matches only an equal host.
     */
    public static final String DEFAULT_TRUSTED_ORIGIN_SUFFIXES = ".signer-portal.example,.signer-cloud.example";

    public static final int DEFAULT_GRACE_DAYS = 3;
    public static final int DEFAULT_MAX_ATTEMPTS = 5;
    public static final int DEFAULT_TIMEOUT_SECONDS = 15;

    /**
     * Missing keys take the defaults, and values outside the range are pulled to the nearest
     * bound: graceDays 500 becomes 365, maxAttempts 0 becomes 1, and timeoutSeconds 2 becomes a
     * 3-second Duration.
     */
    public static LicenseSettings from(StartupProperties properties) {
        boolean enabled = properties.getBoolean(KEY_ENABLED, true);
        // An unset or blank token path becomes "/token", and "api/token/" becomes "/api/token", so
        // the stored path always starts with a slash and has no trailing one.
        String tokenPath = LicenseUrls.normalizeTokenPath(properties.get(KEY_TOKEN_PATH));
        int graceDays = clamp(properties.getInt(KEY_GRACE_DAYS, DEFAULT_GRACE_DAYS), 0, 365);
        int maxAttempts = clamp(properties.getInt(KEY_MAX_ATTEMPTS, DEFAULT_MAX_ATTEMPTS), 1, 20);
        boolean allowInsecure = properties.getBoolean(KEY_ALLOW_INSECURE, false);
        int timeoutSeconds = clamp(properties.getInt(KEY_TIMEOUT_SECONDS, DEFAULT_TIMEOUT_SECONDS), 3, 120);
        boolean recheck = properties.getBoolean(KEY_RECHECK_ON_DAY_CHANGE, true);
        // The defaults apply only when the key is absent. A key that is present but holds only
        // commas or spaces parses to an empty list, and then no origin matches in
        // LicenseStatus.kokenKaydiIste.
        List<String> suffixes = parseSuffixes(properties.get(KEY_TRUSTED_ORIGIN_SUFFIXES) == null
                ? DEFAULT_TRUSTED_ORIGIN_SUFFIXES : properties.get(KEY_TRUSTED_ORIGIN_SUFFIXES));
        return new LicenseSettings(enabled, tokenPath, graceDays, maxAttempts, allowInsecure,
                Duration.ofSeconds(timeoutSeconds), recheck, suffixes);
    }

    /** Parses a comma-separated suffix list into lowercased, trimmed, non-empty entries. */
    private static List<String> parseSuffixes(String raw) {
        // For example, " .A.example , ,b" yields [".a.example", "b"]. Entries are only trimmed and
        // lowercased, and a leading dot is kept because the matching rule depends on it.
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .toList();
    }

    /**
     * Assumes min <= max. For example, clamp(0, 1, 20) gives 1 and clamp(25, 1, 20) gives 20.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
