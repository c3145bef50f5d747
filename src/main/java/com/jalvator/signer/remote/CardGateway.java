package com.jalvator.signer.remote;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.services.KartDurumu;

import java.util.List;

/**
 * Kart okuyucu ve kartla imzalama işlemlerine erişim.
 */
public interface CardGateway {

    boolean kartTakiliMi();

    /** Kart takılıysa {@link KartDurumu#KART_VAR}, değilse {@link KartDurumu#KART_YOK}. */
    default KartDurumu kartDurumu() {
        // This is derived only from kartTakiliMi(). Implementations with other states must
        // override it.
        return kartTakiliMi() ? KartDurumu.KART_VAR : KartDurumu.KART_YOK;
    }

    List<CertificateModel> kartlar() throws Exception;

    /**
     * The PIN is a char[] so the caller can wipe it after use.
     */
    byte[] imzala(String terminal, byte[] utf8Data, char[] pin) throws Exception;

    byte[] pdfImzala(String terminal, byte[] pdfBytes, boolean zamanDamgasi, char[] pin) throws Exception;

    /** Karekod URL'si alan sürüm; varsayılan uygulama karekodu yok sayıp PDF'i imzalar. */
    default byte[] pdfImzala(String terminal, byte[] pdfBytes, boolean zamanDamgasi, String karekodUrl, char[] pin)
        throws Exception {
        // The QR code URL is dropped here. Implementations that place a QR code must override this
        // overload.
        return pdfImzala(terminal, pdfBytes, zamanDamgasi, pin);
    }

    /** Kartta imza oturumu açar; varsayılan uygulama desteklemez. */
    default void kartOturumuAc(String terminal, char[] pin) throws Exception {
        // kartOturumuAc, pdfImzalaAcikOturumda and kartOturumuKapat form one group. With the
        // defaults, callers must expect UnsupportedOperationException and fall back to pdfImzala
        // with a PIN.
        throw new UnsupportedOperationException("Bu kart geçidi imza oturumunu desteklemiyor.");
    }

    /** Açık imza oturumunda PDF imzalar; varsayılan uygulama desteklemez. */
    default byte[] pdfImzalaAcikOturumda(String terminal, byte[] pdfBytes, boolean zamanDamgasi,
            String karekodUrl) throws Exception {
        throw new UnsupportedOperationException("Bu kart geçidi imza oturumunu desteklemiyor.");
    }

    /** Açık imza oturumunu kapatır; varsayılan uygulama bir şey yapmaz. */
    default void kartOturumuKapat(String terminal) {
    }
}
