/*
 * Immutable request for an SGK unfinished-medication query: Base64 criteria XML, card TC and PIN,
 * doctor TC, facility code, optional SGK credentials and a test-environment flag.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * testOrtami is a primitive boolean, so it cannot be null and is false unless set.
 */
@Schema(description = "SGK İmzalı Kişi Kullanımı Bitmemiş İlaç Sorgulama İsteği")
public record SgkBitmemisIlacSorguRequest(
        @Schema(description = "Sorgulanacak kriterler XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    /** Varsayılan record toString'i PIN ve SGK bilgilerini log'a yazmasın diye
     * el yapımı özet. */
    @Override
    public String toString() {
        // Only xmlData, tc, drTckno, tesisKodu and testOrtami reach the summary, so pin, sgkUser
        // and sgkPass never appear in it, and a new field stays out too unless it is passed here.
        return PiiMask.sgkIstekOzeti("SgkBitmemisIlacSorguRequest", xmlData, tc, drTckno,
                tesisKodu, testOrtami);
    }
}
