/*
 * Carries one signed SGK e-prescription list query: Base64 XML holding the list criteria, the
 * card-selecting TC number and PIN, the doctor's TC number, the facility code, optional SGK
 * credentials and a test flag.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The requiredMode values are Swagger documentation only; no line of this record checks that those
 * components are present.
 */
@Schema(description = "SGK İmzalı E-Reçete Liste Sorgulama İsteği")
public record SgkEreceteListeSorguRequest(
        @Schema(description = "Sorgulanacak liste kriterleri XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    @Override
    public String toString() {
        // The label is a hard-coded copy of the record name, so a rename must update it too. The
        // PIN and SGK credentials are left out of the summary.
        return PiiMask.sgkIstekOzeti("SgkEreceteListeSorguRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
