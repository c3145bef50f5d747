/*
 * Carries one query against a signed SGK e-prescription. It holds the Base64 XML describing the
 * prescription, the TC number for card selection, its PIN, the doctor's TC number and the facility
 * code. Optional SGK credentials and a test flag complete it.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "SGK İmzalı E-Reçete Sorgulama İsteği")
public record SgkEreceteSorguRequest(
        @Schema(description = "Sorgulanacak reçete bilgisi XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    /**
     * Replaces the record's default toString, which would expose every field. The hard-coded label
     * must match the class name after any rename.
     */
    @Override
    public String toString() {
        // pin, sgkUser and sgkPass are not arguments here, so they never reach the summary.
        return PiiMask.sgkIstekOzeti("SgkEreceteSorguRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
