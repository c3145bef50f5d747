/*
 * Immutable result of the multi-session check, plus one process-wide slot holding the latest
 * published result. The factory methods encode four outcomes: not run, no deviation, deviation
 * without proof, and foreign agent found. The compact constructor normalises the fields so that
 * portDeviated, isMultiSessionProven and describe can read the state from them. publish, current
 * and reset share a single volatile static.
 */
package com.jalvator.signer.runtime;

/**
 * Çok oturumlu makine soruşturmasının sonucu.
 *
 * <p>Son yayınlanan kanıt süreç genelinde statik olarak tutulur
 * ({@link #publish}, {@link #current}).
 */
public record MultiSessionEvidence(
        int preferredPort,
        int resolvedPort,
        int probedPortCount,
        int foreignAgentPort,
        String foreignInstanceId) {

    /** Günlüğe düşecek yabancı kimlik için uzunluk sınırı. */
    private static final int MAX_INSTANCE_ID_LENGTH = 64;

    /** Soruşturma henüz koşmadıysa bilinmeyen kanıt. */
    private static volatile MultiSessionEvidence published = unknown();

    /**
     * Yabancı port yoksa kimlik de tutulmaz; varsa kimlik günlüğe uygun hale
     * getirilir. Negatif yoklama sayısı sıfıra çekilir.
     */
    public MultiSessionEvidence {
        // Negative probe counts are clamped to 0.
        if (probedPortCount < 0) {
            probedPortCount = 0;
        }
        // A non-positive foreign port means none was found, so the id is dropped; a non-null
        // foreignInstanceId therefore always comes with a positive port.
        if (foreignAgentPort <= 0) {
            foreignAgentPort = 0;
            foreignInstanceId = null;
        } else {
            foreignInstanceId = sanitizeForLog(foreignInstanceId);
        }
    }

    /** Soruşturma yapılmadı. */
    public static MultiSessionEvidence unknown() {
        // All fields are zero, so describe reports that the check was not performed.
        return new MultiSessionEvidence(0, 0, 0, 0, null);
    }

    /** Soruşturma yapıldı, sapma yok. */
    public static MultiSessionEvidence noDeviation(int resolvedPort) {
        // Preferred equals resolved, so portDeviated is false even though the ports are positive.
        return new MultiSessionEvidence(resolvedPort, resolvedPort, 0, 0, null);
    }

    /**
     * Port sapması var ama yoklanan portların hiçbiri başka bir e-imza ajanı
     * olarak yanıt vermedi.
     */
    public static MultiSessionEvidence deviatedWithoutProof(int preferredPort, int resolvedPort, int probedPortCount) {
        return new MultiSessionEvidence(preferredPort, resolvedPort, probedPortCount, 0, null);
    }

    /**
     * Başka bir e-imza ajanı bu makinede yanıt verdi.
     */
    public static MultiSessionEvidence foreignAgentFound(int preferredPort, int resolvedPort,
            int probedPortCount, int foreignAgentPort, String foreignInstanceId) {
        return new MultiSessionEvidence(preferredPort, resolvedPort, probedPortCount,
                foreignAgentPort, foreignInstanceId);
    }

    /** Çözülmüş port, tercih edilen porttan farklı mı? */
    public boolean portDeviated() {
        // Example: 8080 and 8081 give true; 0 and 8081 give false because an unknown port cannot
        // show a deviation.
        return preferredPort > 0 && resolvedPort > 0 && resolvedPort != preferredPort;
    }

    /**
     * Port sapmış VE yabancı bir ajan yanıt vermişse çok oturum kanıtlanmıştır.
     */
    public boolean isMultiSessionProven() {
        // A foreign port on its own is not enough; the deviation must hold as well.
        return portDeviated() && foreignAgentPort > 0;
    }

    /** Günlük için insan okunur özet. */
    public String describe() {
        // Cases are checked from strongest to weakest: proven, deviated, no deviation with a known
        // port, and otherwise not run.
        if (isMultiSessionProven()) {
            return "tercih edilen port " + preferredPort + " doluydu, bu oturum " + resolvedPort
                    + " portunu aldı; " + foreignAgentPort + " portunda BAŞKA bir e-imza ajanı yanıt verdi"
                    + (foreignInstanceId == null ? "" : " (kimlik: " + foreignInstanceId + ")");
        }
        if (portDeviated()) {
            return "tercih edilen port " + preferredPort + " doluydu, bu oturum " + resolvedPort
                    + " portunu aldı; yoklanan " + probedPortCount
                    + " dolu portun hiçbiri e-imza ajanı olarak yanıt vermedi";
        }
        if (resolvedPort > 0) {
            return "tercih edilen port " + resolvedPort + " boştu, başka bir oturum saptanmadı";
        }
        return "çok oturumlu makine denetimi yapılmadı";
    }

    /** Son yayınlanan kanıt. */
    public static MultiSessionEvidence current() {
        return published;
    }

    /** Kanıtı yayınlar; {@code null} yok sayılır. */
    public static void publish(MultiSessionEvidence evidence) {
        if (evidence != null) {
            // Last write wins; earlier evidence is replaced, not merged.
            published = evidence;
        }
    }

    /** Yayınlanan kanıtı bilinmeyen duruma döndürür. */
    static void reset() {
        published = unknown();
    }

    /** Uzunluğu sınırlar ve kontrol karakterlerini noktaya çevirir. */
    private static String sanitizeForLog(String raw) {
        // A blank id becomes null, so describe leaves out the id suffix.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        final String trimmed = raw.trim();
        // Example: a 100-character id keeps its first 64 characters, and a newline inside it
        // becomes '.'.
        final int length = Math.min(trimmed.length(), MAX_INSTANCE_ID_LENGTH);
        final var safe = new StringBuilder(length);
        for (var i = 0; i < length; i++) {
            final char c = trimmed.charAt(i);
            safe.append(Character.isISOControl(c) ? '.' : c);
        }
        return safe.toString();
    }
}
