package com.jalvator.signer.services;

import java.lang.reflect.Field;
import java.util.Map;

import javax.smartcardio.TerminalFactory;

import lombok.extern.slf4j.Slf4j;

/**
 * JVM'nin PC/SC durumunu sıfırlar; ardından {@link TerminalFactory#getInstance} çağrısı
 * PC/SC bağlamını yeniden kurar.
 * <p>
 * Bunun için {@code sun.security.smartcardio.PCSCTerminals} sınıfındaki {@code contextId}
 * ve {@code terminals} statik alanları yansıma yoluyla sıfırlanır. Paket açık değilse
 * erişim başarısız olur; bu durum bir kez uyarı olarak günlüğe yazılır ve sonraki
 * çağrılar doğrudan {@code false} döner.
 */
@Slf4j
final class PcscBaglami {

    /** Sıfırlanacak durumu tutan PC/SC sınıfı. */
    private static final String SINIF = "sun.security.smartcardio.PCSCTerminals";

    /** Üç durumlu: erişilebiliyorsa {@code true}, erişilemiyorsa {@code false}, henüz denenmemişse {@code null}. */
    private static volatile Boolean erisimVar;

    private PcscBaglami() {
        // yardımcı sınıf
    }

    /**
     * PC/SC bağlamını sıfırlar ve yeniden kurmayı dener.
     *
     * @return bağlam yeniden kurulduysa {@code true}; sınıfa erişilemiyorsa veya
     *         bağlam henüz açılamıyorsa {@code false}
     */
    static boolean yenile() {
        // One failure disables every later attempt for the rest of the JVM's life.
        if (Boolean.FALSE.equals(erisimVar)) {
            return false;
        }
        try {
            Class<?> sinif = Class.forName(SINIF);
            Field baglam = sinif.getDeclaredField("contextId");
            Field terminaller = sinif.getDeclaredField("terminals");
            baglam.setAccessible(true);
            terminaller.setAccessible(true);
            // This is set before the reset, and the catch still turns it to false if the reset
            // throws.
            erisimVar = Boolean.TRUE;

            // Both fields are reset while the class monitor is held.
            synchronized (sinif) {
                baglam.setLong(null, 0L);
                ((Map<?, ?>) terminaller.get(null)).clear();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            erisimVar = Boolean.FALSE;
            log.warn("PC/SC bağlamı yenilenemiyor ({}): {} paketi açık değil."
                            + " Ajan sgn.jar ile (-jar) başlatılmadıysa beklenir;"
                            + " cihaz değişiminden sonra uygulamanın yeniden başlatılması gerekir.",
                    e.toString(), SINIF);
            return false;
        }
        try {
            // The returned factory is unused and the call is made for its side effect. A failure
            // here leaves erisimVar true, so the next call tries again.
            TerminalFactory.getInstance("PC/SC", null);
            log.info("PC/SC bağlamı yeniden kuruldu (akıllı kart hizmeti yeniden başlamış).");
            return true;
        } catch (Exception e) {
            log.debug("PC/SC bağlamı henüz açılamadı: {}", e.toString());
            return false;
        }
    }
}
