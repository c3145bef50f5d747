/*
 * Checks which request paths the busy filter marks as signing work. Each call gives the filter a
 * fresh IslemDurumu, records the busy flag as seen from inside the chain, and then requires the
 * flag to be cleared once the filter returns.
 */
package com.jalvator.signer.config;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.runtime.IslemDurumu;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ImzaMesguliyetFiltresiTest {

    /**
     * Returns the flag observed while the request was inside the chain, not its value afterwards.
     */
    private boolean mesgulMu(String uri) throws Exception {
        IslemDurumu durum = new IslemDurumu();
        AtomicBoolean gorulen = new AtomicBoolean();
        new ImzaMesguliyetFiltresi(durum).doFilter(new MockHttpServletRequest("POST", uri),
                new MockHttpServletResponse(), (req, res) -> gorulen.set(durum.isVar()));
        assertFalse(durum.isVar(), "the mark is closed after the request");
        return gorulen.get();
    }

    @Test
    void signingRequestsAreMarkedBusy() throws Exception {
        assertTrue(mesgulMu("/api/v2/esign/sign/xades"));
        assertTrue(mesgulMu("/codenfast/esignature/sgk/erecete/kayit"));
        assertTrue(mesgulMu("/api/v2/esign/egitim/cades"));
        assertFalse(mesgulMu("/api/v2/esign/certificates"));
    }
}
