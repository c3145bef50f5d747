/*
 * Carries one request to add a diagnosis to an SGK e-prescription. It holds the Base64 XML, the
 * card-selecting TC number and PIN, the doctor's TC number and the facility code. Optional SGK
 * credentials and a test flag complete it.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * requiredMode marks components as required only in the Swagger schema; the record itself accepts
 * nulls.
 */
@Schema(description = "SGK E-Reçete Tanı Ekleme İsteği")
public record SgkTaniEkleRequest(
        @Schema(description = "Tanı eklenecek reçete XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    @Override
    public String toString() {
        // Only the label and five non-secret components go to PiiMask; the PIN and SGK credentials
        // are left out.
        return PiiMask.sgkIstekOzeti("SgkTaniEkleRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
