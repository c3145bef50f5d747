/*
 * Signs a list of PDFs with one card login. Each file is read whole, signed by PadesService and
 * written back over itself, and progress is reported after every file. Failures are classified by
 * durdurmaSebebi: errors that would repeat on every file stop the loop, and any others only mark
 * that file. Logout always runs. The Result and Progress records, and the static helpers ilerleme
 * and kokMesaj, are also used by BatchUnsignService.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfEntry;
import com.jalvator.signer.runtime.ImzaHatasi;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Toplu PAdES imzalama: bir kez kart girişi, her PDF imzalanıp YERİNE yazılır, her dosyadan sonra
 * ilerleme bildirilir; her dosyada yinelenecek bir hatada (PIN, kart, ZDK) erken durulur. Hiç
 * istisna fırlatmaz; sonuç {@link Result} ve girdilerin sonuç metinleriyle döner.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BatchSignService {

    private final ESignatureService signatureService;
    private final PadesService padesService;

    /** Toplu işlemin özeti (imzalama ve geri alma ortak). */
    public record Result(int total, int ok, int failed, int skipped, long elapsedMillis,
                         boolean cancelled, String stopReason) {
        public boolean stoppedEarly() {
            return cancelled || stopReason != null;
        }
    }

    /** Her dosyadan sonra bildirilen ilerleme. */
    public record Progress(int done, int total, int ok, int failed, int skipped,
                           long elapsedMillis, long etaMillis, String currentFile) {}

    /**
     * Estimates the remaining time from the average so far using integer division: 2000 ms for 4
     * of 10 files gives 500 ms per file × 6 = 3000 ms. With done == 0 the estimate is 0, which
     * avoids dividing by zero.
     */
    static Progress ilerleme(int total, int ok, int failed, int skipped, long baslangic, String dosya) {
        int done = ok + failed + skipped;
        long gecen = System.currentTimeMillis() - baslangic;
        return new Progress(done, total, ok, failed, skipped, gecen,
                done == 0 ? 0 : gecen / done * (total - done), dosya);
    }

    /**
     * The caller's pin array is always zero-filled after the login attempt, so it cannot be
     * reused. cancelled is checked only before each file, so a file that has already started is
     * finished.
     */
    public Result run(List<PdfEntry> entries, String terminal, char[] pin,
                      boolean timestamp, boolean ltv, boolean skipSignedByMe,
                      Consumer<Progress> onProgress, BooleanSupplier cancelled) {
        long baslangic = System.currentTimeMillis();
        int total = entries.size(), ok = 0, failed = 0, skipped = 0;
        boolean iptal = false;
        String durmaSebebi = null;
        try {
            String sahip;
            try {
                // If login fails, run returns at once with zero counts and a stop reason, and the
                // outer finally still calls logout on this path.
                CertificateModel kart = signatureService.login(terminal, pin);
                sahip = kart.getName();
            } catch (Exception e) {
                log.warn("Toplu imza: kart girişi başarısız: {}", e.getMessage());
                return new Result(total, 0, 0, 0, System.currentTimeMillis() - baslangic, false,
                        "Kart girişi başarısız: " + e.getMessage());
            } finally {
                // Wiping happens whether login succeeds or fails and before any file is signed;
                // signPades gets only the terminal, not the PIN.
                if (pin != null) Arrays.fill(pin, '\0');
            }
            for (PdfEntry e : entries) {
                if (cancelled.getAsBoolean()) {
                    iptal = true;
                    break;
                }
                // sahip is the name from the card certificate, so only files that this card's
                // owner has already signed are skipped.
                if (skipSignedByMe && e.signedBy(sahip)) {
                    skipped++;
                    e.setResult("zaten imzalı");
                } else {
                    try {
                        // The signed bytes replace the original at the same path, and no copy is
                        // kept.
                        byte[] imzali = padesService.signPades(Files.readAllBytes(e.getPath()), terminal, timestamp, ltv);
                        Files.write(e.getPath(), imzali);
                        ok++;
                        e.setResult("imzalandı");
                    } catch (Exception ex) {
                        failed++;
                        e.setResult("HATA: " + kokMesaj(ex));
                        // A failure that will not repeat leaves durmaSebebi null and the loop goes
                        // on; a failure that will repeat breaks the loop below, after that file's
                        // progress is reported.
                        durmaSebebi = durdurmaSebebi(ex);
                        log.warn("Toplu imza: {} imzalanamadı: {}", e.getRelativePath(), kokMesaj(ex));
                    }
                }
                // Progress is sent for every file, including skipped and failed ones, before the
                // stop check, so the listener always sees the file that caused the stop.
                onProgress.accept(ilerleme(total, ok, failed, skipped, baslangic, e.getRelativePath()));
                if (durmaSebebi != null) break;
            }
        } catch (RuntimeException e) {
            log.error("Toplu imza beklenmedik hata", e);
            durmaSebebi = "Beklenmedik hata: " + kokMesaj(e);
        } finally {
            signatureService.logout(terminal);
        }
        // When the run stops early, ok + failed + skipped can be less than total.
        return new Result(total, ok, failed, skipped, System.currentTimeMillis() - baslangic, iptal, durmaSebebi);
    }

    /** Her dosyada yineleneceği için işi durduran hatalar (kart/PIN, oturum, ZDK yok); değilse null. */
    static String durdurmaSebebi(Throwable e) {
        // Walks the cause chain from the outermost exception; the first ImzaHatasi or
        // IllegalStateException at any depth gives its own message as the reason. String.valueOf
        // turns a null message into "null", so the text checks never fail on it.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = String.valueOf(t.getMessage());
            if (t instanceof ImzaHatasi || t instanceof IllegalStateException) return m;
            if (m.contains("CKR_DEVICE") || m.contains("CKR_TOKEN") || m.contains("CKR_SESSION")
                    || m.contains("CKR_PIN") || m.contains("CKR_USER_NOT_LOGGED_IN")
                    || m.startsWith("Terminal oturumu aktif değil")) {
                return "Kart erişimi kesildi: " + m;
            }
        }
        return null;
    }

    /**
     * Follows causes down to the deepest one and stops on a self-cause. When that exception has no
     * message, the class name is used, so a bare NullPointerException gives
     * "NullPointerException".
     */
    static String kokMesaj(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
