package com.jalvator.signer.remote;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;

/**
 * webİSG'den gelen <b>şifreli PIN paketini</b> ajan anahtarıyla çözer ve denetler.
 *
 * <p>Çözülen JSON şu alanları taşır:</p>
 * <pre>{@code
 *   { "pin": "1234", "oturumAnahtari": "<b64 32 bayt>",      // isteğe bağlı
 *     "veriOzeti": "...", "isId": "...", "sonKullanma": "ISO-yerel" }
 * }</pre>
 *
 * <p>PIN ve oturum anahtarı String olarak tutulmaz; ara diziler kullanımdan sonra sıfırlanır ve
 * hata mesajlarına eklenmez.</p>
 *
 * <p>Süre denetimi {@link #SAAT_TOLERANSI} payıyla yapılır.</p>
 */
public final class PinPacket implements AutoCloseable {

    /** Çözümden sonraki durum. */
    public enum Durum {
        /** PIN + (varsa) oturum anahtarı çözüldü, geçerli. */
        TAMAM,
        /** Paket verilmedi ya da boş. */
        PAKET_YOK,
        /** Parametre eksik ya da paket bozuk: base64 değil, boyut uygunsuz ya da alanlar geçersiz. */
        BICIM_BOZUK,
        /** Şifre çözme başarısız. */
        COZULEMEDI,
        /** Paket başka bir işe ait. */
        IS_UYUSMAZLIGI,
        /** Paketin {@code sonKullanma} süresi dolmuş (saat kayması payı dahil). */
        SURESI_DOLMUS
    }

    /** Kabul edilen en büyük şifreli paket boyu (bayt, base64 çözüldükten sonra). */
    public static final int MAX_PAKET_BAYT = 1024;

    /** Kabul edilen en kısa PIN uzunluğu. */
    public static final int MIN_PIN = 4;
    /** Kabul edilen en uzun PIN uzunluğu. */
    public static final int MAX_PIN = 16;

    /** {@code sonKullanma} için izinli saat kayması. */
    public static final Duration SAAT_TOLERANSI = Duration.ofMinutes(10);

    private final Durum durum;
    // char[]: PIN String olarak tutulmaz, sıfırlanabilir.
    private final char[] pin;       // null ⇒ pin yok
    private final String veriOzeti; // nullable
    private final String ayrinti;   // insan-okur kısa açıklama
    // ham oturum anahtarı baytları (nullable)
    private final byte[] oturumAnahtari;

    /**
     * Arrays are stored as given, not copied, so close() clears the same arrays that pin() and
     * oturumAnahtari() hand out.
     */
    private PinPacket(final Durum durum, final char[] pin, final String veriOzeti,
                      final String ayrinti, final byte[] oturumAnahtari) {
        this.durum = durum;
        this.pin = pin;
        this.veriOzeti = veriOzeti;
        this.ayrinti = ayrinti == null ? "" : ayrinti;
        this.oturumAnahtari = oturumAnahtari;
    }

    /**
     * Error results carry no PIN, key or digest, so close() on them changes nothing.
     */
    private static PinPacket hata(final Durum durum, final String ayrinti) {
        return new PinPacket(durum, null, null, ayrinti, null);
    }

    /**
     * Şifreli paketi çöz (şimdiki saatle).
     *
     * @param anahtar ajanın anahtar çifti
     * @param paketB64 webİSG'nin yolladığı şifreli paket, Base64
     * @param beklenenIsId imzalanacak işin id'si — "başka işe ait paket" koruması
     * @return çözüm sonucu ({@link #durum()} hata hâlinde de döner, fırlatılmaz)
     */
    public static PinPacket ac(final AgentKeyPair anahtar, final String paketB64,
                               final String beklenenIsId) {
        return ac(anahtar, paketB64, beklenenIsId, LocalDateTime.now());
    }

