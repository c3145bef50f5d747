/*
 * Guards every request to the local HTTP API. It adds cache and referrer headers and answers 403
 * to any client whose remote address is not loopback. It then picks CORS headers from the Origin
 * header through OriginPolicy. Allowed origins get the full CORS header set and the request
 * continues. Every OPTIONS request is answered here with 200 and never reaches the controllers.
 * For rejected origins the rest of the chain receives a CorsSuppressingResponse, so no later
 * component can add Allow-Origin or Allow-Credentials. Each origin also goes to
 * OriginPolicy.observe, so first sightings and the capacity limit are logged.
 */
package com.jalvator.signer.config;

import com.jalvator.signer.runtime.OriginPolicy;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Uygulama API'sine yalnizca yerelden erisilmesini saglar; tarayicidan gelen isteklerde
 * CORS basliklari yalniz {@code app.security.allowedOrigins} ayarinin izin verdigi
 * origin'lere yazilir.
 *
 * Onemli sinir: CORS tarayici tarafi bir denetimdir; tarayici disi istemcileri
 * bu filtrenin origin denetimi engellemez.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@Slf4j
public class LocalhostFilter extends OncePerRequestFilter {

    /**
     * Exact spellings accepted without parsing; any other address must pass the IPv4 or IPv6
     * literal checks in isLocalAddress.
     */
    private static final Set<String> LOCAL_IPS = Set.of(
            "127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "::ffff:127.0.0.1", "localhost");
    // Yalniz kanonik ondalik noktali IPv4 yazimi InetAddress ile cozulur.
    private static final String IPV4_OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4_LITERAL =
            Pattern.compile(IPV4_OCTET + "(\\." + IPV4_OCTET + "){3}");

    private static final String ORIGIN = "Origin";
    private static final String VARY = "Vary";
    private static final String ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    private static final String ALLOW_METHODS = "Access-Control-Allow-Methods";
    private static final String ALLOW_HEADERS = "Access-Control-Allow-Headers";
    private static final String ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    private static final String ALLOW_PRIVATE_NETWORK = "Access-Control-Allow-Private-Network";
    private static final String EXPOSE_HEADERS = "Access-Control-Expose-Headers";
    private static final String REQUEST_HEADERS = "Access-Control-Request-Headers";
    private static final String REQUEST_PRIVATE_NETWORK = "Access-Control-Request-Private-Network";

    /** Servisin destekledi\u011fi y\u00f6ntemler. */
    private static final String ALLOWED_METHODS = "GET, POST, OPTIONS, DELETE";
    /**
     * \u00d6n kontrolde istenen ba\u015fl\u0131klar g\u00fcvenli say\u0131lmazsa d\u00f6n\u00fclen yedek ba\u015fl\u0131k listesi.
     */
    private static final String DEFAULT_ALLOWED_HEADERS =
            "Content-Type, Accept, Origin, X-Requested-With, Authorization, X-DSigner-Token, X-DSigner-Pin, X-Ibys-Jeton";

    // Yanitlarin onbellege alinmamasi ve referans sizintisi olmamasi icin basliklar.
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String PRAGMA = "Pragma";
    private static final String REFERRER_POLICY = "Referrer-Policy";

    /**
     * Parsed once in the constructor and shared by all requests; observe is called on it for every
     * local request.
     */
    private final OriginPolicy originPolicy;

    /**
     * With the property unset the value is *, the setting logStartupState reports as allow-all.
     */
    public LocalhostFilter(@Value("${app.security.allowedOrigins:*}") String allowedOrigins) {
        this.originPolicy = OriginPolicy.parse(allowedOrigins);
        logStartupState(this.originPolicy);
    }

    /**
     * Logs one of three states at startup. Allow-all is logged as a warning. An empty list is also
     * a warning, because then no origin gets CORS headers. Otherwise the configured list is logged
     * at info level.
     */
    static void logStartupState(OriginPolicy policy) {
        if (policy.isAllowAll()) {
            log.warn("CORS origin k\u0131s\u0131tlamas\u0131 KAPALI (app.security.allowedOrigins=*): taray\u0131c\u0131da a\u00e7\u0131lan HERHANG\u0130 bir sayfa bu ajana istek atabilir. "
                    + "G\u00f6zlenen origin'ler g\u00fcnl\u00fc\u011fe bir kez yaz\u0131l\u0131r; birka\u00e7 g\u00fcn toplanan bu liste ile ayara ger\u00e7ek bir izin listesi yaz\u0131lmal\u0131d\u0131r. "
                    + "UYARI: origin k\u0131s\u0131tlamas\u0131, taray\u0131c\u0131 olmayan istemcileri (curl, betik) ve \u00f6n kontrol\u00fc ge\u00e7mi\u015f bir <script src=...> (JSONP) y\u00fcklemesinin YANIT OKUMASINI hi\u00e7bir ayarda KORUMAZ; onlar\u0131 yaln\u0131z app.security.requireToken=true korur.");
        } else if (policy.getAllowedOrigins().isEmpty()) {
            log.warn("CORS origin izin listesi BO\u015e (app.security.allowedOrigins): hi\u00e7bir origin'e CORS ba\u015fl\u0131\u011f\u0131 yaz\u0131lmayacak, yani taray\u0131c\u0131 tabanl\u0131 t\u00fcm istemciler engellenecektir. "
                    + "Bu kas\u0131tl\u0131 de\u011filse ayara izinli origin'leri virg\u00fclle ay\u0131rarak yaz\u0131n.");
        } else {
            log.info("CORS origin k\u0131s\u0131tlamas\u0131 ETK\u0130N; izinli origin listesi: {}. Listede olmayan origin'e CORS ba\u015fl\u0131\u011f\u0131 yaz\u0131lmaz "
                    + "(istek yine i\u015flenir: CORS taray\u0131c\u0131 taraf\u0131 bir denetimdir, sunucu taraf\u0131nda engelleme app.security.requireToken i\u015fidir). "
                    + "D\u0130KKAT: eski uyumluluk (legacy) ucu bu listeden MUAF DE\u011e\u0130LD\u0130R \u2014 application/json g\u00f6vdeli POST / \u00e7a\u011fr\u0131s\u0131 "
                    + "her zaman \u00f6n kontrol tetikler, <script src=...> y\u00fcklemesi ise \u00f6zel a\u011f (PNA) \u00f6n kontrol\u00fcne tabidir. "
                    + "E-re\u00e7ete ak\u0131\u015f\u0131n\u0131 kullanan HBYS origin'leri listede yoksa o ak\u0131\u015f k\u0131r\u0131l\u0131r.",
                    policy.describeConfiguration());
        }
    }

    /**
     * Returns the same policy instance the filter itself uses.
     */
    OriginPolicy getOriginPolicy() {
        return originPolicy;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        // Security headers are set first, so they are present even on the 403 and OPTIONS
        // responses that return early.
        applySecurityHeaders(response);

        // Yalniz loopback kaynaklardan gelen istekler islenir.
        String remoteAddr = request.getRemoteAddr();
        // An address that is null, blank or unparsable counts as non-local, so such a request is
        // refused.
        if (!isLocalAddress(remoteAddr)) {
            log.warn("Yerel olmayan istek reddedildi: {} {} (kaynak: {})",
                    request.getMethod(), request.getRequestURI(), remoteAddr);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write("Bu servise yaln\u0131zca \u00e7al\u0131\u015ft\u0131\u011f\u0131 makineden (localhost) eri\u015filebilir.");
            // Returning without calling the chain means no later filter or controller runs for a
            // remote client.
            return;
        }

        String origin = request.getHeader(ORIGIN);
        // origin is null when the header is absent. A null result means no CORS headers are
        // written for this request.
        String allowOrigin = originPolicy.resolveAllowOriginHeader(origin);

        // Runs before the OPTIONS return, so preflight requests are observed too.
        logObservation(origin, allowOrigin != null);

        // CORS cevab\u0131 origin'e g\u00f6re farkl\u0131la\u015fabilir.
        response.setHeader(VARY, ORIGIN);

        if (allowOrigin != null) {
            response.setHeader(ALLOW_ORIGIN, allowOrigin);
            response.setHeader(ALLOW_METHODS, ALLOWED_METHODS);
            response.setHeader(ALLOW_HEADERS, resolveAllowedHeaders(request));
            response.setHeader(EXPOSE_HEADERS, "X-DSigner-Warning");

            // \u00d6zel a\u011f (PNA) izni yaln\u0131z istek bunu a\u00e7\u0131k\u00e7a "true" ile isterse verilir.
            if ("true".equalsIgnoreCase(request.getHeader(REQUEST_PRIVATE_NETWORK))) {
                // Sent only when the request header equals true, ignoring case; any other value or
                // a missing header leaves it out.
                response.setHeader(ALLOW_PRIVATE_NETWORK, "true");
            }
        }
        // Every OPTIONS request ends here with 200, whether or not its origin is allowed. For a
        // rejected origin the reply carries no CORS headers, so the browser's preflight fails.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        // An allowed origin gets the unwrapped response. A rejected one continues with the wrapper
        // below, so the request is still processed and only the browser is kept from reading the
        // answer.
        if (allowOrigin != null) {
            filterChain.doFilter(request, response);
            return;
        }
        // Izinli olmayan origin'de sonraki katmanlar CORS basligi yazamaz.
        filterChain.doFilter(request, new CorsSuppressingResponse(response));
    }

    /** Yan\u0131tlar\u0131n \u00f6nbellekte saklanmamas\u0131 ve referans s\u0131z\u0131nt\u0131s\u0131 olmamas\u0131 i\u00e7in g\u00fcvenlik ba\u015fl\u0131klar\u0131n\u0131 yazar. */
    private static void applySecurityHeaders(HttpServletResponse response) {
        // Onceden yazilmis basliga dokunulmaz; yalniz eksik olanlar eklenir.
        if (!response.containsHeader(CACHE_CONTROL)) {
            // Each header is set only when absent, keeping any value an earlier filter already
            // wrote.
            response.setHeader(CACHE_CONTROL, "no-store");
        }
        if (!response.containsHeader(PRAGMA)) {
            response.setHeader(PRAGMA, "no-cache");
        }
        if (!response.containsHeader(REFERRER_POLICY)) {
            response.setHeader(REFERRER_POLICY, "no-referrer");
        }
    }

    /**
     * \u00d6n kontrolde istenen {@code Access-Control-Request-Headers} de\u011ferini, {@link OriginPolicy}
     * g\u00fcvenli sayarsa yans\u0131t\u0131r; aksi halde varsay\u0131lan ba\u015fl\u0131k listesine d\u00fc\u015fer.
     */
    private static String resolveAllowedHeaders(HttpServletRequest request) {
        // For example, a requested " Content-Type, X-DSigner-Pin " comes back as "Content-Type,
        // X-DSigner-Pin" when OriginPolicy accepts it. Otherwise the fixed default list is
        // returned.
        String requested = request.getHeader(REQUEST_HEADERS);
        if (OriginPolicy.isSafeHeaderValue(requested)) {
            return requested.trim();
        }
        return DEFAULT_ALLOWED_HEADERS;
    }

    /** \u0130lk kez g\u00f6r\u00fclen origin'leri ve kapasite dolumunu g\u00fcnl\u00fc\u011fe yazar. */
    private void logObservation(String origin, boolean accepted) {
        // observe reports one of several outcomes. Only FIRST_SEEN and CAPACITY_REACHED produce a
        // log line; any other result logs nothing.
        switch (originPolicy.observe(origin)) {
            case FIRST_SEEN -> {
                // Allow-all is checked first, so under * every new origin is logged as accepted at
                // info level. Otherwise the caller's accepted flag chooses info or warning.
                if (originPolicy.isAllowAll()) {
                    log.info("Yeni origin g\u00f6zlendi: {} (app.security.allowedOrigins=* oldu\u011fu i\u00e7in kabul edildi)",
                            OriginPolicy.describeForLog(origin));
                } else if (accepted) {
                    log.info("Yeni origin g\u00f6zlendi: {} (izin listesinde, kabul edildi)",
                            OriginPolicy.describeForLog(origin));
                } else {
                    log.warn("Yeni origin g\u00f6zlendi: {} (izin listesinde YOK; CORS ba\u015fl\u0131\u011f\u0131 yaz\u0131lmad\u0131, taray\u0131c\u0131 yan\u0131t\u0131 istemciye vermeyecektir)",
                            OriginPolicy.describeForLog(origin));
                }
            }
            case CAPACITY_REACHED -> log.warn(
                    "G\u00f6zlenen farkl\u0131 origin say\u0131s\u0131 \u00fcst s\u0131n\u0131ra ({}) ula\u015ft\u0131; yeni origin'ler art\u0131k kaydedilmeyecek ve "
                            + "g\u00fcnl\u00fc\u011fe yaz\u0131lmayacakt\u0131r. Bu kadar \u00e7ok farkl\u0131 origin beklenmiyorsa istekler "
                            + "inceleniyor olmal\u0131d\u0131r.", Integer.valueOf(100));
            default -> {
                // Diger durumlarda gunluge yazilmaz.
            }
        }
    }

    /**
     * Kaynak adresin bir loopback adresi olup olmad\u0131\u011f\u0131na karar verir. K\u00f6\u015feli parantez ve
     * IPv6 b\u00f6lge eki at\u0131l\u0131r; yaln\u0131z IPv4 ya da IPv6 yaz\u0131m\u0131 \u00e7\u00f6z\u00fcl\u00fcr, ad \u00e7\u00f6z\u00fcmlemesi yap\u0131lmaz.
     */
    private static boolean isLocalAddress(String remoteAddr) {
        if (remoteAddr == null || remoteAddr.isBlank()) {
            return false;
        }
        String addr = remoteAddr.trim();
        // A bracketed IPv6 address such as [::1] becomes ::1. The length check keeps a lone [ from
        // being cut.
        if (addr.length() > 1 && addr.charAt(0) == '[' && addr.charAt(addr.length() - 1) == ']') {
            addr = addr.substring(1, addr.length() - 1);
        }
        // A zone suffix is cut only when % is not the first character. fe80::1%eth0 becomes
        // fe80::1, which then parses as a non-loopback address.
        int zoneIndex = addr.indexOf('%');
        if (zoneIndex > 0) {
            addr = addr.substring(0, zoneIndex);
        }
        if (LOCAL_IPS.contains(addr)) {
            return true;
        }
        try {
            if (IPV4_LITERAL.matcher(addr).matches()) {
                return InetAddress.getByName(addr).isLoopbackAddress();
            }
            // Text that has no colon and is not an IPv4 literal, such as a host name, is refused
            // here, so no DNS lookup is made.
            if (addr.indexOf(':') < 0) {
                return false;
            }
            // Brackets make getByName treat the text as an IPv6 literal rather than a name. This
            // catches spellings absent from LOCAL_IPS, such as
            // 0000:0000:0000:0000:0000:0000:0000:0001, which parses to ::1.
            return InetAddress.getByName("[" + addr + "]").isLoopbackAddress();
        } catch (UnknownHostException e) {
            // Reached when the text is not a valid literal, e.g. ::zz; the request is then
            // refused.
            log.warn("Kaynak adres \u00e7\u00f6z\u00fcmlenemedi, istek yerel say\u0131lmad\u0131: {}", remoteAddr);
            return false;
        }
    }

    /** \u0130zinli olmayan origin i\u00e7in Allow-Origin ve Allow-Credentials ba\u015fl\u0131klar\u0131n\u0131 yutar. */
    private static final class CorsSuppressingResponse extends HttpServletResponseWrapper {

        /**
         * Names are stored and compared lower-cased, because HTTP header names are
         * case-insensitive. access-control-allow-origin and Access-Control-Allow-Origin are both
         * blocked.
         */
        private static final Set<String> BLOCKED = Set.of(
                ALLOW_ORIGIN.toLowerCase(Locale.ROOT),
                ALLOW_CREDENTIALS.toLowerCase(Locale.ROOT));

        CorsSuppressingResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * A write of a blocked header is dropped silently; all other headers pass through to the
         * wrapped response.
         */
        @Override
        public void setHeader(String name, String value) {
            if (!isBlocked(name)) {
                super.setHeader(name, value);
            }
        }

        /**
         * addHeader is filtered the same way, so a blocked header cannot be appended instead of
         * set.
         */
        @Override
        public void addHeader(String name, String value) {
            if (!isBlocked(name)) {
                super.addHeader(name, value);
            }
        }

        /**
         * Reports a blocked header as absent. Code that sets a header only when it is missing will
         * still try, and setHeader then drops that attempt.
         */
        @Override
        public boolean containsHeader(String name) {
            return !isBlocked(name) && super.containsHeader(name);
        }

        @Override
        public String getHeader(String name) {
            // Reading a blocked header returns null, in line with containsHeader.
            return isBlocked(name) ? null : super.getHeader(name);
        }

        private static boolean isBlocked(String name) {
            return name != null && BLOCKED.contains(name.toLowerCase(Locale.ROOT));
        }
    }
}
