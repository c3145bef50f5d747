package com.jalvator.signer.remote;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

/**
 * Üst üste başarısız denemeler arasındaki bekleme süresini hesaplar. İlk bekleme
 * {@link #ILK_MS}, her başarısızlıkta iki katına çıkar ancak {@link #TAVAN_MS} değerini
 * aşmaz. Başarı beklemeyi başa döndürür. Gerçek bekleme {@link #DAGILIM} oranında
 * rastgele dağıtılır.
 */
public final class Backoff {

    public static final long ILK_MS = 1_000L;

    public static final long TAVAN_MS = 60_000L;

    /** Çarpan [1 - d, 1 + d] aralığından çekilir. */
    public static final double DAGILIM = 0.2;

    private final long ilk;
    private final long tavan;
    private final DoubleSupplier rastgele;

    private long simdiki;

    public Backoff() {
        this(ILK_MS, TAVAN_MS, () -> ThreadLocalRandom.current().nextDouble());
    }

    Backoff(long ilk, long tavan, DoubleSupplier rastgele) {
        this.ilk = ilk;
        this.tavan = tavan;
        this.rastgele = rastgele;
        this.simdiki = 0L;
    }

    /** Başarıdan sonra bekleme başa döner. */
    public void sifirla() {
        simdiki = 0L;
    }

    /** Kaçıncı üst üste başarısızlıkta olunduğu; hiç yoksa 0. */
    public int adim() {
        // This is log2(simdiki/ilk)+1. 1000 gives 1, 2000 gives 2 and 32000 gives 6. At the 60000
        // cap it stays 6, so steps past the cap are not counted further.
        return simdiki == 0L ? 0 : (int) (Math.log((double) simdiki / ilk) / Math.log(2)) + 1;
    }

    /** Bir sonraki bekleme süresini milisaniye olarak döndürür. */
    public long sonraki() {
        // The sequence is 1000, 2000, 4000 … 32000, 60000, 60000. Because of the cap, doubling
        // cannot overflow.
        simdiki = simdiki == 0L ? ilk : Math.min(simdiki * 2, tavan);
        // With nextDouble in [0, 1) the multiplier lies in [0.8, 1.2), matching DAGILIM of 0.2.
        // For example, 4000 gives 3200 to 4800 ms.
        var carpan = 0.8 + 0.4 * rastgele.getAsDouble();
        // Never returns less than 1 ms.
        return Math.max(1L, Math.round(simdiki * carpan));
    }

    long hamDeger() {
        return simdiki;
    }
}
