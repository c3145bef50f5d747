/*
 * Carries one request to add a drug description to a signed SGK e-prescription. It holds the
 * Base64 XML, the TC number used to pick the card, the card PIN, the doctor's TC number and the
 * facility code. Optional SGK credentials and a test-environment flag complete it.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "SGK İmzalı E-Reçete İlaç Açıklama Ekleme İsteği")
public record SgkEreceteIlacAciklamaRequest(
        @Schema(description = "İlaç açıklaması eklenecek XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    @Override
    public String toString() {
        // Only xmlData, tc, drTckno, tesisKodu and testOrtami reach PiiMask, so pin, sgkUser and
        // sgkPass cannot show up in the text. The record's generated toString would have printed
        // every component.
        return PiiMask.sgkIstekOzeti("SgkEreceteIlacAciklamaRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