    /** Verilen saate göre açılış. */
    public static PinPacket ac(final AgentKeyPair anahtar, final String paketB64,
                               final String beklenenIsId, final LocalDateTime simdi) {
        // A missing key or job id is a caller error, so it is reported as BICIM_BOZUK rather than
        // PAKET_YOK.
        if (anahtar == null || beklenenIsId == null || beklenenIsId.isBlank()) {
            return hata(Durum.BICIM_BOZUK, "eksik parametre");
        }
        if (paketB64 == null || paketB64.isBlank()) {
            return hata(Durum.PAKET_YOK, "pinPaketi alanı yok");
        }
        // This is a coarse limit checked before decoding. 1024 bytes encode to 1368 Base64
        // characters, so 2048 leaves room, and the exact byte limit is checked after decoding.
        if (paketB64.length() > MAX_PAKET_BAYT * 2) {
            return hata(Durum.BICIM_BOZUK, "paket beklenenden büyük");
        }
        final byte[] sifreli;
        try {
            // The basic decoder rejects whitespace, so only leading and trailing whitespace is
            // tolerated.
            sifreli = Base64.getDecoder().decode(paketB64.trim());
        } catch (final IllegalArgumentException e) {
            return hata(Durum.BICIM_BOZUK, "base64 değil");
        }
        if (sifreli.length == 0 || sifreli.length > MAX_PAKET_BAYT) {
            return hata(Durum.BICIM_BOZUK, "paket boyu " + sifreli.length + " bayt");
        }

        // Both arrays are cleared in the finally block on every exit, including early error
        // returns.
        byte[] duz = null; // çözülmüş paket — sıfırlanır
        char[] ham = null; // çözülmüş paket metni — sıfırlanır
        try {
            try {
                duz = anahtar.coz(sifreli);
            } catch (final GeneralSecurityException e) {
                // Only the exception class name is kept; its message is not put into the result.
                return hata(Durum.COZULEMEDI, e.getClass().getSimpleName());
            }
            // UTF-8 baytlar char[]'a çevrilir; ayrıştırma String'siz yapılır
            ham = utf8Char(duz);
            // The PIN and key in the result are separate copies made by degerOku, so clearing duz
            // and ham afterwards does not touch them.
            return incele(ham, beklenenIsId, simdi);
        } finally {
            if (duz != null) {
                Arrays.fill(duz, (byte) 0);
            }
            if (ham != null) {
                Arrays.fill(ham, '\0');
            }
        }
    }

    /**
     * Çözülmüş paket metnini denetler: isId → sonKullanma → pin (+ isteğe bağlı oturum anahtarı →
     * ham baytlar). Çağıran {@code ham} dizisini ayrıca sıfırlar.
     */
    private static PinPacket incele(final char[] ham, final String beklenenIsId,
                                    final LocalDateTime simdi) {
        // Job id and expiry are checked before the PIN is extracted, so a foreign or expired
        // packet never yields a PIN array.
        final String paketIsId = alanMetin(ham, "isId");
        if (paketIsId == null) {
            return hata(Durum.BICIM_BOZUK, "isId alanı yok");
        }
        if (!paketIsId.equals(beklenenIsId)) {
            return hata(Durum.IS_UYUSMAZLIGI, "paket başka bir işe ait");
        }
        final String sonKullanma = alanMetin(ham, "sonKullanma");
        if (sonKullanma == null) {
            return hata(Durum.BICIM_BOZUK, "sonKullanma alanı yok");
        }
        final LocalDateTime son = IsoTime.yerel(sonKullanma).orElse(null);
        if (son == null) {
            return hata(Durum.BICIM_BOZUK, "sonKullanma okunamadı");
        }
        // The tolerance is inclusive. With sonKullanma at 12:00, a packet is accepted up to
        // exactly 12:10 and counts as expired from the next nanosecond.
        if (simdi.isAfter(son.plus(SAAT_TOLERANSI))) {
            return hata(Durum.SURESI_DOLMUS, "sonKullanma " + sonKullanma);
        }
        final char[] pin = alanChar(ham, "pin");
        if (pin == null) {
            return hata(Durum.BICIM_BOZUK, "pin alanı yok");
        }
        if (pin.length < MIN_PIN || pin.length > MAX_PIN || denetimKarakteriVar(pin)) {
            // The rejected PIN is cleared here because the error result does not hold it.
            Arrays.fill(pin, '\0');
            return hata(Durum.BICIM_BOZUK, "pin uzunluğu/biçimi kabul edilmedi");
        }
        // This field is optional; it is null when absent or when its value is not a quoted string.
        final String veriOzeti = alanMetin(ham, "veriOzeti");
        byte[] oturumAnahtari = null;
        final char[] anahtarMetni = alanChar(ham, "oturumAnahtari");
        if (anahtarMetni != null) {
            oturumAnahtari = base64Coz(anahtarMetni);
            Arrays.fill(anahtarMetni, '\0');
            // 32 bytes is 44 Base64 characters with padding. Any other length rejects the whole
            // packet and clears the PIN already read.
            if (oturumAnahtari == null || oturumAnahtari.length != 32) {
                Arrays.fill(pin, '\0');
                if (oturumAnahtari != null) {
                    Arrays.fill(oturumAnahtari, (byte) 0);
                }
                return hata(Durum.BICIM_BOZUK, "oturumAnahtari 32 bayt değil");
            }
        }
        // From here on the instance owns pin and oturumAnahtari, and close() is what clears them.
        return new PinPacket(Durum.TAMAM, pin, veriOzeti, "", oturumAnahtari);
    }

