package com.jalvator.signer.runtime;

/**
 * Gizli bilgi URL sorgu dizesinde alındığında ve bu reddedilecek biçimde ayarlandığında atılır.
 */
public class SecretInQueryException extends RuntimeException {
    /**
     * It is unchecked, so it passes through the policy methods with no throws clause.
     */
    public SecretInQueryException(String message) {
        super(message);
    }
}
