package com.jalvator.signer.remote;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Pattern;

/**
 * Kuyruk istemci hatası. {@link IOException} türündedir; HTTP statüsünü {@link #durum()} ile verir.
 *
 * <p><b>İnsan-okur mesajı + sunucu gövdesi özeti:</b> bilinen statüler için Türkçe neden verilir.
 * Sunucu gövdesinden çıkarılan metin <b>en fazla 200 düz karakter</b>: HTML gövdelerinden başlık
 * çekilir, bulunamazsa etiketler ayıklanır.</p>
 */
public class QueueException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int durum;

    private QueueException(final int durum, final String mesaj) {
        super(mesaj);
        this.durum = durum;
    }

    /** HTTP statü kodu. */
    public int durum() {
        return durum;
    }

    /** 401/403 → yenilemek işe yaramaz (jeton/yetki). */
    public boolean kaliciMi() {
        // Only 401 and 403 return true; every other status, including 409, 413 and 5xx, returns
        // false.
        return this.durum == 401 || this.durum == 403;
    }

    /** Adressiz mesaj: insan-okur neden + sunucu gövdesinin özeti. */
    static QueueException of(final int durum, final String govde) {
        return of(durum, govde, null);
    }

    /** İnsan-okur neden + (varsa) sorgusuz adres + sunucu gövdesinin özeti. */
    static QueueException of(final int durum, final String govde, final URI hedef) {
        final var aciklama = switch (durum) {
            case 400 -> "Sunucu gövdeyi kabul etmedi (400).";
            case 401 -> "Cihaz jetonu kabul edilmedi (401). Yeniden giriş gerekiyor.";
            case 403 -> "Bu jetonun kuyruğa erişim yetkisi yok (403).";
            case 404 -> "Kuyruk ucu bulunamadı (404). webİSG adresini kontrol edin.";
            case 409 -> "İş bu ajana kiralı değil (409); kira süresi dolmuş olabilir.";
            case 413 -> "Belge sunucunun boyut sınırını aşıyor (413).";
            default -> "Kuyruk sunucusu HTTP " + durum + " döndürdü.";
        };
        // adresin yalnız sorgusuz kısmı yazılır; gövde ayrı, sınırlı özet
        return new QueueException(durum, aciklama + (hedef == null ? "" : "\nAdres: " + adresOzeti(hedef))
                + ozet(govde));
    }

    /** Mesaj için adres özeti: sorgu parçası kırpılır. */
    private static String adresOzeti(final URI hedef) {
        // Everything from the first '?' is dropped, so "/kuyruk?a=1" becomes "/kuyruk". A fragment
        // without a '?' stays in the message.
        final var s = hedef.toString();
        final var soru = s.indexOf('?');
        return soru < 0 ? s : s.substring(0, soru);
    }

    /**
     * Sunucu gövdesinin insan-okur özeti — en fazla 200 düz karakter, denetim karakteri yok.
     * HTML gövdelerinden {@code <title>} çekilir; bulunamazsa etiketler ayıklanır.
     */
    private static String ozet(final String govde) {
        if (govde == null || govde.isBlank()) {
            return "";
        }
        String temiz = govde;
        // The body is treated as HTML only when its first non-blank character is '<'.
        if (temiz.stripLeading().startsWith("<")) {
            final var baslik = BASLIK.matcher(temiz);
            // Without a title, script and style blocks are removed with their content before tags
            // are stripped, so their code does not land in the summary.
            temiz = baslik.find() ? baslik.group(1)
                    : temiz.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        }
        // Control characters become spaces and whitespace runs collapse, so the summary stays on
        // one line.
        temiz = temiz.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        if (temiz.isEmpty()) {
            return "";
        }
        if (temiz.length() > 200) {
            temiz = temiz.substring(0, 200);
        }
        return "\nSunucu yanıtı: " + temiz;
    }

    /**
     * The match is lazy and DOTALL, so the first title wins even if it spans line breaks.
     */
    private static final Pattern BASLIK = Pattern.compile(
            "<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
