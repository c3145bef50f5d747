/*
 * Holds one signing job taken from the queue response. The compact constructor turns every text
 * field into a trimmed string that is never null and upper-cases tur, so the type and presence
 * checks below compare against "" without null guards; veri is only null-guarded. parse builds a
 * job from one JSON object and rejects ids outside the allowed character set. parseList walks the
 * "isler" array and drops, with a warning, any element that parse rejects.
 */
package com.jalvator.signer.remote;

import com.jalvator.signer.runtime.SimpleJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Kuyruktan gelen tek imza işi. {@code tur} "PDF" ise belge {@code /api/imza/{id}/dosya}'dan
 * indirilir; "XML" ise imzalanacak veri {@code veri} alanındadır. İş ya bir PIN paketi
 * ({@code pinPaketi}) ya da açık imza oturumuna bağlayan kanıt ({@code oturumId}, {@code kanit},
 * {@code sonKullanma}) taşır.
 */
public record SignJob(String id, String tur, String hekimTc, String veri, String veriOzeti,
                      String pinPaketi, String oturumId, String kanit, String sonKullanma,
                      int atilDk, int azamiDk, boolean zamanDamgasi, String karekodUrl,
                      String belgeAdi, String onizlemeUrl) {

    /** İş kimliği adreslere kodlanmadan eklenir; yalnız bu karakterlere izin verilir. */
    private static final Pattern KIMLIK = Pattern.compile("[A-Za-z0-9._-]{1,100}");

    /**
     * Used only by parseList, to report elements it skips.
     */
    private static final System.Logger LOG = System.getLogger(SignJob.class.getName());

    /**
     * Both parse and direct construction pass through here, so every instance keeps these
     * invariants; atilDk, azamiDk and zamanDamgasi are primitives and are not changed.
     */
    public SignJob {
        id = temiz(id);
        // Locale.ROOT keeps the result independent of the default locale, so " pdf " becomes "PDF"
        // and pdfMi matches it.
        tur = temiz(tur).toUpperCase(Locale.ROOT);
        hekimTc = temiz(hekimTc);
        // veri is not trimmed, so leading or trailing whitespace in the data to be signed is kept
        // as it came.
        veri = veri == null ? "" : veri;
        veriOzeti = temiz(veriOzeti);
        pinPaketi = temiz(pinPaketi);
        oturumId = temiz(oturumId);
        kanit = temiz(kanit);
        sonKullanma = temiz(sonKullanma);
        karekodUrl = temiz(karekodUrl);
        belgeAdi = temiz(belgeAdi);
        onizlemeUrl = temiz(onizlemeUrl);
    }

    public boolean pdfMi() { return "PDF".equals(tur); }

    public boolean xmlMi() { return "XML".equals(tur); }

    /**
     * Because the constructor maps null to "", a missing or whitespace-only pinPaketi counts as
     * absent.
     */
    public boolean pinPaketiVar() { return !pinPaketi.isEmpty(); }

    /** Oturum kanıtıyla gelen iş (PIN paketi yok). */
    public boolean oturumluMu() { return !oturumId.isEmpty() && !kanit.isEmpty(); }

    /** Tek bir iş nesnesini okur; kimliği yoksa ya da geçersizse hata. */
    static SignJob parse(String json) {
        // Missing keys and JSON nulls are both absent from this map, so s() yields "" and the two
        // minute fields fall back to 0; a non-numeric value such as "5dk" also becomes 0.
        // zamanDamgasi is true only for the text "true", in any letter case.
        Map<String, String> v = SimpleJson.parseObject(json);
        SignJob is = new SignJob(s(v, "id"), s(v, "tur"), s(v, "hekimTc"), s(v, "veri"), s(v, "veriOzeti"),
                s(v, "pinPaketi"), s(v, "oturumId"), s(v, "kanit"), s(v, "sonKullanma"),
                SimpleJson.optInt(v, "atilDk", 0), SimpleJson.optInt(v, "azamiDk", 0),
                Boolean.parseBoolean(s(v, "zamanDamgasi")), s(v, "karekodUrl"), s(v, "belgeAdi"),
                s(v, "onizlemeUrl"));
        // The check runs on the trimmed id, so " ab-1 " passes as "ab-1", while a missing id
        // becomes "" and fails the 1 to 100 length rule.
        if (!KIMLIK.matcher(is.id).matches()) {
            throw new IllegalArgumentException("İş kimliği geçersiz: " + is.id);
        }
        return is;
    }

    /** {@code "isler"} dizisindeki işler; okunamayan eleman atlanır, liste hiç hata vermez. */
    static List<SignJob> parseList(String body) {
        List<SignJob> isler = new ArrayList<>();
        // A null body is passed on as empty text instead of null.
        for (String eleman : JsonArray.objectsOf(body == null ? "" : body, "isler")) {
            // RuntimeException covers both the bad-id error from parse and the
            // IllegalArgumentException that SimpleJson throws on malformed JSON, so one bad
            // element costs only itself.
            try {
                isler.add(parse(eleman));
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Okunamayan iş atlandı: " + e.getMessage());
            }
        }
        return isler;
    }

    private static String s(Map<String, String> v, String ad) {
        // Absent keys become "" so callers never have to tell missing apart from empty.
        return SimpleJson.optString(v, ad, "");
    }

    private static String temiz(String s) {
        return s == null ? "" : s.trim();
    }
}
