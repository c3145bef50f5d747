package com.jalvator.signer.remote;

import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.SimpleJson;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Uzaktan imzalama bağlantı ayarları — webİSG adresi, TC kimlik no, açık/kapalı işareti ve
 * kayıtlı parmak izi. Değerler kırpılarak, parmak izi büyük harfe çevrilerek tutulur.
 *
 * <p>{@link #kullanilabilir()} adres dolu ve TC 11 haneliyse true döner. TC {@link #toString()}
 * içinde maskelenir.</p>
 */
public record RemoteSettings(String webisgUrl, String tcKimlikNo, boolean acik,
                             String kayitliParmakIzi) {

    /** Boş varsayılanlar. */
    public static RemoteSettings empty() {
        return new RemoteSettings("", "", false, "");
    }

    /**
     * Nulls become "", so the other methods never see null. Locale.ROOT keeps uppercasing
     * locale-independent; under a Turkish locale "i" would become "İ" and change the stored
     * fingerprint.
     */
    public RemoteSettings {
        webisgUrl = temiz(webisgUrl);
        tcKimlikNo = temiz(tcKimlikNo);
        // parmak izi kırpılıp büyük harfle tutulur
        kayitliParmakIzi = temiz(kayitliParmakIzi).toUpperCase(Locale.ROOT);
    }

    /** Bağlantı denemesi için yeterli mi: sunucu adresi boş değil ve TC kimlik 11 haneli. */
    public boolean kullanilabilir() {
        // Only the trimmed length is checked; whether the characters are digits is not.
        return !webisgUrl.isBlank() && tcKimlikNo.length() == 11;
    }

    /**
     * This returns a copy with only acik changed.
     */
    public RemoteSettings acikOlarak(final boolean yeni) {
        return new RemoteSettings(webisgUrl, tcKimlikNo, yeni, kayitliParmakIzi);
    }

    /** Parmak izi değiştirilmiş yeni ayar; diğer alanlar korunur. */
    public RemoteSettings parmakIziIle(final String yeniParmakIzi) {
        return new RemoteSettings(webisgUrl, tcKimlikNo, acik, yeniParmakIzi);
    }

    /** JSON (dosyada). String değerler kaçışlanır; {@code acik} de tırnaklı yazılır. */
    public String toJson() {
        // acik is written as a quoted string. fromJson reads it back as text and parses it with
        // parseBoolean, so the round trip holds.
        return "{\"webisgUrl\":\"" + SimpleJson.escape(webisgUrl)
                + "\",\"tcKimlikNo\":\"" + SimpleJson.escape(tcKimlikNo)
                + "\",\"acik\":\"" + acik
                + "\",\"kayitliParmakIzi\":\"" + SimpleJson.escape(kayitliParmakIzi) + "\"}";
    }

    /** JSON'dan okur; bozukluk halinde boş. {@code acik} "true" (büyük/küçük duyarsız) yalnız true sayılır. */
    public static Optional<RemoteSettings> fromJson(final String json) {
        try {
            final Map<String, String> v = SimpleJson.parseObject(json);
            // Absent keys fall back to the defaults, and the constructor still trims and
            // uppercases whatever is read.
            return Optional.of(new RemoteSettings(
                    SimpleJson.optString(v, "webisgUrl", ""),
                    SimpleJson.optString(v, "tcKimlikNo", ""),
                    Boolean.parseBoolean(SimpleJson.optString(v, "acik", "false")),
                    SimpleJson.optString(v, "kayitliParmakIzi", "")));
        } catch (final RuntimeException e) {
            return Optional.empty();
        }
    }

    private static String temiz(final String s) {
        return s == null ? "" : s.trim();
    }

    /** TC maskelenir; parmak izinin yalnız ilk 8 karakteri gösterilir. */
    @Override
    public String toString() {
        // Math.min keeps fingerprints shorter than 8 characters from throwing; such fingerprints
        // are shown whole.
        return "RemoteSettings[" + webisgUrl + ", tc=" + PiiMask.tckn(tcKimlikNo)
                + ", acik=" + acik + ", parmakIzi=" + (kayitliParmakIzi.isBlank() ? "yok"
                        : kayitliParmakIzi.substring(0, Math.min(8, kayitliParmakIzi.length()))) + "]";
    }
}
