/*
 * Wraps the rest of the filter chain in an IslemDurumu busy mark, but only for requests whose URI
 * contains one of the signing path fragments; all other requests pass through unchanged. The mark
 * is opened with basla and closed by try-with-resources when the chain returns or throws.
 * LocalhostFilter runs at highest precedence and this filter runs later. So requests that
 * LocalhostFilter refuses or answers itself never mark the service busy.
 */
package com.jalvator.signer.config;

import com.jalvator.signer.runtime.IslemDurumu;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Yalniz kart imzalama isteklerinde {@link IslemDurumu} mesguliyet izini acar ve
 * istek suresince mesgul tutar.
 *
 * <p>Mesgul sayilan yollar:</p>
 * <ul>
 *   <li>/sign/** – imzalama (XAdES / CAdES / PAdES)</li>
 *   <li>/sgk/erecete/** – e-recetede kart imzasi</li>
 *   <li>/egitim/** – egitim kart imzasi</li>
 * </ul>
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 100)
@RequiredArgsConstructor
public class ImzaMesguliyetFiltresi extends OncePerRequestFilter {

    /** Kart imzalama uclari; yalniz bunlar mesgul sayilir. */
    private static final String[] IMZA_YOLLARI = {"/sign/", "/sgk/erecete/", "/egitim/"};

    private final IslemDurumu islemDurumu;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        if (!imzaIstegiMi(request)) {
            filterChain.doFilter(request, response);
            return;
        }
        // Iz, zincir bitene dek acik kalir ve sonunda kapanir.
        try (IslemDurumu.Tutamak ignored = islemDurumu.basla()) {
            filterChain.doFilter(request, response);
        }
    }

    private static boolean imzaIstegiMi(HttpServletRequest request) {
        String yol = request.getRequestURI();
        if (yol == null) {
            return false;
        }
        for (String onek : IMZA_YOLLARI) {
            // This is a substring test, not a prefix test. /sign/xades matches, and so does any
            // URI containing /sign/ further in, while /sign without a trailing slash does not.
            if (yol.contains(onek)) {
                return true;
            }
        }
        return false;
    }
}
