package com.jalvator.signer.remote;

import com.jalvator.signer.runtime.SimpleJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * web-İSG sunucusunun imza kuyruğuyla konuşan istemci.
 *
 * Taban adresi dışarıdan verilir (https zorunlu):
 *
 * <pre>
 *   GET  {taban}/api/imza/bekleyenler   -> bekleyen işlerin listesi
 *   POST {taban}/api/imza/{id}/sonuc    -> {durum:"IMZALANDI", imzaliVeriBase64:"…"}
 *                                        | {durum:"HATALI", hataKodu:"…", hataMetni:"…"}
 * </pre>
 *
 * Kimlik doğrulama: {@code Authorization: Bearer <jeton>}.
 *
 * Bütün ağ çağrıları bloklayıcıdır.
 */
public final class SignQueueClient {

    // ---------- Sınırlar ----------
    /** Uzun-yoklama toplam zaman aşımına eklenen güvenlik payı (sn). */
    public static final int ZAMAN_ASIMI_PAYI = 15;
    /** Varsayılan yoklamada tek seferde çekilen en çok iş. */
    public static final int ENFAZLA = 1;
    /** Oturum kipinde tek yoklamada çekilen en çok iş. */
    public static final int OTURUM_ENFAZLA = 10;
    /** Yoklama yanıtı için uygulanan en kısa zaman aşımı (sn). */
    public static final int ASGARI_YANIT_SANIYE = 60;

    /** Yoklamada açık imza oturumunu bildiren üstbilgi. */
    public static final String OTURUM_BASLIGI = "X-Imza-Oturumu";
    /** Yoklama yanıtında sunucunun kapatılmasını istediği oturumu bildiren üstbilgi. */
    public static final String OTURUM_KAPAT_BASLIGI = "X-Imza-Oturumu-Kapat";

    /** İmza-oturumu yeteneğinin bildirildiği üstbilgi; yalnız oturum kipi açıkken gönderilir. */
    public static final String YETENEK_BASLIGI = "X-Ajan-Yetenek";
    /**
     * Value sent in YETENEK_BASLIGI on polls and in the "yetenekler" array on key registration.
     */
    public static final String YETENEK_IMZA_OTURUMU = "IMZA_OTURUMU";

    /** Okunan JSON yanıt gövdesinin en çok bayt sayısı (8 MB). */
    static final int MAX_YANIT_BAYT = 8388608;

    /** Uzun-yoklama için yanıt zaman aşımı: bekleme + pay, en az {@link #ASGARI_YANIT_SANIYE}. */
    public static int yanitSuresi(int bekleSaniye) {
        // Keeps the request timeout above the server's hold time, so a long poll that answers on
        // time is not cut off. For example, bekle 30 gives max(45, 60) = 60 s, and bekle 90 gives
        // 105 s.
        return Math.max(bekleSaniye + ZAMAN_ASIMI_PAYI, ASGARI_YANIT_SANIYE);
    }

    /** Yoklamanın sonucu: alınan işler ve sunucunun kapatılmasını istediği oturum (yoksa boş). */
    public record Teslim(List<SignJob> isler, String kapatilacakOturum) {}

    private static final System.Logger LOG = System.getLogger(SignQueueClient.class.getName());

    private final URI tabanUri;
    private final TokenSource jetonKaynagi;
    /**
     * Redirects are never followed, so a 3xx reply reaches the status check and becomes a
     * QueueException.
     */
    private final HttpClient istemci;

    public SignQueueClient(String tabanAdres, TokenSource jetonKaynagi) {
        this.tabanUri = normalize(tabanAdres);
        // A null source becomes a constant empty token, so jeton() is never called on null.
        this.jetonKaynagi = jetonKaynagi == null ? TokenSource.sabit("") : jetonKaynagi;
        this.istemci = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(ProxySelector.getDefault())
                .build();
    }

    public SignQueueClient(String tabanAdres, String jeton) {
        this(tabanAdres, TokenSource.sabit(jeton));
    }

