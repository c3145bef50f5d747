/*
 * Gets an access token by sending a username and password to a token endpoint, caches it, and
 * refreshes it before it expires. jeton() returns the cached value until yenilemeAni, then calls
 * yenile, which either stores a new token with a clamped lifetime or records a transient or a
 * permanent failure. gecersizKil reports a 401: it discards the token, or latches a permanent
 * failure if the last refresh is less than ISRAR_PENCERESI old. After that latch, or after close,
 * every jeton() call throws. Mutating methods lock the instance, while the status fields are
 * volatile so the getters can read them without the lock.
 */
package com.jalvator.signer.remote;

import com.jalvator.signer.license.IbysAuthClient;
import com.jalvator.signer.runtime.PiiMask;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Kuyruk için erişim jetonunu İBYS kimliğiyle alır, bellekte tutar ve süresi dolmadan tazeler.
 */
public final class AccessTokenProvider implements AutoCloseable {

    /** Jeton, süresi dolmadan bu kadar önce tazelenir (en çok ömrün yarısı kadar). */
    public static final Duration YENILEME_PAYI = Duration.ofMinutes(5);

    /** Sunucu ömür bildirmezse kullanılan ömür. */
    public static final Duration VARSAYILAN_OMUR = Duration.ofMinutes(15);

    /** Kabul edilen en kısa ömür. */
    public static final Duration EN_KISA_OMUR = Duration.ofSeconds(60);

    /** Kabul edilen en uzun ömür. */
    public static final Duration EN_UZUN_OMUR = Duration.ofHours(24);

    /** Tazelemeden sonra bu süre içinde yine 401 gelirse hesabın yetkisi yok sayılır. */
    public static final Duration ISRAR_PENCERESI = Duration.ofSeconds(60);

    private static final System.Logger LOG = System.getLogger(AccessTokenProvider.class.getName());

    public enum Durum { HAZIR, JETON_YOK, AG_HATASI, KIMLIK_HATASI, KAPALI }

    private final URI tokenUri;
    private final String kullanici;
    private final IbysAuthClient istemci;
    private final Supplier<Instant> saat;

    /**
     * Not final because close zeroes the array and drops the reference.
     */
    private char[] sifre;
    private String jeton;
    /** Bu andan sonra jeton tazelenir (ömür - pay). */
    private Instant yenilemeAni;
    /** Son başarılı tazeleme anı. */
    private Instant sonYenileme;
    /** Kalıcı hatadan sonra yeniden jeton istenmez. */
    private boolean kaliciHata;
    /**
     * Stays empty until kaliciyaGec sets it; from then on it is the message of the exception
     * thrown by every jeton() call.
     */
    private String kaliciSebep = "";

    /**
     * Volatile because durum() and sonHata() read these fields without taking the instance lock.
     */
    private volatile Durum durum = Durum.JETON_YOK;
    private volatile String sonHata = "";
    private volatile boolean kapali;

    public AccessTokenProvider(URI tokenUri, String kullanici, char[] sifre) {
        // Uses a client with a 15-second timeout and the system clock.
        this(tokenUri, kullanici, sifre, new IbysAuthClient(Duration.ofSeconds(15)), Instant::now);
    }

    /**
     * Lets a different auth client and clock be supplied, which controls the times used for
     * refresh and for the 401 window.
     */
    AccessTokenProvider(URI tokenUri, String kullanici, char[] sifre, IbysAuthClient istemci, Supplier<Instant> saat) {
        if (tokenUri == null || kullanici == null || kullanici.isBlank() || sifre == null) {
            throw new IllegalArgumentException("Jeton sağlayıcı eksik bilgiyle kurulamaz.");
        }
        this.tokenUri = tokenUri;
        this.kullanici = kullanici;
        // Keeps a private copy, so a caller wiping its own array has no effect here; close zeroes
        // only this copy.
        this.sifre = sifre.clone();
        this.istemci = istemci;
        this.saat = saat;
    }

    /**
     * Geçerli jetonu döndürür; gerekirse yeniler. Jeton alınamazsa {@link TokenException} fırlatır.
     */
    public synchronized String jeton() throws TokenException {
        // The exception's flag is true on the closed and permanent paths and false on the
        // transient failures in yenile.
        if (kapali) throw new TokenException("Jeton sağlayıcı kapatıldı.", true);
        if (kaliciHata) throw new TokenException(kaliciSebep, true);

        var simdi = saat.get();
        // The cached token is used only strictly before yenilemeAni; a null yenilemeAni (after
        // gecersizKil) forces a refresh.
        if (jeton != null && yenilemeAni != null && simdi.isBefore(yenilemeAni)) {
            return jeton;
        }
        // Runs under the lock, so concurrent callers wait for a single request instead of each
        // sending their own.
        return yenile(simdi);
    }

    /**
     * Kuyruğun 401 döndüğünü kaydeder: jeton atılır ve bir sonraki istekte tazelenir. Yeni alınan
     * jeton da {@link #ISRAR_PENCERESI} içinde reddedilirse hata kalıcı sayılır.
     */
    public synchronized void gecersizKil() {
        if (kapali || kaliciHata) return;
        var simdi = saat.get();
        // Example: a refresh at t=0s and a 401 at t=30s gives 30s < 60s, so the failure becomes
        // permanent; a 401 at exactly t=60s is not less, so the token is only discarded and
        // fetched again.
        if (sonYenileme != null && Duration.between(sonYenileme, simdi).compareTo(ISRAR_PENCERESI) < 0) {
            kaliciyaGec("Yeni alınan jeton da kabul edilmedi (401). Bu hesabın webİSG imza kuyruğuna erişim yetkisi yok gibi görünüyor.");
            return;
        }
        // sonYenileme is left as it is, so the next successful refresh restarts the window.
        jeton = null;
        yenilemeAni = null;
        durum = Durum.JETON_YOK;
        LOG.log(System.Logger.Level.INFO, "Kuyruk 401 döndü; jeton bir sonraki istekte tazelenecek.");
    }

