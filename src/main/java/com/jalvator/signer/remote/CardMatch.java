package com.jalvator.signer.remote;

import com.jalvator.signer.dto.CertificateModel;

import java.util.List;

/**
 * Takılı kartlar arasından işteki hekim TC'sine ait kartı bulur.
 */
public final class CardMatch {

    private CardMatch() {
    }

    /** Eşleşme sonucu: bulunan kartın terminali ya da hata kodu ve açıklaması. */
    public record Sonuc(String terminal, JobError hata, String aciklama) {
        /**
         * "Found" depends only on a non-null terminal. Error results always carry a null terminal.
         */
        public boolean bulundu() {
            return terminal != null;
        }
    }

    /** Hekimin kartının terminalini döner; bulunamazsa TC_UYUSMAZLIGI ya da KART_YOK. */
    public static Sonuc bul(List<CertificateModel> kartlar, String hekimTc) {
        // The TC is checked before the card list, so a job without a TC is reported as a mismatch
        // even when no card is inserted.
        if (hekimTc == null || hekimTc.isBlank()) {
            return new Sonuc(null, JobError.TC_UYUSMAZLIGI, "İşte hekim TC'si yok.");
        }
        if (kartlar == null || kartlar.isEmpty()) {
            return new Sonuc(null, JobError.KART_YOK, "Okuyucuda kart yok.");
        }
        var okunamayanVar = false;
        for (var kart : kartlar) {
            var tc = kart.getCitizenNumber();
            // A card with a blank TC counts as unreadable, not as a mismatch.
            if (tc == null || tc.isBlank()) {
                okunamayanVar = true;
                continue;
            }
            // Both sides are trimmed and otherwise compared exactly. With several cards inserted,
            // the first match wins.
            if (tc.trim().equals(hekimTc.trim())) {
                return new Sonuc(kart.getTerminal(), null, "");
            }
        }
        /* Okunamayan bir kart hekime ait olabilir; bu durumda uyuşmazlık yerine KART_YOK
           döner ve iş bekletilir. */
        if (okunamayanVar) {
            return new Sonuc(null, JobError.KART_YOK,
                    "Takılı kartlardan biri okunamadı; iş bekletiliyor.");
        }
        return new Sonuc(null, JobError.TC_UYUSMAZLIGI,
                "Okuyucudaki kart(lar) bu işin hekimine ait değil.");
    }
}
