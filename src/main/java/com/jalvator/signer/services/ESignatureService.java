/*
 * Handles smart-card sessions and builds and checks electronic signatures. refreshSmartCards finds
 * tokens through PC/SC readers, whose ATR picks a driver, and through configured PKCS#11 modules,
 * and records each terminal's library and slot in BELIRTECLER. login needs that record: it reuses
 * one SunPKCS11 provider per library and slot, loads the PKCS11 KeyStore with the PIN, and
 * publishes it in activeKeyStores and activeProviders, which signCades and the automatic variants
 * read. Verification detects PDF, XML or CMS from the leading bytes and checks each signer.
 * sonucKur adds chain, revocation and timestamp status, and birlestir reports the worst signer
 * with a per-signer list.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.ImzaciSonucu;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.dto.TestResult;
import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.remote.CardMatch;
import com.jalvator.signer.remote.JobError;
import com.jalvator.signer.runtime.HataKodu;
import com.jalvator.signer.runtime.ImzaHatasi;
import com.jalvator.signer.ui.MainFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashSet;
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
import javax.swing.SwingUtilities;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.CollectionStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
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
    /** Belirteç (kütüphane#yuva) → onun için kurulmuş tek SunPKCS11 sağlayıcısı. */
    private static final Map<String, Provider> SAGLAYICILAR = new ConcurrentHashMap<>();
    /** Terminal → reloginUsingCachedPin için PIN kopyası; logout sıfırlar. */
    private static final Map<String, char[]> PIN_ONBELLEGI = new ConcurrentHashMap<>();

    /**
     * Problem codes stored in CertificateModel.problem. Zero means no problem: findTerminalByTC
     * and kartTanilamaTesti test against 0 and these two values.
     */
    private static final int SORUN_SURUCU_YOK = 1;
    private static final int SORUN_SURUCU_ACILMADI = 2;

    /** PKCS#11 dönüş kodları (JDK 17 sarmalayıcısı bunları tanımlamaz). */
    private static final long CKR_PIN_LEN_RANGE = 0xA2L;
    /**
     * Compared in pinHatasi with the error code pulled from the PKCS11Exception chain.
     */
    private static final long CKR_PIN_LOCKED = 0xA4L;

    /**
     * Enough to reopen a token later. atr is null for tokens found by scanning configured modules
     * rather than through a reader.
     */
    private record Belirtec(String kutuphane, long yuva, String atr) { }

    private final LogService logService;
    private final PadesService padesService;
    private final RevocationChecker revocationChecker;
    private final ZamanDamgasiDogrulayici zamanDamgasiDogrulayici;
    private final GuvenilirKokler guvenilirKokler;

    /** Okuyucusuz taranacak PKCS#11 modülleri (virgülle ayrılmış yollar). */
    @Value("${app.pkcs11.libraries:}")
    private String pkcs11Kutuphaneleri = "";

    /**
     * Set after construction by setMainFrame and may still be null, so getBackFromTray does
     * nothing until a window is attached.
     */
    private MainFrame mainFrame;

    public void setMainFrame(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /** Tepsideki pencereyi öne getirir; işi olay iş parçacığına bırakıp hemen döner. */
    public void getBackFromTray() {
        // Copied to a local so the null check and the invokeLater use the same reference, even if
        // setMainFrame runs in between.
        MainFrame pencere = mainFrame;
        if (pencere != null) {
            SwingUtilities.invokeLater(pencere::getBackFromTray);
        }
    }

    public static PrivateKey getPrivateKey(KeyStore ks, String alias) throws Exception {
        // The password is null because the PIN was already given when login loaded the PKCS11
        // KeyStore.
        return (PrivateKey) ks.getKey(alias, null);
    }

    /** Takılı kartları ve yapılandırılmış PKCS#11 belirteçlerini sertifika bilgileriyle listeler. */
    public synchronized List<CertificateModel> refreshSmartCards() throws Exception {
        // Synchronized together with login, because both rewrite BELIRTECLER and login may call
        // this method itself.
        List<CertificateModel> kartlar = new ArrayList<>();
        for (CardTerminal okuyucu : kartliOkuyucular()) {
            String atr;
            try {
                // The connection is only used to read the ATR. disconnect(false) then releases the
                // card without resetting it, before any PKCS#11 access.
                Card kart = okuyucu.connect("*");
                // Must produce the same form as the ATR_LIBRARY_MAP keys (uppercase hex, no
                // separators), or every lookup misses and each card is reported as having no
                // driver.
                atr = DiagnosticsService.formatBytes(kart.getATR().getBytes());
                kart.disconnect(false);
            } catch (Exception e) {
                log.warn("Kart okunamadı ({}): {}", okuyucu.getName(), e.toString());
                continue;
            }
            // For an unknown ATR, get returns null, surucuBul returns null, and the card is listed
            // with SORUN_SURUCU_YOK instead of being skipped.
            String kutuphane = surucuBul(ATR_LIBRARY_MAP.get(atr));
            if (kutuphane == null) {
                kartlar.add(sorunluKart(okuyucu.getName(), atr, SORUN_SURUCU_YOK));
                continue;
            }
            try {
                // Besides returning models, belirtecleriOku records the terminal in BELIRTECLER,
                // which login needs.
                kartlar.addAll(belirtecleriOku(kutuphane, okuyucu.getName(), atr));
            } catch (Exception e) {
                log.warn("Kart sürücüsü açılamadı ({}): {}", kutuphane, e.toString());
                kartlar.add(sorunluKart(okuyucu.getName(), atr, SORUN_SURUCU_ACILMADI));
            }
        }
        // Configured modules are scanned after the readers. Unlike the reader path, a module that
        // fails to open is only logged and adds no problem entry.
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
        // Only KART_VAR counts as present; KART_YOK and ALTYAPI_YOK both give false.
        return kartDurumu() == KartDurumu.KART_VAR;
    }

    public KartDurumu kartDurumu() {
        // Configured modules are checked first: any initialized slot with a token means KART_VAR,
        // even when PC/SC is unavailable.
        for (String kutuphane : modulListesi()) {
            try {
                if (hazirYuvalar(modul(kutuphane)).length > 0) {
                    return KartDurumu.KART_VAR;
                }
            } catch (Exception e) {
                log.debug("PKCS#11 modülü okunamadı ({}): {}", kutuphane, e.toString());
            }
        }
        try {
            // A card present in any reader counts, even one whose ATR has no known driver. A PC/SC
            // failure becomes ALTYAPI_YOK.
            return okuyucular().list(CardTerminals.State.CARD_PRESENT).isEmpty()
                    ? KartDurumu.KART_YOK : KartDurumu.KART_VAR;
        } catch (Exception e) {
            log.debug("PC/SC kullanılamıyor: {}", e.toString());
            return KartDurumu.ALTYAPI_YOK;
        }
    }

    /** TC'ye ait kartın terminal adını döner; yoksa KART_YOK ya da KART_BASKASININ. */
    public String findTerminalByTC(String tc, String pin) throws Exception {
        // Reads all tokens without a PIN; CardMatch.bul then matches the TC against their citizen
        // numbers.
        List<CertificateModel> kartlar = refreshSmartCards();
        // Sertifikası oturumsuz okunamayan kart tek ise ve TC oturumsuz bulunamadıysa TC'si PIN ile okunur.
        CardMatch.Sonuc sonuc = CardMatch.bul(kartlar, tc);
        // Candidates for reading with a PIN: tokens whose certificate gave no citizen number
        // without a login and that have no driver problem.
        List<CertificateModel> pinliKartlar = kartlar.stream()
                .filter(k -> k.getCitizenNumber() == null && k.getProblem() == 0).toList();
        // A PIN is tried only when the TC was not found and exactly one such candidate exists, so
        // the PIN is never tried on more than one card.
        if (!sonuc.bulundu() && pinliKartlar.size() == 1 && pin != null && !pin.isBlank()) {
            CertificateModel kart = pinliKartlar.get(0);
            try {
                kart.setCitizenNumber(login(kart.getTerminal(), pin.toCharArray()).getCitizenNumber());
            } catch (ImzaHatasi e) {
                log.warn("Kartın TC'si PIN ile okunamadı ({}): {}", kart.getTerminal(), e.getMessage());
            } finally {
                // Always logged out, even after a successful read, so the lookup leaves no session
                // open and wipes the cached PIN.
                logout(kart.getTerminal());
            }
            // Matching runs again because the candidate model now carries its citizen number.
            sonuc = CardMatch.bul(kartlar, tc);
        }
        if (sonuc.bulundu()) {
            return sonuc.terminal();
        }
        // When no match is found, a driver problem on any card is reported before "no card" or
        // "someone else's card".
        for (CertificateModel kart : kartlar) {
            if (kart.getProblem() != 0) {
                throw new ImzaHatasi(kart.getProblem() == SORUN_SURUCU_YOK ? HataKodu.SURUCU_YOK
                        : HataKodu.SURUCU_ACILMADI);
            }
        }
        // KART_YOK when no token was read at all or the matcher says so; otherwise cards exist but
        // none belongs to this TC.
        throw new ImzaHatasi(kartlar.isEmpty() || sonuc.hata() == JobError.KART_YOK
                ? HataKodu.KART_YOK : HataKodu.KART_BASKASININ, sonuc.aciklama());
    }

    /** Kartta PIN ile oturum açar; imza sertifikasıyla doldurulmuş modeli döner. */
    public synchronized CertificateModel login(String terminal, char[] pin) throws Exception {
        // A null or empty PIN is rejected before any token is touched.
        if (pin == null || pin.length == 0) {
            throw new ImzaHatasi(HataKodu.PIN_EKSIK);
        }
        // An unknown terminal triggers one refresh, which repopulates BELIRTECLER. A terminal
        // still unknown after that, or a null terminal, gives KART_YOK.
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
            // The cache key is "library#slot", so every login to the same token reuses one
            // configured SunPKCS11 provider. Its AuthProvider logout closes any session the
            // provider still holds. A failure in configure or logout is reported as the driver not
            // opening.
            saglayici = SAGLAYICILAR.computeIfAbsent(b.kutuphane() + "#" + b.yuva(), k -> Security
                    .getProvider("SunPKCS11").configure("--name=kart" + Long.toHexString(b.yuva())
                            + "\nlibrary=" + b.kutuphane() + "\nslot=" + b.yuva()));
            ((AuthProvider) saglayici).logout();
        } catch (Exception e) {
            throw new ImzaHatasi(HataKodu.SURUCU_ACILMADI, HataKodu.SURUCU_ACILMADI.mesaj(), e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS11", saglayici);
        try {
            // Loading with the PIN performs the token login. Any failure is passed to pinHatasi,
            // which picks wrong PIN, last try, locked or generic.
            ks.load(null, pin);
        } catch (Exception e) {
            throw pinHatasi(belirtec, e);
        }
        // The session is published only after a successful load, so a failed PIN leaves no entry
        // in any of the three maps.
        activeKeyStores.put(terminal, ks);
        activeProviders.put(terminal, saglayici);
        // The cache keeps its own copy, so the caller may wipe its array; logout later zeroes this
        // copy.
        PIN_ONBELLEGI.put(terminal, pin.clone());
        // Uses the same alias selector as signCades, so the returned model shows the certificate
        // that will actually sign.
        X509Certificate cert = (X509Certificate) ks.getCertificate(SigningAliasSelector.sec(ks));
        CertificateModel model = model(terminal, belirtec, cert);
        logService.bilgi("Kart oturumu açıldı: " + terminal);
        return model;
    }

    /**
     * With an unknown terminal every remove returns null and nothing else happens, which is why
     * login and findTerminalByTC can call this freely.
     */
    public void logout(String terminal) {
        if (terminal == null) {
            return;
        }
        activeKeyStores.remove(terminal);
        Provider saglayici = activeProviders.remove(terminal);
        char[] pin = PIN_ONBELLEGI.remove(terminal);
        if (pin != null) {
            // The PIN is zeroed after it is removed, so a reference still held elsewhere no longer
            // sees the digits.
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
        // Takes the union of the provider and PIN keys so a terminal present in only one map is
        // also cleared. The set is a copy because logout removes entries from the maps being
        // iterated.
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
        // A copy is required: login first calls logout, which zeroes the cached array itself.
        // Passing pin directly would make login receive all zeros.
        char[] kopya = pin.clone();
        try {
            login(terminal, kopya);
        } finally {
            // Only the temporary copy is wiped. The cache now holds the new clone that login
            // stored.
            Arrays.fill(kopya, '\0');
        }
        return true;
    }

    /** Kart altyapısı tanısı: okuyucular, ATR'ler, sürücüler ve PKCS#11 yuvaları. */
    public TestResult kartTanilamaTesti() throws Exception {
        TestResult r = new TestResult();
        r.setTestName("Kart Altyapısı");
        List<String> ek = new ArrayList<>();
        // The overall state comes from kartDurumu, before the detailed listing, and alone decides
        // pass or fail.
        KartDurumu durum = kartDurumu();
        try {
            for (CardTerminal okuyucu : okuyucular().list()) {
                ek.add("Okuyucu: " + okuyucu.getName() + (okuyucu.isCardPresent() ? " (kart takılı)" : ""));
            }
        } catch (Exception e) {
            ek.add("PC/SC: " + e.getMessage());
        }
        // The refresh also repopulates BELIRTECLER, which is read below for the driver path of
        // each token without a problem.
        for (CertificateModel kart : refreshSmartCards()) {
            ek.add(kart.getTerminal() + ": ATR " + kart.getCardATR() + ", yuva " + kart.getSlot()
                    + (kart.getProblem() == SORUN_SURUCU_YOK ? ", sürücü yok"
                    : kart.getProblem() == SORUN_SURUCU_ACILMADI ? ", sürücü açılamadı"
                    : ", sürücü " + BELIRTECLER.get(kart.getTerminal()).kutuphane())
                    + (kart.getPinRetries() >= 0 ? ", PIN hakkı " + kart.getPinRetries() : ""));
        }
        r.setExtension(ek);
        // Passes only for KART_VAR. KART_YOK and missing infrastructure both fail, with different
        // advice.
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
            // If PcscBaglami.yenile reports true, the lookup is retried once; otherwise the first
            // exception is rethrown.
            if (!PcscBaglami.yenile()) {
                throw e;
            }
            return TerminalFactory.getInstance("PC/SC", null).terminals();
        }
    }

    /**
     * A PC/SC failure yields an empty list, so refreshSmartCards still goes on to scan configured
     * modules.
     */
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
        // A null property is treated as empty and blank entries are skipped. For example, "/a.so,
        // ,/b.so" gives [/a.so, /b.so].
        for (String yol : (pkcs11Kutuphaneleri == null ? "" : pkcs11Kutuphaneleri).split(",")) {
            if (!yol.isBlank()) {
                liste.add(yol.trim());
            }
        }
        return liste;
    }

    /**
     * Tries names in list order and, for each name, folders in SURUCU_KLASORLERI order; the first
     * existing file wins. System.mapLibraryName adds the platform's prefix and suffix, so
     * "akisp11" is looked up as "libakisp11.so" on Linux and "akisp11.dll" on Windows.
     */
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
        // Opens the module without a login and reads only slots that have an initialized token.
        PKCS11 p11 = modul(kutuphane);
        long[] yuvalar = hazirYuvalar(p11);
        List<CertificateModel> liste = new ArrayList<>();
        for (long yuva : yuvalar) {
            // The slot description is trimmed; it names the terminal for reader-less tokens and is
            // used to pick the matching slot when a reader is given.
            String yuvaAdi = new String(p11.C_GetSlotInfo(yuva).slotDescription).trim();
            // Filtering applies only when a reader is given and the module reports several ready
            // slots. Then only slots whose description starts with the reader name are kept. With
            // a single slot, that slot is taken whatever its name.
            if (okuyucu != null && yuvalar.length > 1 && !yuvaAdi.startsWith(okuyucu)) {
                continue;
            }
            String terminal = okuyucu != null ? okuyucu : yuvaAdi;
            Belirtec belirtec = new Belirtec(kutuphane, yuva, atr);
            // Overwrites any earlier entry for the same terminal, so the latest scan decides which
            // library and slot login will open.
            BELIRTECLER.put(terminal, belirtec);
            liste.add(model(terminal, belirtec, imzaSertifikasi(sertifikalar(p11, yuva))));
        }
        return liste;
    }

    /** Modülü çok iş parçacıklı kullanıma göre açar (SunPKCS11 gibi); JDK modülü yol başına bir kez yükler. */
    private static PKCS11 modul(String kutuphane) throws Exception {
        CK_C_INITIALIZE_ARGS ayar = new CK_C_INITIALIZE_ARGS();
        // CKF_OS_LOCKING_OK lets the module use operating-system locks, because several threads
        // may reach the same module.
        ayar.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        return PKCS11.getInstance(kutuphane, "C_GetFunctionList", ayar, false);
    }

    /** Belirteci takılı ve kurulmuş (CKF_TOKEN_INITIALIZED) yuvalar; boş SoftHSM yuvası gibi kurulmamışlar atlanır. */
    private static long[] hazirYuvalar(PKCS11 p11) throws Exception {
        // C_GetSlotList(true) returns only slots with a token present; the flag test then drops
        // tokens that are not initialized.
        List<Long> hazir = new ArrayList<>();
        for (long yuva : p11.C_GetSlotList(true)) {
            if ((p11.C_GetTokenInfo(yuva).flags & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0) {
                hazir.add(yuva);
            }
        }
        return hazir.stream().mapToLong(Long::longValue).toArray();
    }

    private static List<X509Certificate> sertifikalar(PKCS11 p11, long yuva) throws Exception {
        List<X509Certificate> liste = new ArrayList<>();
        // A serial session without login, so only certificate objects the token shows without a
        // PIN are found. When none are, the model has no certificate and no citizen number, which
        // findTerminalByTC then handles with the PIN.
        long oturum = p11.C_OpenSession(yuva, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        try {
            p11.C_FindObjectsInit(oturum, new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)});
            // A single C_FindObjects call returns at most 64 handles; objects beyond that are not
            // read.
            long[] nesneler = p11.C_FindObjects(oturum, 64);
            // The search is closed before reading attributes, because PKCS#11 allows only one
            // active find operation per session.
            p11.C_FindObjectsFinal(oturum);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (long nesne : nesneler) {
                CK_ATTRIBUTE[] deger = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
                p11.C_GetAttributeValue(oturum, nesne, deger);
                liste.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(deger[0].getByteArray())));
            }
        } finally {
            // Closed in finally so a certificate that fails to parse does not leave the session
            // open.
            p11.C_CloseSession(oturum);
        }
        return liste;
    }

    /** İnkâr edilemezlik bitli ilk sertifika; yoksa ilki; hiç yoksa {@code null}. */
    private static X509Certificate imzaSertifikasi(List<X509Certificate> sertifikalar) {
        for (X509Certificate c : sertifikalar) {
            // Bit 1 of the X.509 KeyUsage array is nonRepudiation. The length check keeps a short
            // array from throwing.
            if (c.getKeyUsage() != null && c.getKeyUsage().length > 1 && c.getKeyUsage()[1]) {
                return c;
            }
        }
        // Without such a bit the first certificate is used; an empty list gives null, and model
        // then leaves the certificate fields unset.
        return sertifikalar.isEmpty() ? null : sertifikalar.get(0);
    }

    private static CertificateModel model(String terminal, Belirtec belirtec, X509Certificate cert) throws Exception {
        CertificateModel m = new CertificateModel();
        m.setTerminal(terminal);
        m.setSlot(String.valueOf(belirtec.yuva()));
        m.setCardATR(belirtec.atr());
        // Token info is read again from the module, so label, serial, model and PIN flags reflect
        // the current token state.
        CK_TOKEN_INFO bilgi = modul(belirtec.kutuphane())
                .C_GetTokenInfo(belirtec.yuva());
        m.setLabel(new String(bilgi.label).trim());
        m.setChipSerialNumber(new String(bilgi.serialNumber).trim());
        m.setCardType(new String(bilgi.model).trim());
        m.setLoginRequired((bilgi.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0);
        // Locked means 0 tries and final-try means 1; otherwise pinRetries is left unset.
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
            String tc = tcNo(cert);
            // An empty TC becomes null, and findTerminalByTC treats a null TC as a card that needs
            // a PIN to identify.
            m.setCitizenNumber(tc.isEmpty() ? null : tc);
        }
        return m;
    }

    /**
     * A placeholder for a card that could not be opened: it has only terminal, ATR and problem
     * code, with no slot or certificate.
     */
    private static CertificateModel sorunluKart(String terminal, String atr, int sorun) {
        CertificateModel m = new CertificateModel();
        m.setTerminal(terminal);
        m.setCardATR(atr);
        m.setProblem(sorun);
        return m;
    }

    /** Başarısız oturum açmanın sebebini PKCS#11 hata kodundan ve belirteç bayraklarından bulur. */
    private static ImzaHatasi pinHatasi(Belirtec belirtec, Exception e) {
        // The whole cause chain is walked, so the deepest PKCS11Exception sets the code; -1 means
        // none was found.
        long kod = -1;
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof PKCS11Exception p) {
                kod = p.getErrorCode();
            }
        }
        long bayraklar = 0;
        // Flags are read after the failed attempt, so they show the token's counter state after
        // this try.
        try {
            bayraklar = modul(belirtec.kutuphane())
                    .C_GetTokenInfo(belirtec.yuva()).flags;
        } catch (Exception ignored) {
            // bayraklar okunamazsa yalnız hata koduna bakılır
        }
        HataKodu hata;
        // Lock is checked first. For example, an incorrect-PIN code with CKF_USER_PIN_FINAL_TRY
        // set gives PIN_SON_HAK, and without it gives PIN_YANLIS. Any other code gives
        // KART_GIRISI_BASARISIZ.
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

    // ======================== CAdES ========================

    /**
     * CAdES imzası. CMS üretimi (imzalı öznitelikler, kart imzalayıcısı, zincir, zaman damgası)
     * {@link PadesService#cmsImzala} ile ortaktır.
     *
     * @param detached true ise içerik CMS'e gömülmez (ayrık imza)
     * @param addLtv   true ise tam zincir ve imzacının OCSP yanıtı CMS'e eklenir
     */
    public byte[] signCades(byte[] data, String terminal, boolean detached, boolean addTimeStamp,
                            boolean addLtv) throws Exception {
        // login must have been called for this terminal first; otherwise a plain Exception is
        // thrown before any signing.
        KeyStore ks = activeKeyStores.get(terminal);
        if (ks == null) throw new Exception("Terminal oturumu aktif değil: " + terminal);
        String alias = SigningAliasSelector.sec(ks);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        logService.bilgi("CAdES imzası oluşturuluyor (" + (detached ? "ayrık" : "birleşik") + ")...");
        // The content is encapsulated only when not detached. The card's provider is passed so the
        // private-key operation runs on the token.
        CMSSignedData imza = padesService.cmsImzala(data, !detached, getPrivateKey(ks, alias), cert,
                activeProviders.get(terminal), addTimeStamp).veri();
        // LTV data is added after signing. Only the certificate and revocation stores are
        // replaced, so the signer information, and with it the signature, stays the same.
        if (addLtv) imza = cadesLtv(imza, cert);
        logService.basari("CAdES imzalama tamamlandı.");
        return imza.getEncoded();
    }

    public byte[] signCadesBes(byte[] data, String terminal, boolean detached) throws Exception {
        return signCades(data, terminal, detached, false, false);
    }

    public byte[] signCadesT(byte[] data, String terminal, boolean detached) throws Exception {
        return signCades(data, terminal, detached, true, false);
    }

    /** PIN'siz: {@code tc}'nin kartında daha önce açılmış oturumla imzalar. */
    public byte[] signCadesAutomatic(String tc, byte[] data, boolean detached) throws Exception {
        // No PIN is involved: this fails with KART_YOK unless a session opened earlier through
        // login matches the TC.
        return signCadesBes(data, acikOturum(tc), detached);
    }

    public byte[] signCadesTAutomatic(String tc, byte[] data, boolean detached) throws Exception {
        return signCadesT(data, acikOturum(tc), detached);
    }

    /** İmzalama sertifikasının TC'si {@code tc} olan açık oturumun terminali. */
    private String acikOturum(String tc) throws Exception {
        // Open sessions are searched in map order and the first whose signing certificate carries
        // the TC wins. A null TC never matches, and the given TC is trimmed before comparison.
        for (Map.Entry<String, KeyStore> g : activeKeyStores.entrySet()) {
            X509Certificate c = (X509Certificate) g.getValue().getCertificate(SigningAliasSelector.sec(g.getValue()));
            if (c != null && tc != null && tcNo(c).equals(tc.trim())) return g.getKey();
        }
        throw new ImzaHatasi(HataKodu.KART_YOK, "Bu TC için açık kart oturumu yok; önce PIN ile giriş yapılmalı.");
    }

    /** TC Kimlik No: sertifika öznesindeki SERIALNUMBER'ın rakamları. */
    private static String tcNo(X509Certificate c) {
        // Keeps only digits, so "TR123" becomes "123". A certificate without SERIALNUMBER gives an
        // empty string.
        return PadesService.sertifikaAlani(c, BCStyle.SERIALNUMBER).replaceAll("[^0-9]", "");
    }

    /** LTV: tam zincir ve (alınabilirse) imzacının OCSP yanıtı CMS'e eklenir. */
    private CMSSignedData cadesLtv(CMSSignedData imza, X509Certificate cert) throws Exception {
        List<X509Certificate> zincir = padesService.buildFullChain(cert);
        // Certificates already in the CMS come first; the LinkedHashSet keeps that order and drops
        // duplicates added from the chain.
        Set<X509CertificateHolder> sertifikalar = new LinkedHashSet<>(imza.getCertificates().getMatches(null));
        for (X509Certificate c : zincir) sertifikalar.add(new JcaX509CertificateHolder(c));
        List<Object> iptal = new ArrayList<>();
        // zincir.get(1) is used as the issuer for the OCSP query. With only the signer in the
        // chain, or no response, no revocation data is added.
        byte[] ocsp = zincir.size() > 1 ? revocationChecker.getOcspResponse(cert, zincir.get(1)) : null;
        if (ocsp != null) {
            iptal.add(new OtherRevocationInfoFormat(CMSObjectIdentifiers.id_ri_ocsp_response,
                    OCSPResponse.getInstance(ocsp)));
        }
        // Builds a new CMS object with the merged certificates and the OCSP response stored as
        // other revocation info.
        return CMSSignedData.replaceCertificatesAndCRLs(imza, new CollectionStore<>(sertifikalar),
                null, new CollectionStore<>(iptal));
    }

    // ======================== Doğrulama ========================

    /** PDF'teki bir imzanın özeti (belge sırasıyla; son eleman son imza). */
    public record BelgeImzasi(int sira, String ad, String tckn, Instant beyanZamani,
                              VerificationResult.DamgaDurumu damgaDurumu, String damgaMakami,
                              Instant damgaZamani, long kapsananBayt, long toplamBayt) {
        /** İmza belgenin tamamını kapsıyor mu. */
        public boolean kapsamTam() {
            // Example: byte range [0, 100, 200, 300] covers 200 + 300 = 500 bytes, so a 500-byte
            // file gives true. Unknown size (0) always gives false.
            return toplamBayt > 0 && kapsananBayt >= toplamBayt;
        }
    }

    /** PDF'teki imzaları doğrulamadan listeler; okunamazsa boş liste. */
    public List<BelgeImzasi> imzalariOzetle(byte[] pdf) {
        // Any failure while loading or walking the PDF yields an empty list instead of an
        // exception.
        try (PDDocument d = Loader.loadPDF(pdf)) {
            List<BelgeImzasi> sonuc = new ArrayList<>();
            for (PDSignature sig : PdfInventoryService.revizyonSirasiyla(d)) {
                SignerInformation signer = null;
                X509Certificate cert = null;
                try {
                    CMSSignedData cms = new CMSSignedData(sig.getContents(pdf));
                    // Only the first signer of each CMS is read. If decoding fails, the entry is
                    // kept with a null signer and certificate.
                    signer = cms.getSignerInfos().getSigners().iterator().next();
                    cert = imzaciSertifikasi(cms, signer);
                } catch (Exception e) {
                    log.debug("İmza verisi çözülemedi: {}", e.getClass().getSimpleName());
                }
                ZamanDamgasiDogrulayici.Sonuc damga = zamanDamgasiDogrulayici.coz(signer);
                // The signing time comes from the signed attributes first; the PDF signature's own
                // date is used only when that is missing.
                Instant beyan = signer == null ? null : imzaZamani(signer);
                if (beyan == null && sig.getSignDate() != null) beyan = sig.getSignDate().toInstant();
                int[] br = sig.getByteRange();
                // The order number is the position in revision order. The covered bytes are the
                // end of the byte range, computed as offset plus length of its second part.
                sonuc.add(new BelgeImzasi(sonuc.size() + 1, PdfSignerInfo.readableName(sig.getName()),
                        cert == null ? null : tcNo(cert), beyan, damgaDurumu(damga), damga.makam(),
                        damga.zaman(), (long) br[2] + br[3], pdf.length));
            }
            return sonuc;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** PDF, XML ya da CMS imzasını doğrular; biçim baytlardan anlaşılır. */
    public VerificationResult verifySignature(byte[] data) throws Exception {
        // The first 1024 bytes are decoded as ISO-8859-1, so every byte maps to exactly one char.
        // "%PDF-" anywhere in that window selects PDF.
        String bas = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
        if (bas.contains("%PDF-")) return pdfDogrula(data);
        // A UTF-8 byte-order mark appears here as three Latin-1 characters and is removed together
        // with leading whitespace; a leading '<' then selects XML.
        if (bas.replace("\u00EF\u00BB\u00BF", "").stripLeading().startsWith("<")) return xmlDogrula(data);
        CMSSignedData cms;
        try {
            cms = new CMSSignedData(data);
        } catch (Exception e) {
            return VerificationResult.hardFail("Tanınmayan biçim: PDF, XML ya da CMS imzası değil.",
                    VerificationResult.SignatureType.UNKNOWN);
        }
        // Content that is not encapsulated means a detached signature, which this method cannot
        // check. verifyCades takes the original data for that case.
        if (cms.getSignedContent() == null) {
            return VerificationResult.hardFail("Ayrık (detached) imza: orijinal veri olmadan doğrulanamaz.",
                    VerificationResult.SignatureType.CADES);
        }
        return cmsDogrula(cms);
    }

    /** Ayrık CAdES imzasını orijinal veriyle doğrular. */
    public VerificationResult verifyCades(byte[] signature, byte[] original) throws Exception {
        try {
            // The signed content is supplied from outside, so a mismatch shows up as an invalid
            // signature rather than a parse error.
            return cmsDogrula(new CMSSignedData(new CMSProcessableByteArray(original), signature));
        } catch (CMSException e) {
            return VerificationResult.hardFail("İmza dosyası bir CMS imzası değil.",
                    VerificationResult.SignatureType.CADES);
        }
    }

    private VerificationResult cmsDogrula(CMSSignedData cms) throws Exception {
        // Certificates and embedded OCSP responses are collected once and shared by every signer
        // in this CMS.
        List<X509Certificate> sertifikalar = sertifikalar(cms);
        List<byte[]> ocsplar = new ArrayList<>();
        for (Object o : cms.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
            ocsplar.add(new OCSPResp(OCSPResponse.getInstance(o)).getEncoded());
        }
        List<VerificationResult> tekler = new ArrayList<>();
        for (SignerInformation s : cms.getSignerInfos().getSigners()) {
            tekler.add(imzaciDogrula(s, imzaciSertifikasi(cms, s), sertifikalar, ocsplar,
                    VerificationResult.SignatureType.CADES));
        }
        return birlestir(tekler, null, 0, VerificationResult.SignatureType.CADES);
    }

    private VerificationResult pdfDogrula(byte[] pdf) throws Exception {
        try (PDDocument d = Loader.loadPDF(pdf)) {
            // Signatures are listed in revision order, so entry i of the result matches the i-th
            // signature in the document.
            List<PDSignature> imzalar = PdfInventoryService.revizyonSirasiyla(d);
            if (imzalar.isEmpty()) {
                return VerificationResult.hardFail("Belgede imza yok.", VerificationResult.SignatureType.PADES);
            }
            // /DSS: LTV ile belgeye gömülmüş sertifikalar ve OCSP yanıtları (ağsız iptal denetimi)
            List<byte[]> ocsplar = dssAkislari(d, "OCSPs");
            List<X509Certificate> dssSertifikalari = new ArrayList<>();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (byte[] b : dssAkislari(d, "Certs")) {
                dssSertifikalari.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(b)));
            }
            List<VerificationResult> tekler = new ArrayList<>();
            List<Long> kapsamlar = new ArrayList<>();
            for (PDSignature sig : imzalar) {
                int[] br = sig.getByteRange();
                // Coverage is recorded before the try, so kapsamlar and tekler always have one
                // entry per signature and birlestir can pair them by index.
                kapsamlar.add((long) br[2] + br[3]);
                try {
                    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)),
                            sig.getContents(pdf));
                    SignerInformation s = cms.getSignerInfos().getSigners().iterator().next();
                    List<X509Certificate> zincir = sertifikalar(cms);
                    // The DSS certificates are added after the CMS certificates, so the chain can
                    // be built without network access.
                    zincir.addAll(dssSertifikalari);
                    tekler.add(imzaciDogrula(s, imzaciSertifikasi(cms, s), zincir, ocsplar,
                            VerificationResult.SignatureType.PADES));
                } catch (Exception e) {
                    // A signature that cannot be decoded becomes a failed entry instead of
                    // aborting the others, which also keeps the lists aligned.
                    tekler.add(VerificationResult.hardFail("İmza verisi çözülemedi: " + e.getClass().getSimpleName(),
                            VerificationResult.SignatureType.PADES));
                }
            }
            return birlestir(tekler, kapsamlar, pdf.length, VerificationResult.SignatureType.PADES);
        } catch (IOException e) {
            return VerificationResult.hardFail("PDF okunamadı.", VerificationResult.SignatureType.PADES);
        }
    }

    private VerificationResult xmlDogrula(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail, so DTDs and entity declarations are never processed.
        // That failure is reported as unreadable XML.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        try {
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return VerificationResult.hardFail("XML okunamadı.", VerificationResult.SignatureType.XADES);
        }
        NodeList imzalar = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (imzalar.getLength() == 0) {
            return VerificationResult.hardFail("XML belgesinde imza yok.", VerificationResult.SignatureType.XADES);
        }
        // Başvurular (xades:SignedProperties) Id ile çözülür
        NodeList hepsi = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < hepsi.getLength(); i++) {
            Element el = (Element) hepsi.item(i);
            if (el.hasAttributeNS(null, "Id")) el.setIdAttributeNS(null, "Id", true);
        }
        XMLSignatureFactory fabrika = XMLSignatureFactory.getInstance("DOM");
        List<VerificationResult> tekler = new ArrayList<>();
        for (int i = 0; i < imzalar.getLength(); i++) {
            Element imzaEl = (Element) imzalar.item(i);
            List<X509Certificate> sertifikalar = new ArrayList<>();
            // The selector gathers the KeyInfo certificates into this signature's list and returns
            // the first one's public key. The same list is read after validation to build the
            // result.
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo ki, Purpose amac, AlgorithmMethod yontem,
                                                XMLCryptoContext c) throws KeySelectorException {
                    for (Object o : ki == null ? List.of() : ki.getContent()) {
                        if (o instanceof X509Data xd) {
                            for (Object x : xd.getContent()) {
                                if (x instanceof X509Certificate xc) sertifikalar.add(xc);
                            }
                        }
                    }
                    if (sertifikalar.isEmpty()) throw new KeySelectorException("KeyInfo içinde sertifika yok");
                    PublicKey anahtar = sertifikalar.get(0).getPublicKey();
                    return () -> anahtar;
                }
            }, imzaEl);
            boolean valid;
            String hata = null;
            try {
                valid = fabrika.unmarshalXMLSignature(ctx).validate(ctx);
            } catch (Exception e) {
                valid = false;
                hata = "XML imzası doğrulanamadı: " + e.getMessage();
            }
            // Without a KeyInfo certificate there is no signer to report, so the result is a hard
            // failure carrying the validation error.
            if (sertifikalar.isEmpty()) {
                tekler.add(VerificationResult.hardFail(hata, VerificationResult.SignatureType.XADES));
                continue;
            }
            X509Certificate cert = sertifikalar.get(0);
            List<byte[]> ocsplar = new ArrayList<>();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Certificates embedded as XAdES values are appended after the KeyInfo ones to help
            // build the chain. OCSP values are decoded for the embedded revocation check.
            for (String b : metinler(imzaEl, "EncapsulatedX509Certificate")) {
                sertifikalar.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b))));
            }
            for (String b : metinler(imzaEl, "EncapsulatedOCSPValue")) ocsplar.add(Base64.getMimeDecoder().decode(b));
            // XML signatures pass no signing time, and a missing error message becomes the "digest
            // or value mismatch" text.
            tekler.add(sonucKur(cert, sertifikalar, ocsplar, VerificationResult.SignatureType.XADES, valid,
                    valid ? null : (hata != null ? hata : "İmza değeri ya da özet tutmuyor; belge değiştirilmiş olabilir."),
                    xadesDamgasi(imzaEl), null));
        }
        return birlestir(tekler, null, 0, VerificationResult.SignatureType.XADES);
    }

    /** XAdES {@code EncapsulatedTimeStamp}: kanonik {@code SignatureValue} üzerindeki damga. */
    private ZamanDamgasiDogrulayici.Sonuc xadesDamgasi(Element imzaEl) {
        // Without a token, coz(null) gives the "no timestamp" result. Otherwise only the first
        // token is checked, against the inclusive C14N 1.0 form of the first SignatureValue.
        List<String> jetonlar = metinler(imzaEl, "EncapsulatedTimeStamp");
        if (jetonlar.isEmpty()) return zamanDamgasiDogrulayici.coz(null);
        try {
            // The Apache XML security library is initialized lazily on first use.
            if (!org.apache.xml.security.Init.isInitialized()) org.apache.xml.security.Init.init();
            ByteArrayOutputStream c14n = new ByteArrayOutputStream();
            org.apache.xml.security.c14n.Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")
                    .canonicalizeSubtree(imzaEl.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), c14n);
            return zamanDamgasiDogrulayici.coz(Base64.getMimeDecoder().decode(jetonlar.get(0)), c14n.toByteArray());
        } catch (Exception e) {
            // Any canonicalization or decoding error becomes a failed timestamp result instead of
            // failing the whole verification.
            return new ZamanDamgasiDogrulayici.Sonuc(true, false, false, null, null, "Zaman damgası doğrulanamadı.");
        }
    }

    /**
     * Searches all descendants in any namespace by local name and returns their text trimmed, in
     * document order.
     */
    private static List<String> metinler(Element kok, String yerelAd) {
        List<String> sonuc = new ArrayList<>();
        NodeList l = kok.getElementsByTagNameNS("*", yerelAd);
        for (int i = 0; i < l.getLength(); i++) sonuc.add(l.item(i).getTextContent().trim());
        return sonuc;
    }

    /** Tek CMS imzacısı: imza matematiği, imza zamanı ve damga; kalanı {@link #sonucKur}. */
    private VerificationResult imzaciDogrula(SignerInformation s, X509Certificate cert,
                                             List<X509Certificate> sertifikalar, List<byte[]> ocsplar,
                                             VerificationResult.SignatureType tur) {
        // Without the signer's certificate nothing can be verified, so the result is a hard
        // failure.
        if (cert == null) return VerificationResult.hardFail("İmzacı sertifikası imzanın içinde yok.", tur);
        boolean valid;
        String hata = null;
        try {
            // Verifies with the BC provider against the certificate's key; an exception counts as
            // invalid, and its message is kept.
            valid = s.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
        } catch (Exception e) {
            valid = false;
            hata = "İmza doğrulanamadı: " + e.getMessage();
        }
        // A plain false result gets a generic "value does not match" message, so an invalid result
        // always has a reason.
        if (!valid && hata == null) hata = "İmza değeri tutmuyor; belge imzadan sonra değiştirilmiş olabilir.";
        return sonucKur(cert, sertifikalar, ocsplar, tur, valid, hata, zamanDamgasiDogrulayici.coz(s), imzaZamani(s));
    }

    /** Zincir (gömülü, yoksa AIA), iptal durumu (gömülü OCSP, yoksa ağ) ve süre ile tek imzacı sonucu. */
    private VerificationResult sonucKur(X509Certificate cert, List<X509Certificate> sertifikalar,
                                        List<byte[]> ocsplar, VerificationResult.SignatureType tur,
                                        boolean valid, String hata, ZamanDamgasiDogrulayici.Sonuc damga,
                                        Instant imzaZamani) {
        // The caller's list is copied, so chain building never changes it.
        List<X509Certificate> zincir = new ArrayList<>(sertifikalar);
        X509Certificate ust = ustBul(cert, zincir);
        if (ust == null) {
            // Only when no issuer is found among the embedded certificates is buildFullChain used,
            // and the issuer search then runs again.
            zincir.addAll(padesService.buildFullChain(cert));
            ust = ustBul(cert, zincir);
        }
        GuvenilirKokler.Kok kok = guvenilirKokler.kokBul(cert, zincir);
        // Embedded OCSP is tried first. A null result means nothing applicable was embedded, and
        // only then is the network checked. Without an issuer, status is UNKNOWN.
        RevocationChecker.RevocationCheckResult iptal = ust == null ? null
                : revocationChecker.checkGomulu(cert, ust, ocsplar);
        if (iptal == null && ust != null) iptal = revocationChecker.check(cert, ust);
        if (iptal == null) {
            iptal = new RevocationChecker.RevocationCheckResult(VerificationResult.RevocationStatus.UNKNOWN,
                    "NONE", null, "Üst sertifika bulunamadı; iptal durumu sorgulanamadı.");
        }
        Instant nb = cert.getNotBefore().toInstant(), na = cert.getNotAfter().toInstant();
        Instant simdi = Instant.now();
        // Doğrulanmış damga yoksa imza anı kanıtlanamaz; sertifika bugün geçerli değilse süre belirsizdir.
        boolean sureBelirsiz = damga.dogrulandi() ? !damga.araliktaMi(nb, na)
                : simdi.isBefore(nb) || simdi.isAfter(na);
        // A signature error takes precedence over the revocation detail in errorDetails.
        return VerificationResult.builder()
                .valid(valid)
                .errorDetails(hata != null ? hata : iptal.detail())
                .signerName(PdfSignerInfo.readableName(cert.getSubjectX500Principal().getName()))
                .signerCitizenNumber(tcNo(cert))
                .issuer(cert.getIssuerX500Principal().getName())
                .serialNumber(String.valueOf(cert.getSerialNumber()))
                .signingTime(imzaZamani)
                .certNotBefore(nb)
                .certNotAfter(na)
                .signatureType(tur)
                .damgaDurumu(damgaDurumu(damga))
                .damgaZamani(damga.zaman())
                .damgaMakami(damga.makam())
                .damgaAciklama(damga.aciklama())
                .signatureCount(1)
                .revocationStatus(iptal.status())
                .revocationMethod(iptal.method())
                .revocationUrl(iptal.url())
                .checkedAt(simdi)
                .sureBelirsiz(sureBelirsiz)
                .zincirDurumu(kok != null ? VerificationResult.ZincirDurumu.GUVENILIR
                        : VerificationResult.ZincirDurumu.TANINMIYOR)
                .zincirKok(kok == null ? null : kok.ad())
                .zincirKaynak(kok == null ? null : kok.kaynak())
                .build();
    }

    /** İmzacı sonuçlarını birleştirir: üst alanlar en kötü imzacıdan, liste her imzacıdan. */
    private static VerificationResult birlestir(List<VerificationResult> tekler, List<Long> kapsamlar,
                                                long toplam, VerificationResult.SignatureType tur) {
        // The worst signer's own object is reused and changed, so its top-level fields describe
        // the whole document.
        List<ImzaciSonucu> imzacilar = new ArrayList<>();
        VerificationResult enKotu = null;
        for (int i = 0; i < tekler.size(); i++) {
            VerificationResult r = tekler.get(i);
            // The order number is 1-based. Coverage is 0 when no per-signature coverage list is
            // given, which is the case for CMS and XML.
            imzacilar.add(ImzaciSonucu.ozetten(r, i + 1, kapsamlar == null ? 0 : kapsamlar.get(i), toplam));
            // The comparison is strict, so among equally bad signers the earliest is kept.
            if (enKotu == null || agirlik(r) > agirlik(enKotu)) enKotu = r;
        }
        // An empty signer list gives a hard failure instead of a null result.
        if (enKotu == null) return VerificationResult.hardFail("İmzada imzacı yok.", tur);
        enKotu.setSignatureType(tur);
        enKotu.setSignatureCount(tekler.size());
        enKotu.setImzacilar(imzacilar);
        enKotu.setCheckedAt(Instant.now());
        return enKotu;
    }

    private static int agirlik(VerificationResult r) {
        // The weight orders outcomes so that invalid beats unverified, which beats valid, when
        // choosing the worst signer.
        return switch (r.getSonuc()) {
            case GECERSIZ -> 2;
            case DOGRULANMADI -> 1;
            case GECERLI -> 0;
        };
    }

    private static VerificationResult.DamgaDurumu damgaDurumu(ZamanDamgasiDogrulayici.Sonuc d) {
        // Checked in order: no token, token not verified, then trusted or unknown issuer.
        if (!d.jetonVar()) return VerificationResult.DamgaDurumu.YOK;
        if (!d.dogrulandi()) return VerificationResult.DamgaDurumu.BOZUK;
        return d.guvenilir() ? VerificationResult.DamgaDurumu.GUVENILIR : VerificationResult.DamgaDurumu.TANINMIYOR;
    }

    /** Katalogdaki {@code /DSS} sözlüğünün adlı dizisindeki akışların verisi. */
    private static List<byte[]> dssAkislari(PDDocument d, String alan) {
        List<byte[]> sonuc = new ArrayList<>();
        // Both the catalog's /DSS entry and the named array must exist with the right types;
        // otherwise the list is empty.
        if (d.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS")) instanceof COSDictionary dss
                && dss.getDictionaryObject(COSName.getPDFName(alan)) instanceof COSArray dizi) {
            for (int i = 0; i < dizi.size(); i++) {
                if (dizi.getObject(i) instanceof COSStream akis) {
                    try (InputStream in = akis.createInputStream()) {
                        sonuc.add(in.readAllBytes());
                    } catch (IOException e) {
                        // An unreadable stream is logged and skipped, so the other entries are
                        // still used.
                        log.warn("/DSS {} girdisi okunamadı", alan);
                    }
                }
            }
        }
        return sonuc;
    }

    private static List<X509Certificate> sertifikalar(CMSSignedData cms) throws Exception {
        List<X509Certificate> sonuc = new ArrayList<>();
        JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider("BC");
        for (X509CertificateHolder h : cms.getCertificates().getMatches(null)) sonuc.add(conv.getCertificate(h));
        return sonuc;
    }

    private static X509Certificate imzaciSertifikasi(CMSSignedData cms, SignerInformation s) throws Exception {
        // The first certificate matching the signer identifier is returned; null means the
        // signer's certificate is not embedded.
        for (Object h : cms.getCertificates().getMatches(s.getSID())) {
            return new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) h);
        }
        return null;
    }

    /** Sertifikayı imzalamış olan (özne = yayıncı ve imza tutuyor); kendinden imzalıysa kendisi. */
    private static X509Certificate ustBul(X509Certificate cert, List<X509Certificate> adaylar) {
        // The certificate itself is added last, so a self-signed certificate is found as its own
        // issuer only when no other candidate matches.
        List<X509Certificate> hepsi = new ArrayList<>(adaylar);
        hepsi.add(cert);
        for (X509Certificate a : hepsi) {
            // A name match alone is not enough: the candidate's key must also verify the
            // certificate's signature, so a same-named certificate with another key is skipped.
            if (a.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(a.getPublicKey());
                    return a;
                } catch (Exception e) {
                    // eşleşmeyen aday
                }
            }
        }
        return null;
    }

    /** CMS imzalı özniteliklerindeki signing-time (imzalayan beyanı). */
    private static Instant imzaZamani(SignerInformation s) {
        // Missing signed attributes, a missing signing-time attribute, or an unparsable value all
        // give null.
        Attribute a = s.getSignedAttributes() == null ? null : s.getSignedAttributes().get(CMSAttributes.signingTime);
        try {
            return a == null ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate().toInstant();
        } catch (Exception e) {
            return null;
        }
    }
}
