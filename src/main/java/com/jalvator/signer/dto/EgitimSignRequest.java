/*
 * Immutable request carrying Base64 data, a TC number for choosing the card and an optional PIN,
 * with a toString that keeps the PIN out of logs.
 */
package com.jalvator.signer.dto;

import com.jalvator.signer.runtime.PiiMask;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Eğitim (CAdES Legacy) İsteği")
public record EgitimSignRequest(
        @Schema(description = "İmzalanacak veri (Base64)", requiredMode = Schema.RequiredMode.REQUIRED) String data,
        @Schema(description = "TC Kimlik No (Kart Seçimi İçin)", requiredMode = Schema.RequiredMode.REQUIRED) String tc,
        @Schema(description = "Kart PIN kodu") String pin) {

    /** Varsayılan record toString'i PIN'i log'a yazmasın diye el
     * yapımı: veri yalnız uzunlukla, TCKN maskeli. */
    @Override
    public String toString() {
        // Null data prints "(yok)", otherwise only its length: a 12-character string prints "12
        // karakter". The PIN prints as stars whatever its value, null included.
        return "EgitimSignRequest[data=" + (data == null ? "(yok)" : data.length() + " karakter")
                + ", tc=" + PiiMask.tckn(tc) + ", pin=***]";
    }
}
