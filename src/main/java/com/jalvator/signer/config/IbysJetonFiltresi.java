/*
 * Copies the X-Ibys-Jeton header into IbysDamgaJetonu before the rest of the chain runs, and
 * clears it in a finally block. The damga layer therefore sees the value only while this request
 * is being handled.
 */
package com.jalvator.signer.config;

import com.jalvator.signer.timestamp.IbysDamgaJetonu;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * {@code X-Ibys-Jeton} basligini istek bazinda okuyup damga katmanina iletir.
 *
 * <p>Filtre gelen degeri kendisi dogrulamaz; yalnizca istek suresince damga
 * katmanina verir ve istek bitince temizler.</p>
 */
@Component
public class IbysJetonFiltresi extends OncePerRequestFilter {

    /** Istekle gelen jetonun tasindigi HTTP baslik adi. */
    public static final String BASLIK = "X-Ibys-Jeton";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Baslik yoksa null gider.
        IbysDamgaJetonu.istekIcin(request.getHeader(BASLIK));
        // The clearing must stay in finally so the value is dropped even when a later filter or
        // the handler throws.
        try {
            chain.doFilter(request, response);
        } finally {
            // Havuz is parcacigi baska isteklere bulasmasin (sizintiyi kes).
            IbysDamgaJetonu.istekBitti();
        }
    }
}
