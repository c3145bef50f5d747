/*
 * Describes the selectable timestamp providers as immutable records and maps saved
 * TimestampSettings to one of them. ibysMi is the single exact-name test that TsaIstemcisi uses to
 * choose its ibys path. bul adds host-suffix and case-insensitive name matching on top of that
 * test. kimlikli and adresSerbest derive their answers only from whether kimlikEtiketi is null and
 * whether adres is empty.
 */
package com.jalvator.signer.timestamp;

import java.net.URI;
import java.util.Locale;

/**
 * Bilinen TSA sağlayıcıları: hazır adres ({@link #adres}), kimlik alanının etiketi
 * ({@link #kimlikEtiketi}), BTK lisansı ({@link #btkLisansli}) ve kullanıcıya gösterilecek not
 * ({@link #not}). {@link #LISTE} seçim listesi için tüm sağlayıcıları içerir.
 */
public record TsaSaglayici(String ad, String adres, String kimlikEtiketi,
                           boolean btkLisansli, String not) {

    /** Kamu SM'de kullanıcı adı alanına müşteri numarası yazılır. */
    public static final TsaSaglayici KAMUSM = new TsaSaglayici("TÜBİTAK Kamu SM",
            "http://zd.kamusm.gov.tr",
            "Müşteri numarası", true,
            "Kullanıcı adı yerine Kamu SM müşteri numarası yazılır.");

    /** Kamu SM test uç noktası — hukuken geçerli damga üretmez. */
    public static final TsaSaglayici KAMUSM_TEST = new TsaSaglayici("TÜBİTAK Kamu SM (test)",
            "http://tzd.kamusm.gov.tr",
            "Müşteri numarası", false,
            "Kamu SM'nin e-postayla verdiği test kullanıcısı içindir; hukuken geçerli damga üretmez.");

    /** TÜRKTRUST BTK lisanslı damga sağlayıcısı. */
    public static final TsaSaglayici TURKTRUST = new TsaSaglayici("TÜRKTRUST", "http://zd.turktrust.com.tr",
            "Kullanıcı adı", true,
            "TÜRKTRUST'ın verdiği kullanıcı adı ve şifreyi yazın.");

    /** Ücretsiz — kimlik gerekmez, BTK lisanslı değil; yalnızca deneme içindir. */
    public static final TsaSaglayici FREETSA = new TsaSaglayici("FreeTSA (yalnız deneme)",
            "https://freetsa.org/tsr", null, false,
            "Ücretsiz, BTK lisanslı DEĞİL: hukuken geçerli damga üretmez, yalnız deneme içindir.");

    /** Başka bir TSA; adres ve kimlik bilgileri elle yazılır. */
    public static final TsaSaglayici DIGER = new TsaSaglayici("Diğer", "",
            "Kullanıcı adı", false,
            "Adresi ve kimlik bilgilerini elle girin.");

    /**
     * İBYS aracı: damga bilgileri İBYS'de tutulur; ayarlara yalnızca İBYS adresi yazılır.
     */
    public static final TsaSaglayici IBYS = new TsaSaglayici("Jalvator İBYS (merkezi)",
            "",
            null, true,
            "Zaman damgası bilgileri İBYS'de tutulur; buraya yalnız İBYS adresinizi yazın.");

    /** Seçim listesi için tam liste; İBYS aracı önde gelir. */
    public static final TsaSaglayici[] LISTE = {IBYS, KAMUSM, TURKTRUST, KAMUSM_TEST, FREETSA, DIGER};

    /**
     * Etkin damga İBYS aracı mı? Yalnızca sağlayıcı adı {@link #IBYS} adıyla aynıysa evet.
     */
    public static boolean ibysMi(TimestampSettings ayar) {
        // Exact and case-sensitive, unlike the name loop in bul, which ignores case and trims.
        return ayar != null && IBYS.ad().equals(ayar.providerName());
    }

    /**
     * Kaydedilmiş bir damga ayarını bir {@link TsaSaglayici}'ye eşler: önce İBYS adı, sonra adresin
     * host'u, sonra sağlayıcı adı denenir; hiçbiri tutmazsa yapılandırılmış ayar {@link #DIGER},
     * yapılandırılmamış ayar {@link #IBYS} sayılır.
     */
    public static TsaSaglayici bul(TimestampSettings ayar) {
        if (ayar == null) return IBYS; // ayar yoksa İBYS
        if (ibysMi(ayar)) return IBYS;
        // host returns null for text that URI.create rejects or that has no scheme, and the lookup
        // then skips straight to matching by name.
        String host = host(ayar.url());
        if (host != null) {
            // The test host is compared for equality before the kamusm suffix rule, because it
            // also ends with that suffix and would otherwise resolve to KAMUSM.
            if (host.equals("tzd.kamusm.gov.tr")) return KAMUSM_TEST;
            if (host.endsWith("kamusm.gov.tr")) return KAMUSM;
            // Suffix checks have no leading dot, so any host whose name ends in these characters
            // matches.
            if (host.endsWith("turktrust.com.tr")) return TURKTRUST;
            if (host.endsWith("freetsa.org")) return FREETSA;
        }
        // Host tanınmadıysa kayıtlı sağlayıcı adına bakılır.
        for (TsaSaglayici s : LISTE) {
            // A null providerName is compared as an empty string, which matches no name in LISTE.
            if (s.ad().equalsIgnoreCase(ayar.providerName() == null ? "" : ayar.providerName().trim())) return s;
        }
        return ayar.isConfigured() ? DIGER : IBYS;
    }

    /** Sağlayıcı kimlik bilgisi istiyor mu? */
    public boolean kimlikli() {
        // Among the constants, only FREETSA and IBYS have a null label, so those two return false.
        return kimlikEtiketi != null;
    }

    /** Adres bu girdide sabit değil; elle girilir. */
    public boolean adresSerbest() {
        // True for DIGER and IBYS, whose adres fields hold no text.
        return adres.isEmpty();
    }

    @Override
    public String toString() {
        return ad; // listelerde sağlayıcı adı gösterilir
    }

    private static String host(String url) {
        try {
            // Lowercased with Locale.ROOT so the equality and suffix checks in bul do not depend
            // on the default locale; URI.create throws IllegalArgumentException on malformed text,
            // which is mapped to null.
            String h = URI.create(url == null ? "" : url.trim()).getHost();
            return h == null ? null : h.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException notaUri) {
            return null;
        }
    }
}
