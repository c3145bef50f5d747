/*
 * Points an existing Windows Startup-folder shortcut either straight at this install's javaw with
 * the running JVM's arguments, or back at the updater executable, by running an embedded
 * PowerShell script. duzenle checks the platform and the install folder, collects the javaw path,
 * jar, arguments and updater path, and hands them as environment variables to calistir. calistir
 * launches PowerShell with the Base64-encoded script, waits for it, and returns the first output
 * line that starts with a status token. duzenle then only logs according to that token; all
 * failures end up as a warning, not an exception.
 */
package com.jalvator.signer.runtime;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Windows Başlangıç klasöründeki uygulama kısayolunu düzenler.
 *
 * <p>Kısayol, hedefi güncelleyici ya da bu kurulumun {@code javaw.exe}'si
 * olan {@code .lnk} dosyasıdır. Doğrudan kipte kısayol ajanı {@code javaw}
 * ile açacak biçimde yeniden yazılır; aksi halde yeniden güncelleyiciye
 * bağlanır. Yalnız Başlangıç klasörüne dokunulur.</p>
 */
@Slf4j
public final class BaslangicKisayolu {

    /**
     * PowerShell gövdesi. Dosyadan çalıştırılmaz; UTF-16LE olarak kodlanıp
     * {@code -EncodedCommand} ile verilir, değerler ortam değişkenleriyle geçer.
     */
    private static final String BETIK = String.join("\n",
            "$ErrorActionPreference = 'Stop'; $ProgressPreference = 'SilentlyContinue'",
            "$sh = New-Object -ComObject WScript.Shell",
            "$dir = if ($env:MS_BASLANGIC) { $env:MS_BASLANGIC } else { [Environment]::GetFolderPath('Startup') }",
            "$bulunan = $null",
            "foreach ($f in Get-ChildItem -LiteralPath $dir -Filter '*.lnk' -Force) {",
            "  $l = $sh.CreateShortcut($f.FullName); $t = $l.TargetPath",
            "  if (-not $t) { continue }",
            "  $ad = [IO.Path]::GetFileName($t)",
            "  if ($ad -ieq $env:MS_GUNCELLEYICI_ADI -or $t -ieq $env:MS_JAVAW -or ($ad -ieq 'javaw.exe' -and $l.WorkingDirectory -ieq $env:MS_KLASOR)) { $bulunan = $f; break }",
            "}",
            "if (-not $bulunan) { 'YOK'; exit 0 }",
            "$l = $sh.CreateShortcut($bulunan.FullName)",
            "if ($env:MS_MOD -eq 'dogrudan') {",
            "  if ($l.TargetPath -ieq $env:MS_JAVAW -and $l.Arguments -ceq $env:MS_ARGS -and $l.WorkingDirectory -ieq $env:MS_KLASOR) { 'AYNI|' + $bulunan.Name; exit 0 }",
            "  $eski = $l.TargetPath",
            "  if ($env:MS_GUNCELLEYICI) { $l.IconLocation = $env:MS_GUNCELLEYICI + ',0' }",
            "  elseif ([IO.Path]::GetFileName($eski) -ieq $env:MS_GUNCELLEYICI_ADI) { $l.IconLocation = $eski + ',0' }",
            "  $l.TargetPath = $env:MS_JAVAW; $l.Arguments = $env:MS_ARGS; $l.WorkingDirectory = $env:MS_KLASOR",
            "  $l.Save()",
            "  'YAZILDI|' + $bulunan.Name + '|' + $eski",
            "} else {",
            "  if ([IO.Path]::GetFileName($l.TargetPath) -ieq $env:MS_GUNCELLEYICI_ADI) { 'AYNI|' + $bulunan.Name; exit 0 }",
            "  if (-not $env:MS_GUNCELLEYICI) { 'GUNCELLEYICI_YOK|' + $bulunan.Name; exit 0 }",
            "  $l.TargetPath = $env:MS_GUNCELLEYICI; $l.Arguments = ''",
            "  $l.WorkingDirectory = [IO.Path]::GetDirectoryName($env:MS_GUNCELLEYICI)",
            "  $l.IconLocation = $env:MS_GUNCELLEYICI + ',0'",
            "  $l.Save()",
            "  'GERI_ALINDI|' + $bulunan.Name",
            "}"
    );

