/*
 * Obtains an RFC 3161 timestamp token for a byte array. damgaAl hashes the data and builds a
 * request whose nonce is the current millisecond time. It posts the request through baglan and
 * passes the raw reply to belirtecCikar, which returns a token only after it matches the request.
 * Two flags are computed once from the settings, ibys first and kamuSm only when ibys is false,
 * and they decide both the digest and the authentication that baglan attaches. Every failure is
 * reported to the hata consumer and also thrown as an IllegalStateException with the same text.
 * kamuSmBakiye is a separate balance query that shares only metinOnizleme and the timeout values.
 */
package com.jalvator.signer.timestamp;

import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.SimpleJson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * RFC 3161 zaman damgası istemcisi: verinin özetini (SHA-256/384/512) bir zaman damgası otoritesine
 * ({@link TsaSaglayici} ya da İBYS aracı) gönderir ve dönen imzalı belirteci doğrulanmış olarak döndürür.
 *
 * <ul>
 *   <li><b>Kimlik doğrulama</b> üç sınıftır: <em>Kamu SM</em> ({@code identity} üstbilgisi →
 *       {@link KamuSmKimlik}), <em>İBYS aracı</em> ({@code Authorization: Bearer} →
 *       {@link IbysDamgaJetonu}), diğerleri kimlik bilgisi varsa {@code Authorization: Basic}.</li>
 *   <li>Yanıt RFC 3161'e uygun bir {@code TimeStampResp} olabilir ya da çıplak bir {@code SignedData}:
 *       ikisi de {@link TimeStampToken} olarak çözümlenir ve özet/nonce eşleşmesi doğrulanır.</li>
 *   <li><b>İBYS aracı:</b> yol (path) yoksa {@code /api/zamandamgasi} eklenir ({@link #ibysAdresi});
 *       HTTP 502'de ya da 401'de jeton tazelenebildiyse istek bir kez yeniden denenir.</li>
 * </ul>
 */
@Slf4j
public final class TsaIstemcisi {

    /**
     * Caps the successful response read at 1 MiB; readNBytes stops there, so a longer reply is
     * parsed only from its first 1048576 bytes.
     */
    private static final int AZAMI_YANIT = 1024 * 1024; // okunacak en büyük TSA yanıtı

    private TsaIstemcisi() {}

    /**
     * Bir damga talebi gönderir ve döndürülen {@link org.bouncycastle.tsp.TimeStampToken#getEncoded()
     * damga belirtecini} doğrulanmış olarak döndürür.
     *
     * @param ayar  damga sağlayıcısının adresi ve kimlik bilgileri
     * @param veri  damgalanacak veri; TSA'ya yalnızca özeti gönderilir
     * @param ozetAlgoritma TSA talebinin özet algoritması ("SHA-256"/"SHA-384"/"SHA-512"); Kamu SM ve
     *              İBYS için her zaman SHA-256 kullanılır
     * @param bilgi ilerleme mesajları buraya gider
     * @param hata  başarısızlık açıklamaları buraya ve bir istisnaya gider
     */
    public static byte[] damgaAl(TimestampSettings ayar, byte[] veri, String ozetAlgoritma,
                                 Consumer<String> bilgi, Consumer<String> hata) throws Exception {
        // ibys takes precedence: kamuSmMi is not consulted for the ibys provider, so at most one
        // of the two flags is true, and baglan relies on that when it picks a header.
        boolean ibys = TsaSaglayici.ibysMi(ayar);
        boolean kamuSm = !ibys && KamuSmKimlik.kamuSmMi(ayar);
        // Kamu SM ve İBYS için özet her zaman SHA-256'dır; diğer TSA'larda istenen algoritma kullanılır.
        String algoritma = (kamuSm || ibys) ? "SHA-256" : ozetAlgoritma;
        // Maps the chosen name to the request's imprint OID: "SHA-512" and "SHA-384" get their own
        // OIDs, and every other string gets the SHA-256 OID.
        ASN1ObjectIdentifier oid = switch (algoritma) {
            case "SHA-512" -> NISTObjectIdentifiers.id_sha512;
            case "SHA-384" -> NISTObjectIdentifiers.id_sha384;
            default -> NISTObjectIdentifiers.id_sha256;
        };
        // The TSA only ever sees this digest, not the data; the same bytes also go to baglan
        // because the kamuSm identity header is built from them.
        byte[] ozet = MessageDigest.getInstance(algoritma).digest(veri);

        var gen = new TimeStampRequestGenerator();
        gen.setCertReq(true); // TSA sertifikası yanıta eklensin
        // The current time in milliseconds becomes the nonce, and dogrula or validate later
        // require the token to echo it back.
        TimeStampRequest istek = gen.generate(oid, ozet, BigInteger.valueOf(System.currentTimeMillis()));
        // Encoded once, so the first attempt and the single retry send identical bytes with the
        // same nonce.
        byte[] istekBaytlari = istek.getEncoded();

        // İBYS adresinde yol yoksa TSA uç noktası (/api/zamandamgasi) eklenir.
        String adres = ibys ? ibysAdresi(ayar.url()) : ayar.url().trim();
        log.info("TSA isteği — {} özet, {} bayt → {}{}", algoritma, istekBaytlari.length, adres,
                kamuSm ? " (Kamu SM/ESYA identity başlığı)" : "");
        bilgi.accept("→ TSA isteği gönderiliyor (" + istekBaytlari.length + " byte) → " + adres);

        // baglan has already written the body; getResponseCode blocks until the server answers or
        // the 15 s read timeout fires.
        HttpURLConnection conn = baglan(adres, istekBaytlari, ayar, ibys, kamuSm, ozet, hata);
        int durum = conn.getResponseCode();
        log.info("TSA HTTP yanıt kodu: {}", durum);
        // İBYS aracı 502 döndürürse ya da 401'de jeton tazelenebildiyse istek bir kez yeniden denenir.
        if (ibys && (durum == 502 || (durum == 401 && IbysDamgaJetonu.kaliciTazele()))) {
            log.info("İBYS aracı HTTP {} döndü; bir kez yeniden deneniyor", durum);
            hataGovdesi(conn); // bağlantıyı kapatmadan önce hata gövdesini oku
            conn.disconnect();
            // baglan calls IbysDamgaJetonu.al again, so whatever token it returns now is the one
            // sent.
            conn = baglan(adres, istekBaytlari, ayar, ibys, kamuSm, ozet, hata);
            durum = conn.getResponseCode();
            log.info("TSA HTTP yanıt kodu (yeniden): {}", durum);
        }
        // Only 200 and 201 count as success; every other code ends here, including redirects,
        // because baglan does not follow them.
        if (durum != HttpURLConnection.HTTP_OK && durum != HttpURLConnection.HTTP_CREATED) {
            String govde = hataGovdesi(conn);
            // İBYS gövdesinde bir "mesaj" alanı varsa kullanıcıya o gösterilir.
            String mesaj;
            if (ibys) {
                // A body such as {"mesaj":"..."} shows only that text, while an empty or
                // unparsable body falls back to the HTTP code plus the preview.
                String m = ibysMesaji(govde);
                mesaj = m != null ? m : "İBYS zaman damgası aracı hata döndürdü: HTTP " + durum
                        + (govde.isEmpty() ? "" : " — " + govde);
            } else {
                mesaj = "TSA sunucusu hata döndürdü: HTTP " + durum + " (" + adres + ")"
                        + (govde.isEmpty() ? "" : " — " + govde);
            }
            hata.accept(mesaj);
            throw new IllegalStateException(mesaj);
        }

        byte[] yanit;
        try (InputStream is = conn.getInputStream()) {
            yanit = is.readNBytes(AZAMI_YANIT);
        }
        log.info("TSA yanıt boyutu: {} byte — yanıt doğrulanıyor...", yanit.length);
        // The imprint, nonce and status checks all happen inside belirtecCikar; this method only
        // encodes, logs and returns the checked token.
        TimeStampToken belirtec = belirtecCikar(yanit, istek, hata);
        byte[] belirtecBaytlari = belirtec.getEncoded();
        log.info("TSA token doğrulandı — token boyutu: {} byte", belirtecBaytlari.length);
        bilgi.accept("→ TSA token başarıyla alındı ve doğrulandı (" + belirtecBaytlari.length + " byte)");
        return belirtecBaytlari;
    }

    /**
     * Opens a fresh POST connection and writes the body, but leaves reading the status to the
     * caller, so each call is one complete attempt. Exactly one scheme is attached, in the order
     * ibys, kamuSm, then Basic only when hasCredentials is true; if none applies, the request is
     * sent with no credentials.
     */
    private static HttpURLConnection baglan(String adres, byte[] istekBaytlari, TimestampSettings ayar,
                                            boolean ibys, boolean kamuSm, byte[] ozet,
                                            Consumer<String> hata) throws Exception {
        var conn = (HttpURLConnection) new URL(adres).openConnection();
        // Yönlendirmeler izlenmez; kimlik bilgileri başka bir adrese gönderilmesin.
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/timestamp-query");
        conn.setRequestProperty("Content-Length", String.valueOf(istekBaytlari.length));
        conn.setRequestProperty("Cache-Control", "no-cache");
        // 10 s to connect and 15 s to read, in milliseconds; a timeout surfaces as an exception
        // from the write or from getResponseCode.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        if (ibys) {
            // A missing session token stops the call before anything is written, and the message
            // is passed to hata as well as thrown.
            String jeton = IbysDamgaJetonu.al().orElseThrow(() -> {
                String m = "İBYS üzerinden zaman damgası için oturum bilgisi yok: imzayı "
                        + "İBYS ekranından başlatın ya da Uzaktan İmza'yı açın.";
                hata.accept(m);
                return new IllegalStateException(m);
            });
            conn.setRequestProperty("Authorization", "Bearer " + jeton);
            log.info("TSA kimlik doğrulama: İBYS aracı (Bearer)");
        } else if (kamuSm) {
            // The identity header is computed for each request from its digest, so it is tied to
            // exactly the bytes being sent.
            conn.setRequestProperty("identity", KamuSmKimlik.baslik(ayar.username(), ayar.password(), ozet));
            log.info("TSA kimlik doğrulama: Kamu SM müşteri no='{}'", PiiMask.kullaniciAdi(ayar.username()));
        } else if (ayar.hasCredentials()) {
            // Basic credentials are username:password encoded as UTF-8 and then Base64; only the
            // masked username is logged, never the password.
            String encoded = Base64.getEncoder().encodeToString(
                    (ayar.username() + ":" + ayar.password()).getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", "Basic " + encoded);
            log.info("TSA kimlik doğrulama: Basic Auth kullanıcı='{}'", PiiMask.kullaniciAdi(ayar.username()));
        }
        // Closing the stream completes the body; nothing is read from the response here.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(istekBaytlari);
        }
        return conn;
    }

    /**
     * Kamu SM bakiye sorgusu: boş gövdeli bir POST, {@code identity}, {@code credit_req} ve
     * {@code credit_req_time} üstbilgileriyle gönderilir. Yanıt düz bir sayıysa kalan bakiye olarak
     * döndürülür; aksi halde bir {@link IllegalStateException} atılır.
     */
    public static long kamuSmBakiye(TimestampSettings ayar) throws Exception {
        if (!KamuSmKimlik.bakiyeDestekli(ayar)) {
            throw new IllegalStateException("Bakiye sorgusu yalnız Kamu SM ayarında yapılabilir.");
        }
        // One timestamp feeds both the identity header and credit_req_time, so the two values
        // always agree.
        long zaman = System.currentTimeMillis();
        String musteri = ayar.username().trim();
        var conn = (HttpURLConnection) new URL(ayar.url().trim()).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/timestamp-query");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("identity", KamuSmKimlik.bakiyeBasligi(musteri, ayar.password(), zaman));
        conn.setRequestProperty("credit_req", musteri);
        conn.setRequestProperty("credit_req_time", String.valueOf(zaman));
        // Boş gövde, sabit uzunluk 0.
        conn.setFixedLengthStreamingMode(0);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.getOutputStream().close();

        int durum = conn.getResponseCode();
        byte[] govde;
        // Codes of 400 and above are read from the error stream, which may be null, in which case
        // the body is treated as empty; at most 64 KiB is read.
        try (InputStream is = durum < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            govde = is == null ? new byte[0] : is.readNBytes(64 * 1024);
        }
        String metin = new String(govde, StandardCharsets.UTF_8).trim();
        // Allowing at most ten digits keeps parseLong within long range; for example, a 200 reply
        // of " 1500 " trims to 1500 and is returned. Anything else, including a number that comes
        // with a non-200 status, goes on to the checks below.
        if (durum == 200 && metin.matches("\\d{1,10}")) {
            return Long.parseLong(metin);
        }
        // Yanıt bir RFC 3161 hata yanıtı olabilir; öyleyse durum metni mesaja eklenir.
        try {
            var r = new TimeStampResponse(govde);
            throw new IllegalStateException("Kamu SM bakiye sorgusu reddedildi: " + r.getStatusString());
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (Exception ignored) {
            throw new IllegalStateException("Kamu SM bakiye yanıtı anlaşılamadı (HTTP " + durum + "): "
                    + metinOnizleme(govde));
        }
    }

    /**
     * Accepts either a full TimeStampResp or, when that does not parse, a bare SignedData found
     * anywhere in the bytes; both paths end with the token checked against istek.
     */
    private static TimeStampToken belirtecCikar(byte[] yanit, TimeStampRequest istek,
                                                Consumer<String> hata) throws Exception {
        TimeStampResponse r;
        try {
            r = new TimeStampResponse(yanit);
        } catch (Exception standartDegil) {
            // RFC 3161 zarfı yoksa yanıtın içindeki imzalı veri aranır.
            TimeStampToken t = signedDataAra(yanit);
            if (t == null) {
                String mesaj = "TSA yanıtı çözülemedi: " + metinOnizleme(yanit);
                hata.accept(mesaj);
                throw new IllegalStateException(mesaj, standartDegil);
            }
            dogrula(t, istek);
            return t;
        }
        // The message joins the numeric status, the status string when one is present, and the
        // redAciklamasi text for failInfo.
        if (r.getStatus() != 0 && r.getStatus() != 1) { // granted / grantedWithMods değil
            String mesaj = "TSA token reddedildi — durum: " + r.getStatus() + " / "
                    + (r.getStatusString() == null ? "" : r.getStatusString() + " / ")
                    + redAciklamasi(r.getFailInfo());
            hata.accept(mesaj);
            throw new IllegalStateException(mesaj);
        }
        r.validate(istek); // özet + nonce + sertifika doğrulaması
        return r.getTimeStampToken();
    }

    /**
     * TSA'nın {@code failInfo} bitlerini okunur bir açıklamaya çevirir; ham kod parantez içinde eklenir.
     */
    static String redAciklamasi(PKIFailureInfo f) {
        if (f == null) {
            return "neden bildirilmedi";
        }
        // For example, v = 160 sets bits 7 and 5 and gives "özet algoritması kabul edilmedi, istek
        // reddedildi (kod 160)"; a value with none of the listed bits gives "bilinmeyen neden"
        // followed by its code.
        int v = f.intValue();
        // 224 (0x80 | 0x40 | 0x20) kimlik bilgisi reddi olarak yorumlanır.
        if (v == 224) {
            return "kullanıcı adı/şifre kabul edilmedi (hesap tanımsız, şifre yanlış ya da kredi bitmiş olabilir)";
        }
        List<String> n = new ArrayList<>();
        if ((v & (1 << 7)) != 0) n.add("özet algoritması kabul edilmedi");
        if ((v & (1 << 6)) != 0) n.add("mesaj doğrulaması başarısız");
        if ((v & (1 << 5)) != 0) n.add("istek reddedildi");
        if ((v & (1 << 2)) != 0) n.add("istek biçimi hatalı");
        if ((v & (1 << 9)) != 0) n.add("sunucu saati kullanılamıyor");
        if ((v & (1 << 8)) != 0) n.add("politika kabul edilmedi");
        if ((v & (1 << 30)) != 0) n.add("sunucu hatası");
        return (n.isEmpty() ? "bilinmeyen neden" : String.join(", ", n)) + " (kod " + v + ")";
    }

    /**
     * Compares the token's imprint digest and algorithm OID with the request, and the nonce only
     * when the request carried one; any mismatch throws.
     */
    private static void dogrula(TimeStampToken t, TimeStampRequest istek) {
        TimeStampTokenInfo bilgi = t.getTimeStampInfo();
        if (!Arrays.equals(bilgi.getMessageImprintDigest(), istek.getMessageImprintDigest())
                || !bilgi.getMessageImprintAlgOID().equals(istek.getMessageImprintAlgOID())
                || (istek.getNonce() != null && !istek.getNonce().equals(bilgi.getNonce()))) {
            throw new IllegalStateException("TSA yanıtı isteğe uymuyor (özet ya da nonce farklı).");
        }
    }

    /**
     * Baytlar içinde her SEQUENCE başlangıcında bir {@code SignedData} {@code ContentInfo} arar.
     * {@code null} döndürürse bulunamamış demektir.
     */
    private static TimeStampToken signedDataAra(byte[] b) {
        // Treats every offset holding 0x30 as a possible DER SEQUENCE start and returns the first
        // ContentInfo whose type is signedData; the loop bound leaves at least three bytes after
        // i.
        for (int i = 0; i < b.length - 2; i++) {
            if ((b[i] & 0xFF) != 0x30) continue; // sequence başlangıcı değil
            try (var in = new ASN1InputStream(new ByteArrayInputStream(b, i, b.length - i))) {
                var ci = ContentInfo.getInstance(in.readObject());
                if (ci != null && PKCSObjectIdentifiers.signedData.equals(ci.getContentType())) {
                    // Building the token can also fail, for instance when the SignedData is not a
                    // timestamp token; that exception is swallowed too, and the scan moves on.
                    return new TimeStampToken(new CMSSignedData(ci));
                }
            } catch (Exception ignored) {
                // bu ofsette ayrıştırılabilir bir ContentInfo yok — taramaya devam et
            }
        }
        return null;
    }

    /**
     * Bir İBYS adresini TSA uç noktasına çevirir: şema yoksa {@code https://} eklenir; bir yol varsa
     * adres olduğu gibi kullanılır, yoksa {@code /api/zamandamgasi} eklenir.
     */
    static String ibysAdresi(String url) {
        String u = url == null ? "" : url.trim();
        if (!u.matches("(?i)^https?://.*")) {
            u = "https://" + u;
        }
        URI uri = URI.create(u);
        String yol = uri.getPath();
        // When there is no path or only "/", trailing slashes are stripped and /api/zamandamgasi
        // is appended, so a host typed with or without a final slash gives the same endpoint; any
        // other path is kept as it is.
        if (yol == null || yol.isEmpty() || yol.equals("/")) {
            return u.replaceAll("/+$", "") + "/api/zamandamgasi";
        }
        return u;
    }

    private static String ibysMesaji(String govde) {
        try {
            // Returns the JSON field mesaj only when it is present and non-blank; a body that is
            // not JSON gives null, so the caller uses its fallback text.
            String m = SimpleJson.optString(SimpleJson.parseObject(govde), "mesaj", null);
            return m == null || m.isBlank() ? null : m;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Hata gövdesinden kısa bir önizleme döndürür; gövde yoksa ya da okunamazsa boş metin. */
    private static String hataGovdesi(HttpURLConnection conn) {
        try (InputStream es = conn.getErrorStream()) {
            // Reads at most 512 bytes of the error body and reduces them through metinOnizleme; a
            // null stream or a read error gives an empty string.
            return es == null ? "" : metinOnizleme(es.readNBytes(512));
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Ham yanıtın ilk baytlarını yazdırılabilir bir metne indirir; tamamen ikili bir döküm önlenir. */
    private static String metinOnizleme(byte[] b) {
        // Decodes at most the first 200 bytes, turns every character that is neither printable
        // ASCII nor a letter into a space, and collapses runs of whitespace; if nothing is left,
        // the byte count is reported instead, for example "(37 bayt ikili veri)".
        String s = new String(b, 0, Math.min(b.length, 200), StandardCharsets.UTF_8)
                .replaceAll("[^\\p{Print}\\p{L}]", " ").replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? "(" + b.length + " bayt ikili veri)" : s;
    }
}
