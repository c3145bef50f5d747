/*
 * Counts jobs in flight with an atomic counter and records when the last one ended. basla
 * increments the counter and returns a handle whose close decrements it and stamps the end time,
 * so each handle must be closed exactly once, typically with try-with-resources. bosMu combines
 * "no job running" with a minimum quiet time measured from that stamp, or from construction if no
 * job has ended yet.
 */
package com.jalvator.signer.runtime;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Sürmekte olan işleri ve son iş bitişinin zamanını izler.
 *
 * <p>Sürecin boşta olup olmadığını ve açılıştan beri hiç iş yapılıp
 * yapılmadığını söyler.
 */
@Component
public class IslemDurumu {

    private final AtomicInteger surenIs = new AtomicInteger();
    /**
     * Starts at construction time, so quiet time before any job counts from startup.
     */
    private volatile long sonIsBitisi = System.currentTimeMillis();
    private volatile boolean isGordu = false;

    /** Yapılmakta olan işi işaretler; {@code try-with-resources} ile kapatılır. */
    public Tutamak basla() {
        surenIs.incrementAndGet();
        isGordu = true;
        // The end time is stamped on every close, even while other jobs are still running; bosMu
        // and isVar therefore check the counter separately.
        return () -> {
            surenIs.decrementAndGet();
            sonIsBitisi = System.currentTimeMillis();
        };
    }

    public boolean isVar() {
        return surenIs.get() > 0;
    }

    /** Son iş bitişinden (ya da açılıştan) beri geçen süre, milisaniye. */
    public long sessizlikSuresiMillis() {
        return System.currentTimeMillis() - sonIsBitisi;
    }

    /**
     * İş yok ve sessiz süre eşiğe ulaşmış mı?
     *
     * @param gerekenSessizlikMillis beklenecek sessizlik süresi
     */
    public boolean bosMu(long gerekenSessizlikMillis) {
        // Example: a threshold of 60000 ms with the last job ending 90 s ago and nothing running
        // gives true; any running job gives false regardless of elapsed time.
        return !isVar() && sessizlikSuresiMillis() >= gerekenSessizlikMillis;
    }

    /**
     * Süreç açıldığından beri hiç iş başlatılmadı mı?
     */
    public boolean hicIsYapilmadi() {
        // isGordu is set in basla and never cleared, so after the first job has started this stays
        // false for the life of the process.
        return !isGordu && !isVar();
    }

    /** Günlük/teşhis için durum özeti. */
    public String ozet() {
        // Seconds come from integer division, so 1999 ms reads as 1 sn.
        return "sürenİş=" + surenIs.get()
                + ", sessizlik=" + (sessizlikSuresiMillis() / 1000) + "sn";
    }

    /** Kapanışı denetlenen istisna fırlatmayan iş tutamağı. */
    public interface Tutamak extends AutoCloseable {

        /**
         * Redeclaring close without a checked exception lets try-with-resources use the handle
         * without a catch block.
         */
        @Override
        void close();
    }
}
