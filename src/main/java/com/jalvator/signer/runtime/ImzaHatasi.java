/*
 * Checked exception for the signing flow that always carries a HataKodu. Handlers choose the user
 * message and remedy from that code, while the exception's own message is either the code's text
 * or a detail supplied by the caller.
 */
package com.jalvator.signer.runtime;

/**
 * İmza akışında sınıflandırılmış bir hata; {@link HataKodu} taşır.
 */
public class ImzaHatasi extends Exception {

    private static final long serialVersionUID = 1L;

    private final HataKodu kod;

    public ImzaHatasi(HataKodu kod) {
        super(kod.mesaj());
        this.kod = kod;
    }

    /**
     * @param ayrinti hatanın ayrıntılı açıklaması
     */
    public ImzaHatasi(HataKodu kod, String ayrinti) {
        // With this constructor getMessage returns the supplied detail rather than kod.mesaj(), so
        // the user-facing text must be read through kod().
        super(ayrinti);
        this.kod = kod;
    }

    /**
     * @param ayrinti hatanın ayrıntılı açıklaması
     * @param sebep   asıl hata
     */
    public ImzaHatasi(HataKodu kod, String ayrinti, Throwable sebep) {
        super(ayrinti, sebep);
        this.kod = kod;
    }

    public HataKodu kod() {
        return kod;
    }
}
