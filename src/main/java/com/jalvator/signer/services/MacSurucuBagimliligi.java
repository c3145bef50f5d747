package com.jalvator.signer.services;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Akıllı kart sürücüsünün macOS'ta ihtiyaç duyduğu yerel kütüphaneleri,
 * PKCS#11 kütüphanesi Java tarafından yüklenmeden ÖNCE diskten yükler.
 * <p>
 * Bağımlılıklar {@code lib_lic} adlı bir klasörde aranır:
 * <ol>
 *   <li>sürücü dosyasının bulunduğu dizinin üst dizinindeki {@code lib_lic},</li>
 *   <li>sürücü dosyasının bulunduğu dizindeki {@code lib_lic},</li>
 *   <li>aynı ikisi sürücü yolunun kanonik biçimi için,</li>
 *   <li>{@code /usr/local/lib_lic}.</li>
 * </ol>
 * Diğer işletim sistemlerinde hiçbir şey yapılmaz.
 */
@Slf4j
final class MacSurucuBagimliligi {

    /** Sürücüden önce yüklenmesi gereken bağımlılık dosyaları. */
    private static final String[] BAGIMLILIKLAR = {
            "libasn1rt.dylib"
    };

    /** Her sürücü yolu için yalnızca bir kez denenir. */
    private static final Set<String> ISLENEN = ConcurrentHashMap.newKeySet();

    private MacSurucuBagimliligi() {
        // yardımcı sınıf
    }

    /**
     * macOS'ta çalışılıyorsa ve {@code surucuYolu} daha önce işlenmediyse, aday klasörlerde
     * bulunan ilk bağımlılık dosyasını {@code System.load} ile yükler. Yükleme hatası
     * yalnızca günlüğe yazılır; dosya bulunamazsa sessizce atlanır.
     */
    static void onYukle(String surucuYolu) {
        // A missing os.name falls back to empty and counts as not macOS.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            return;
        }
        // add fails for a path seen before, so each path is tried once per JVM, even when nothing
        // was found or loading failed. A null path throws, since ConcurrentHashMap keys cannot be
        // null.
        if (!ISLENEN.add(surucuYolu)) {
            return;
        }
        for (File klasor : adayKlasorler(new File(surucuYolu))) {
            boolean yuklendi = false;
            for (String ad : BAGIMLILIKLAR) {
                File dosya = new File(klasor, ad);
                if (!dosya.isFile()) {
                    continue;
                }
                try {
                    System.load(dosya.getAbsolutePath());
                    log.info("macOS sürücü bağımlılığı önceden yüklendi: {} (sürücü: {})",
                            dosya.getAbsolutePath(), surucuYolu);
                } catch (Throwable t) { // NOSONAR — yerel kütüphane yüklemesi Error fırlatabilir
                    log.warn("macOS sürücü bağımlılığı yüklenemedi: {} — {}",
                            dosya.getAbsolutePath(), t.toString());
                }
                // An existing file ends the search even if loading threw, and later folders are
                // not tried.
                yuklendi = true;
                break;
            }
            if (yuklendi) {
                return;
            }
        }
    }

    /**
     * Sürücü yolunun ve kanonik biçiminin dizinine ve üst dizinine göre {@code lib_lic}
     * klasörlerini, en sonda da {@code /usr/local/lib_lic} klasörünü sırayla döndürür.
     */
    private static Set<File> adayKlasorler(File surucu) {
        // Insertion order fixes the search order, and a duplicate collapses when the canonical
        // path equals the given one. Example: /opt/k/lib/drv.dylib gives /opt/k/lib_lic, then
        // /opt/k/lib/lib_lic, then /usr/local/lib_lic.
        Set<File> klasorler = new LinkedHashSet<>();
        File[] yollar = new File[]{surucu, null};
        try {
            yollar[1] = surucu.getCanonicalFile();
        } catch (Exception ignored) { /* kanonik yol olmadan devam edilir */ }
        for (File y : yollar) {
            // Slot 1 stays null if canonicalization failed. A bare file name has no parent and
            // adds no folder.
            if (y == null || y.getParentFile() == null) continue;
            File dizin = y.getParentFile();
            if (dizin.getParentFile() != null) {
                klasorler.add(new File(dizin.getParentFile(), "lib_lic"));
            }
            klasorler.add(new File(dizin, "lib_lic"));
        }
        klasorler.add(new File("/usr/local/lib_lic"));
        return klasorler;
    }
}