    /**
     * kapali is checked first, so a closed provider reports KAPALI whatever durum holds.
     */
    public Durum durum() { return kapali ? Durum.KAPALI : durum; }

    public String sonHata() { return sonHata; }

    @Override
    public synchronized void close() {
        // Zeroes the stored password before dropping it, so it does not stay in memory.
        if (sifre != null) { Arrays.fill(sifre, '\0'); sifre = null; }
        jeton = null;
        yenilemeAni = null;
        kapali = true;
        durum = Durum.KAPALI;
    }

    private String yenile(Instant simdi) throws TokenException {
        var sonuc = istemci.authenticate(tokenUri, kullanici, sifre);
        switch (sonuc.outcome()) {
            case SUCCESS -> {
                var yeni = sonuc.accessToken();
                // An empty token counts as a transient failure, so the next jeton() call tries
                // again.
                if (yeni == null || yeni.isBlank()) {
                    durum = Durum.AG_HATASI;
                    sonHata = "Sunucu jeton döndürmedi.";
                    throw new TokenException(sonHata, false);
                }
                jeton = yeni;
                var omur = omruSinirla(sonuc.expiresInSeconds());
                // Marks when this success happened; gecersizKil compares against it.
                sonYenileme = simdi;
                // Example: expiresIn 3600 gives a 60 min lifetime and a 5 min margin, so the
                // refresh is due 55 min after fetching; expiresIn 90 gives a 45 s margin and a
                // refresh after 45 s.
                yenilemeAni = simdi.plus(omur).minus(payi(omur));
                durum = Durum.HAZIR;
                sonHata = "";
                // The supplier builds the message only if INFO is enabled, and the user identifier
                // is masked.
                LOG.log(System.Logger.Level.INFO, () -> "Kuyruk jetonu alındı — kullanıcı="
                        + PiiMask.tckn(kullanici) + ", ömür=" + omur.toMinutes() + " dk, tazeleme "
                        + payi(omur).toMinutes() + " dk önce");
                return jeton;
            }
            // Rejected credentials are latched, so the same password is never sent again by this
            // instance.
            case BAD_CREDENTIALS -> {
                kaliciyaGec("İBYS kullanıcı adı ya da şifresi kabul edilmedi.");
                throw new TokenException(kaliciSebep, true);
            }
            case ENDPOINT_NOT_FOUND -> {
                kaliciyaGec("İBYS jeton ucu bulunamadı (" + tokenUri + "). Adresi kontrol edin.");
                throw new TokenException(kaliciSebep, true);
            }
            // Every other outcome is transient: yenilemeAni is left past due, so the next jeton()
            // call retries.
            default -> {
                durum = Durum.AG_HATASI;
                sonHata = "İBYS'den jeton alınamadı (" + sonuc.outcome() + ").";
                throw new TokenException(sonHata + " " + sonuc.detail(), false);
            }
        }
    }

    /**
     * Clears the token so nothing stale is served. The callers in yenile throw right after this;
     * gecersizKil only records the state.
     */
    private void kaliciyaGec(String sebep) {
        kaliciHata = true;
        kaliciSebep = sebep;
        jeton = null;
        yenilemeAni = null;
        durum = Durum.KIMLIK_HATASI;
        sonHata = sebep;
        LOG.log(System.Logger.Level.WARNING, "Kuyruk jetonu alınamıyor (kalıcı): " + sebep);
    }

    /**
     * Sunucunun bildirdiği ömrü sınırlar: bildirilmemişse varsayılan, aksi hâlde
     * [{@link #EN_KISA_OMUR}, {@link #EN_UZUN_OMUR}] aralığına çekilir.
     */
    static Duration omruSinirla(long saniye) {
        // Zero or negative means the server reported no lifetime.
        if (saniye <= 0) return VARSAYILAN_OMUR;
        var hesaplanan = Duration.ofSeconds(saniye);
        // Example: 30 s is raised to 60 s, and 100000 s is cut to 24 h.
        if (hesaplanan.compareTo(EN_KISA_OMUR) < 0) return EN_KISA_OMUR;
        if (hesaplanan.compareTo(EN_UZUN_OMUR) > 0) return EN_UZUN_OMUR;
        return hesaplanan;
    }

    /** Tazeleme payı: {@link #YENILEME_PAYI} ile ömrün yarısından küçük olanı. */
    static Duration payi(Duration omur) {
        var yari = omur.dividedBy(2);
        // Example: a 60 s lifetime gives half of 30 s, which is smaller than 5 min, so the margin
        // is 30 s; a 15 min lifetime gives half of 7.5 min, so the margin is 5 min. The refresh
        // point is therefore never earlier than half the lifetime.
        return YENILEME_PAYI.compareTo(yari) > 0 ? yari : YENILEME_PAYI;
    }

    @Override
    public String toString() { return "AccessTokenProvider[" + durum() + ", kullanıcı=" + PiiMask.tckn(kullanici) + "]"; }
}
