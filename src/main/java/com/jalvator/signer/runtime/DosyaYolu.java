package com.jalvator.signer.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

/**
 * Dosya yolu bileşenlerinin başındaki ve sonundaki boşlukları temizler.
 *
 * <p>{@link #kirp} hem {@link Character#isWhitespace} boşluklarını hem de
 * bölünemez boşluğu (NBSP) soyar. Temizlenmiş yol ancak gerçekten mevcutsa
 * ya da aynı dosyayı gösteriyorsa kullanılır; aksi halde yol olduğu gibi döner.</p>
 */
public final class DosyaYolu {

    /** {@link Character#isWhitespace} tarafından boşluk sayılmayan NBSP. */
    private static final char BOLUNEMEZ_BOSLUK = '\u00a0';

    private DosyaYolu() {}

    /** Metnin başındaki ve sonundaki boşluk karakterlerini söker; null için null. */
    public static String kirp(final String metin) {
        if (metin == null) {
            return null;
        }
        int bas = 0;
        int son = metin.length();
        while (bas < son && bosluk(metin.charAt(bas))) {
            bas++;
        }
        while (son > bas && bosluk(metin.charAt(son - 1))) {
            son--;
        }
        return metin.substring(bas, son);
    }

    private static boolean bosluk(final char c) {
        return Character.isWhitespace(c) || c == BOLUNEMEZ_BOSLUK;
    }

    /**
     * Açılacak dosyanın yolu: bileşenleri kırpılmış hâli ya da aday.
     *
     * @return null aday için null.
     */
    public static File acilacak(final File aday) {
        // secim runs first; the NIO fallback then applies only to the path it chose.
        return nioAcilabilir(secim(aday));
    }

    /**
     * Yol NIO'da ayrıştırılamıyorsa, boşluktan ibaret bileşenleri de atılmış
     * hâlini dener; o hâl ayrıştırılabilir ve mevcutsa onu döner.
     */
    private static File nioAcilabilir(final File secilen) {
        if (secilen == null || ayristirilabilir(secilen)) {
            return secilen;
        }
        final File sikice = bosluktanIbaretParcalarAtilmis(secilen);
        if (sikice != null && ayristirilabilir(sikice) && sikice.exists()) {
            return sikice;
        }
        return secilen;
    }

    private static boolean ayristirilabilir(final File dosya) {
        try {
            dosya.toPath();
            return true;
        } catch (final InvalidPathException hayir) {
            return false;
        }
    }

    /**
     * Her bileşeni kırpar; boşluktan ibaret bileşenler boş kalır.
     *
     * @return değişiklik yoksa null.
     */
    private static File bosluktanIbaretParcalarAtilmis(final File aday) {
        final String yol = aday.getPath();
        final StringBuilder yeni = new StringBuilder(yol.length());
        boolean temizlendi = false;
        int i = 0;
        // Using <= also processes the empty component after a trailing separator. Both
        // File.separatorChar and '/' count as separators, and each separator is copied back
        // unchanged.
        while (i <= yol.length()) {
            int ayrac = i;
            while (ayrac < yol.length()
                    && yol.charAt(ayrac) != File.separatorChar
                    && yol.charAt(ayrac) != '/') {
                ayrac++;
            }
            final String parca = yol.substring(i, ayrac);
            final String temiz = kirp(parca);
            if (!parca.equals(temiz)) {
                temizlendi = true;
            }
            yeni.append(temiz);
            if (ayrac < yol.length()) {
                yeni.append(yol.charAt(ayrac));
            }
            i = ayrac + 1;
        }
        return temizlendi ? new File(yeni.toString()) : null;
    }

    /**
     * Aday ile kırpılmış hâli arasında seçer: kırpılmış hâl mevcut değilse
     * aday; aday mevcut değilse kırpılmış hâl; ikisi de mevcutsa yalnız aynı
     * dosyayı gösteriyorlarsa kırpılmış hâl.
     */
    private static File secim(final File aday) {
        if (aday == null) {
            return null;
        }
        final File kirpilmis = kirpilmisHali(aday);
        if (kirpilmis == null) {
            return aday;
        }
        // A trimmed path is used only when it exists, so a name that really has edge spaces is
        // left alone.
        if (!kirpilmis.exists()) {
            return aday;
        }
        if (!aday.exists()) {
            return kirpilmis;
        }
        try {
            // Both exist but point to different files, so the path as given wins.
            if (!Files.isSameFile(aday.toPath(), kirpilmis.toPath())) {
                return aday;
            }
            return kirpilmis;
        } catch (final InvalidPathException e) {
            return kirpilmis;
        } catch (final IOException e) {
            return aday;
        }
    }

    /**
     * Bileşenleri kırpılmış yol; boşluktan ibaret bileşenler olduğu gibi kalır.
     *
     * @return değişiklik yoksa null.
     */
    private static File kirpilmisHali(final File aday) {
        final String yol = aday.getPath();
        final StringBuilder yeni = new StringBuilder(yol.length());
        boolean degisti = false;
        int i = 0;
        while (i <= yol.length()) {
            int ayrac = i;
            while (ayrac < yol.length()
                    && yol.charAt(ayrac) != File.separatorChar
                    && yol.charAt(ayrac) != '/') {
                ayrac++;
            }
            final String parca = yol.substring(i, ayrac);
            final String temiz = kirp(parca);
            // Whitespace-only components are kept as they are, so "a/ /b" is not turned into
            // "a//b". Only bosluktanIbaretParcalarAtilmis empties them.
            if (parca.equals(temiz) || temiz.isEmpty()) {
                yeni.append(parca);
            } else {
                degisti = true;
                yeni.append(temiz);
            }
            if (ayrac < yol.length()) {
                yeni.append(yol.charAt(ayrac));
            }
            i = ayrac + 1;
        }
        return degisti ? new File(yeni.toString()) : null;
    }

    /**
     * Yazılacak dosyanın yolu: kırpılmış hâlin adı boş değilse o, değilse aday.
     *
     * @return null aday için null.
     */
    public static File yazilacak(final File aday) {
        if (aday == null) {
            return null;
        }
        final File kirpilmis = kirpilmisHali(aday);
        if (kirpilmis == null) {
            return aday;
        }
        // Unlike acilacak, existence is not checked, since a file about to be written need not
        // exist yet.
        return kirpilmis.getName().isEmpty() ? aday : kirpilmis;
    }
}
