package com.jalvator.signer.runtime;

import com.jalvator.signer.ui.MainFrame;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Arka plan yoklayıcısı: güncelleme bilgisini (version.json) indirir, installed.json'daki
 * özetlerle karşılaştırır. Yeni sürüm varsa iki aşamalı çalışır:
 *
 * 1) UYARI: arayüze bekleyen güncelleme bildirilir. İlk yoklamada, açılıştan beri hiç iş
 * yapılmamışsa ve pencere tepsideyse beklemeden kurulur.
 * 2) KENDİLİĞİNDEN KURULUM: bekleyen güncelleme bir tur daha yerinde
 * durursa ve {@link #kendiliginden} açıksa, gözcü — pencere tepsideyken ve
 * uygulama son {@link #bosDurmaDakika} dakikadır BOŞTAYSA — yeniden başlatmayı
 * KENDİ başına başlatır. Meşgul uygulama hiç bölünmez; ertesi turda yeniden bakılır.
 *
 * Arayüze yalnızca MainFrame üzerinden dokunulur.
 */
@Component
@Slf4j
public class GuncellemeGozcusu {

    /** Uygulama açıldıktan sonra ilk yoklamaya kadar bekleme (saniye). */
    private static final int VARSAYILAN_ILK_BEKLEME_SN = 300;

    /**
     * The window is looked up on every use, so no MainFrame exists until the UI is built; until
     * then every UI call below is skipped.
     */
    private final ObjectProvider<MainFrame> pencereSaglayici;
    private final IslemDurumu islemDurumu;

    @Value("${app.update.watch.enabled:true}")
    private boolean acik;
    @Value("${app.update.watch.intervalHours:6}")
    private int aralikSaat;

    /**
     * The default first delay is 300 seconds, i.e. 5 minutes after start. Negative values are
     * clamped to 0 in dongu.
     */
    @Value("${app.update.watch.initialDelaySeconds:" + VARSAYILAN_ILK_BEKLEME_SN + "}")
    private int ilkBeklemeSn;
    /**
     * SINAMA İÇİN: >0 ise turlar saat yerine bu kadar SANİYE arayla döner.
     * Sahada bu property VERİLMEZ, aralık intervalHours'tan okunur.
     */
    @Value("${app.update.watch.intervalSeconds:0}")
    private int aralikSaniye;
    /** AÇMA/KAPAMA ANAHTARI — kapalıysa güncelleme yalnız uyarı olarak gösterilir. */
    @Value("${app.update.watch.autoRestart:true}")
    private boolean kendiliginden;
    /** Kendiliğinden yeniden başlatmadan önce gereken sessizlik (dakika). */
    @Value("${app.update.watch.idleMinutes:15}")
    private int bosDurmaDakika;
    /**
     * Several addresses may be given, separated by commas, semicolons or whitespace. They are
     * tried in order, and the first one that yields both hashes wins.
     */
    @Value("${app.update.watch.manifestUrls:https://guncelleme.example/version.json}")
    private String manifestAdresleri;

    /** Yeni sürüm bulundu ve henüz kurulmadı mı? */
    private volatile boolean guncellemeBekliyor = false;
    /** Bekleyen güncelleme en az bir tur uyarı olarak beklediyse true. */
    private volatile boolean birTurBekledi = false;
    /** İlk başarılı yoklama yapıldı mı — açılıştaki ilk turu ayırt etmek için. */
    private volatile boolean ilkYoklamaYapildi = false;

    public GuncellemeGozcusu(ObjectProvider<MainFrame> pencereSaglayici, IslemDurumu islemDurumu) {
        this.pencereSaglayici = pencereSaglayici;
        this.islemDurumu = islemDurumu;
    }

    @PostConstruct
    void basla() {
        if (!acik) {
            log.info("Güncelleme gözcüsü KAPALI (app.update.watch.enabled=false).");
            return;
        }
        // Only the hour interval is validated. A positive intervalSeconds overrides it entirely in
        // dongu.
        if (aralikSaat < 1) {
            log.warn("app.update.watch.intervalHours={} geçersiz; 6 uygulanıyor.", aralikSaat);
            aralikSaat = 6;
        }
        // Daemon iş parçacığı: uygulamanın kapanmasını engellemez.
        Thread t = new Thread(this::dongu, "dsigner-update-watcher");
        // The watcher never holds the JVM open, so shutdown for a restart is not delayed by a
        // sleeping poll.
        t.setDaemon(true);
        t.start();
        if (aralikSaniye > 0) {
            log.warn("Güncelleme gözcüsü SINAMA aralığıyla başlatıldı: {} sn (app.update.watch.intervalSeconds). Sahada bu ayar kullanılmaz.",
                    aralikSaniye);
        }
        log.info("Güncelleme gözcüsü başlatıldı — aralık {}, ilk yoklama {} sn sonra, kendiliğinden yeniden başlatma {}, en az {} dk sessizlik.",
                aralikSaniye > 0 ? aralikSaniye + " sn" : aralikSaat + " saat", ilkBeklemeSn,
                kendiliginden ? "AÇIK" : "kapalı", bosDurmaDakika);
    }

    private void dongu() {
        try {
            // Math.max is needed because Thread.sleep throws IllegalArgumentException for a
            // negative delay.
            Thread.sleep(Duration.ofSeconds(Math.max(0, ilkBeklemeSn)).toMillis());
            // The interval is fixed once per thread. For example, 6 hours gives 21,600,000 ms, and
            // intervalSeconds=30 gives 30,000 ms.
            long aralikMs = aralikSaniye > 0
                    ? Duration.ofSeconds(aralikSaniye).toMillis()
                    : Duration.ofHours(aralikSaat).toMillis();
            while (!Thread.currentThread().isInterrupted()) {
                // A failing poll is logged at debug and the loop goes on. Only an interrupt ends
                // the thread.
                try {
                    yokla();
                } catch (Exception e) {
                    log.debug("Güncelleme yoklaması başarısız: {}", e.toString());
                }
                Thread.sleep(aralikMs);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
            log.debug("Güncelleme gözcüsü durduruldu.");
        }
    }

    private void yokla() {
        Optional<String> uzak = manifestOzetleri();
        if (uzak.isEmpty()) {
            log.debug("Manifest okunamadı; bu tur atlanıyor.");
            return;
        }
        Optional<String> yerel = kuruluOzetler();
        if (yerel.isEmpty()) {
            log.debug("installed.json okunamadı; bu tur atlanıyor.");
            return;
        }
        // This is plain string equality of "app|runtime" hashes. Any difference counts as a new
        // version, whichever side is newer.
        boolean farkVar = !uzak.get().equals(yerel.get());
        if (!farkVar) {
            // The first-round flag is set only after both sources were read. A failed read leaves
            // it unset, so the startup install stays possible on the first successful poll.
            ilkYoklamaYapildi = true;
            if (guncellemeBekliyor) {
                log.info("Bekleyen güncelleme kurulmuş; uyarı kaldırılıyor.");
                guncellemeBekliyor = false;
                birTurBekledi = false;
                pencere().ifPresent(MainFrame::guncellemeUyarisiniKaldir);
            }
            return;
        }
        // Read before the flag is set, so only the very first successful differing poll counts as
        // the first round.
        boolean ilkTur = !ilkYoklamaYapildi;
        ilkYoklamaYapildi = true;

        if (!guncellemeBekliyor) {
            // Aşama 1: ilk tespit — uyarı verilir; ilk turdaysa ve koşullar uygunsa
            // beklemeden kurulur.
            guncellemeBekliyor = true;
            birTurBekledi = false;
            // If the startup install began, the update stays pending and no warning is shown.
            if (ilkTur && acilistaKur()) {
                return; // kurulum başladı
            }
            log.info("YENİ SÜRÜM var. Kullanıcıya haber veriliyor; {} saat içinde yeniden başlatılmazsa kendiliğinden kurulacak.",
                    aralikSaat);
            pencere().ifPresent(MainFrame::guncellemeHazirBildir);
            return;
        }
        // Aşama 2: önceki tur tespit edilmişti ve hâlâ bekliyor — otomatik adayız.
        birTurBekledi = true;
        if (!kendiliginden) {
            log.info("Güncelleme bekliyor ama kendiliğinden kurulum kapalı; yalnız uyarı duruyor.");
            return;
        }
        // If the conditions are not met, the update stays pending and the next round tries again.
        kendiligindenKur();
    }

    /**
     * AÇILIŞTA KURULUM: yalnız anahtar açıksa; açılıştan beri HİÇ iş
     * yapılmamışsa; pencere tepsideyse. Aksi halde süren bir işi bölmemek
     * için burada kurulum yapılmaz.
     * Kurulum başladıysa true döner.
     */
    private boolean acilistaKur() {
        // Work state is checked before the window is looked up. Any work since start blocks the
        // immediate install for good.
        if (!kendiliginden || !islemDurumu.hicIsYapilmadi()) {
            return false;
        }
        Optional<MainFrame> p = pencere();
        if (p.isEmpty() || !p.get().tepsideMi()) {
            return false;
        }
        log.info("YENİ SÜRÜM var ve açılıştan beri hiç iş yapılmadı; beklemeden kuruluyor ({}).",
                islemDurumu.ozet());
        p.get().guncellemeIcinYenidenBaslat(true);
        return true;
    }

    /** Otomatik kurulum adayını koşullarla (tepsi + boşta) değerlendir ve gerekiyorsa başlat. */
    private void kendiligindenKur() {
        Optional<MainFrame> p = pencere();
        if (p.isEmpty()) {
            log.debug("Pencere yok; kendiliğinden yeniden başlatma atlanıyor.");
            return;
        }
        MainFrame pencere = p.get();
        if (!pencere.tepsideMi()) {
            // Açık pencerede kullanıcı BAŞINDA sayılır; bölünmez, ertesi tura bırakılır.
            log.info("Güncelleme bekliyor ama pencere AÇIK; kullanıcı başında sayılıyor, kendiliğinden yeniden başlatma bir sonraki tura ertelendi.");
            return;
        }
        // For example, 15 minutes gives 900,000 ms of required idle time.
        long gerekenSessizlik = Duration.ofMinutes(bosDurmaDakika).toMillis();
        if (!islemDurumu.bosMu(gerekenSessizlik)) {
            log.info("Güncelleme bekliyor ama uygulama meşgul ({}); yeniden başlatma bir sonraki tura ertelendi.",
                    islemDurumu.ozet());
            return; // ertesi turda tekrar bakılır
        }
        log.info("Güncelleme kendiliğinden kuruluyor: pencere tepside ve uygulama boşta ({}).",
                islemDurumu.ozet());
        pencere.guncellemeIcinYenidenBaslat(true);
    }

    public boolean guncellemeBekliyorMu() {
        return guncellemeBekliyor;
    }

    public boolean birTurBekledimi() {
        return birTurBekledi;
    }

    // ---- ELLE DENETİM --------------------------------------

    /**
     * Elle denetimin sonucu. {@code kuruluSurum}/{@code yeniSurum} app bloğundaki
     * {@code id} değeridir; okunamadığında null kalır.
     */
    public record YoklamaSonucu(YoklamaDurumu durum, String kuruluSurum,
                                String yeniSurum, String ayrinti) {
    }

    public enum YoklamaDurumu { GUNCEL, YENI_SURUM_VAR, OKUNAMADI }

    /**
     * Elle yoklama. {@link #yokla()} ile AYNI karşılaştırmayı yapar (manifest
     * özetleri ↔ installed.json, {@code runtime} dahil) ama İKİ FARKLA:
     * <ul>
     *   <li>Başarısız yoklamada NEDENİYLE döner.</li>
     *   <li>HER SONUÇTA sürüm etiketlerini döner; kendiliğinden kurulum başlatmaz.</li>
     * </ul>
     */
    public synchronized YoklamaSonucu simdiYokla() {
        // Synchronized only against other manual checks; the background poll does not take this
        // lock. installed.json is read first so its label can be returned even when the manifest
        // fails.
        Optional<SurumBilgisi> yerel = kuruluBilgi();
        // Kurulu sürüm etiketi; okunamazsa null.
        String kuruluEtiket = yerel.map(SurumBilgisi::surumEtiketi).orElse(null);
        Optional<SurumBilgisi> uzak = manifestBilgisi();
        if (uzak.isEmpty()) {
            log.info("Elle denetim: manifest okunamadı.");
            return new YoklamaSonucu(YoklamaDurumu.OKUNAMADI, kuruluEtiket, null,
                    "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantınızı, güvenlik duvarını "
                            + "veya vekil sunucu (proxy) ayarlarını denetleyin.");
        }
        if (yerel.isEmpty()) {
            log.info("Elle denetim: installed.json okunamadı.");
            return new YoklamaSonucu(YoklamaDurumu.OKUNAMADI, null,
                    uzak.get().surumEtiketi(),
                    "Kurulu sürüm bilgisi (installed.json) okunamadı. Uygulama güncelleyici "
                            + "ile başlatılmamış olabilir.");
        }
        String yeniEtiket = uzak.get().surumEtiketi();
        // Only hashes are compared, not labels. Two releases with the same id but different hashes
        // count as a new version.
        if (uzak.get().ozetler().equals(yerel.get().ozetler())) {
            // Bekleyen güncelleme bu arada kurulduysa uyarıyı da kaldır.
            if (guncellemeBekliyor) {
                log.info("Elle denetim: bekleyen güncelleme kurulmuş; uyarı kaldırılıyor.");
                guncellemeBekliyor = false;
                birTurBekledi = false;
                pencere().ifPresent(MainFrame::guncellemeUyarisiniKaldir);
            }
            log.info("Elle denetim: sürüm güncel ({}).", kuruluEtiket);
            return new YoklamaSonucu(YoklamaDurumu.GUNCEL, kuruluEtiket, yeniEtiket,
                    "Uygulama güncel. Sunucudaki sürümle aynısını kullanıyorsunuz.");
        }
        // A manual detection marks the update pending without setting birTurBekledi. The next
        // background round with a difference therefore goes straight to stage 2 and may install.
        if (!guncellemeBekliyor) {
            guncellemeBekliyor = true;
            birTurBekledi = false;
            pencere().ifPresent(MainFrame::guncellemeHazirBildir);
        }
        log.info("Elle denetim: YENİ SÜRÜM var (kurulu={}, sunucu={}).", kuruluEtiket, yeniEtiket);
        return new YoklamaSonucu(YoklamaDurumu.YENI_SURUM_VAR, kuruluEtiket, yeniEtiket,
                "Yeni sürüm hazır. Kurulum için uygulamanın kapanıp yeniden açılması gerekir; "
                        + "bu sırada süren bir imza işi olmamalıdır.");
    }

    /**
     * Empty when no MainFrame bean is available, which callers treat as "no UI".
     */
    private Optional<MainFrame> pencere() {
        return Optional.ofNullable(pencereSaglayici.getIfAvailable());
    }

    /** Özetler ({@code app|runtime}) + app bloğundaki id (sürüm etiketi). */
    private record SurumBilgisi(String ozetler, String surumEtiketi) { }

    private Optional<String> manifestOzetleri() {
        return manifestBilgisi().map(SurumBilgisi::ozetler);
    }

    private Optional<SurumBilgisi> manifestBilgisi() {
        // A leading separator yields an empty first element; the isBlank check skips it.
        for (String adres : manifestAdresleri.split("[,;\\s]+")) {
            if (adres.isBlank()) {
                continue;
            }
            try {
                String govde = indir(adres.trim());
                // Any platform other than Windows or macOS reads the "linux" block.
                String platform = platformAnahtari();
                Optional<String> blok = nesneAl(govde, platform);
                if (blok.isEmpty()) {
                    log.debug("Manifestte '{}' platformu yok: {}", platform, adres);
                    continue;
                }
                // The app and runtime hashes are taken only from inside this platform's block.
                Optional<String> appBlok = nesneAl(blok.get(), "app");
                Optional<String> app = appBlok.flatMap(o -> alanAl(o, "sha256"));
                Optional<String> runtime = nesneAl(blok.get(), "runtime").flatMap(o -> alanAl(o, "sha256"));
                // If either hash is missing, the next address is tried.
                if (app.isPresent() && runtime.isPresent()) {
                    // runtime da eklenir: o değişirse de güncelleme görülür;
                    // installed.json'daki karşılıkla aynı biçim kullanılır.
                    // Sürüm etiketi app bloğundaki id alanıdır.
                    return Optional.of(new SurumBilgisi(
                            app.get() + "|" + runtime.get(),
                            appBlok.flatMap(o -> alanAl(o, "id")).orElse(null)));
                }
            } catch (Exception e) {
                log.debug("Manifest alınamadı ({}): {}", adres, e.toString());
            }
        }
        return Optional.empty();
    }

    private Optional<String> kuruluOzetler() {
        return kuruluBilgi().map(SurumBilgisi::ozetler);
    }

    private Optional<SurumBilgisi> kuruluBilgi() {
        // Resolved against the working directory, not the jar location. Starting from another
        // directory makes every comparison fail.
        Path dosya = Paths.get(System.getProperty("user.dir", "."), "installed.json");
        if (!Files.isRegularFile(dosya)) {
            return Optional.empty();
        }
        try {
            String govde = Files.readString(dosya, StandardCharsets.UTF_8);
            Optional<String> appBlok = nesneAl(govde, "app");
            Optional<String> app = appBlok.flatMap(o -> alanAl(o, "sha256"));
            // Unlike the manifest, installed.json has no platform block; app and runtime are
            // searched in the whole file.
            Optional<String> runtime = nesneAl(govde, "runtime").flatMap(o -> alanAl(o, "sha256"));
            if (app.isPresent() && runtime.isPresent()) {
                return Optional.of(new SurumBilgisi(
                        app.get() + "|" + runtime.get(),
                        appBlok.flatMap(o -> alanAl(o, "id")).orElse(null)));
            }
        } catch (Exception e) {
            log.debug("installed.json okunamadı: {}", e.toString());
        }
        return Optional.empty();
    }

    private static String platformAnahtari() {
        return switch (Platform.current()) {
            case WINDOWS -> "windows";
            case MACOS -> "macos";
            default -> "linux";
        };
    }

    private static String indir(String adres) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        HttpRequest istek = HttpRequest.newBuilder(URI.create(adres))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET().build();
        HttpResponse<String> yanit = client.send(istek,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (yanit.statusCode() != 200) {
            throw new IllegalStateException("sunucu " + yanit.statusCode() + " döndürdü");
        }
        return yanit.body();
    }

    /** {@code "ad": { ... }} nesnesini düz-tarayıcıyla ayıklar; iç içe düzeyi sayar. */
    static Optional<String> nesneAl(String json, String ad) {
        if (json == null) return Optional.empty();
        String anahtar = "\"" + ad + "\"";
        // This is the first occurrence in text order, at any nesting depth. For example, in
        // {"a":1,"app":{"id":"x"}} with ad "app" it returns {"id":"x"}.
        int i = json.indexOf(anahtar);
        while (i >= 0) {
            // Anahtardan SONRAKİ ilk '{'; aradaki yalnızca boşluk ve ':' olmalı.
            int j = json.indexOf('{', i + anahtar.length());
            int ikiNokta = json.indexOf(':', i + anahtar.length());
            // Occurrences whose value is not an object, such as "app":"x", are skipped and the
            // search goes on.
            if (j >= 0 && ikiNokta >= 0 && ikiNokta < j
                    && json.substring(ikiNokta + 1, j).isBlank()) {
                int derinlik = 0;
                boolean dizgede = false;
                // A backslash skips the next character, so \" inside a string neither ends the
                // string nor hides a brace from the depth count.
                boolean kacis = false;
                for (int k = j; k < json.length(); k++) {
                    char c = json.charAt(k);
                    if (kacis) {
                        kacis = false;
                        continue;
                    }
                    if (c == '\\') {
                        kacis = true;
                        continue;
                    }
                    if (c == '"') {
                        dizgede = !dizgede;
                        continue;
                    }
                    if (dizgede) continue;
                    if (c == '{') derinlik++;
                    else if (c == '}') {
                        derinlik--;
                        if (derinlik == 0) return Optional.of(json.substring(j, k + 1));
                    }
                }
                // If the braces never balance, the result is empty.
                return Optional.empty();
            }
            i = json.indexOf(anahtar, i + anahtar.length());
        }
        return Optional.empty();
    }

    /** Bir nesne bloğundan {@code "ad": "değer"} çıkarır (sha256 vb. için). */
    static Optional<String> alanAl(String blok, String ad) {
        if (blok == null) return Optional.empty();
        String anahtar = "\"" + ad + "\"";
        // Expects a string value. The result is the text between the first two quotes after the
        // colon, e.g. "sha256": "ab12" gives ab12, with escapes left as written.
        int i = blok.indexOf(anahtar);
        if (i < 0) return Optional.empty();
        int ikiNokta = blok.indexOf(':', i + anahtar.length());
        if (ikiNokta < 0) return Optional.empty();
        int basla = blok.indexOf('"', ikiNokta + 1);
        if (basla < 0) return Optional.empty();
        int bitir = blok.indexOf('"', basla + 1);
        if (bitir < 0) return Optional.empty();
        return Optional.of(blok.substring(basla + 1, bitir));
    }

    // Yapılandırılmış manifest adresleri (paket içi erişim).
    List<String> adresler() {
        return List.of(manifestAdresleri.split("[,;\\s]+"));
    }
}
