package com.jalvator.signer.license;

import com.jalvator.signer.runtime.StartupProperties;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

/**
 * Lisans denetimi: kayıtlı durum bugün doğrulanmışsa geçer; değilse kullanıcıya İBYS girişi sorulur
 * ve kimlik {@link IbysAuthClient} ile doğrulanır. Yalnız sunucudan gelen gerçek başarı yeni durum
 * kaydeder. Sunucuya ulaşılamazsa aynı portal ve TC için {@code graceDays} içindeki kayıt çevrimdışı
 * geçiş verir.
 */
public final class LicenseGate {

    private static final System.Logger LOG = System.getLogger(LicenseGate.class.getName());

    public enum Result { ALLOWED, ALLOWED_OFFLINE, DISABLED, DENIED }

    /** Giriş penceresine verilen bilgi; {@code attempt} 1'den başlar. */
    public record Request(String portalUrl, String tcKimlikNo, String previousError,
                          int attempt, int maxAttempts, boolean dayChangeRecheck) {}

    /** Pencerenin döndürdüğü giriş; iptalde {@code null}. Şifrenin sahipliği geçide geçer. */
    public record Answer(String portalUrl, String tcKimlikNo, char[] password) {}

    private final LicenseSettings settings;
    private final LicenseStore store;
    private final IbysAuthClient client;
    private final Function<Request, Answer> prompt;

    LicenseGate(LicenseSettings settings, LicenseStore store, IbysAuthClient client, Function<Request, Answer> prompt) {
        this.settings = settings;
        this.store = store;
        this.client = client;
        this.prompt = prompt;
    }

    public static LicenseGate create(StartupProperties props, Function<Request, Answer> prompt) {
        LicenseSettings settings = LicenseSettings.from(props);
        return new LicenseGate(settings, LicenseStore.defaultStore(), new IbysAuthClient(settings.timeout()), prompt);
    }

    public LicenseSettings settings() {
        return settings;
    }

    public Optional<LicenseState> savedState() {
        return store.load();
    }

    public synchronized Result check(boolean dayChangeRecheck) {
        if (!settings.enabled()) {
            return Result.DISABLED;
        }
        LocalDate today = LocalDate.now();
        Optional<LicenseState> saved = savedState();
        if (saved.map(s -> s.verifiedOn(today)).orElse(false)) {
            return Result.ALLOWED;
        }
        String error = null;
        // İlk istem kayıtlı durumla, sonrakiler son girilen adres ve TC ile doldurulur.
        String portal = saved.map(LicenseState::portalUrl).orElse(null);
        String tc = saved.map(LicenseState::tcKimlikNo).orElse(null);
        for (int attempt = 1; attempt <= settings.maxAttempts(); attempt++) {
            Answer answer = prompt.apply(new Request(portal, tc, error, attempt, settings.maxAttempts(),
                    dayChangeRecheck));
            if (answer == null) {
                LOG.log(System.Logger.Level.INFO, "İBYS girişi iptal edildi.");
                return Result.DENIED;
            }
            portal = answer.portalUrl();
            tc = answer.tcKimlikNo();
            LicenseUrls.Normalized n = LicenseUrls.normalize(answer.portalUrl(), settings.tokenPath(),
                    settings.allowInsecureUrl());
            if (!n.valid()) {
                error = n.error();
                wipe(answer);
                continue;
            }
            IbysAuthClient.AuthResult r;
            try {
                r = client.authenticate(n.tokenUri(), answer.tcKimlikNo(), answer.password());
            } finally {
                wipe(answer);
            }
            switch (r.outcome()) {
                case SUCCESS -> {
                    if (r.accessToken() != null && !r.accessToken().isBlank()) {
                        store.save(new LicenseState(n.portalUrl(), answer.tcKimlikNo(), today, Instant.now()));
                        LOG.log(System.Logger.Level.INFO, "İBYS doğrulaması başarılı (" + n.portalUrl() + ").");
                        return Result.ALLOWED;
                    }
                    error = "Sunucu jeton döndürmedi.";
                }
                case BAD_CREDENTIALS -> error = "T.C. kimlik no ya da şifre kabul edilmedi.";
                case ENDPOINT_NOT_FOUND -> error = "Adres yanlış: " + n.tokenUri() + " bulunamadı.";
                default -> {
                    boolean grace = saved.filter(s -> n.portalUrl().equals(s.portalUrl())
                                    && answer.tcKimlikNo().equals(s.tcKimlikNo())
                                    && s.daysSince(today) <= settings.graceDays()).isPresent();
                    if (grace) {
                        LOG.log(System.Logger.Level.WARNING, "İBYS sunucusuna ulaşılamadı (" + r.outcome()
                                + "); kayıtlı doğrulama çevrimdışı payı içinde.");
                        return Result.ALLOWED_OFFLINE;
                    }
                    error = "Sunucuya ulaşılamadı (" + r.outcome() + "). Bağlantıyı ve adresi kontrol edin.";
                }
            }
            LOG.log(System.Logger.Level.INFO, "İBYS girişi " + attempt + "/" + settings.maxAttempts()
                    + " başarısız: " + error + " " + r.detail());
        }
        return Result.DENIED;
    }

    private static void wipe(Answer answer) {
        if (answer.password() != null) {
            Arrays.fill(answer.password(), '\0');
        }
    }
}
