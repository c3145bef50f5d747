/*
 * Guards outbound requests to addresses read from certificates (AIA, OCSP, CRL). isAllowed accepts
 * a URL only if its scheme is http or https, its host is a listed domain or a subdomain of one,
 * and none of the host's resolved addresses is local or private. openGuarded builds a connection
 * only after that check passes, with redirects off and both timeouts set. readLimited caps how
 * many bytes are read. forLog shortens a URL for log lines. All members are static and share no
 * mutable state, so every fetch must go through openGuarded and readLimited to get these limits.
 */
package com.jalvator.signer.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

/**
 * Sertifikadan okunan AIA/OCSP/CRL adresleri için izin listesi (SSRF koruması).
 *
 * <ul>
 *   <li>Yalnız http/https; host izin listesindeki bir alan ya da onun alt alanı olmalı.</li>
 *   <li>Host yerel/özel bir adrese çözülürse (loopback, özel ağ, link-local, çoklu yayın)
 *       reddedilir; {@code jalvator.certUrl.allowLocal=true} bunu test için kapatır.</li>
 *   <li>Yönlendirme izlenmez, zaman aşımı uygulanır, okunan veri {@link #AZAMI_BAYT} ile sınırlıdır.</li>
 * </ul>
 * İzin listesi {@code jalvator.certUrl.hosts} sistem özelliğidir (virgüllü); varsayılanı lisanslı
 * sertifika sağlayıcılarının alanlarıdır.
 */
@Slf4j
final class CertificateUrlPolicy {

    /** Varsayılan izin listesi: {@code TimestampSettings.isKnownLicensed} ile aynı sağlayıcılar. */
    private static final String VARSAYILAN_ALANLAR =
            "turktrust.com.tr,kamusm.gov.tr,e-guven.com,eguven.com,e-tugra.com.tr,etugra.com.tr";

    /** Okunacak en büyük yanıt (CRL'ler birkaç MB olabilir). */
    static final int AZAMI_BAYT = 20 * 1024 * 1024;

    /**
     * Private and empty: only the static members are used, so the class is never instantiated.
     */
    private CertificateUrlPolicy() {
    }

    private static List<String> alanlar() {
        // The property is read again on every call, so a changed list takes effect on the next
        // check. Entries are trimmed and lowercased, and blank entries from ",," or a trailing
        // comma are dropped so they can never match a host.
        return Arrays.stream(System.getProperty("jalvator.certUrl.hosts", VARSAYILAN_ALANLAR).split(","))
                .map(s -> s.trim().toLowerCase(Locale.ROOT)).filter(s -> !s.isEmpty()).toList();
    }

    static boolean isAllowed(String url) {
        try {
            URI uri = new URI(url.trim());
            String sema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (!(sema.equals("http") || sema.equals("https")) || host == null) return false;
            String h = host.toLowerCase(Locale.ROOT);
            // A suffix match needs a dot boundary. With "kamusm.gov.tr" listed,
            // "ocsp.kamusm.gov.tr" passes, but "xkamusm.gov.tr" fails.
            if (alanlar().stream().noneMatch(a -> h.equals(a) || h.endsWith("." + a))) return false;
            // The allow list still applies when allowLocal is set; only the address check below is
            // skipped.
            if (Boolean.getBoolean("jalvator.certUrl.allowLocal")) return true;
            // Every resolved address is checked, so one private address among several rejects the
            // URL. If resolution fails it throws, and the catch turns that into a denial.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                        || a.isAnyLocalAddress() || a.isMulticastAddress()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any parse or lookup error counts as "not allowed", so a malformed URL is never
            // fetched.
            return false;
        }
    }

    /** Politika izin verirse yönlendirme izlemeyen, zaman aşımlı bağlantı; vermezse null. */
    static HttpURLConnection openGuarded(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        if (url == null || !isAllowed(url)) {
            log.warn("Adres güvenlik politikasınca reddedildi: {}", forLog(url));
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) URI.create(url.trim()).toURL().openConnection();
        // Redirects are turned off because following one would reach a host that isAllowed never
        // checked.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        return conn;
    }

    static byte[] readLimited(InputStream in) throws IOException {
        // Asking for one byte more than the cap tells "exactly at the cap" apart from "over it". A
        // body of exactly 20 MiB is returned; a body of 20 MiB + 1 byte throws.
        byte[] veri = in.readNBytes(AZAMI_BAYT + 1);
        if (veri.length > AZAMI_BAYT) throw new IOException("Yanıt " + AZAMI_BAYT + " baytı aşıyor.");
        return veri;
    }

    /** Günlük için kısa biçim: sorgu, parça ve kullanıcı bilgisi atılır. */
    static String forLog(String url) {
        if (url == null) return "(yok)";
        String u = url.trim();
        try {
            URI uri = new URI(u);
            if (uri.getHost() != null) {
                u = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                        + (uri.getRawPath() == null ? "" : uri.getRawPath());
            }
        } catch (Exception e) {
            // If the string is not a valid URI, only the query part is cut off; user info in such
            // a string is left as is.
            int q = u.indexOf('?');
            if (q >= 0) u = u.substring(0, q);
        }
        // The result is truncated to 100 characters plus an ellipsis, so one long address cannot
        // flood the log.
        return u.length() > 100 ? u.substring(0, 100) + "…" : u;
    }
}
