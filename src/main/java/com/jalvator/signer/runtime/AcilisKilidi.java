package com.jalvator.signer.runtime;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Aynı oturum için ikinci bir açılışı engelleyen dosya kilidi.
 *
 * <p>Kilit alındıktan sonra süreç boyunca tutulur; kanal kapatılmaz, kilit
 * ancak süreç bittiğinde serbest kalır.</p>
 */
public final class AcilisKilidi {

    private static final System.Logger LOG = System.getLogger(AcilisKilidi.class.getName());

    static final String DOSYA_ON_EKI = "acilis-";

    /** Kilidin geçerli kalması için açık tutulan kanal. */
    private static FileChannel kanal;
    private static FileLock kilit;

    private AcilisKilidi() {}

    /** {@link #dene} sonucu. */
    public enum Durum {
        /** Bu süreç kilidi şimdi aldı ya da zaten tutuyordu. */
        ALINDI,
        /** Kilit başka bir süreçte. */
        BASKA_SUREC_TUTUYOR,
        /** Kilit dosyası açılamadı ya da kilitlenemedi. */
        KULLANILAMIYOR
    }

    /** Oturum anahtarına göre kilit dosyasının yolu. */
    public static Path dosyaFor(Path dizin, String sessionKey) {
        return dizin.resolve(DOSYA_ON_EKI + SessionKey.sanitizeForFileName(sessionKey) + ".lock");
    }

    /**
     * Dosyayı açıp kilidi almayı dener. Alınırsa kilit süreç boyunca tutulur;
     * bu süreç zaten tutuyorsa yeniden denemeden {@link Durum#ALINDI} döner.
     */
    public static synchronized Durum dene(Path dosya) {
        // If the lock is still valid, this process already holds it. Returning early also avoids
        // opening a second channel on the same file, whose tryLock would throw
        // OverlappingFileLockException inside this JVM.
        if (kilit != null && kilit.isValid()) {
            return Durum.ALINDI;
        }
        FileChannel ch = null;
        try {
            // A path with no parent makes this call throw; the RuntimeException branch below turns
            // that into KULLANILAMIYOR.
            Files.createDirectories(dosya.getParent());
            ch = FileChannel.open(dosya, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock kilitAdayi;
            try {
                kilitAdayi = ch.tryLock();
            } catch (OverlappingFileLockException e) {
                // Dosya bu sanal makinede zaten başka bir kanalla kilitli.
                kilitAdayi = null;
            }
            if (kilitAdayi == null) {
                // No lock was taken through this channel, so it is closed at once to avoid leaking
                // a handle.
                ch.close();
                return Durum.BASKA_SUREC_TUTUYOR;
            }
            // Kept in static fields and never closed, so the lock stays held until the process
            // exits.
            kanal = ch;
            kilit = kilitAdayi;
            return Durum.ALINDI;
        } catch (IOException | RuntimeException e) {
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException kapatilamadi) {
                }
            }
            LOG.log(System.Logger.Level.WARNING,
                    "Açılış kilidi alınamadı (" + dosya + "): " + e
                    + " — tekil kopya kararı yalnız keşif dosyasına kalıyor.");
            return Durum.KULLANILAMIYOR;
        }
    }
}
