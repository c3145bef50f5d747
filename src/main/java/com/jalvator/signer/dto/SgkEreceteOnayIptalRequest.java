/*
 * Carries one request to cancel the approval of a signed SGK e-prescription. It holds the
 * prescription data as Base64 XML, the card-selecting TC number and PIN, the doctor's TC number
 * and the facility code. Optional SGK credentials and a test flag complete it.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "SGK İmzalı E-Reçete Onay İptal İsteği")
public record SgkEreceteOnayIptalRequest(
        @Schema(description = "Onay iptali yapılacak reçete bilgisi XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    /**
     * Overrides the generated record toString, which would print all eight components. Only five
     * are given to PiiMask.sgkIstekOzeti; pin, sgkUser and sgkPass are never handed over.
     */
    @Override
    public String toString() {
        return PiiMask.sgkIstekOzeti("SgkEreceteOnayIptalRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
