package com.jalvator.signer.runtime;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Güncelleyiciyi bulur ve bu süreç kapanınca çalıştırılmasını planlar.
 * Yol kurulum kaydından (Inno AppId, HKCU Uninstall anahtarındaki
 * InstallLocation) okunur; bulunamazsa %LOCALAPPDATA% altındaki varsayılan
 * kurulum dizini denenir.
 *
 * Yeniden başlatma: gizli bir PowerShell süreci bu JVM'in kapanmasını bekler,
 * ardından güncelleyiciyi {@code --guncelle} ile başlatır.
 */
@Slf4j
public final class GuncelleyiciBaslatici {

    /** Inno Setup kaldırma kaydının anahtar adı (AppId + _is1). */
    private static final String INNO_APP_ID = "{7B3F1C42-9E6D-4A17-B0C8-2D5E8F41A9C3}_is1";

    /**
     * Under HKCU, so only a per-user install of the current user is found.
     */
    private static final String KAYIT_YOLU =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + INNO_APP_ID;

    static final String GUNCELLEYICI_ADI = "jalvator_signer.exe";

    /** Güncelleyiciye verilen komut satırı bayrağı. */
    public static final String GUNCELLE_BAYRAGI = "--guncelle";

    private GuncelleyiciBaslatici() {
    }

    /**
     * Güncelleyicinin yolunu bul. Sıra: kurulum kaydı, sonra varsayılan
     * kurulum konumu. Hiçbiri yoksa boş döner.
     */
    public static Optional<Path> bul() {
        // 1) Kurulum kaydındaki InstallLocation.
        Optional<Path> kayittan = kayitDefterindenOku()
                .map(dizin -> Paths.get(dizin, GUNCELLEYICI_ADI))
                .filter(Files::isRegularFile);
        if (kayittan.isPresent()) {
            return kayittan;
        }
        // 2) Varsayılan kurulum konumu.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            // The fallback is %LOCALAPPDATA%\Meditek\e-Imza\ plus the executable name.
            Path varsayilan = Paths.get(localAppData, "Jalvator", "e-Imza", GUNCELLEYICI_ADI);
            if (Files.isRegularFile(varsayilan)) {
                log.debug("Güncelleyici varsayılan yolda bulundu: {}", varsayilan);
                return Optional.of(varsayilan);
            }
        }
        return Optional.empty();
    }

    /**
     * Bu süreç kapanınca güncelleyicinin {@code --guncelle} ile çalışmasını
     * planlar. Yalnızca Windows'ta çalışır; diğer platformlarda false döner.
     */
    public static boolean yenidenBaslatmayiKur() {
        if (Platform.current() != Platform.WINDOWS) {
            log.info("Kendiliğinden yeniden başlatma yalnız Windows'ta desteklenir; atlanıyor.");
            return false;
        }
        Optional<Path> guncelleyici = bul();
        if (guncelleyici.isEmpty()) {
            log.warn("Güncelleyici bulunamadı ({} ve varsayılan yol denendi); kendiliğinden yeniden başlatma yapılamıyor.",
                    KAYIT_YOLU);
            return false;
        }

        // PowerShell waits on this JVM's pid. With SilentlyContinue, an already exited process
        // means the updater starts at once.
        long pid = ProcessHandle.current().pid();
        String yol = guncelleyici.get().toString();
        // PowerShell tek tırnaklı dizgede ' karakteri '' ile kaçırılır.
        // Çıktı NUL'a yönlendirilir.
        String kacirilmisYol = yol.replace("'", "''");
        String komut = "Wait-Process -Id " + pid + " -ErrorAction SilentlyContinue; "
                + "Start-Process -FilePath '" + kacirilmisYol + "' -ArgumentList '" + GUNCELLE_BAYRAGI + "'";
        List<String> satir = List.of(
                "powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command", komut);
        try {
            // The child is not waited on; it must outlive this JVM. True means PowerShell started,
            // not that the updater ran.
            new ProcessBuilder(satir)
                    .redirectOutput(ProcessBuilder.Redirect.to(new File(devNull())))
                    .redirectErrorStream(true)
                    .start();
            log.info("Yeniden başlatma kuruldu: ajan (pid {}) kapanınca {} çalıştırılacak.", pid, yol);
            return true;
        } catch (Exception e) {
            log.error("Yeniden başlatma kurulamadı: {}", e.toString());
            return false;
        }
    }

    private static String devNull() {
        return "NUL";
    }

    private static Optional<String> kayitDefterindenOku() {
        if (Platform.current() != Platform.WINDOWS) {
            return Optional.empty();
        }
        try {
            Process p = new ProcessBuilder("reg", "query", KAYIT_YOLU, "/v", "InstallLocation")
                    .redirectErrorStream(true)
                    .start();
            // Çıktı önce tamamen okunur, sonra sürecin bitmesi beklenir.
            String cikti;
            // The output is drained before waiting so a full pipe cannot block reg.
            try (InputStream is = p.getInputStream()) {
                // Decoded with the platform default charset.
                cikti = new String(is.readAllBytes());
            }
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                log.warn("reg query yanıt vermedi; kurulum dizini okunamadı.");
                return Optional.empty();
            }
            if (p.exitValue() != 0) {
                log.debug("Kaldırma kaydı bulunamadı (çıkış {}); varsayılan yol denenecek.", p.exitValue());
                return Optional.empty();
            }
            for (String satir : cikti.split("\\R")) {
                // A matching line looks like "InstallLocation    REG_SZ    C:\dir"; the text after
                // REG_SZ, trimmed, is the directory.
                int i = satir.indexOf("REG_SZ");
                if (i >= 0 && satir.contains("InstallLocation")) {
                    String deger = satir.substring(i + "REG_SZ".length()).trim();
                    if (!deger.isEmpty()) {
                        return Optional.of(deger);
                    }
                }
            }
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            log.debug("Kayıt defteri okunamadı: {}", e.toString());
            return Optional.empty();
        }
    }
}
