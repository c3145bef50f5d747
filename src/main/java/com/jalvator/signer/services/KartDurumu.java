package com.jalvator.signer.services;

/** Akıllı kart altyapısının ve kartın durumu. */
public enum KartDurumu {
    KART_VAR,      // takılı kart mevcut
    /**
     * Unlike ALTYAPI_YOK, the infrastructure itself is usable here.
     */
    KART_YOK,      // altyapı var, takılı kart yok
    ALTYAPI_YOK    // kart altyapısı kullanılamıyor
}
