package com.jalvator.signer.remote;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Optional;

/**
 * ISO 8601 zaman damgasını okur ve <b>yerel duvar saatine</b> çevirir. Ofsetli değerler aynı anın
 * sistem saat dilimindeki karşılığına getirilir.
 */
final class IsoTime {

    /** ISO 8601 tarih-saat, ofsetli ya da ofsetsiz. */
    private static final DateTimeFormatter BICIM=DateTimeFormatter.ISO_DATE_TIME;

    private IsoTime(){}

    /**
     * Metni yerel duvar saatine çevirir. Ofsetsiz değer {@code LocalDateTime} olarak okunup olduğu gibi
     * döner; ofsetli değer sistemin yerel zamanına getirilir.
     *
     * @return boşsa ya da çözümlenemezse boş
     */
    static Optional<LocalDateTime> yerel(String metin){
        if(metin==null) return Optional.empty();
        String temiz=metin.trim();
        if(temiz.isEmpty()) return Optional.empty();
        try{
            // An offset form is tried first, then an offsetless one; anything else is reported as
            // empty.
            TemporalAccessor okunan=BICIM.parseBest(temiz,OffsetDateTime::from,LocalDateTime::from);
            if(okunan instanceof OffsetDateTime ofsetli){
                // The same instant in the system zone: "10:00+00:00" becomes 13:00 under +03:00.
                return Optional.of(ofsetli.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
            }
            // Offsetless text is taken as system-zone wall time unchanged.
            return Optional.of((LocalDateTime)okunan);
        }catch(DateTimeException e){
            return Optional.empty();
        }
    }
}
