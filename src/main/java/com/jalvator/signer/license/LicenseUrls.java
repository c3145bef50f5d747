/*
 * Turns the portal address a user types into a canonical base URL and the token URI derived from
 * it, or into a Turkish error message shown to the user. normalize prefixes a missing scheme,
 * enforces https unless insecure access is allowed, rejects credentials, queries and fragments,
 * strips trailing slashes and appends the token path from normalizeTokenPath unless the path
 * already ends with it. LicenseSettings uses normalizeTokenPath too, so both places agree on the
 * token path's form.
 */
package com.jalvator.signer.license;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Builds and validates the portal base URL and the token URI derived from it. Pure and without
 * network access.
 */
public final class LicenseUrls {

    /** Token path appended to the portal address unless its path already ends with it. */
    public static final String DEFAULT_TOKEN_PATH = "/token";

    private LicenseUrls() {
    }

    /** Outcome of {@link #normalize}: either a usable base or a human-readable rejection. */
    public record Normalized(String portalUrl, URI tokenUri, String error) {
        public boolean valid() {
            return error == null;
        }

        static Normalized fail(String message) {
            return new Normalized(null, null, message);
        }
    }

    /**
     * Accepts what a user types — {@code isg.firma.com}, {@code 192.168.0.56:8100}, or the
     * full {@code https://isg.firma.com/token} — and produces one canonical base plus the derived token URI.
     * Without a scheme, {@code https://} is assumed.
     *
     * @param allowInsecure only when {@code true} is plain {@code http} accepted (the
     *         {@link LicenseSettings#KEY_ALLOW_INSECURE} setting)
     */
    public static Normalized normalize(String raw, String tokenPath, boolean allowInsecure) {
        if (raw == null || raw.isBlank()) {
            return Normalized.fail("Jalvator İBYS adresi boş olamaz.");
        }
        String text = raw.trim();
        if (!text.contains("://")) {
            text = "https://" + text;
        }

        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return Normalized.fail("Adres okunamadı. Örnek: https://isg.firma.com");
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // https always passes. http passes only when allowInsecure is true, and every other scheme
        // fails.
        if (!"https".equals(scheme)) {
            if (!"http".equals(scheme)) {
                return Normalized.fail("Adres https:// ile başlamalıdır. Örnek: https://isg.firma.com");
            }
            if (!allowInsecure) {
                return Normalized.fail("Adres https:// ile başlamalıdır. Şifreniz bu adrese "
                        + "gönderileceği için şifrelenmemiş (http) bağlantı kabul edilmez.");
            }
        }

        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            return Normalized.fail("Adreste sunucu adı yok. Örnek: https://isg.firma.com");
        }
        if (uri.getUserInfo() != null) {
            return Normalized.fail("Adres kullanıcı adı/şifre içeremez ('@' işaretinden önceki kısmı silin).");
        }
        if (uri.getQuery() != null || uri.getFragment() != null) {
            return Normalized.fail("Adres '?' ya da '#' içeremez. Yalnız sunucu adresini yazın.");
        }

        // Path without trailing slashes.
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // getPort returns -1 when no port is given, so none is printed. An explicit ":443" is
        // kept. The scheme is lowercased here, but the host keeps its case.
        String portalUrl = scheme + "://" + host
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                + path;

        String suffix = normalizeTokenPath(tokenPath);
        String tokenUrl = path.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))
                ? portalUrl
                : portalUrl + suffix;

        // The joined string is parsed again, and a failure returns the same message as an
        // unreadable address.
        try {
            return new Normalized(portalUrl, new URI(tokenUrl), null);
        } catch (URISyntaxException e) {
            return Normalized.fail("Adres okunamadı. Örnek: https://isg.firma.com");
        }
    }

    /**
     * For example, " token/ " becomes "/token", and "/" becomes empty after trimming the slashes
     * and falls back to "/token".
     */
    static String normalizeTokenPath(String tokenPath) {
        String value = tokenPath == null ? "" : tokenPath.trim();
        if (value.isEmpty()) {
            value = DEFAULT_TOKEN_PATH;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.isEmpty()) {
            value = DEFAULT_TOKEN_PATH;
        }
        return value.startsWith("/") ? value : "/" + value;
    }
}