    /** Taban adresini doğrular: sondaki '/' atılır, şema yoksa https eklenir; https ve sunucu adı zorunludur. */
    static URI normalize(String tabanAdres) {
        if (tabanAdres == null || tabanAdres.isBlank()) {
            throw new IllegalArgumentException("webİSG adresi boş olamaz.");
        }
        String metin = tabanAdres.trim();
        while (metin.endsWith("/")) {
            metin = metin.substring(0, metin.length() - 1);
        }
        if (!metin.contains("://")) {
            metin = "https://" + metin;
        }
        URI uri;
        try {
            uri = new URI(metin);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("webİSG adresi okunamadı: " + tabanAdres);
        }
        String sema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(sema)) {
            throw new IllegalArgumentException(
                    "webİSG adresi https:// olmalıdır; oturum jetonu ve hasta verisi bu bağlantıdan geçer.");
        }
        // getHost() can be null even when the URI parsed, if the authority cannot be read as a
        // server name.
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException("webİSG adresinde sunucu adı yok: " + tabanAdres);
        }
        return uri;
    }

    public URI tabanUri() {
        return tabanUri;
    }

    URI uc(String yol) {
        return URI.create(tabanUri.toString() + yol);
    }

    /** Bekleyen işleri tek tek, oturum kipi olmadan çeker. */
    public List<SignJob> bekleyenler(int bekleSaniye) throws IOException, InterruptedException {
        // Fetches at most ENFAZLA (1) job without session headers. Any close-session request from
        // the server is discarded.
        return bekleyenler(bekleSaniye, ENFAZLA, false, "").isler();
    }

    /** Uzun-yoklama; oturum yeteneği açıksa yetenek ve oturum üstbilgileri de gönderilir. */
    public Teslim bekleyenler(int bekleSaniye, int enfazla, boolean oturumYetenegi, String oturumBasligi)
            throws IOException, InterruptedException {
        // Both query values are ints, so they need no URL encoding.
        URI uri = uc("/api/imza/bekleyenler?bekle=" + bekleSaniye + "&enfazla=" + enfazla);
        HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(yanitSuresi(bekleSaniye)))
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Accept", "application/json");
        if (oturumYetenegi) {
            b.header(YETENEK_BASLIGI, YETENEK_IMZA_OTURUMU);
            // The session header is sent even when no session is open, and null becomes an empty
            // value.
            b.header(OTURUM_BASLIGI, oturumBasligi == null ? "" : oturumBasligi);
        }
        // The body is read before the status check so the stream is always closed and an error
        // body can go into the exception.
        HttpResponse<InputStream> resp = istemci.send(b.GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        String body = govdeyiOku(resp);
        if (resp.statusCode() != 200) {
            throw QueueException.of(resp.statusCode(), body, resp.uri());
        }
        // A missing close header yields "", never null.
        return new Teslim(SignJob.parseList(body),
                resp.headers().firstValue(OTURUM_KAPAT_BASLIGI).orElse("").trim());
    }

    /** Ajan anahtarını bildirir; sunucunun döndüğü parmak izini, yoksa yerelini döner. */
    public String anahtarKaydet(AgentKeyPair keyPair, String agentName) throws IOException, InterruptedException {
        return anahtarKaydet(keyPair, agentName, false);
    }

    /**
     * Anahtarı bildirir ve sunucunun doğruladığı parmak izini döner
     * (yanıtta yoksa yerel parmak izi).
     */
    public String anahtarKaydet(AgentKeyPair keyPair, String agentName, boolean oturumYetenegi) throws IOException, InterruptedException {
        // The agent name is cleaned by kisalt and escaped. "yetenekler" is added only in session
        // mode.
        String json = "{\"acikAnahtar\":\"" + keyPair.spkiBase64() + "\""
                + ",\"algoritma\":\"RSA-3072\""
                + ",\"parmakIzi\":\"" + keyPair.parmakIzi() + "\""
                + ",\"ajan\":\"" + com.jalvator.signer.runtime.SimpleJson.escape(kisalt(agentName)) + "\""
                + (oturumYetenegi ? ",\"yetenekler\":[\"" + YETENEK_IMZA_OTURUMU + "\"]" : "")
                + "}";
        HttpRequest req = HttpRequest.newBuilder(uc("/api/imza/anahtar"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
        HttpResponse<InputStream> resp = istemci.send(req, HttpResponse.BodyHandlers.ofInputStream());
        String body = govdeyiOku(resp);
        // Registration accepts both 200 and 201, unlike the other calls, which accept only 200.
        if (resp.statusCode() != 200 && resp.statusCode() != 201) {
            throw QueueException.of(resp.statusCode(), body, resp.uri());
        }
        String dogrulanan = alan(body, "parmakIzi");
        // A blank or unparsable server reply falls back to the local fingerprint.
        return dogrulanan.isBlank() ? keyPair.parmakIzi() : dogrulanan;
    }

    /**
     * Sunucuda kayıtlı anahtarın parmak izini getirir (404'te boş).
     */
    public String kayitliParmakIzi() throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uc("/api/imza/anahtar"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Accept", "application/json")
                .GET().build();
        HttpResponse<InputStream> resp = istemci.send(req, HttpResponse.BodyHandlers.ofInputStream());
        String body = govdeyiOku(resp);
        // 404 means no key is registered and yields "". Any other non-200 status throws.
        if (resp.statusCode() == 404) return "";
        if (resp.statusCode() != 200) throw QueueException.of(resp.statusCode(), body, resp.uri());
        return alan(body, "parmakIzi");
    }

    /**
     * A parse error and a missing field both give "", so callers treat a malformed reply like an
     * absent one.
     */
    private static String alan(String json, String ad) {
        try {
            return com.jalvator.signer.runtime.SimpleJson.optString(
                    com.jalvator.signer.runtime.SimpleJson.parseObject(json), ad, "");
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Hazır imza zarfını bildirir ({@code durum:IMZALANDI}). */
    public void sonucBasarili(String isId, byte[] imzaliVeri) throws IOException, InterruptedException {
        // The Base64 text is about 4/3 of the byte count: every 3 bytes become 4 characters.
        String b64 = Base64.getEncoder().encodeToString(imzaliVeri);
        String json = "{\"durum\":\"IMZALANDI\",\"imzaliVeriBase64\":\"" + b64 + "\"}";
        sonucGonder(isId, json);
    }

    /**
     * Yalnız başarılı durumu bildirir, imza verisi gönderilmez.
     */
    public void sonucBasarili(String isId) throws IOException, InterruptedException {
        sonucGonder(isId, "{\"durum\":\"IMZALANDI\"}");
    }

    /** İndirme/yüklemede belge boyut sınırı aşıldığında atılır. */
    public static final class BoyutAsimi extends IOException {
        private static final long serialVersionUID = 1L;
        BoyutAsimi(String ileti) { super(ileti); }
    }

    // ---------- Belgeyi indir → imzala → yükle ----------

    /** Belge indirme ve yükleme zaman aşımı. */
    static final java.time.Duration DOSYA_ZAMAN_ASIMI = java.time.Duration.ofSeconds(120);

    /**
     * İndirilen belge: ham baytlar + sunucunun X-Sha256 üstbilgisi (yoksa boş).
     */
    public record IndirilenDosya(byte[] icerik, String sha256) {}

    /**
     * İşin belgesini indirir. Bildirilen uzunluk 12582912 baytı aşarsa belge
     * okunmaz; okuma da aynı sınırla kesilir; okunan bayt sayısı bildirilen
     * uzunlukla eşleşmezse hata verilir. Özet doğrulaması çağıranın işidir.
     */
    public IndirilenDosya dosyaIndir(String isId) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uc("/api/imza/" + isId + "/dosya"))
                .timeout(DOSYA_ZAMAN_ASIMI)
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Accept", "application/pdf")
                .GET().build();
        HttpResponse<InputStream> resp = istemci.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (resp.statusCode() != 200) {
            throw QueueException.of(resp.statusCode(), govdeyiOku(resp), resp.uri());
        }
        long bildirilen = resp.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // 12582912 = 12 × 1024 × 1024, the 12 MB document cap also used by sinirliOku below.
        if (bildirilen > 12582912L) {
            // Bildirilen uzunluk sınırı aşıyor: gövde okunmadan kapatılır.
            InputStream kapatilan = resp.body();
            // The stream is closed unread so the oversized body is not pulled in.
            if (kapatilan != null) kapatilan.close();
            throw new BoyutAsimi("Belge " + bildirilen + " bayt; sınır 12582912 bayt (" + isId + ").");
        }
        // The read is capped as well, because Content-Length can be absent (-1) and then gives no
        // limit.
        byte[] icerik = sinirliOku(resp.body(), 12582912L);
        // The length is only compared when one was declared; -1 skips this check.
        if (bildirilen >= 0 && icerik.length != bildirilen) {
            throw new IOException("Belge eksik indi: " + icerik.length + "/" + bildirilen
                    + " bayt (" + isId + ").");
        }
        // The digest is only passed on here; checking it against icerik is the caller's job.
        String basliktakiOzet = resp.headers().firstValue("X-Sha256").orElse("").trim();
        LOG.log(System.Logger.Level.DEBUG, () -> "Belge indirildi: " + isId + " ("
                + icerik.length + " bayt)");
        return new IndirilenDosya(icerik, basliktakiOzet);
    }

    /**
     * İmzalı PDF'i yükler ve sunucunun döndüğü sha256 özetini döner (yoksa boş).
     */
    public String dosyaYukle(String isId, byte[] imzaliPdf) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uc("/api/imza/" + isId + "/dosya"))
                .timeout(DOSYA_ZAMAN_ASIMI)
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Content-Type", "application/pdf")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(imzaliPdf)).build();
        HttpResponse<InputStream> resp = istemci.send(req, HttpResponse.BodyHandlers.ofInputStream());
        String body = govdeyiOku(resp);
        if (resp.statusCode() != 200) {
            throw QueueException.of(resp.statusCode(), body, resp.uri());
        }
        LOG.log(System.Logger.Level.DEBUG, () -> "İmzalı belge yüklendi: " + isId
                + " (" + imzaliPdf.length + " bayt)");
        // Yields "" when the reply has no sha256 field.
        return alan(body, "sha256").trim();
    }

    /**
     * Gövdeyi en çok {@code tavan} bayt okur; aşılırsa {@link BoyutAsimi} atar.
     * Akış her durumda kapatılır.
     */
    private static byte[] sinirliOku(InputStream govde, long tavan) throws IOException {
        try (InputStream in = govde) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(1 << 16);
            byte[] tampon = new byte[1 << 16];
            int k;
            while ((k = in.read(tampon)) > 0) {
                // The check comes before writing, so at most tavan bytes are kept; exactly tavan
                // bytes is allowed.
                if (out.size() + k > tavan) {
                    throw new BoyutAsimi("Belge " + tavan
                            + " bayt sınırını aşıyor; indirme kesildi.");
                }
                out.write(tampon, 0, k);
            }
            return out.toByteArray();
        }
    }

    /** İmza başarısız ({@code durum:HATALI}). */
    public void sonucHatali(String isId, JobError hata, String ayrinti) throws IOException, InterruptedException {
        // hata.name() is a Java enum constant name, so it needs no JSON escaping. The free text
        // goes through kisalt and escape.
        String json = "{\"durum\":\"HATALI\",\"hataKodu\":\"" + hata.name() + "\""
                + ",\"hataMetni\":\"" + com.jalvator.signer.runtime.SimpleJson.escape(kisalt(ayrinti)) + "\"}";
        sonucGonder(isId, json);
    }

    private void sonucGonder(String isId, String json) throws IOException, InterruptedException {
        URI uri = uc("/api/imza/" + isId + "/sonuc");
        // A result counts as delivered only on 200.
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + jetonKaynagi.jeton())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
        HttpResponse<InputStream> resp = istemci.send(req, HttpResponse.BodyHandlers.ofInputStream());
        String body = govdeyiOku(resp);
        if (resp.statusCode() != 200) {
            throw QueueException.of(resp.statusCode(), body, resp.uri());
        }
        LOG.log(System.Logger.Level.DEBUG, () -> "Sonuç bildirildi: " + isId);
    }

    /** En çok {@link #MAX_YANIT_BAYT} okuyup UTF-8 çözer; fazlası atılır. */
    private static String govdeyiOku(HttpResponse<InputStream> resp) throws IOException {
        try (InputStream in = resp.body()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(4096);
            byte[] tampon = new byte[8192];
            int k;
            while ((k = in.read(tampon)) > 0) {
                // The last chunk is cut to the room left, and the next read breaks. A cut can
                // split a UTF-8 character, which then decodes as a replacement character.
                int kalan = MAX_YANIT_BAYT - out.size();
                if (kalan <= 0) break;
                out.write(tampon, 0, Math.min(k, kalan));
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Kontrol karakterlerini boşluğa çevirir ve metni 300 karaktere kısaltır. */
    private static String kisalt(String s) {
        if (s == null) return "";
        // Newlines, tabs and other control characters become spaces before trimming. The 300 limit
        // counts UTF-16 chars.
        String kaba = s.replaceAll("[\\p{Cntrl}]", " ").trim();
        return kaba.length() > 300 ? kaba.substring(0, 300) : kaba;
    }
}
