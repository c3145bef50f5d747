/*
 * Holds one time-stamp authority setup (endpoint, optional login, approval flag, provider name and
 * a local credit counter) as an immutable record. The record is stored as versioned JSON text and
 * read back with fromJson, which yields an empty result for any other version. Callers count usage
 * by building a copy through withCreditUsed and derive what is left with creditRemaining. toString
 * hides the login and the password.
 */
package com.jalvator.signer.timestamp;

import com.jalvator.signer.runtime.SimpleJson;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * TSA (zaman damgası) ayarı ve yerel kredi sayacı.
 *
 * <ul>
 *   <li>{@link #url} — TSA uç noktası.</li>
 *   <li>{@link #username}/{@link #password} — kimlik bilgisi isteyen sağlayıcılar için.</li>
 *   <li>{@link #creditTotal}/{@link #creditUsed} — toplam ve kullanılan kredi; toplam 0 veya
 *       altıysa kredi takip edilmez.</li>
 * </ul>
 */
public record TimestampSettings(
        String url,
        String username,
        String password,
        boolean approved,
        String providerName,
        int creditTotal,
        int creditUsed) {

    /**
     * fromJson rejects any stored text whose schemaVersion differs from this value, so changing it
     * makes existing saved settings unreadable.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Boş, yapılandırılmamış ayar. */
    public static TimestampSettings empty() {
        return new TimestampSettings("", "", "", false, "", 0, 0);
    }

    public boolean isConfigured() {
        return url != null && !url.isBlank();
    }

    public boolean hasCredentials() {
        return username != null && !username.isBlank();
    }

    /** Toplamı takip edilmeyen sağlayıcılarda kalan kredi kavramı yoktur (-1). */
    public int creditRemaining() {
        // For example, total 100 and used 120 gives max(0, -20) = 0, while total 0 gives -1, which
        // TimestampConfig reads as "no tracking" and never warns on.
        return creditTotal <= 0 ? -1 : Math.max(0, creditTotal - creditUsed);
    }

    public TimestampSettings withCreditUsed(int used) {
        // Every field except creditUsed is carried over, so a counter update never alters the URL,
        // login or approval.
        return new TimestampSettings(url, username, password, approved, providerName, creditTotal, used);
    }

    /** URL bilinen lisanslı TSA alanlarından birini içeriyor mu. */
    public static boolean isKnownLicensed(String url) {
        if (url == null || url.isBlank()) return false;
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale (a
        // Turkish locale maps 'I' differently); matching is a substring test over the whole URL
        // text, not only the host.
        String u = url.toLowerCase(java.util.Locale.ROOT);
        for (String alan : new String[] {
                "turktrust.com.tr", "kamusm.gov.tr",
                "e-guven.com", "eguven.com", "e-tugra.com.tr", "etugra.com.tr" }) {
            if (u.contains(alan)) return true;
        }
        return false;
    }

    // --- JSON serileştirme ---

    private static final String F_SCHEMA = "schemaVersion";
    private static final String F_URL = "url";
    private static final String F_USER = "username";
    private static final String F_PASS = "password";
    private static final String F_APPROVED = "approved";
    private static final String F_PROVIDER = "providerName";
    private static final String F_TOTAL = "creditTotal";
    private static final String F_USED = "creditUsed";

    /**
     * Strings go through SimpleJson.escape, while booleans and ints are written bare, which is the
     * form fromJson reads back.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"").append(F_SCHEMA).append("\": ").append(SCHEMA_VERSION).append(",\n");
        sb.append("  \"").append(F_URL).append("\": \"").append(SimpleJson.escape(url)).append("\",\n");
        sb.append("  \"").append(F_USER).append("\": \"").append(SimpleJson.escape(username)).append("\",\n");
        sb.append("  \"").append(F_PASS).append("\": \"").append(SimpleJson.escape(password)).append("\",\n");
        sb.append("  \"").append(F_APPROVED).append("\": ").append(approved).append(",\n");
        sb.append("  \"").append(F_PROVIDER).append("\": \"").append(SimpleJson.escape(providerName)).append("\",\n");
        sb.append("  \"").append(F_TOTAL).append("\": ").append(creditTotal).append(",\n");
        sb.append("  \"").append(F_USED).append("\": ").append(creditUsed).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    public static Optional<TimestampSettings> fromJson(String json) {
        try {
            Map<String, String> v = SimpleJson.parseObject(json);
            // A missing schemaVersion falls back to -1, so text without a version is rejected like
            // a wrong one.
            if (SimpleJson.optInt(v, F_SCHEMA, -1) != SCHEMA_VERSION) {
                return Optional.empty();
            }
            return Optional.of(new TimestampSettings(
                    SimpleJson.optString(v, F_URL, ""),
                    SimpleJson.optString(v, F_USER, ""),
                    SimpleJson.optString(v, F_PASS, ""),
                    "true".equalsIgnoreCase(SimpleJson.optString(v, F_APPROVED, "false")),
                    SimpleJson.optString(v, F_PROVIDER, ""),
                    SimpleJson.optInt(v, F_TOTAL, 0),
                    SimpleJson.optInt(v, F_USED, 0)));
        } catch (RuntimeException e) {
            // Malformed text that makes parsing throw ends up here as empty, so
            // TimestampConfig.saved treats it as no saved settings.
            return Optional.empty();
        }
    }

    /** Günlük/hata çıktısında şifreyi sızdırmamak için. */
    @Override
    public String toString() {
        // The username is masked too when present, and a credit total of 0 or below prints as
        // "takipsiz".
        return "TimestampSettings[url=" + url
                + ", kullanıcı=" + (hasCredentials() ? "***" : "(yok)")
                + ", şifre=***, onaylı=" + approved
                + ", sağlayıcı=" + providerName
                + ", kredi=" + creditUsed + "/" + (creditTotal <= 0 ? "takipsiz" : creditTotal) + "]";
    }
}
