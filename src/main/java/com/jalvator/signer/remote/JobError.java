/*
 * Enumerates why a signing job can fail; the last two share names with ImzaOturumu.Dogrulama
 * constants.
 */
package com.jalvator.signer.remote;

/** İmza işinin başarısızlık nedeni. */
public enum JobError {
    TC_UYUSMAZLIGI, KART_YOK, PIN_YOK, KART_BLOKE, IMZA_HATASI,
    TUR_TANINMIYOR, DOSYA_INDIRILEMEDI, DOSYA_YUKLENEMEDI, OZET_TUTMADI,
    OTURUM_YOK, KANIT_GECERSIZ;
}
