/*
 * Filters the Origin header of incoming requests against a configured allow-list or a wildcard.
 * parse turns the setting into either allow-all or a normalised list without duplicates. allows
 * and resolveAllowOriginHeader first check that the raw value is a safe header, then test it
 * against the list. observe keeps a bounded, thread-safe record of distinct origins so a caller
 * can log each one once and learn once that the cap was hit. normalize is shared by parsing,
 * matching and observing so that all comparisons agree.
 */
package com.jalvator.signer.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * İstemcilerden gelen <code>Origin</code> başlıklarını süzen politika.
 *
 * <p>Ayar değeri:
 * <ul>
 *   <li>boş veya yok — her origin kabul edilir.</li>
 *   <li><code>*</code> — her origin kabul edilir.</li>
 *   <li>Virgül/boşlukla ayrılmış liste — yalnız listedeki origin'ler kabul
 *       edilir.</li>
 * </ul>
 *
 * <p>Origin istemciden geldiği için günlüğe yazılmadan önce kısaltılır ve
 * yazdırılamayan karakterleri temizlenir ({@link #describeForLog}).
 */
public final class OriginPolicy {

    /** Her origin'in kabul edildiğini açıkça belirten değer. */
    public static final String WILDCARD = "*";

    /** Gözlenen farklı origin sayısı için üst sınır. */
    public static final int MAX_OBSERVED_ORIGINS = 100;

    /**
     * Günlük satırına yazılacak en fazla karakter; uzun değer {@code …} ile
     * kısaltılır.
     */
    private static final int LOG_VALUE_LIMIT = 200;

    /** Yanıt başlığına yazılabilecek değerin en fazla uzunluğu. */
    private static final int HEADER_VALUE_LIMIT = 2048;

    private final boolean allowAll;
    /**
     * Holds normalised entries in an unmodifiable copy; it is empty whenever allowAll is true.
     */
    private final List<String> allowedOrigins;

    /**
     * {@link #observe(String)} sonucu.
     */
    public enum Observation {
        /** Origin boş. */
        IGNORED,
        /** Yeni origin, kayda alındı. */
        FIRST_SEEN,
        /** Zaten kayıtlı. */
        ALREADY_SEEN,
        /** Üst sınıra ilk kez ulaşıldı. */
        CAPACITY_REACHED,
        /** Üst sınıra daha önce ulaşılmıştı. */
        CAPACITY_EXCEEDED
    }

    /** Bu süreç ömründe görülen origin'ler (normalize edilmiş). */
    private final Set<String> observedOrigins = ConcurrentHashMap.newKeySet();
    /** Üst sınıra ulaşıldığı bir kez bildirildi mi? */
    private boolean capacityWarned;

    private OriginPolicy(boolean allowAll, List<String> allowedOrigins) {
        this.allowAll = allowAll;
        this.allowedOrigins = List.copyOf(allowedOrigins);
    }

    /**
     * Ayar değerinden politika üretir.
     *
     * @param rawList origin listesi; boş/null ise ya da <code>*</code> içeriyorsa
     *                her origin kabul edilir
     */
    public static OriginPolicy parse(String rawList) {
        // An empty setting means every origin is accepted, not that every origin is denied.
        if (rawList == null || rawList.isBlank()) {
            return new OriginPolicy(true, List.of());
        }

        final var entries = new LinkedHashSet<String>();
        // Splits on any run of commas and whitespace; for example "a, B/  c" gives [a, b, c]. A
        // leading separator produces an empty first piece, which the next check skips.
        for (final String piece : rawList.split("[,\\s]+")) {
            final String entry = piece.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // A single "*" anywhere in the list overrides every other entry.
            if (WILDCARD.equals(entry)) {
                return new OriginPolicy(true, List.of());
            }
            entries.add(normalize(entry));
        }
        // If the setting held only separators, such as ",,,", the list is empty and every origin
        // is denied.
        return new OriginPolicy(false, new ArrayList<>(entries));
    }

    /** Her origin kabul ediliyor mu? */
    public boolean isAllowAll() {
        return allowAll;
    }

    /** İzinli origin listesi (her origin kabul ediliyorsa boştur). */
    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * Verilen origin kabul ediliyor mu? Boş, fazla uzun ya da yazdırılabilir
     * ASCII dışı karakter içeren origin her durumda reddedilir.
     */
    public boolean allows(String origin) {
        // Safety is checked on the raw value before normalising, so control or non-ASCII
        // characters are rejected even in allow-all mode.
        if (!isSafeHeaderValue(origin)) {
            return false;
        }
        if (allowAll) {
            return true;
        }
        return allowedOrigins.contains(normalize(origin));
    }

    /**
     * Yanıta yazılacak {@code Access-Control-Allow-Origin} değeri.
     * {@code null} ise başlık verilmez. Kabul edilen origin olduğu gibi
     * (kırpılarak) yansıtılır; origin yoksa yalnız her origin kabul
     * ediliyorsa <code>*</code> döner.
     */
    public String resolveAllowOriginHeader(String requestOrigin) {
        if (requestOrigin == null || requestOrigin.isBlank()) {
            // A missing Origin gets "*" only in allow-all mode; otherwise no header is sent.
            return allowAll ? WILDCARD : null;
        }
        if (!allows(requestOrigin)) {
            return null;
        }
        // The trimmed original is echoed, not the normalised form, so the client's case and
        // trailing slash are preserved.
        return requestOrigin.trim();
    }

    /**
     * Origin'i gözlenenler arasına kaydeder; kayıt sayısı
     * {@link #MAX_OBSERVED_ORIGINS} ile sınırlıdır.
     */
    public Observation observe(String origin) {
        final String key = normalize(origin);
        if (key.isEmpty()) {
            return Observation.IGNORED;
        }
        // A lock-free fast path for keys already seen; the check is repeated under the lock
        // because another thread may add the same key in between.
        if (observedOrigins.contains(key)) {
            return Observation.ALREADY_SEEN;
        }
        synchronized (this) {
            if (observedOrigins.contains(key)) {
                return Observation.ALREADY_SEEN;
            }
            // Once 100 origins are stored, new ones are not added. The first refusal returns
            // CAPACITY_REACHED and every later one returns CAPACITY_EXCEEDED, even for different
            // origins.
            if (observedOrigins.size() >= MAX_OBSERVED_ORIGINS) {
                if (capacityWarned) {
                    return Observation.CAPACITY_EXCEEDED;
                }
                capacityWarned = true;
                return Observation.CAPACITY_REACHED;
            }
            observedOrigins.add(key);
            return Observation.FIRST_SEEN;
        }
    }

    /** Bu süreç ömründe kaydedilen farklı origin sayısı. */
    public int observedCount() {
        return observedOrigins.size();
    }

    /**
     * Origin'i karşılaştırmaya uygun biçime getirir: boşluklar kırpılır, sondaki
     * {@code /} karakterleri atılır, küçük harfe çevrilir.
     */
    public static String normalize(String origin) {
        if (origin == null) {
            return "";
        }
        String value = origin.trim();
        int end = value.length();
        // Strips every trailing slash: "X//" becomes "X", and "///" becomes empty, which observe
        // ignores.
        while (end > 0 && value.charAt(end - 1) == '/') {
            end--;
        }
        if (end != value.length()) {
            value = value.substring(0, end);
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, for example the
        // Turkish dotted and dotless i.
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Değer boş değil, {@link #HEADER_VALUE_LIMIT} karakteri aşmıyor ve yalnız
     * yazdırılabilir ASCII karakter içeriyorsa {@code true}.
     */
    public static boolean isSafeHeaderValue(String value) {
        if (value == null || value.isBlank() || value.length() > HEADER_VALUE_LIMIT) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Only printable ASCII 0x20–0x7E passes; any other character, including non-ASCII
            // letters, rejects the whole value.
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * İstemciden gelen origin'i günlüğe yazmak için hazırlar: normalize edilir,
     * uzunluk sınırlanır, yazdırılabilir ASCII dışındaki karakterler
     * {@code ?} ile değiştirilir.
     */
    public static String describeForLog(String origin) {
        final String value = normalize(origin);
        if (value.isEmpty()) {
            return "-";
        }
        // The limit applies after normalising; a 250-character value keeps its first 200
        // characters and gains a trailing '…'.
        final boolean truncated = value.length() > LOG_VALUE_LIMIT;
        final String head = truncated ? value.substring(0, LOG_VALUE_LIMIT) : value;
        final var out = new StringBuilder(head.length() + 1);
        for (int i = 0; i < head.length(); i++) {
            final char c = head.charAt(i);
            // Each non-printable character is replaced one for one, so the length is unchanged.
            out.append(c >= 0x20 && c <= 0x7E ? c : '?');
        }
        if (truncated) {
            out.append('…');
        }
        return out.toString();
    }

    /** Günlük/teşhis için okunaklı yapılandırma özeti. */
    public String describeConfiguration() {
        if (allowAll) {
            return WILDCARD;
        }
        if (allowedOrigins.isEmpty()) {
            // Reachable only when a non-blank setting contained nothing but separators.
            return "(boş liste - hiçbir origin kabul edilmiyor)";
        }
        return String.join(", ", allowedOrigins);
    }
}
