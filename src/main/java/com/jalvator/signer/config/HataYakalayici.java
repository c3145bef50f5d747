/*
 * Turns exceptions from request handling into HataYaniti bodies. imzaHatasi handles ImzaHatasi,
 * and beklenmedik handles every other exception. Both pass into yanit, which picks the status with
 * durum and fills the body from the HataKodu's fixed texts. Exceptions that already carry their
 * own HTTP status are rethrown, so Spring's default handling keeps that status.
 */
package com.jalvator.signer.config;

import com.jalvator.signer.dto.HataYaniti;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Ic sema hatalarini ({@link ImzaHatasi}) merkezi olarak {@link HataYaniti}'na cevirir.
 *
 * <p>Yanit govdesine istisna mesaji degil, hata kodunun hazir mesaji ve cozum
 * metni konur.</p>
 *
 * <p>HTTP durumu: yalnizca {@code PIN_EKSIK} 400 doner; diger tum hatalar 500 doner.</p>
 */
@RestControllerAdvice
@Slf4j
public class HataYakalayici {

    /**
     * Times are rendered in UTC with milliseconds and an explicit offset, so the offset part is
     * always +00:00.
     */
    private static final DateTimeFormatter ZAMAN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneOffset.UTC);

    @ExceptionHandler(ImzaHatasi.class)
    public ResponseEntity<HataYaniti> imzaHatasi(ImzaHatasi e, HttpServletRequest istek) {
        // Loga hata KODU, istek yolu ve istisna mesaji yazilir.
        log.warn("\u0130STEK HATASI [{}] {} \u2014 {}", e.kod(), istek.getRequestURI(), e.getMessage());
        // The exception message goes only to the log; the client sees only the code's fixed texts
        // built by yanit.
        return yanit(e.kod(), istek);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<HataYaniti> beklenmedik(Exception e, HttpServletRequest istek) throws Exception {
        // Spring'in kendi durum kodunu tasiyan istisnalari (orn. 404/415) burada
        // 500+BEKLENMEDIK'e donusturulmez; yeniden firlatilir ki varsayilan
        // isleyici dogru durum kodunu uretsin.
        if (e instanceof ErrorResponse) {
            throw e;
        }
        // Beklenmedik hata stack trace ile loglanir.
        log.error("\u0130STEK HATASI [BEKLENMEDIK] {} \u2014 {}", istek.getRequestURI(), e.toString(), e);
        // Every other exception is reported as BEKLENMEDIK, which durum maps to 500.
        return yanit(HataKodu.BEKLENMEDIK, istek);
    }

    private static ResponseEntity<HataYaniti> yanit(HataKodu kod, HttpServletRequest istek) {
        HttpStatus durum = durum(kod);
        String yol = istek.getRequestURI();
        // The request path is passed in two positions of the body. The status number and reason
        // phrase come from the same HttpStatus, so they always agree.
        return ResponseEntity.status(durum).body(new HataYaniti(
                kod.name(), kod.mesaj(), kod.cozum(), yol, ZAMAN.format(Instant.now()),
                durum.value(), durum.getReasonPhrase(), yol));
    }

    private static HttpStatus durum(HataKodu kod) {
        return kod == HataKodu.PIN_EKSIK ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
