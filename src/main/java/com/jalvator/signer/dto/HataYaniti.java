package com.jalvator.signer.dto;

/**
 * Hata yanıtlarının ortak şeması.
 */
public record HataYaniti(
        String kod,
        String mesaj,
        String cozum,
        String yol,
        String timestamp,
        int status,
        String error,
        String path
) {}
