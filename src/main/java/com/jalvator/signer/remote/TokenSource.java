package com.jalvator.signer.remote;

/**
 * İstemcinin oturum jetonunu her istekte çektiği kaynak.
 */
@FunctionalInterface
public interface TokenSource {

    /**
     * Geçerli jetonu döner; elde edilemezse {@link TokenException} atar.
     */
    String jeton() throws TokenException;

    /** Hiç değişmeyen bir jeton; {@code null} boş jeton sayılır. */
    static TokenSource sabit(String jeton) {
        // Trimmed once here; every later call returns this same value.
        String değer = jeton == null ? "" : jeton.trim();
        return () -> değer;
    }
}
