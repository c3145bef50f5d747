package com.jalvator.signer.services;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.remote.CardMatch;
import com.jalvator.signer.remote.JobError;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Akıllı kart erişimi: takılı kartları bulur, PIN ile oturum açar/kapatır.
 *
 * <p>Kartlar iki yoldan bulunur: PC/SC okuyucudaki kartın ATR kodu
 * {@link #ATR_LIBRARY_MAP} ile PKCS#11 sürücüsüne eşlenir; okuyucusu olmayan
 * belirteçler için {@code app.pkcs11.libraries} ayarındaki PKCS#11 modülleri
 * yuva yuva taranır. Açık oturumlar terminal adıyla {@link #activeKeyStores} ve
 * {@link #activeProviders} içinde tutulur; imza servisleri anahtarı oradan alır.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ESignatureService {

    /** Terminal adı → oturumu açık kartın KeyStore'u. */
    public static final Map<String, KeyStore> activeKeyStores = new ConcurrentHashMap<>();
    /** Terminal adı → oturumu açık kartın SunPKCS11 sağlayıcısı. */
    public static final Map<String, Provider> activeProviders = new ConcurrentHashMap<>();

    /**
     * ATR kodu (büyük harf hex, ayraçsız) → kartın PKCS#11 sürücü kütüphaneleri
     * ({@link System#mapLibraryName} ile dosya adına çevrilir). ATR'ler pcsc-tools
     * listesinden.
     */
    public static final Map<String, List<String>> ATR_LIBRARY_MAP = Map.ofEntries(
            // TÜBİTAK AKİS
            Map.entry("3B9F158131FE45806755454B41451221318073B3A1805A", List.of("akisp11")),
            Map.entry("3B9F968131FE45806755454B41451212318073B3A180EA", List.of("akisp11")),
            Map.entry("3B9F968131FE45806755454B41451252318073B3A180AA", List.of("akisp11")),
            Map.entry("3B9F968131FE45806755454B41451253318073B3A180AB", List.of("akisp11")),
            Map.entry("3B9F968131FE45806755454B41451292318073B3A1806A", List.of("akisp11")),
            Map.entry("3B9F968131FE45806755454B41451293318073B3A1806B", List.of("akisp11")),
            // Aladdin eToken PRO, SafeNet eToken (Java)
            Map.entry("3BD5180081313A7D8073C8211030", List.of("eTPkcs11")),
            Map.entry("3BD518008131FE7D8073C82110F4", List.of("eTPkcs11")),
            // G&D STARCOS 3.0 (SafeSign)
            Map.entry("3BBB1800C01031FE4580670412B003030000810138", List.of("aetpkss1")));

    /** Sürücü kütüphanelerinin arandığı klasörler. */
    private static final List<String> SURUCU_KLASORLERI = List.of("/usr/lib", "/usr/local/lib",
            "/usr/lib/x86_64-linux-gnu", "/usr/lib64", "C:\\Windows\\System32");

    /** Terminal → o terminaldeki belirtecin kütüphanesi ve yuvası. */
    private static final Map<String, Belirtec> BELIRTECLER = new ConcurrentHashMap<>();
    /** Terminal → o terminal için kurulmuş tek SunPKCS11 sağlayıcısı. */
    private static final Map<String, Provider> SAGLAYICILAR = new ConcurrentHashMap<>();
    /** Terminal → reloginUsingCachedPin için PIN kopyası; logout sıfırlar. */
    private static final Map<String, char[]> PIN_ONBELLEGI = new ConcurrentHashMap<>();

    private static final int SORUN_SURUCU_YOK = 1;
    private static final int SORUN_SURUCU_ACILMADI = 2;

    /** PKCS#11 dönüş kodları (JDK 17 sarmalayıcısı bunları tanımlamaz). */
    private static final long CKR_PIN_LEN_RANGE = 0xA2L;
    private static final long CKR_PIN_LOCKED = 0xA4L;

    private record Belirtec(String kutuphane, long yuva, String atr) { }

    private final LogService logService;

    /** Okuyucusuz taranacak PKCS#11 modülleri (virgülle ayrılmış yollar). */
    @Value("${app.pkcs11.libraries:}")
    private String pkcs11Kutuphaneleri = "";

    private JFrame mainFrame;

    public void setMainFrame(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /** Tepsideki pencereyi öne getirir; işi olay iş parçacığına bırakıp hemen döner. */
    public void getBackFromTray() {
        JFrame pencere = mainFrame;
        if (pencere == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (pencere.getExtendedState() == JFrame.ICONIFIED) {
                pencere.setExtendedState(JFrame.NORMAL);
            }
            pencere.setVisible(true);
            pencere.toFront();
        });
    }

    public static PrivateKey getPrivateKey(KeyStore ks, String alias) throws Exception {
        return (PrivateKey) ks.getKey(alias, null);
    }

    /** Takılı kartları ve yapılandırılmış PKCS#11 belirteçlerini sertifika bilgileriyle listeler. */
    public synchronized List<CertificateModel> refreshSmartCards() throws Exception {
        List<CertificateModel> kartlar = new ArrayList<>();
        for (CardTerminal okuyucu : kartliOkuyucular()) {
            String atr;
            try {
                Card kart = okuyucu.connect("*");
                atr = hex(kart.getATR().getBytes());
                kart.disconnect(false);
            } catch (Exception e) {
                log.warn("Kart okunamadı ({}): {}", okuyucu.getName(), e.toString());
                continue;
            }
            String kutuphane = surucuBul(ATR_LIBRARY_MAP.get(atr));
            if (kutuphane == null) {
                kartlar.add(sorunluKart(okuyucu.getName(), atr, SORUN_SURUCU_YOK));
                continue;
            }
            try {
                kartlar.addAll(belirtecleriOku(kutuphane, okuyucu.getName(), atr));
            } catch (Exception e) {
                log.warn("Kart sürücüsü açılamadı ({}): {}", kutuphane, e.toString());
                kartlar.add(sorunluKart(okuyucu.getName(), atr, SORUN_SURUCU_ACILMADI));
            }
        }
        for (String kutuphane : modulListesi()) {
            try {
                kartlar.addAll(belirtecleriOku(kutuphane, null, null));
            } catch (Exception e) {
                log.warn("PKCS#11 modülü açılamadı ({}): {}", kutuphane, e.toString());
            }
        }
        return kartlar;
    }

    public boolean kartTakiliMi() {
        return kartDurumu() == KartDurumu.KART_VAR;
    }

    public KartDurumu kartDurumu() {
        for (String kutuphane : modulListesi()) {
            try {
                if (PKCS11.getInstance(kutuphane, "C_GetFunctionList", null, false).C_GetSlotList(true).length > 0) {
                    return KartDurumu.KART_VAR;
                }
            } catch (Exception e) {
                log.debug("PKCS#11 modülü okunamadı ({}): {}", kutuphane, e.toString());
            }
        }
        try {
            return okuyucular().list(CardTerminals.State.CARD_PRESENT).isEmpty()
                    ? KartDurumu.KART_YOK : KartDurumu.KART_VAR;
        } catch (Exception e) {
            log.debug("PC/SC kullanılamıyor: {}", e.toString());
            return KartDurumu.ALTYAPI_YOK;
        }
    }

    /** TC'ye ait kartın terminal adını döner; yoksa KART_YOK ya da KART_BASKASININ. */
    public String findTerminalByTC(String tc, String pin) throws Exception {
        List<CertificateModel> kartlar = refreshSmartCards();
        // Sertifikası oturumsuz okunamayan kartların TC'si PIN ile okunur.
        for (CertificateModel kart : kartlar) {
            if (kart.getCitizenNumber() == null && kart.getProblem() == 0 && pin != null && !pin.isBlank()) {
                try {
                    kart.setCitizenNumber(login(kart.getTerminal(), pin.toCharArray()).getCitizenNumber());
                } catch (ImzaHatasi e) {
                    log.warn("Kartın TC'si PIN ile okunamadı ({}): {}", kart.getTerminal(), e.getMessage());
                } finally {
                    logout(kart.getTerminal());
                }
            }
        }
        CardMatch.Sonuc sonuc = CardMatch.bul(kartlar, tc);
        if (sonuc.bulundu()) {
            return sonuc.terminal();
        }
        for (CertificateModel kart : kartlar) {
            if (kart.getProblem() != 0) {
                throw new ImzaHatasi(kart.getProblem() == SORUN_SURUCU_YOK ? HataKodu.SURUCU_YOK
                        : HataKodu.SURUCU_ACILMADI);
            }
        }
        throw new ImzaHatasi(kartlar.isEmpty() || sonuc.hata() == JobError.KART_YOK
                ? HataKodu.KART_YOK : HataKodu.KART_BASKASININ, sonuc.aciklama());
    }

    /** Kartta PIN ile oturum açar; imza sertifikasıyla doldurulmuş modeli döner. */
    public synchronized CertificateModel login(String terminal, char[] pin) throws Exception {
        if (pin == null || pin.length == 0) {
            throw new ImzaHatasi(HataKodu.PIN_EKSIK);
        }
        Belirtec belirtec = terminal == null ? null : BELIRTECLER.get(terminal);
        if (belirtec == null) {
            refreshSmartCards();
            belirtec = terminal == null ? null : BELIRTECLER.get(terminal);
        }
        if (belirtec == null) {
            throw new ImzaHatasi(HataKodu.KART_YOK);
        }
        // Aynı belirteçte açık kalmış bir oturum yanlış PIN'i de geçirir: önce kapatılır.
        logout(terminal);
        Provider saglayici;
        try {
            Belirtec b = belirtec;
            saglayici = SAGLAYICILAR.computeIfAbsent(terminal, t -> Security.getProvider("SunPKCS11")
                    .configure("--name=" + "kart" + Long.toHexString(b.yuva()) + "\nlibrary=" + b.kutuphane()
                            + "\nslot=" + b.yuva()));
            ((AuthProvider) saglayici).logout();
        } catch (Exception e) {
            throw new ImzaHatasi(HataKodu.SURUCU_ACILMADI, HataKodu.SURUCU_ACILMADI.mesaj(), e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS11", saglayici);
        try {
            ks.load(null, pin);
        } catch (Exception e) {
            throw pinHatasi(belirtec, e);
        }
        activeKeyStores.put(terminal, ks);
        activeProviders.put(terminal, saglayici);
        PIN_ONBELLEGI.put(terminal, pin.clone());
        X509Certificate cert = (X509Certificate) ks.getCertificate(SigningAliasSelector.sec(ks));
        CertificateModel model = model(terminal, belirtec, cert);
        logService.bilgi("Kart oturumu açıldı: " + terminal);
        return model;
    }

    public void logout(String terminal) {
        if (terminal == null) {
            return;
        }
        activeKeyStores.remove(terminal);
        Provider saglayici = activeProviders.remove(terminal);
        char[] pin = PIN_ONBELLEGI.remove(terminal);
        if (pin != null) {
            Arrays.fill(pin, '\0');
        }
        if (saglayici instanceof AuthProvider ap) {
            try {
                ap.logout();
            } catch (Exception e) {
                log.warn("Kart oturumu kapatılamadı ({}): {}", terminal, e.toString());
            }
        }
    }

    public void logoutAll() {
        Set<String> terminaller = new HashSet<>(activeProviders.keySet());
        terminaller.addAll(PIN_ONBELLEGI.keySet());
        terminaller.forEach(this::logout);
    }

    /** Saklanan PIN ile oturumu yeniden açar; saklanan PIN yoksa {@code false}. */
    public boolean reloginUsingCachedPin(String terminal) throws Exception {
        char[] pin = terminal == null ? null : PIN_ONBELLEGI.get(terminal);
        if (pin == null) {
            return false;
        }
        char[] kopya = pin.clone();
        try {
            login(terminal, kopya);
        } finally {
            Arrays.fill(kopya, '\0');
        }
        return true;
    }

    /** Kart altyapısı tanısı: okuyucular, ATR'ler, sürücüler ve PKCS#11 yuvaları. */
    public TestResult kartTanilamaTesti() throws Exception {
        TestResult r = new TestResult();
        r.setTestName("Kart Altyapısı");
        List<String> ek = new ArrayList<>();
        KartDurumu durum = kartDurumu();
        try {
            for (CardTerminal okuyucu : okuyucular().list()) {
                ek.add("Okuyucu: " + okuyucu.getName() + (okuyucu.isCardPresent() ? " (kart takılı)" : ""));
            }
        } catch (Exception e) {
            ek.add("PC/SC: " + e.getMessage());
        }
        for (CertificateModel kart : refreshSmartCards()) {
            ek.add(kart.getTerminal() + ": ATR " + kart.getCardATR() + ", yuva " + kart.getSlot()
                    + (kart.getProblem() == SORUN_SURUCU_YOK ? ", sürücü yok"
                    : kart.getProblem() == SORUN_SURUCU_ACILMADI ? ", sürücü açılamadı"
                    : ", sürücü " + BELIRTECLER.get(kart.getTerminal()).kutuphane())
                    + (kart.getPinRetries() >= 0 ? ", PIN hakkı " + kart.getPinRetries() : ""));
        }
        r.setExtension(ek);
        r.setResult(durum == KartDurumu.KART_VAR);
        switch (durum) {
            case KART_VAR -> {
                r.setResultDescription("Kart altyapısı çalışıyor, kart bulundu.");
                r.setSolutionProposal("İşlem gerekmiyor.");
            }
            case KART_YOK -> {
                r.setResultDescription("Kart altyapısı çalışıyor ancak takılı kart yok.");
                r.setSolutionProposal(HataKodu.KART_YOK.cozum());
            }
            default -> {
                r.setResultDescription(HataKodu.KART_ALTYAPISI_YOK.mesaj());
                r.setSolutionProposal("Akıllı kart hizmetinin (pcscd / Smart Card) çalıştığını denetleyin.");
            }
        }
        return r;
    }

    // ---- yardımcılar ----

    private static CardTerminals okuyucular() throws Exception {
        try {
            return TerminalFactory.getInstance("PC/SC", null).terminals();
        } catch (Exception e) {
            if (!PcscBaglami.yenile()) {
                throw e;
            }
            return TerminalFactory.getInstance("PC/SC", null).terminals();
        }
    }

    private static List<CardTerminal> kartliOkuyucular() {
        try {
            return okuyucular().list(CardTerminals.State.CARD_PRESENT);
        } catch (Exception e) {
            log.debug("PC/SC kullanılamıyor, okuyucu taranmadı: {}", e.toString());
            return List.of();
        }
    }

    private List<String> modulListesi() {
        List<String> liste = new ArrayList<>();
        for (String yol : (pkcs11Kutuphaneleri == null ? "" : pkcs11Kutuphaneleri).split(",")) {
            if (!yol.isBlank()) {
                liste.add(yol.trim());
            }
        }
        return liste;
    }

    private static String surucuBul(List<String> adlar) {
        if (adlar == null) {
            return null;
        }
        for (String ad : adlar) {
            for (String klasor : SURUCU_KLASORLERI) {
                File dosya = new File(klasor, System.mapLibraryName(ad));
                if (dosya.isFile()) {
                    String yol = AsciiSurucuYolu.uygula(dosya.getAbsolutePath());
                    MacSurucuBagimliligi.onYukle(yol);
                    return yol;
                }
            }
        }
        return null;
    }

    /** Kütüphanedeki belirteçleri oturumsuz okur; okuyucu verilmişse yalnız onun yuvası. */
    private List<CertificateModel> belirtecleriOku(String kutuphane, String okuyucu, String atr) throws Exception {
        PKCS11 p11 = PKCS11.getInstance(kutuphane, "C_GetFunctionList", null, false);
        long[] yuvalar = p11.C_GetSlotList(true);
        List<CertificateModel> liste = new ArrayList<>();
        for (long yuva : yuvalar) {
            String yuvaAdi = new String(p11.C_GetSlotInfo(yuva).slotDescription).trim();
            if (okuyucu != null && yuvalar.length > 1 && !yuvaAdi.startsWith(okuyucu)) {
                continue;
            }
            String terminal = okuyucu != null ? okuyucu : yuvaAdi;
            Belirtec belirtec = new Belirtec(kutuphane, yuva, atr);
            BELIRTECLER.put(terminal, belirtec);
            liste.add(model(terminal, belirtec, imzaSertifikasi(sertifikalar(p11, yuva))));
        }
        return liste;
    }

    private static List<X509Certificate> sertifikalar(PKCS11 p11, long yuva) throws Exception {
        List<X509Certificate> liste = new ArrayList<>();
        long oturum = p11.C_OpenSession(yuva, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        try {
            p11.C_FindObjectsInit(oturum, new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)});
            long[] nesneler = p11.C_FindObjects(oturum, 64);
            p11.C_FindObjectsFinal(oturum);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (long nesne : nesneler) {
                CK_ATTRIBUTE[] deger = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
                p11.C_GetAttributeValue(oturum, nesne, deger);
                liste.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(deger[0].getByteArray())));
            }
        } finally {
            p11.C_CloseSession(oturum);
        }
        return liste;
    }

    /** İnkâr edilemezlik bitli ilk sertifika; yoksa ilki; hiç yoksa {@code null}. */
    private static X509Certificate imzaSertifikasi(List<X509Certificate> sertifikalar) {
        for (X509Certificate c : sertifikalar) {
            if (c.getKeyUsage() != null && c.getKeyUsage().length > 1 && c.getKeyUsage()[1]) {
                return c;
            }
        }
        return sertifikalar.isEmpty() ? null : sertifikalar.get(0);
    }

    private static CertificateModel model(String terminal, Belirtec belirtec, X509Certificate cert) throws Exception {
        CertificateModel m = new CertificateModel();
        m.setTerminal(terminal);
        m.setSlot(String.valueOf(belirtec.yuva()));
        m.setCardATR(belirtec.atr());
        CK_TOKEN_INFO bilgi = PKCS11.getInstance(belirtec.kutuphane(), "C_GetFunctionList", null, false)
                .C_GetTokenInfo(belirtec.yuva());
        m.setLabel(new String(bilgi.label).trim());
        m.setChipSerialNumber(new String(bilgi.serialNumber).trim());
        m.setCardType(new String(bilgi.model).trim());
        m.setLoginRequired((bilgi.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0);
        if ((bilgi.flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0) {
            m.setPinRetries(0);
        } else if ((bilgi.flags & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0) {
            m.setPinRetries(1);
        }
        if (cert != null) {
            m.setCertificate(cert);
            m.setSubject(cert.getSubjectX500Principal().getName());
            m.setIssuer(cert.getIssuerX500Principal().getName());
            m.setSerialNumber(cert.getSerialNumber().toString());
            m.setName(PdfSignerInfo.readableName(m.getSubject()));
            m.setSignatureAlgorithmName(cert.getSigAlgName());
            m.setSignatureAlgorithmOID(cert.getSigAlgOID());
            RDN[] rdn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.SERIALNUMBER);
            String tc = rdn.length == 0 ? "" : IETFUtils.valueToString(rdn[0].getFirst().getValue()).replaceAll("[^0-9]", "");
            m.setCitizenNumber(tc.isEmpty() ? null : tc);
        }
        return m;
    }

    private static CertificateModel sorunluKart(String terminal, String atr, int sorun) {
        CertificateModel m = new CertificateModel();
        m.setTerminal(terminal);
        m.setCardATR(atr);
        m.setProblem(sorun);
        return m;
    }

    /** Başarısız oturum açmanın sebebini PKCS#11 hata kodundan ve belirteç bayraklarından bulur. */
    private static ImzaHatasi pinHatasi(Belirtec belirtec, Exception e) {
        long kod = -1;
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof PKCS11Exception p) {
                kod = p.getErrorCode();
            }
        }
        long bayraklar = 0;
        try {
            bayraklar = PKCS11.getInstance(belirtec.kutuphane(), "C_GetFunctionList", null, false)
                    .C_GetTokenInfo(belirtec.yuva()).flags;
        } catch (Exception ignored) {
            // bayraklar okunamazsa yalnız hata koduna bakılır
        }
        HataKodu hata;
        if (kod == CKR_PIN_LOCKED || (bayraklar & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0) {
            hata = HataKodu.KART_KILITLI;
        } else if (kod == PKCS11Exception.CKR_PIN_INCORRECT || kod == CKR_PIN_LEN_RANGE) {
            hata = (bayraklar & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0 ? HataKodu.PIN_SON_HAK : HataKodu.PIN_YANLIS;
        } else {
            hata = HataKodu.KART_GIRISI_BASARISIZ;
        }
        log.warn("Kart girişi başarısız: {} ({})", hata, e.toString());
        return new ImzaHatasi(hata, hata.mesaj(), e);
    }

    private static String hex(byte[] baytlar) {
        StringBuilder sb = new StringBuilder(baytlar.length * 2);
        for (byte b : baytlar) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
