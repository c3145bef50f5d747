package com.jalvator.signer.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Eski ayar klasöründeki dosyaları yeni klasöre kopyalar.
 *
 * <p>Yalnız düzenli dosyalar kopyalanır; çalışma sırasında üretilen dosyalar
 * atlanır, yeni klasörde zaten bulunan dosyaların üzerine yazılmaz ve eski
 * klasöre dokunulmaz.</p>
 */
@Slf4j
public final class AyarKlasoruGocu {

    private AyarKlasoruGocu() {}

    /** Çalışma sırasında yeniden üretilen, taşınmayacak dosyalar. */
    private static boolean uretilebilir(String ad) {
        // This covers the lock files from AcilisKilidi, which are named "acilis-" + key + ".lock".
        // Such files are recreated at runtime, so copying them would only carry stale state.
        return ad.startsWith("runtime-") || ad.endsWith(".lock");
    }

    /** Açılışta bir kez; eski klasör yoksa yalnız bir dizin varlık denetimidir. */
    public static void calistir() {
        // Her şey sarılı: göçteki beklenmedik bir hata açılışı durdurmasın.
        try {
            calistir(RuntimeDescriptorStore.legacyDirectory(), RuntimeDescriptorStore.defaultDirectory());
        } catch (Throwable t) {
            log.error("AYAR GÖÇÜ — beklenmedik hata, atlanıyor: {}", t.toString(), t);
        }
    }

    /** Verilen iki klasör arasında göçü yapar. */
    static void calistir(Path eski, Path yeni) {
        // With the same folder, every file would already count as existing, so there is nothing to
        // do.
        if (eski.equals(yeni)) {
            return;
        }
        if (!Files.isDirectory(eski)) {
            log.debug("AYAR GÖÇÜ — eski klasör yok, yapılacak bir şey yok: {}", eski);
            return;
        }
        try {
            Files.createDirectories(yeni);
        } catch (IOException e) {
            log.error("AYAR GÖÇÜ — yeni klasör oluşturulamadı ({}): {} → lisans ve ZDK ayarları yeniden istenebilir.",
                    yeni, e.toString());
            return;
        }
        List<String> kopyalanan = new ArrayList<>();
        List<String> atlanan = new ArrayList<>();   // yeni klasörde zaten var
        List<String> basarisiz = new ArrayList<>();
        // Only the top level is read. Subfolders fail the isRegularFile check below, so their
        // contents are never migrated.
        try (Stream<Path> icerik = Files.list(eski)) {
            for (Path kaynak : icerik.toList()) {
                String ad = kaynak.getFileName().toString();
                if (!Files.isRegularFile(kaynak) || uretilebilir(ad)) {
                    continue;
                }
                Path hedef = yeni.resolve(ad);
                // Copying without REPLACE_EXISTING also fails if the target appears after this
                // check; that case ends up in basarisiz rather than overwriting.
                if (Files.exists(hedef)) {
                    // Yeni klasördeki dosyanın üzerine yazılmaz.
                    atlanan.add(ad);
                    uyarEskisiYeniyse(kaynak, hedef, ad);
                    continue;
                }
                try {
                    // COPY_ATTRIBUTES keeps the modification time. On later runs,
                    // uyarEskisiYeniyse then warns only if the old copy was edited after the
                    // migration.
                    Files.copy(kaynak, hedef, StandardCopyOption.COPY_ATTRIBUTES);
                    kopyalanan.add(ad);
                } catch (IOException e) {
                    // Tek dosya kopyalanamasa da kalanlarla devam edilir.
                    basarisiz.add(ad + " (" + e.getMessage() + ")");
                }
            }
        } catch (IOException e) {
            // Files already copied before the read failure stay in the new folder.
            log.error("AYAR GÖÇÜ — eski klasör okunamadı ({}): {}", eski, e.toString());
            return;
        }
        // When everything already exists, only a debug line is written, so repeated startups stay
        // quiet.
        if (kopyalanan.isEmpty() && basarisiz.isEmpty()) {
            log.debug("AYAR GÖÇÜ — taşınacak yeni dosya yok ({} zaten mevcut).",
                    atlanan.size());
            return;
        }
        log.info("AYAR GÖÇÜ — {} → {} · kopyalanan: {} · zaten vardı: {}",
                eski, yeni,
                kopyalanan.isEmpty() ? "yok" : String.join(", ", kopyalanan),
                atlanan.isEmpty() ? "yok" : String.join(", ", atlanan));
        if (!basarisiz.isEmpty()) {
            log.error("AYAR GÖÇÜ — KOPYALANAMADI: {} → bu ayarlar yeniden istenebilir.",
                    String.join(", ", basarisiz));
        }
    }

    /** İki klasörde de bulunan dosyanın eski kopyası daha yeniyse uyarır. */
    private static void uyarEskisiYeniyse(Path eski, Path yeni, String ad) {
        try {
            if (Files.getLastModifiedTime(eski).compareTo(Files.getLastModifiedTime(yeni)) > 0) {
                log.warn("AYAR GÖÇÜ — '{}' eski klasörde DAHA YENİ. Göçten sonra eski bir sürüm çalıştırılıp "
                        + "ayar değiştirilmiş olabilir; buradaki kopya kullanılıyor.", ad);
            }
        } catch (IOException saatOkunamadi) {
            // Karşılaştırılamıyorsa uyarı atlanır.
        }
    }
}
