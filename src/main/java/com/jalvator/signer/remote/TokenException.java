package com.jalvator.signer.remote;

import java.io.IOException;

/**
 * Jetonun elde edilemediği hâl.
 *
 * <p>{@link #kaliciMi} kalıcı bir hatayı (yeniden denemenin anlamsız olduğu)
 * geçici bir hatadan ayırır.
 */
public class TokenException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction. Callers read it to decide whether to retry.
     */
    private final boolean kalici;

    /**
     * Package-private, so only code in this package creates it.
     */
    TokenException(String ileti, boolean kalici) {
        super(ileti);
        this.kalici = kalici;
    }

    /**
     * Durum için yeniden denemek anlamsız mı?
     */
    public boolean kaliciMi() {
        return kalici;
    }
}
