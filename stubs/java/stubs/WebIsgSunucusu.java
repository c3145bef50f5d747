// Stand-in for the webİSG server (remote-signing queue, token sign-in, file store, timestamp proxy); see the class comment.
package stubs;

import com.jalvator.signer.runtime.SimpleJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the webİSG server that commands the remote-signing agent ({@code remote.SignQueueClient}):
 * {@code POST /token} (password grant, issues tokens for the remote-signing sign-in; not the licence portal),
 * agent key registration, the signing queue with job leasing ({@code /api/imza/...}), the file store, and
 * {@code POST /api/zamandamgasi} proxied to a TSA (the TSA stand-in). HTTPS on 127.0.0.1 with a certificate
 * from the test PKI. It also plays the doctor's browser: {@link #isEkle} (or {@code POST /test/is}) queues a
 * PDF/XML job for a TC with a PIN packet encrypted for the registered agent key (RSA-OAEP-SHA256, only
 * {@code \\uXXXX} escapes) that may open a signing session, or with the session proof of the open session.
 */
public final class WebIsgSunucusu implements AutoCloseable {

    /** One queued job: the JSON fields sent to the agent plus what the server keeps. */
    public static final class Is {
        final Map<String, Object> alanlar = new LinkedHashMap<>();
        byte[] dosya;
        Instant kiraBitis;
        public volatile String durum = "BEKLIYOR";
        public volatile String hataKodu = "";
        public volatile byte[] imzali;
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final HttpsServer sunucu;
    private final String tsaAdresi;
    private final Map<String, String> kullanicilar = new ConcurrentHashMap<>();
    private final Set<String> jetonlar = ConcurrentHashMap.newKeySet();
    private final Map<String, Is> isler = new LinkedHashMap<>();
    /** Open signing sessions per TC: {oturumId, Base64 key}. */
    private final Map<String, String[]> oturumlar = new HashMap<>();
    private final AtomicInteger sayac = new AtomicInteger();
    private final SecureRandom rastgele = new SecureRandom();
    private volatile PublicKey ajanAnahtari;

    /** Token lifetime sent as {@code expires_in}; lease time; polls to drop at the transport level. */
    public volatile long jetonOmru = 900;
    public volatile Duration kira = Duration.ofMinutes(5);
    public volatile boolean yoklamaDusur;
    public final AtomicInteger yoklamalar = new AtomicInteger();
    public final AtomicInteger dusenYoklamalar = new AtomicInteger();
    public final AtomicInteger verilenJetonlar = new AtomicInteger();

