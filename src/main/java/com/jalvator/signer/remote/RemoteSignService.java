package com.jalvator.signer.remote;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.license.IbysAuthClient;
import com.jalvator.signer.license.LicenseRuntime;
import com.jalvator.signer.license.LicenseUrls;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;
import com.jalvator.signer.runtime.IslemDurumu;
import com.jalvator.signer.runtime.RuntimeDescriptorStore;
import com.jalvator.signer.runtime.SecureFile;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.XadesService;
import com.jalvator.signer.timestamp.IbysDamgaJetonu;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Uzaktan imza (webİSG kuyruğu): İBYS şifresiyle jeton alır, ajan anahtarını kaydeder, kuyruğu tek
 * bir iş parçacığında yoklar; her işi hekimin kartıyla, PIN paketi ya da imza oturumu kanıtıyla
 * imzalayıp sonucu geri gönderir. Şifre diske yazılmaz: açılışta uzaktan imza açık bırakılmışsa
 * {@link Durum#SIFRE_BEKLENIYOR} ile şifre beklenir.
 */
@Service
public class RemoteSignService {

    public enum Durum { KAPALI, SIFRE_BEKLENIYOR, CALISIYOR, HATA }

    /** Ayar dosyası ({@code license.key} ile şifreli). */
    public static final String DOSYA_ADI = "remote-sign.dat";
    /** Uzun yoklamada sunucunun en çok bekleyeceği süre (sn). */
    static final int BEKLE = 30;

    private static final System.Logger LOG = System.getLogger(RemoteSignService.class.getName());
    private static final DateTimeFormatter SAAT = DateTimeFormatter.ofPattern("HH:mm");

    private final CardGateway kart;
    private final AgentKeyPair anahtar;
    private final SecureFile dosya;
    private final ImzaOturumu oturum;
    private final UykuEngeli uyku;
    private final IslemDurumu islemDurumu;

    /** Yoklama bekleme süresi ve jeton saati; testler kısaltır/ileri alır. */
    int bekle = BEKLE;
    Supplier<Instant> saat = Instant::now;

    private volatile RemoteSettings ayar;
    private volatile Durum durum;
    private volatile String durumMetni;
    private volatile String sonBelgeAdi;
    private volatile String sonOnizleme;
    private volatile String imzaUyarisi;
    private volatile Thread yoklayici;
    /** İmza oturumu boyunca kartta açık tutulan oturumun terminali (PIN'siz uçlar bunu kullanır). */
    private volatile String kartOturumu;
    /** PIN'le giriş-çıkış yapan bir iş kart oturumunu kapattı; oturumun PIN'iyle yeniden açılacak. */
    private volatile boolean kartOturumuKapandi;

    @Autowired
    public RemoteSignService(ESignatureService e, XadesService x, PadesService p, IslemDurumu islemDurumu,
                             @Value("${app.remote.session.enabled:}") String oturumAcik,
                             @Value("${app.remote.session.idleMinutes:}") String atilDk,
                             @Value("${app.remote.session.maxMinutes:}") String azamiDk,
                             @Value("${app.remote.preventSleep:true}") boolean uykuEngeli) {
        this(new SmartCardGateway(e, x, p), AgentKeyPair.defaultKeyPair(), RuntimeDescriptorStore.defaultDirectory(),
                new ImzaOturumu(ImzaOturumu.Sinirlar.ayardan(oturumAcik, atilDk, azamiDk), LocalDateTime::now),
                UykuEngeli.sistem(uykuEngeli), islemDurumu);
    }

    RemoteSignService(CardGateway kart, AgentKeyPair anahtar, Path dizin, ImzaOturumu oturum, UykuEngeli uyku,
                      IslemDurumu islemDurumu) {
        this.kart = kart;
        this.anahtar = anahtar;
        Path taban = dizin.toAbsolutePath();
        this.dosya = new SecureFile(taban.resolve(DOSYA_ADI), taban.resolve("license.key"));
        this.oturum = oturum;
        this.uyku = uyku;
        this.islemDurumu = islemDurumu;
        this.ayar = dosya.read().flatMap(RemoteSettings::fromJson).orElse(RemoteSettings.empty());
        if (ayar.acik() && ayar.kullanilabilir()) {
            durumYaz(Durum.SIFRE_BEKLENIYOR, "Uzaktan imza: İBYS şifresi bekleniyor.");
        } else {
            durumYaz(Durum.KAPALI, "Uzaktan imza kapalı.");
        }
    }

    public RemoteSettings ayar() { return ayar; }

    public AgentKeyPair anahtar() { return anahtar; }

    public Durum durum() { return durum; }

    public String durumMetni() { return durumMetni; }

    public Optional<ImzaOturumu.Gorunum> imzaOturumu() {
        Optional<ImzaOturumu.Gorunum> g = oturum.gorunum();
        if (g.isEmpty() && kartOturumu != null) kartOturumunuKapat();
        return g;
    }

    public void imzaOturumunuKapat() {
        oturum.kapat(ImzaOturumu.Neden.KULLANICI);
        kartOturumunuKapat();
    }

    public Optional<String> sonBelgeAdi() { return Optional.ofNullable(sonBelgeAdi); }

    public Optional<String> sonOnizlemeAdresi() { return Optional.ofNullable(sonOnizleme); }

    public Optional<String> imzalanamayanUyarisi() { return Optional.ofNullable(imzaUyarisi); }

    /**
     * Jeton alır, ajan anahtarını kaydeder, ayarı saklar ve yoklamayı başlatır.
     *
     * @return kullanıcıya gösterilecek metin; {@code "HATA"} ile başlıyorsa başlatılamadı
     */
    public String baslat(RemoteSettings yeni, char[] sifre) throws Exception {
        if (yeni == null || !yeni.kullanilabilir()) {
            return "HATA: webİSG adresi ve 11 haneli T.C. kimlik numarası gerekli.";
        }
        String jetonYolu = LicenseRuntime.current().map(g -> g.settings().tokenPath())
                .orElse(LicenseUrls.DEFAULT_TOKEN_PATH);
        LicenseUrls.Normalized adres = LicenseUrls.normalize(yeni.webisgUrl(), jetonYolu, false);
        if (!adres.valid()) return "HATA: " + adres.error();
        // Yazılan adres jeton yoluyla bitiyorsa kuyruk tabanı o yol atılarak bulunur.
        String taban = adres.portalUrl();
        if (taban.toLowerCase(Locale.ROOT).endsWith(jetonYolu.toLowerCase(Locale.ROOT))) {
            taban = taban.substring(0, taban.length() - jetonYolu.length());
        }
        durdur();
        AccessTokenProvider jetonlar = new AccessTokenProvider(adres.tokenUri(), yeni.tcKimlikNo(), sifre,
                new IbysAuthClient(Duration.ofSeconds(15)), saat);
        try {
            jetonlar.jeton();
            SignQueueClient kuyruk = new SignQueueClient(taban, jetonlar::jeton);
            String parmakIzi = kuyruk.anahtarKaydet(anahtar, ajanAdi(), oturum.etkin());
            if (!parmakIzi.equalsIgnoreCase(anahtar.parmakIzi())) {
                jetonlar.close();
                return durumYaz(Durum.HATA, "HATA: webİSG başka bir anahtar kaydetti (" + parmakIzi
                        + "); bu bilgisayara gelen PIN paketleri çözülemez.");
            }
            ayar = yeni.acikOlarak(true).parmakIziIle(parmakIzi);
            kaydet();
            // Tek argümanlı biçim: zaman damgası ucunun 401'i kuyruk jetonunu kalıcı olarak düşürmesin.
            IbysDamgaJetonu.kaliciKaynak(jetonlar::jeton);
            Thread t = new Thread(() -> yokla(kuyruk, jetonlar), "uzaktan-imza-yoklama");
            t.setDaemon(true);
            yoklayici = t;
            durumYaz(Durum.CALISIYOR, "Uzaktan imza bağlı.");
            t.start();
            LOG.log(System.Logger.Level.INFO, "Uzaktan imza başladı: " + ayar);
            return "Uzaktan imza başladı. Anahtar kaydedildi: " + anahtar.parmakIziKisa();
        } catch (Exception e) {
            jetonlar.close();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.log(System.Logger.Level.WARNING, "Uzaktan imza başlatılamadı: " + e.getMessage());
            return durumYaz(Durum.HATA, "HATA: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /** Yoklamayı durdurur, oturumu kapatır ve uzaktan imzayı kapalı olarak kaydeder. */
    public void kapat() {
        durdur();
        ayar = ayar.acikOlarak(false);
        kaydet();
        durumYaz(Durum.KAPALI, "Uzaktan imza kapalı.");
    }

    /** Uygulama kapanırken: ayar değişmez, sonraki açılış şifre bekler. */
    @PreDestroy
    void kapanis() {
        durdur();
    }

    private void durdur() {
        Thread t = yoklayici;
        yoklayici = null;
        if (t != null) t.interrupt();
        IbysDamgaJetonu.kaliciKaynak(null);
        oturum.kapat(ImzaOturumu.Neden.KAPANIS);
        kartOturumunuKapat();
        uyku.birak();
    }

    /** Yeni imza oturumunun kart oturumunu açar; önceki kart oturumu kapanır. */
    private synchronized void kartOturumuAc(String terminal, char[] pin) {
        kartOturumunuKapat();
        if (!oturum.acikMi()) return;
        try {
            kart.kartOturumuAc(terminal, pin);
            kartOturumu = terminal;
        } catch (UnsupportedOperationException e) {
            // Geçit desteklemiyor: oturumlu işler oturumun PIN'iyle imzalanır.
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "Kart oturumu açılamadı: " + e.getMessage());
        }
    }

    private synchronized void kartOturumunuKapat() {
        String t = kartOturumu;
        kartOturumu = null;
        kartOturumuKapandi = false;
        if (t != null) kart.kartOturumuKapat(t);
    }

    /**
     * İmza oturumu kapandıysa (süre, sunucu, başka kart, yanlış PIN) kart oturumunu da kapatır; açıksa
     * ve bir iş kart oturumunu kapattıysa oturumun PIN'iyle yeniden açar.
     */
    private void kartOturumunuEsitle() {
        String t = kartOturumu;
        if (t == null) return;
        try {
            if (kartOturumuKapandi) {
                oturum.pinIle(pin -> { kartOturumuAc(t, pin); return null; });
            } else if (!oturum.acikMi()) {
                kartOturumunuKapat();
            }
        } catch (Exception e) {
            kartOturumunuKapat();
        }
    }

    private void kaydet() {
        if (!dosya.write(ayar.toJson())) {
            LOG.log(System.Logger.Level.WARNING, "Uzaktan imza ayarı kaydedilemedi: " + dosya.path());
        }
    }

    private String durumYaz(Durum d, String metin) {
        durumMetni = metin;
        durum = d;
        return metin;
    }

    /** Yoklama iş parçacığı yalnız kendisi hâlâ geçerliyse durumu yazar. */
    private void yoklamaDurumu(Durum d, String metin) {
        if (yoklayici == Thread.currentThread()) durumYaz(d, metin);
    }

    private void yokla(SignQueueClient kuyruk, AccessTokenProvider jetonlar) {
        Backoff geri = new Backoff();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    boolean oturumKipi = oturum.etkin();
                    long bas = System.nanoTime();
                    SignQueueClient.Teslim teslim = kuyruk.bekleyenler(bekle,
                            oturumKipi ? SignQueueClient.OTURUM_ENFAZLA : SignQueueClient.ENFAZLA,
                            oturumKipi, oturum.baslik());
                    geri.sifirla();
                    if (!teslim.kapatilacakOturum().isEmpty()) {
                        oturum.kapat(teslim.kapatilacakOturum(), ImzaOturumu.Neden.SUNUCU);
                    }
                    kartOturumunuEsitle();
                    yoklamaDurumu(Durum.CALISIYOR, "Uzaktan imza bağlı · son yoklama " + LocalTime.now().format(SAAT));
                    if (teslim.isler().isEmpty()) {
                        uyku.birak();
                        // Sunucu hemen yanıtlıyorsa kuyruğu sıkıştırmamak için kısa bir alt sınır.
                        long gecen = (System.nanoTime() - bas) / 1_000_000;
                        if (gecen < 1000) Thread.sleep(1000 - gecen);
                        continue;
                    }
                    uyku.tut();
                    for (SignJob is : teslim.isler()) {
                        try (IslemDurumu.Tutamak h = islemDurumu.basla()) {
                            isle(kuyruk, is);
                        }
                    }
                } catch (TokenException e) {
                    yoklamaDurumu(Durum.HATA, "HATA: " + e.getMessage());
                    if (e.kaliciMi()) return;
                    Thread.sleep(geri.sonraki());
                } catch (QueueException e) {
                    if (e.durum() == 401) {
                        jetonlar.gecersizKil();
                    } else if (e.kaliciMi()) {
                        yoklamaDurumu(Durum.HATA, "HATA: " + e.getMessage());
                        return;
                    }
                    yoklamaDurumu(Durum.HATA, "HATA: " + e.getMessage());
                    Thread.sleep(geri.sonraki());
                } catch (IOException | RuntimeException e) {
                    LOG.log(System.Logger.Level.WARNING, "Kuyruk yoklanamadı: " + e);
                    yoklamaDurumu(Durum.HATA, "HATA: kuyruğa ulaşılamadı — " + e.getMessage());
                    Thread.sleep(geri.sonraki());
                }
            }
        } catch (InterruptedException e) {
            // kapat/durdur: döngüden çık
        } finally {
            jetonlar.close();
            if (yoklayici == null || yoklayici == Thread.currentThread()) uyku.birak();
        }
    }

    /** Bir iş başarısız: webİSG'ye hata koduyla bildirilir. */
    private static final class IsHatasi extends Exception {
        private static final long serialVersionUID = 1L;
        final JobError kod;
        final boolean girisHatasi;

        IsHatasi(JobError kod, String ileti) { this(kod, ileti, false); }

        IsHatasi(JobError kod, String ileti, boolean girisHatasi) {
            super(ileti);
            this.kod = kod;
            this.girisHatasi = girisHatasi;
        }
    }

    private void isle(SignQueueClient kuyruk, SignJob is) throws InterruptedException {
        if (!is.belgeAdi().isEmpty()) sonBelgeAdi = is.belgeAdi();
        if (!is.onizlemeUrl().isEmpty()) sonOnizleme = is.onizlemeUrl();
        byte[] imzali;
        try {
            imzali = imzala(kuyruk, is);
        } catch (IsHatasi h) {
            LOG.log(System.Logger.Level.WARNING, "İş " + is.id() + " imzalanamadı (" + h.kod + "): " + h.getMessage());
            hataBildir(kuyruk, is, h.kod, h.getMessage());
            return;
        } finally {
            kartOturumunuEsitle();
        }
        try {
            if (is.pdfMi()) {
                String sunucuOzeti = kuyruk.dosyaYukle(is.id(), imzali);
                if (!sunucuOzeti.isBlank() && !sunucuOzeti.equalsIgnoreCase(sha256(imzali))) {
                    imzaUyarisi = "İmza atıldı ama webİSG'ye iletilemedi: " + belge(is);
                    hataBildir(kuyruk, is, JobError.DOSYA_YUKLENEMEDI, "Yüklenen belgenin özeti tutmadı.");
                    return;
                }
                kuyruk.sonucBasarili(is.id());
            } else {
                kuyruk.sonucBasarili(is.id(), imzali);
            }
            imzaUyarisi = null;
            LOG.log(System.Logger.Level.INFO, "İş " + is.id() + " imzalandı ve iletildi.");
        } catch (IOException e) {
            imzaUyarisi = "İmza atıldı ama webİSG'ye iletilemedi: " + belge(is);
            boolean kiraYok = e instanceof QueueException q && q.durum() == 409;
            LOG.log(System.Logger.Level.WARNING, "İş " + is.id() + " iletilemedi"
                    + (kiraYok ? " (kira kaybedildi): " : ": ") + e.getMessage());
            if (is.pdfMi() && !kiraYok) hataBildir(kuyruk, is, JobError.DOSYA_YUKLENEMEDI, e.getMessage());
        }
    }

    private byte[] imzala(SignQueueClient kuyruk, SignJob is) throws IsHatasi, InterruptedException {
        if (!is.pdfMi() && !is.xmlMi()) {
            throw new IsHatasi(JobError.TUR_TANINMIYOR, "Tanınmayan iş türü: " + is.tur());
        }
        List<CertificateModel> kartlar;
        try {
            kartlar = kart.kartlar();
        } catch (Exception e) {
            throw new IsHatasi(JobError.KART_YOK, "Kartlar okunamadı: " + e.getMessage());
        }
        CardMatch.Sonuc eslesme = CardMatch.bul(kartlar, is.hekimTc());
        if (!eslesme.bulundu()) throw new IsHatasi(eslesme.hata(), eslesme.aciklama());
        String terminal = eslesme.terminal();
        String kartSeri = kartlar.stream().filter(k -> terminal.equals(k.getTerminal())).findFirst()
                .map(k -> dolu(k.getChipSerialNumber()) ? k.getChipSerialNumber()
                        : dolu(k.getSerialNumber()) ? k.getSerialNumber() : terminal)
                .orElse(terminal);

        byte[] veri;
        if (is.pdfMi()) {
            SignQueueClient.IndirilenDosya d;
            try {
                d = kuyruk.dosyaIndir(is.id());
            } catch (IOException e) {
                throw new IsHatasi(JobError.DOSYA_INDIRILEMEDI, e.getMessage());
            }
            veri = d.icerik();
            if (!d.sha256().isBlank() && !d.sha256().equalsIgnoreCase(sha256(veri))) {
                throw new IsHatasi(JobError.OZET_TUTMADI, "İndirilen belgenin özeti X-Sha256 ile tutmadı.");
            }
        } else {
            veri = is.veri().getBytes(StandardCharsets.UTF_8);
        }
        String ozet = sha256(veri);
        if (!is.veriOzeti().isEmpty() && !is.veriOzeti().equalsIgnoreCase(ozet)) {
            throw new IsHatasi(JobError.OZET_TUTMADI, "Belgenin özeti işteki veriOzeti ile tutmadı.");
        }

        if (is.pinPaketiVar()) {
            try (PinPacket p = PinPacket.ac(anahtar, is.pinPaketi(), is.id())) {
                if (!p.tamam()) {
                    throw new IsHatasi(JobError.PIN_YOK, "PIN paketi açılamadı (" + p.durum() + "): " + p.ayrinti()
                            + (p.durum() == PinPacket.Durum.COZULEMEDI
                            ? ". Paket bu bilgisayarın anahtarıyla şifrelenmemiş; 'Başlat' ile anahtarı yeniden kaydedin." : ""));
                }
                if (p.veriOzeti() != null && !p.veriOzeti().isBlank() && !p.veriOzeti().trim().equalsIgnoreCase(ozet)) {
                    throw new IsHatasi(JobError.OZET_TUTMADI, "PIN paketindeki özet belgeyle tutmadı.");
                }
                byte[] imzali = kartlaImzala(is, terminal, veri, p.pin());
                if (p.oturumAciyor() && oturum.etkin()
                        && oturum.ac(is.oturumId(), is.hekimTc(), kartSeri, p.pin(), p.oturumAnahtari(), is.atilDk(), is.azamiDk())) {
                    kartOturumuAc(terminal, p.pin());
                }
                return imzali;
            }
        }
        if (is.oturumluMu()) {
            switch (oturum.dogrula(is.oturumId(), is.hekimTc(), is.id(), is.veriOzeti(), is.sonKullanma(), is.kanit())) {
                case KANIT_GECERSIZ -> throw new IsHatasi(JobError.KANIT_GECERSIZ, "Oturum kanıtı tutmadı; imza oturumu kapatıldı.");
                case OTURUM_YOK -> throw new IsHatasi(JobError.OTURUM_YOK, "Bu işin imza oturumu açık değil.");
                case SURESI_DOLMUS -> throw new IsHatasi(JobError.OTURUM_YOK, "Oturum kanıtının süresi dolmuş.");
                case TAMAM -> { }
            }
            if (!oturum.kartUyuyor(kartSeri)) {
                oturum.kapat(ImzaOturumu.Neden.KART);
                throw new IsHatasi(JobError.OTURUM_YOK, "Okuyucudaki kart oturumun kartı değil; oturum kapatıldı.");
            }
            byte[] imzali;
            try {
                imzali = is.pdfMi() && terminal.equals(kartOturumu) ? acikOturumdaImzala(is, terminal, veri) : null;
                if (imzali == null) imzali = oturum.pinIle(pin -> kartlaImzala(is, terminal, veri, pin));
            } catch (IsHatasi h) {
                // Saklı PIN yanlışsa kartın denemeleri tükenmesin diye oturum kapatılır.
                if (h.girisHatasi) oturum.kapat(ImzaOturumu.Neden.GIRIS_HATASI);
                throw h;
            } catch (IllegalStateException e) {
                throw new IsHatasi(JobError.OTURUM_YOK, e.getMessage());
            } catch (Exception e) {
                throw new IsHatasi(JobError.IMZA_HATASI, e.getMessage());
            }
            oturum.imzaAtildi();
            return imzali;
        }
        throw new IsHatasi(JobError.PIN_YOK, "İşte PIN paketi ya da oturum kanıtı yok.");
    }

    private byte[] kartlaImzala(SignJob is, String terminal, byte[] veri, char[] pin) throws IsHatasi {
        // PIN'le giriş ve çıkış bu terminaldeki açık kart oturumunu da kapatır.
        if (terminal.equals(kartOturumu)) kartOturumuKapandi = true;
        try {
            return is.pdfMi()
                    ? kart.pdfImzala(terminal, veri, is.zamanDamgasi(), is.karekodUrl().isEmpty() ? null : is.karekodUrl(), pin)
                    : kart.imzala(terminal, veri, pin);
        } catch (ImzaHatasi h) {
            HataKodu k = h.kod();
            boolean giris = k == HataKodu.PIN_YANLIS || k == HataKodu.PIN_SON_HAK || k == HataKodu.KART_KILITLI
                    || k == HataKodu.KART_GIRISI_BASARISIZ || k == HataKodu.PIN_EKSIK;
            throw new IsHatasi(k == HataKodu.KART_KILITLI ? JobError.KART_BLOKE : JobError.IMZA_HATASI, h.getMessage(), giris);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "Kartla imza atılamadı (" + is.id() + ")", e);
            throw new IsHatasi(JobError.IMZA_HATASI, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Açık kart oturumunda PDF imzası; geçit desteklemiyorsa ya da kart oturumu kapanmışsa null. */
    private byte[] acikOturumdaImzala(SignJob is, String terminal, byte[] veri) throws IsHatasi {
        try {
            return kart.pdfImzalaAcikOturumda(terminal, veri, is.zamanDamgasi(),
                    is.karekodUrl().isEmpty() ? null : is.karekodUrl());
        } catch (UnsupportedOperationException e) {
            return null;
        } catch (Exception e) {
            if (String.valueOf(e.getMessage()).startsWith("Terminal oturumu aktif değil")) return null;
            LOG.log(System.Logger.Level.WARNING, "Kartla imza atılamadı (" + is.id() + ")", e);
            throw new IsHatasi(JobError.IMZA_HATASI, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void hataBildir(SignQueueClient kuyruk, SignJob is, JobError kod, String metin) throws InterruptedException {
        try {
            kuyruk.sonucHatali(is.id(), kod, metin);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "İş " + is.id() + " için hata bildirilemedi: " + e.getMessage());
        }
    }

    private static String belge(SignJob is) {
        return is.belgeAdi().isEmpty() ? is.id() : is.belgeAdi();
    }

    private static boolean dolu(String s) {
        return s != null && !s.isBlank();
    }

    private static String ajanAdi() {
        String makine;
        try {
            makine = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            makine = "?";
        }
        return makine + " / " + System.getProperty("user.name", "");
    }

    static String sha256(byte[] veri) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(veri));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
