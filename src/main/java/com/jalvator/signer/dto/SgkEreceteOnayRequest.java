/*
 * Carries one approval request for a signed SGK e-prescription. It holds the Base64 prescription
 * XML, the TC number that selects the card, its PIN, the doctor's TC number and the facility code.
 * Optional SGK credentials and a test flag complete it.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "SGK İmzalı E-Reçete Onay İsteği")
public record SgkEreceteOnayRequest(
        @Schema(description = "Onaylanacak reçete bilgisi XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    @Override
    public String toString() {
        // The summary is built from the class label, xmlData, tc, drTckno, tesisKodu and
        // testOrtami, so pin, sgkUser and sgkPass stay out of any logged form.
        return PiiMask.sgkIstekOzeti("SgkEreceteOnayRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