    /** {@code tls}: the server certificate entry, e.g. {@code TestPki.sunucu("localhost", "127.0.0.1")}. */
    public WebIsgSunucusu(KeyStore.PrivateKeyEntry tls, int port, String tsaAdresi) throws Exception {
        SSLContext ssl = SgkMedulaStub.tls(tls);
        this.tsaAdresi = tsaAdresi;
        sunucu = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sunucu.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webisg-stub");
            t.setDaemon(true);
            return t;
        }));
        sunucu.createContext("/", this::isle);
        sunucu.start();
    }

    public String adres() {
        return "https://127.0.0.1:" + sunucu.getAddress().getPort();
    }

    /** A doctor that may sign in at {@code /token}. */
    public void kullanici(String tc, String sifre) {
        kullanicilar.put(tc, sifre);
    }

    /** Every issued token stops being accepted (the next queue call gets 401). */
    public void jetonlariIptalEt() {
        jetonlar.clear();
    }

    public boolean anahtarKayitli() {
        return ajanAnahtari != null;
    }

    public synchronized Is is(String id) {
        return isler.get(id);
    }

    /** Waits until the job is signed or failed (or the time is up) and returns it. */
    public synchronized Is bitmesiniBekle(String id, Duration sure) throws InterruptedException {
        long son = System.currentTimeMillis() + sure.toMillis();
        Is is = isler.get(id);
        while ((is.durum.equals("BEKLIYOR") || is.durum.equals("KIRADA")) && System.currentTimeMillis() < son) {
            wait(Math.max(1, son - System.currentTimeMillis()));
        }
        return is;
    }

    /**
     * Queues a job as the browser would. {@code pin != null}: a PIN packet for the registered agent key
     * ({@code oturumAc}: it also opens a signing session with a fresh 32-byte key); {@code pin == null}: the
     * proof of the session opened earlier for this TC (none: neither). {@code degisen} overrides job fields.
     */
    public synchronized String isEkle(String tur, String tc, byte[] icerik, String pin, boolean oturumAc,
                                      Map<String, Object> degisen) throws Exception {
        String id = "is" + sayac.incrementAndGet();
        Is is = new Is();
        String ozet = hex(MessageDigest.getInstance("SHA-256").digest(icerik));
        String sonKullanma = OffsetDateTime.now().plusMinutes(5).format(ISO);
        Map<String, Object> a = is.alanlar;
        a.put("id", id);
        a.put("tur", tur);
        a.put("hekimTc", tc);
        a.put("belgeAdi", id + ("XML".equals(tur) ? ".xml" : ".pdf"));
        a.put("veriOzeti", ozet);
        a.put("onizlemeUrl", adres() + "/onizle/" + id);
        if ("XML".equals(tur)) a.put("veri", new String(icerik, StandardCharsets.UTF_8));
        else is.dosya = icerik;
        if (pin != null) {
            String oturumAnahtari = null;
            if (oturumAc) {
                byte[] k = new byte[32];
                rastgele.nextBytes(k);
                oturumAnahtari = Base64.getEncoder().encodeToString(k);
                String oturumId = "S" + sayac.get();
                oturumlar.put(tc, new String[] {oturumId, oturumAnahtari});
                a.put("oturumId", oturumId);
                a.put("atilDk", 20);
                a.put("azamiDk", 60);
            }
            a.put("sonKullanma", sonKullanma);
            a.put("pinPaketi", pinPaketi(id, sonKullanma, pin, ozet, oturumAnahtari));
        } else if (oturumlar.containsKey(tc)) {
            String[] o = oturumlar.get(tc);
            a.put("oturumId", o[0]);
            a.put("sonKullanma", sonKullanma);
            a.put("kanit", kanit(Base64.getDecoder().decode(o[1]), o[0], id, ozet, sonKullanma));
        }
        if (degisen != null) a.putAll(degisen);
        isler.put(id, is);
        notifyAll();
        return id;
    }

    /** PIN packet JSON ({@code \\uXXXX} escapes only), RSA-OAEP-SHA256 for the registered agent key, Base64. */
    String pinPaketi(String isId, String sonKullanma, String pin, String ozet, String oturumAnahtari) throws Exception {
        if (ajanAnahtari == null) throw new IllegalStateException("Ajan anahtarı kayıtlı değil.");
        String json = "{\"isId\":\"" + u(isId) + "\",\"sonKullanma\":\"" + u(sonKullanma) + "\",\"pin\":\"" + u(pin)
                + "\",\"veriOzeti\":\"" + ozet + "\""
                + (oturumAnahtari == null ? "" : ",\"oturumAnahtari\":\"" + oturumAnahtari + "\"") + "}";
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
        c.init(Cipher.ENCRYPT_MODE, ajanAnahtari, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    static String kanit(byte[] anahtar, String oturumId, String isId, String ozet, String sonKullanma) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(anahtar, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(("v1|" + oturumId + "|" + isId + "|"
                + ozet.toUpperCase() + "|" + sonKullanma).getBytes(StandardCharsets.UTF_8)));
    }

    private static String u(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch < 0x20 || ch == '"' || ch == '\\' || ch > 0x7e) sb.append(String.format("\\u%04X", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    private void isle(HttpExchange ex) {
        try (ex) {
            String yol = ex.getRequestURI().getPath();
            String yontem = ex.getRequestMethod();
            byte[] govde;
            try (InputStream in = ex.getRequestBody()) {
                govde = in.readAllBytes();
            }
            if (yol.equals("/token") && yontem.equals("POST")) {
                jetonVer(ex, new String(govde, StandardCharsets.UTF_8));
            } else if (yol.startsWith("/test/") || yol.startsWith("/onizle/")) {
                tarayici(ex, yol, govde);
            } else if (!jetonlar.contains(ex.getRequestHeaders().getFirst("Authorization") == null ? ""
                    : ex.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", ""))) {
                yanit(ex, 401, "{\"error\":\"invalid_token\"}");
            } else if (yol.equals("/api/zamandamgasi") && yontem.equals("POST")) {
                zamanDamgasi(ex, govde);
            } else if (yol.equals("/api/imza/anahtar")) {
                anahtar(ex, yontem, new String(govde, StandardCharsets.UTF_8));
            } else if (yol.equals("/api/imza/bekleyenler")) {
                bekleyenler(ex);
            } else if (yol.matches("/api/imza/[^/]+/(dosya|sonuc)")) {
                isIslemi(ex, yontem, yol.split("/")[3], yol.endsWith("dosya"), govde);
            } else {
                yanit(ex, 404, "{\"mesaj\":\"yok\"}");
            }
        } catch (Exception e) {
            try {
                yanit(ex, 500, "{\"mesaj\":\"" + SimpleJson.escape(e.toString()) + "\"}");
            } catch (Exception ignored) {
                // yanıt zaten gitti
            }
        }
    }

    private void jetonVer(HttpExchange ex, String form) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String p : form.split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String sifre = kullanicilar.get(f.getOrDefault("username", ""));
        if (!"password".equals(f.get("grant_type")) || sifre == null || !sifre.equals(f.get("password"))) {
            yanit(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Kullanıcı adı veya şifre hatalı.\"}");
            return;
        }
        String jeton = UUID.randomUUID().toString();
        jetonlar.add(jeton);
        verilenJetonlar.incrementAndGet();
        yanit(ex, 200, "{\"access_token\":\"" + jeton + "\",\"token_type\":\"bearer\",\"expires_in\":" + jetonOmru + "}");
    }

    private void anahtar(HttpExchange ex, String yontem, String govde) throws Exception {
        if (yontem.equals("POST")) {
            byte[] spki = Base64.getDecoder().decode(SimpleJson.optString(SimpleJson.parseObject(govde), "acikAnahtar", ""));
            ajanAnahtari = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        }
        PublicKey k = ajanAnahtari;
        if (k == null) yanit(ex, 404, "{}");
        else yanit(ex, 200, "{\"parmakIzi\":\"" + hex(MessageDigest.getInstance("SHA-256").digest(k.getEncoded())) + "\"}");
    }

    private void bekleyenler(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) q.put(kv[0], kv[1]);
        }
        yoklamalar.incrementAndGet();
        if (yoklamaDusur) {
            // network error: the exchange is closed with no response, which drops the connection
            dusenYoklamalar.incrementAndGet();
            return;
        }
        int enfazla = Math.max(1, Integer.parseInt(q.getOrDefault("enfazla", "1")));
        long son = System.currentTimeMillis() + 1000L * Integer.parseInt(q.getOrDefault("bekle", "0"));
        StringBuilder sb = new StringBuilder("{\"isler\":[");
        synchronized (this) {
            while (isler.values().stream().noneMatch(i -> i.durum.equals("BEKLIYOR")) && System.currentTimeMillis() < son) {
                wait(Math.max(1, son - System.currentTimeMillis()));
            }
            int n = 0;
            for (Is is : isler.values()) {
                if (n == enfazla || !is.durum.equals("BEKLIYOR")) continue;
                is.durum = "KIRADA";
                is.kiraBitis = Instant.now().plus(kira);
                sb.append(n++ == 0 ? "" : ",").append(json(is.alanlar));
            }
        }
        yanit(ex, 200, sb.append("]}").toString());
    }

    private static String json(Map<String, Object> alanlar) {
        StringBuilder sb = new StringBuilder("{");
        alanlar.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append('"').append(k).append("\":")
                .append(v instanceof String s ? "\"" + SimpleJson.escape(s) + "\"" : String.valueOf(v)));
        return sb.append('}').toString();
    }

    private void isIslemi(HttpExchange ex, String yontem, String id, boolean dosya, byte[] govde) throws Exception {
        Is is;
        synchronized (this) {
            is = isler.get(id);
            if (is != null && is.durum.equals("KIRADA") && Instant.now().isAfter(is.kiraBitis)) {
                is.durum = "KIRA_BITTI";
                notifyAll();
            }
        }
        if (is == null || !is.durum.equals("KIRADA")) {
            yanit(ex, 409, "{\"mesaj\":\"İş bu ajana kiralı değil.\"}");
        } else if (dosya && yontem.equals("GET")) {
            ex.getResponseHeaders().set("X-Sha256", hex(MessageDigest.getInstance("SHA-256").digest(is.dosya)));
            gonder(ex, 200, "application/pdf", is.dosya);
        } else if (dosya) {
            is.imzali = govde;
            yanit(ex, 200, "{\"sha256\":\"" + hex(MessageDigest.getInstance("SHA-256").digest(govde)) + "\"}");
        } else {
            Map<String, String> s = SimpleJson.parseObject(new String(govde, StandardCharsets.UTF_8));
            synchronized (this) {
                if (s.containsKey("imzaliVeriBase64")) is.imzali = Base64.getDecoder().decode(s.get("imzaliVeriBase64"));
                is.hataKodu = s.getOrDefault("hataKodu", "");
                is.durum = s.getOrDefault("durum", "HATALI");
                notifyAll();
            }
            yanit(ex, 200, "{}");
        }
    }

    private void zamanDamgasi(HttpExchange ex, byte[] istek) throws Exception {
        if (tsaAdresi == null) {
            yanit(ex, 503, "{\"mesaj\":\"Zaman damgası sunucusu ayarlı değil.\"}");
            return;
        }
        HttpURLConnection c = (HttpURLConnection) URI.create(tsaAdresi).toURL().openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream o = c.getOutputStream()) {
                o.write(istek);
            }
            if (c.getResponseCode() != 200) {
                yanit(ex, 502, "{\"mesaj\":\"Zaman damgası sunucusu HTTP " + c.getResponseCode() + " döndürdü.\"}");
                return;
            }
            try (InputStream in = c.getInputStream()) {
                gonder(ex, 200, "application/timestamp-reply", in.readAllBytes());
            }
        } catch (java.io.IOException e) {
            yanit(ex, 502, "{\"mesaj\":\"Zaman damgası sunucusuna ulaşılamadı: " + SimpleJson.escape(e.getMessage()) + "\"}");
        } finally {
            c.disconnect();
        }
    }

    /** The browser side: queue a job ({@code POST /test/is?tur=&tc=&pin=&oturum=1}, body = PDF/XML), look at it, preview. */
    private void tarayici(HttpExchange ex, String yol, byte[] govde) throws Exception {
        Map<String, String> q = new HashMap<>();
        String sorgu = ex.getRequestURI().getRawQuery();
        for (String p : sorgu == null ? new String[0] : sorgu.split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String[] p = yol.split("/");
        if (yol.equals("/test/is")) {
            String id = isEkle(q.getOrDefault("tur", "PDF"), q.get("tc"), govde, q.get("pin"), "1".equals(q.get("oturum")), null);
            yanit(ex, 200, "{\"id\":\"" + id + "\"}");
            return;
        }
        Is is = yol.startsWith("/onizle/") ? is(p[2]) : p.length > 3 ? is(p[3]) : null;
        if (is == null) {
            yanit(ex, 404, "{}");
        } else if (yol.startsWith("/onizle/") || yol.endsWith("/imzali")) {
            byte[] b = is.imzali != null ? is.imzali : is.dosya != null ? is.dosya : ((String) is.alanlar.get("veri")).getBytes(StandardCharsets.UTF_8);
            gonder(ex, 200, is.dosya != null ? "application/pdf" : "application/xml", b);
        } else {
            yanit(ex, 200, "{\"durum\":\"" + is.durum + "\",\"hataKodu\":\"" + is.hataKodu + "\"}");
        }
    }

    private static void yanit(HttpExchange ex, int durum, String json) throws java.io.IOException {
        gonder(ex, durum, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void gonder(HttpExchange ex, int durum, String tur, byte[] govde) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", tur);
        ex.sendResponseHeaders(durum, govde.length == 0 ? -1 : govde.length);
        ex.getResponseBody().write(govde);
    }

    @Override
    public void close() {
        sunucu.stop(0);
    }

    /**
     * {@code stubs.WebIsgSunucusu <PKI dir> <port> <tc> <password> [TSA URL]}: TLS certificate from {@link TestPki};
     * writes the root as {@code <PKI dir>/kok.pem} for curl.
     */
    public static void main(String[] args) throws Exception {
        TestPki pki = TestPki.ac(java.nio.file.Path.of(args[0]));
        java.nio.file.Path pem = pki.klasor.resolve("kok.pem");
        java.nio.file.Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(pki.kok.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        WebIsgSunucusu s = new WebIsgSunucusu(pki.sunucu("localhost", "127.0.0.1"), Integer.parseInt(args[1]),
                args.length > 4 && !args[4].isBlank() ? args[4] : null);
        s.kullanici(args[2], args[3]);
        System.out.println("webİSG stand-in: " + s.adres() + " (TC " + args[2] + ", İBYS password " + args[3] + ")");
        System.out.println("queue a job: curl --cacert " + pem + " --data-binary @belge.pdf '" + s.adres()
                + "/test/is?tur=PDF&tc=" + args[2] + "&pin=1234&oturum=1'");
    }
}