    /** Sonucun durumu. */
    public Durum durum() {
        return durum;
    }

    /** Yalnız {@link Durum#TAMAM} ise true. */
    public boolean tamam() {
        return durum == Durum.TAMAM;
    }

    /**
     * Çözülen PIN dizisinin kendisi; {@link #close()} ile sıfırlanır. PIN yoksa
     * {@link IllegalStateException}.
     */
    public char[] pin() {
        if (pin == null) {
            throw new IllegalStateException("PIN yok: " + durum + " — " + ayrinti);
        }
        // This returns the internal array, not a copy; after close() it holds only zeros.
        return pin;
    }

    /** Paketteki veri özeti; yoksa null. */
    public String veriOzeti() {
        return veriOzeti;
    }

    /** Paket bir oturum anahtarı (32 bayt, ham) taşıyor mu. */
    public boolean oturumAciyor() {
        return oturumAnahtari != null;
    }

    /**
     * Paketten çözülen ham 32 baytlık oturum anahtarı; {@link #close()} ile sıfırlanır.
     * Yoksa {@link IllegalStateException}.
     */
    public byte[] oturumAnahtari() {
        if (oturumAnahtari == null) {
            throw new IllegalStateException("Pakette oturum anahtarı yok.");
        }
        return oturumAnahtari;
    }

    /** Teşhis için insan-okur kısa açıklama (PIN içermez). */
    public String ayrinti() {
        return ayrinti;
    }

    /** PIN dizisini ve oturum anahtarını sıfırlar. */
    @Override
    public void close() {
        // It can be called repeatedly and on error results, so try-with-resources can wrap every
        // outcome.
        if (pin != null) {
            Arrays.fill(pin, '\0');
        }
        if (oturumAnahtari != null) {
            Arrays.fill(oturumAnahtari, (byte) 0);
        }
    }

    /** Yalnız durum ve açıklama (PIN/oturum anahtarı asla). */
    @Override
    public String toString() {
        return "PinPacket[" + durum + (ayrinti.isEmpty() ? "" : " — " + ayrinti) + "]";
    }