    private BaslangicKisayolu() {}

    /**
     * @param dogrudan true ise kısayol ajanı {@code javaw} ile doğrudan açar;
     *     false ise kısayol yeniden güncelleyiciye bağlanır.
     */
    public static void duzenle(boolean dogrudan) {
        // The script depends on the WScript.Shell COM object, so on any other platform the method
        // does nothing.
        if (Platform.current() != Platform.WINDOWS) {
            return;
        }
        try {
            // The working directory is treated as the install folder; it is also passed as
            // MS_KLASOR, where the script uses it to recognise a javaw shortcut by its
            // WorkingDirectory.
            Path klasor = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath();
            // installed.json yoksa bu bir güncelleyici kurulumu değildir; dokunulmaz.
            if (!Files.isRegularFile(klasor.resolve("installed.json"))) {
                log.debug("Başlangıç kısayolu: installed.json yok ({}); güncelleyici kurulumu değil, atlanıyor.", klasor);
                return;
            }
            // Uses the running JVM's own javaw, so the rewritten shortcut starts the same runtime.
            Path javaw = Paths.get(System.getProperty("java.home"), "bin", "javaw.exe");
            String jar = calisanJar();
            // Only direct mode needs javaw and the jar (resolved against the install folder) to
            // exist; reverting to the updater skips this check.
            if (dogrudan && (!Files.isRegularFile(javaw) || jar == null || !Files.isRegularFile(klasor.resolve(jar)))) {
                log.info("Başlangıç kısayolu düzeltilmedi: javaw ({}) ya da jar ({}) bulunamadı.", javaw, jar);
                return;
            }
            // An empty string means no updater was found; the script treats it as false and
            // reports GUNCELLEYICI_YOK when reverting, and in direct mode keeps the old target as
            // the icon if that target was the updater.
            String guncelleyici = GuncelleyiciBaslatici.bul().map(Path::toString).orElse("");
            // Map.of rejects null values, so every entry must be a non-null string; an empty
            // MS_BASLANGIC makes the script ask Windows for the Startup folder.
            String sonuc = calistir(Map.of(
                    "MS_BASLANGIC", System.getProperty("app.startup.testFolder", ""),
                    "MS_MOD", dogrudan ? "dogrudan" : "guncelleyici",
                    "MS_JAVAW", javaw.toString(),
                    "MS_ARGS", dogrudan ? argumanlar(jar) : "",
                    "MS_KLASOR", klasor.toString(),
                    "MS_GUNCELLEYICI", guncelleyici,
                    "MS_GUNCELLEYICI_ADI", "jalvator_signer.exe"));
            // ZAMAN_ASIMI, GUNCELLEYICI_YOK and any unrecognised output fall through to the last
            // branch.
            if (sonuc.startsWith("YAZILDI")) {
                log.info("Başlangıç kısayolu artık ajanı doğrudan açıyor (güncelleyici beklenmeyecek): {}", sonuc);
            } else if (sonuc.startsWith("GERI_ALINDI")) {
                log.info("Başlangıç kısayolu yeniden güncelleyiciyi açıyor (app.startup.directLaunch=false): {}", sonuc);
            } else if (sonuc.startsWith("YOK")) {
                log.info("Başlangıç klasöründe Nolvaris kısayolu yok; Windows açılışında otomatik başlatma kapalı.");
            } else if (sonuc.startsWith("AYNI")) {
                log.debug("Başlangıç kısayolu zaten istenen biçimde: {}", sonuc);
            } else {
                log.info("Başlangıç kısayolu değiştirilmedi: {}", sonuc);
            }
        } catch (Exception e) {
            // Kısayol düzenlenemese de ajan çalışmaya devam eder.
            log.warn("Başlangıç kısayolu düzenlenemedi: {}", e.toString());
        }
    }

