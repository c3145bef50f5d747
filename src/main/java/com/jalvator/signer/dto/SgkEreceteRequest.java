/*
 * Carries one request to register or delete an SGK e-prescription: the Base64 XML to sign, the
 * card-selecting TC number and PIN, the doctor's TC number, the facility code, optional SGK
 * credentials and a test flag.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * testOrtami is a primitive boolean, so it can never be null; defaultValue only documents false
 * for Swagger.
 */
@Schema(description = "SGK E-Reçete Kayıt/Silme İsteği")
public record SgkEreceteRequest(
        @Schema(description = "İmzalanacak reçete XML (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String xmlData,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "PIN kodu", requiredMode = Schema.RequiredMode.REQUIRED) String pin,
        @Schema(description = "Doktor TC Kimlik No", requiredMode = Schema.RequiredMode.REQUIRED) String drTckno,
        @Schema(description = "Tesis Kodu", requiredMode = Schema.RequiredMode.REQUIRED) String tesisKodu,
        @Schema(description = "SGK Kullanıcı Adı") String sgkUser,
        @Schema(description = "SGK Şifre") String sgkPass,
        @Schema(description = "Test ortamı mı?", defaultValue = "false") boolean testOrtami) {

    @Override
    public String toString() {
        // The string goes through PiiMask with five components only; the PIN and the SGK user name
        // and password are never passed to it.
        return PiiMask.sgkIstekOzeti("SgkEreceteRequest", xmlData, tc, drTckno, tesisKodu, testOrtami);
    }
}
