package com.jalvator.signer.dto;

import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

/**
 * PDF'in mevcut bir e-imzasını özetleyen salt-okunur kayıt: imzacının adı (CN),
 * ham adı ve — varsa — imza tarihi.
 */
public record PdfSignerInfo(String name, String rawName, Date signedAt) {

    /**
     * Görünen imza adı için Unicode/boşluk normalizasyonlu karşılaştırma
     * anahtarı: NFC biçimi, boşluklar teke indirgenmiş.
     */
    public static String normalizedName(String value) {
        if (value == null) {
            return "";
        }
        // NFC makes composed and decomposed forms of the same letter equal; any whitespace run,
        // tabs included, becomes one space, e.g. "  Ali\t\tVeli " gives "Ali Veli".
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
                .replaceAll("\\s+", " ");
    }

    /** Normalize edilmiş adları büyük/küçük harf duyarsız karşılaştırır; boş ad hiçbir şeyle eşleşmez. */
    public static boolean sameName(String left, String right) {
        String normalizedLeft = normalizedName(left);
        String normalizedRight = normalizedName(right);
        // Without the emptiness check, two null or blank names would match each other.
        return !normalizedLeft.isEmpty()
                && normalizedLeft.equalsIgnoreCase(normalizedRight);
    }

    /**
     * Sertifika subject dizesinden (RFC 4514 benzeri:
     * {@code CN=Ad Soyad, OU=...}) yalnız okunabilir CN değerini çıkarır.
     * Kaçışlı virgül ({@code \,}) CN'in parçası sayılır; CN yoksa ya da boşsa
     * ham dize olduğu gibi döner.
     */
    public static String readableName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "(bilinmiyor)";
        }
        String dize = raw.trim();
        // Finds the first "CN=" anywhere in the string, case-insensitively.
        int i = dize.toUpperCase(Locale.ROOT).indexOf("CN=");
        if (i < 0) {
            return dize;
        }
        StringBuilder sb = new StringBuilder();
        // Starts right after "CN=", e.g. "CN=Doe\, John, OU=X" yields "Doe, John".
        for (int j = i + 3; j < dize.length(); j++) {
            char c = dize.charAt(j);
            // A backslash in the last position has no following character and is kept as is.
            if (c == '\\' && j + 1 < dize.length()) {
                sb.append(dize.charAt(++j)); // RFC 4514 kaçışı: \, → , ; \\ → \
            } else if (c == ',') {
                break; // sonraki RDN
            } else {
                sb.append(c);
            }
        }
        String cn = sb.toString().trim();
        return cn.isEmpty() ? dize : cn;
    }

    /** Ham subject dizesinden CN çıkararak kaydı kurar. */
    public static PdfSignerInfo of(String rawName, Date signedAt) {
        return new PdfSignerInfo(readableName(rawName), rawName, signedAt);
    }
}