    /**
     * Çalışan ajanın jar'ı: {@code sun.java.command}'ın ilk belirteci
     * {@code .jar} ile bitiyorsa o, aksi halde null.
     */
    private static String calisanJar() {
        String komut = System.getProperty("sun.java.command", "").trim();
        if (komut.isEmpty()) {
            return null;
        }
        // For example, "agent.jar --tepsi" gives "agent.jar", while a main-class launch such as
        // "com.x.Main" gives null; the command is split at any whitespace.
        String ilk = komut.split("\\s+")[0];
        return ilk.toLowerCase(Locale.ROOT).endsWith(".jar") ? ilk : null;
    }

    /**
     * Doğrudan açılışın argümanları: çalışan sanal makinenin argümanları,
     * ardından {@code -jar <jar> --tepsi}.
     */
    static String argumanlar(String jar) {
        List<String> parca = new ArrayList<>();
        for (String arguman : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Debugger agents are dropped so they do not end up in the saved shortcut.
            if (arguman.startsWith("-agentlib:") || arguman.startsWith("-javaagent:")
                    || arguman.startsWith("-Xrunjdwp")) {
                // Ayıklama ajanları kalıcı kısayola yazılmaz.
                continue;
            }
            parca.add(tirnakla(arguman));
        }
        parca.add("-jar");
        parca.add(tirnakla(jar));
        parca.add("--tepsi");
        // For example, input arguments [-Xmx256m, -Dx=a b] with jar agent.jar give: -Xmx256m
        // "-Dx=a b" -jar agent.jar --tepsi
        return String.join(" ", parca);
    }

    private static String tirnakla(String s) {
        // Quotes only when a space or tab is present and backslash-escapes inner quotes, so a "b
        // becomes "a \"b".
        return s.contains(" ") || s.contains("\t") ? "\"" + s.replace("\"", "\\\"") + "\"" : s;
    }

    private static String calistir(Map<String, String> ortam) throws Exception {
        // -EncodedCommand expects Base64 of UTF-16LE bytes, which avoids quoting the multi-line
        // script on the command line.
        String kodlu = Base64.getEncoder().encodeToString(BETIK.getBytes(StandardCharsets.UTF_16LE));
        ProcessBuilder pb = new ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", kodlu)
                .redirectErrorStream(true);
        // Values travel as environment variables, so paths and arguments never have to be escaped
        // into the script text.
        pb.environment().putAll(ortam);
        Process p = pb.start();
        // Closing stdin keeps PowerShell from waiting for input.
        p.getOutputStream().close();
        byte[] cikti;
        // The merged stdout and stderr are drained before waiting, so the child cannot block on a
        // full pipe.
        try (InputStream is = p.getInputStream()) {
            cikti = is.readAllBytes();
        }
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return "ZAMAN_ASIMI";
        }
        String metin = new String(cikti, Charset.defaultCharset()).trim();
        // With ErrorActionPreference set to Stop, a script error ends with a nonzero exit; the
        // exception is caught and logged by duzenle.
        if (p.exitValue() != 0) {
            throw new IllegalStateException("powershell çıkış " + p.exitValue() + ": " + metin);
        }
        // Sonuç, satır başındaki durum belirtecinden okunur.
        for (String satir : metin.split("\\R")) {
            String s = satir.trim();
            // The token must start the line and end at a word boundary; for example,
            // "YAZILDI|Agent.lnk|C:\old.exe" matches. If no line matches, the whole output is
            // returned.
            if (s.matches("^(YAZILDI|AYNI|YOK|GERI_ALINDI|GUNCELLEYICI_YOK)\\b.*")) {
                return s;
            }
        }
        return metin;
    }
}
