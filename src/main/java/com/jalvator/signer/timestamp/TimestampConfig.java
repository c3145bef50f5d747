package com.jalvator.signer.timestamp;

import com.jalvator.signer.runtime.RuntimeDescriptorStore;
import com.jalvator.signer.runtime.SecureFile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Zaman damgası ayarını çözer: önce {@code timestamp.dat} (saklı ayar), yoksa
 * {@code timestamp.url} / {@code timestamp.username} / {@code timestamp.password}
 * özellikleri, o da yoksa ayar yoktur.
 *
 * <p>Disk kaydı {@link SecureFile} ile {@code license.key} dosyası yanında tutulur.
 * Günlüğe yazılan ayar metninde şifre maskelenir.
 */
@Component
@Slf4j
public class TimestampConfig {

    public static final String DATA_FILE_NAME = "timestamp.dat";

    private final SecureFile dosya;

    /** Düşük kredi uyarısı eşiği: kalan bu sayıya inince bir kez uyarılır. */
    public static final int LOW_CREDIT_THRESHOLD = 50;

    private final String propUrl;
    private final String propUser;
    private final String propPass;

    private final java.util.concurrent.atomic.AtomicBoolean uyariGosterildi =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    private final java.util.concurrent.atomic.AtomicBoolean krediUyarisiGosterildi =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    @Autowired
    public TimestampConfig(@Value("${timestamp.url:}") String propUrl,
                           @Value("${timestamp.username:}") String propUser,
                           @Value("${timestamp.password:}") String propPass) {
        // The Spring path stores the file in the runtime default directory, while the
        // four-argument constructor lets callers choose the directory.
        this(propUrl, propUser, propPass, RuntimeDescriptorStore.defaultDirectory());
    }

    public TimestampConfig(String propUrl, String propUser, String propPass, Path directory) {
        this.propUrl = propUrl == null ? "" : propUrl.trim();
        this.propUser = propUser == null ? "" : propUser.trim();
        // The password is not trimmed, unlike the URL and username, so leading or trailing spaces
        // stay part of it.
        this.propPass = propPass == null ? "" : propPass;
        Path base = directory.toAbsolutePath();
        // The data file and license.key are resolved in the same absolute directory.
        this.dosya = new SecureFile(base.resolve(DATA_FILE_NAME), base.resolve("license.key"));
    }

    /** Sadece diskteki kaydedilmiş ayar (Ayarlar ekranının önceden doldurulması için). */
    public Optional<TimestampSettings> saved() {
        return dosya.read().flatMap(TimestampSettings::fromJson);
    }

    /**
     * Çalışan uygulamada geçerli olacak ayar: önce dosya, yoksa property'ler, o da yoksa boş.
     * Property'den gelen ayar, URL bilinen lisanslı bir sağlayıcıya aitse onaylı sayılır.
     */
    public Optional<TimestampSettings> effective() {
        Optional<TimestampSettings> kayitli = saved();
        // A saved record with a blank URL is ignored, and the properties are used instead.
        if (kayitli.isPresent() && kayitli.get().isConfigured()) return kayitli;
        if (!propUrl.isBlank()) {
            // Settings from properties carry no provider name and a zero credit total, so credit
            // is never tracked for them. Approval is recomputed from the URL on every call.
            return Optional.of(new TimestampSettings(propUrl, propUser, propPass,
                    TimestampSettings.isKnownLicensed(propUrl), "", 0, 0));
        }
        return Optional.empty();
    }

    /** Ayarı diske yazar; null ayar reddedilir. Başarılı kayıtta uyarı bayrakları sıfırlanır. */
    public boolean save(TimestampSettings settings) {
        if (settings == null) return false;
        boolean ok = dosya.write(settings.toJson());
        if (ok) {
            log.info("Zaman damgası ayarı kaydedildi: {}", settings);
            // Both flags are reset so that a newly saved configuration can raise each warning once
            // again.
            uyariGosterildi.set(false);
            krediUyarisiGosterildi.set(false);
        }
        return ok;
    }

    /** Kaydı siler. */
    public boolean clear() {
        return dosya.delete();
    }

    /** Etkin ayar onaysızsa true döner — yalnız ilk seferde. */
    public boolean shouldWarnUnapproved() {
        Optional<TimestampSettings> ayar = effective();
        if (ayar.isEmpty() || ayar.get().approved()) return false;
        // compareAndSet lets only one caller get true, even under concurrency. The flag stays set
        // until a successful save.
        return uyariGosterildi.compareAndSet(false, true);
    }

    /** Kalan kredi eşiğe indi mi (toplamı takip edilen sağlayıcılarda) — bir kez. */
    public boolean shouldWarnLowCredit() {
        Optional<TimestampSettings> ayar = effective();
        if (ayar.isEmpty()) return false;
        int kalan = ayar.get().creditRemaining();
        // -1 means credit is not tracked. Any value from 0 to 50 inclusive triggers the warning.
        if (kalan < 0 || kalan > LOW_CREDIT_THRESHOLD) return false;
        return krediUyarisiGosterildi.compareAndSet(false, true);
    }

    /**
     * Başarılı imzalamada kaydedilmiş ayardaki kullanılan kredi sayacını bir artırır (yalnız toplamı
     * bilinen sağlayıcılarda). Sayaç hatası imzalamayı etkilemez.
     */
    public void recordSuccess() {
        try {
            Optional<TimestampSettings> kayitli = saved();
            // This reads saved(), not effective(), so settings that come only from properties are
            // never counted.
            if (kayitli.isEmpty() || kayitli.get().creditTotal() <= 0) return; // hesap takibi yok
            TimestampSettings guncel = kayitli.get();
            TimestampSettings yeni = guncel.withCreditUsed(guncel.creditUsed() + 1);
            dosya.write(yeni.toJson());
            int kalan = yeni.creditRemaining();
            if (kalan >= 0 && kalan <= LOW_CREDIT_THRESHOLD) {
                // Unlike shouldWarnLowCredit, this logs on every success while the count stays at
                // or below the threshold.
                log.warn("Zaman damgası kredisi azalıyor: {} kaldı (yerel sayaç).", kalan);
            }
        } catch (RuntimeException e) {
            // Sayaç güncellenemezse imza yine de tamam: zaman damgası zaten üretildi.
            log.debug("Kredi sayacı güncellenemedi (imza etkilenmedi): {}", e.getMessage());
        }
    }

    public Path getDataFile() {
        return dosya.path();
    }
}