    /** Çözülmüş UTF-8 baytlardan char[]'a; ara tampon sıfırlanır. */
    private static char[] utf8Char(final byte[] duz) {
        // Charset.decode replaces malformed UTF-8 with U+FFFD instead of throwing.
        final CharBuffer tampon = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(duz));
        final char[] sonuc = new char[tampon.remaining()];
        tampon.get(sonuc);
        // The backing array holds the whole decoded text and can be longer than remaining(), so
        // the full array is cleared.
        if (tampon.hasArray()) {
            Arrays.fill(tampon.array(), '\0');
        }
        return sonuc;
    }

    /** ASCII base64 metni baytlara çözer (ASCII dışı ya da geçersizse null); ara bayt sıfırlanır. */
    private static byte[] base64Coz(final char[] metin) {
        final byte[] ascii = new byte[metin.length];
        try {
            for (int i = 0; i < metin.length; i++) {
                // A wider char would wrap when cast to byte. For example, U+0141 would become
                // 0x41, a valid Base64 'A'.
                if (metin[i] > 0x7F) {
                    return null; // base64 ASCII; ASCII dışında geçersiz
                }
                ascii[i] = (byte) metin[i];
            }
            // This is the basic decoder, so embedded spaces or line breaks make the value invalid.
            return Base64.getDecoder().decode(ascii);
        } catch (final IllegalArgumentException e) {
            return null;
        } finally {
            Arrays.fill(ascii, (byte) 0);
        }
    }

    // ---- char tabanlı, String'siz kaba ayrıştırıcı: PIN/oturum anahtarı String'e dönüşmez ----

    /** Alanın değerini String olarak döner; yoksa null. Ara dizi sıfırlanır. */
    private static String alanMetin(final char[] ham, final String ad) {
        // Use this only for non-secret fields, because the resulting String cannot be cleared.
        final char[] deger = alanDeger(ham, ad);
        if (deger == null) {
            return null;
        }
        final String sonuc = new String(deger);
        Arrays.fill(deger, '\0');
        return sonuc;
    }

    /** Alanın değerini char[] olarak döner (çağıran sıfırlamalı); yoksa null. */
    private static char[] alanChar(final char[] ham, final String ad) {
        return alanDeger(ham, ad);
    }

    /** {@code "ad":} ardından tırnaklı değeri (\\uXXXX kaçışlarını çözerek) çıkarır. */
    private static char[] alanDeger(final char[] ham, final String ad) {
        // The first match in key position is returned, so with duplicate keys the first one wins.
        final char[] hedef = ("\"" + ad + "\"").toCharArray();
        for (int i = 0; i + hedef.length <= ham.length; i++) {
            if (esitMi(ham, i, hedef) && anahtarKonumu(ham, i)) {
                int j = bosluguAtla(ham, i + hedef.length);
                // Without a following colon this occurrence was a value, so scanning continues.
                if (j >= ham.length || ham[j] != ':') {
                    continue;
                }
                j = bosluguAtla(ham, j + 1);
                if (j >= ham.length || ham[j] != '"') {
                    // Numbers, booleans and null are treated as an absent field.
                    return null; // yalnız tırnaklı metin değer kabul edilir
                }
                return degerOku(ham, j + 1);
            }
        }
        return null;
    }

    /** Kapanış tırnağına kadar değeri kaçışları çözerek biriktirir; bozuksa null. */
    private static char[] degerOku(final char[] ham, final int bas) {
        // Sizing to the rest of the text always fits, since each 6-char escape yields a single
        // char.
        final char[] tampon = new char[ham.length - bas];
        int n = 0;
        int j = bas;
        try {
            while (j < ham.length && ham[j] != '"') {
                if (ham[j] == '\\') {
                    if (j + 5 < ham.length && ham[j + 1] == 'u') {
                        int kod = 0;
                        for (int k = 0; k < 4; k++) {
                            final int basamak = Character.digit(ham[j + 2 + k], 16);
                            if (basamak < 0) {
                                return null;
                            }
                            kod = kod * 16 + basamak;
                        }
                        tampon[n++] = (char) kod;
                        j += 6;
                    } else {
                        return null; // desteklenmeyen kaçış
                    }
                } else {
                    tampon[n++] = ham[j++];
                }
            }
            // Reaching the end without a closing quote means the value is truncated, so it yields
            // null.
            return j >= ham.length ? null : Arrays.copyOf(tampon, n);
        } finally {
            // kopya alındıktan sonra ara tampon sıfırlanır
            Arrays.fill(tampon, '\0');
        }
    }

    /** Bulunan metnin anahtar konumunda ('{' ya da ',' ardından) olduğunu doğrular. */
    private static boolean anahtarKonumu(final char[] ham, final int konum) {
        // Whitespace is skipped backwards, so both "{ \"pin\"" and ", \"pin\"" count as key
        // positions.
        int i = konum - 1;
        while (i >= 0 && bosluk(ham[i])) {
            i--;
        }
        return i >= 0 && (ham[i] == '{' || ham[i] == ',');
    }

    private static boolean esitMi(final char[] ham, final int konum, final char[] hedef) {
        for (int k = 0; k < hedef.length; k++) {
            if (ham[konum + k] != hedef[k]) {
                return false;
            }
        }
        return true;
    }

    private static int bosluguAtla(final char[] ham, int i) {
        while (i < ham.length && bosluk(ham[i])) {
            i++;
        }
        return i;
    }

    private static boolean bosluk(final char c) {
        // These are the four whitespace characters JSON allows between tokens.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** PIN'de ASCII denetim karakteri (&lt;0x20, tab dahil) ya da DEL varsa true. */
    private static boolean denetimKarakteriVar(final char[] pin) {
        for (final char c : pin) {
            // This rejects 0x00–0x1F and 0x7F; characters above 0x7F are accepted.
            if (c < 0x20 || c == 0x7F) {
                return true;
            }
        }
        return false;
    }
}
