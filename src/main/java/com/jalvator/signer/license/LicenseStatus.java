/*
 * Keeps the process-wide license status in static volatile fields and notifies registered
 * listeners when it changes. ibysDogrulandi and kokenKaydiIste stamp today's date, while
 * bekleniyor and kapali clear it. bugunSaglandi compares that stamp with the current date on every
 * call, so a status set yesterday stops counting after midnight even though no write has happened.
 * All writes go through degistir, which runs the listeners synchronously on the calling thread.
 */
package com.jalvator.signer.license;

import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uygulama genelindeki lisans durumu.
 *
 * <p> Lisans iki yoldan bugün için sağlanmış sayılır:
 * <ul>
 *   <li><b>{@code ibysDogrulandi()}</b> - İBYS doğrulaması başarılı oldu.</li>
 *   <li><b>{@code kokenKaydiIste(origin)}</b> - menşe ana makinesi güvenilen soneklerden biriyle
 *       eşleşen bir web arayüzü lisansın bugün için sağlandığını bildirdi.</li>
 * </ul>
 *
 * <p> {@link #bugunSaglandi()} yalnız doğrulama tarihi bugünse {@code true} döner; dünkü doğrulama
 * bugün geçerli sayılmaz.
 *
 * <p> Durum ya da gün değiştiğinde kayıtlı dinleyiciler çağrılır.
 */
public final class LicenseStatus {

    private static final System.Logger LOG = System.getLogger(LicenseStatus.class.getName());

    /** Durumun nereden geldiği. */
    public enum Kaynak {
        /** Henüz hiçbir doğrulama yapılmadı. */
        BEKLIYOR,
        /** İBYS doğrulaması başarılı oldu. */
        IBYS,
        /** Güvenilen bir menşeden lisans kaydı alındı. */
        KOKEN,
        /** Kapalı; köken kaydı bunun üzerine yazılmaz. */
        KAPALI
    }

    /**
     * Shared by all threads. Readers copy it into a local variable once so that one check sees a
     * single value.
     */
    private static volatile Kaynak kaynak = Kaynak.BEKLIYOR;
    /** Doğrulamanın yapıldığı gün: doğrulama yalnız bu gün için geçerli. */
    private static volatile LocalDate gun;

    /**
     * Copy-on-write, so listeners can be added while degistir is looping over them without a
     * concurrent-modification failure.
     */
    private static final CopyOnWriteArrayList<Runnable> dinleyiciler = new CopyOnWriteArrayList<>();

    private LicenseStatus() {
    }

    public static Kaynak kaynak() {
        return kaynak;
    }

    /**
     * {@code true} yalnız durum {@link Kaynak#IBYS} ya da {@link Kaynak#KOKEN} ise <b>ve doğrulama bugün</b>
     * yapıldıysa. Dünkü doğrulama bugün geçerli SAYILMAZ.
     */
    public static boolean bugunSaglandi() {
        Kaynak k = kaynak;
        // Uses the default time zone. A null gun, as set by bekleniyor and kapali, never equals
        // today.
        return (k == Kaynak.IBYS || k == Kaynak.KOKEN) && LocalDate.now().equals(gun);
    }

    /** Durumu beklemeye alır. */
    public static void bekleniyor() {
        degistir(Kaynak.BEKLIYOR, null);
    }

    /** Doğrulama yapıldı ve başarılı – lisans bugün için geçerli. */
    public static void ibysDogrulandi() {
        degistir(Kaynak.IBYS, LocalDate.now());
    }

    /** Durumu kapalıya çeker. */
    public static void kapali() {
        degistir(Kaynak.KAPALI, null);
    }

    /** {@link #kokenKaydiIste(String)} sonucu. */
    public enum KokenSonucu {
        /** Menşe güvenilir → durum {@link Kaynak#KOKEN} olarak yazıldı. */
        KAYDEDILDI,
        /** Lisans bugün için zaten sağlanmıştı; dokunulmadı. */
        ZATEN_GECERLI,
        /** Menşe yok/okunamadı ya da güvenilen bir sonekle eşleşmedi. */
        ESLESMEDI,
        /** Durum {@link Kaynak#KAPALI}; üzerine yazılmaz. */
        DENETIM_KAPALI
    }

    /**
     * Güvenilen bir web arayüzünün "lisansı bugün için sağlanmış say" isteği. Menşenin ana makinesi
     * ayarlardaki güvenilen soneklerden biriyle eşleşirse durum {@link Kaynak#KOKEN} olur.
     *
     * @return isteğin sonucu
     */
    public static KokenSonucu kokenKaydiIste(String origin) {
        // The order of these checks matters: KAPALI is tested first, so even a trusted origin
        // cannot override it, and an existing valid status for today returns before any write or
        // listener call.
        if (kaynak == Kaynak.KAPALI) {
            return KokenSonucu.DENETIM_KAPALI;
        }
        if (bugunSaglandi()) {
            return KokenSonucu.ZATEN_GECERLI;
        }
        if (origin == null || origin.isBlank()) {
            return KokenSonucu.ESLESMEDI;
        }
        // Güvenilen sonekler çalışma zamanı ayarlarından gelir; ayar yoksa hiçbir menşe eşleşmez.
        List<String> sonekler = LicenseRuntime.current()
                .map(g -> g.settings().trustedOriginSuffixes())
                .orElse(List.of());

        final String host;
        try {
            host = URI.create(origin.trim()).getHost();
        } catch (IllegalArgumentException e) {
            return KokenSonucu.ESLESMEDI;
        }
        // The host is null for input such as "signer-portal.example" with no scheme, because the
        // whole string parses as a path.
        if (host == null) {
            return KokenSonucu.ESLESMEDI;
        }
        String kucuk = host.toLowerCase(Locale.ROOT);
        // With ".signer-portal.example", the hosts "a.signer-portal.example" and
        // "signer-portal.example" match, but "xsigner-portal.example" does not, because the dot is
        // part of the suffix.
        for (String sonek : sonekler) {
            // Nokta ile başlayan sonek hem alt alan adlarıyla hem noktasız haliyle eşleşir.
            boolean eslesti = sonek.startsWith(".")
                    ? kucuk.endsWith(sonek) || kucuk.equals(sonek.substring(1))
                    : kucuk.equals(sonek);
            if (eslesti) {
                degistir(Kaynak.KOKEN, LocalDate.now());
                LOG.log(System.Logger.Level.INFO, "webİSG lisans kaydı alındı (" + kucuk
                        + "); lisans bugün için sağlanmış sayılıyor.");
                return KokenSonucu.KAYDEDILDI;
            }
        }
        LOG.log(System.Logger.Level.INFO, "Lisans kayıt isteği güvenilen soneklerle eşleşmedi ("
                + kucuk + "); yok sayıldı.");
        return KokenSonucu.ESLESMEDI;
    }

    /** Durum ya da gün değiştiğinde çağrılacak dinleyiciyi ekler. Aynı durum yazımında tetiklenmez. */
    public static void dinle(Runnable dinleyici) {
        // Listeners are never removed, and adding the same Runnable twice makes it run twice.
        dinleyiciler.add(dinleyici);
    }

    /**
     * The two fields are written one after the other, so a concurrent reader may briefly see the
     * new kaynak with the old gun.
     */
    private static void degistir(Kaynak yeni, LocalDate yeniGun) {
        Kaynak eski = kaynak;
        LocalDate eskiGun = gun;
        kaynak = yeni;
        gun = yeniGun;
        // Durum aynı kalsa da gün değişimi dinleyicileri tetikler.
        if (eski != yeni || (yeniGun != null && !yeniGun.equals(eskiGun))) {
            for (Runnable d : dinleyiciler) {
                try {
                    d.run();
                } catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.WARNING, "Lisans durumu dinleyicisi hata verdi: " + e);
                }
            }
        }
    }
}
