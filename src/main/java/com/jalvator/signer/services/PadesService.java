/*
 * Signs PDF files with a detached CMS signature through PDFBox's incremental save, with an
 * optional visible box, timestamp and LTV store. signPades takes the terminal's keystore and
 * provider and picks an alias. It builds the signature dictionary and an optional visible
 * appearance. During saveIncremental, PDFBox calls PadesSignatureImpl.sign with the signed byte
 * ranges, and sign hands them to cmsImzala. cmsImzala adds signed attributes, a signer from
 * buildTwoStepSigner, the chain from imzaZinciri and, if asked, a timestamp token. With LTV on,
 * addLtvToPdf reloads the signed bytes, gathers chain certificates and OCSP responses, merges them
 * with any existing /DSS and saves a second revision; the chain cache and failure map are static
 * and shared across threads.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;
import com.jalvator.signer.timestamp.TsaIstemcisi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * PDF belgeleri için PAdES profili (ETSI.CAdES.detached) uygular.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PadesService {

    /**
     * Gives the active timestamp server settings and records each successful stamp; only
     * fetchTimestampToken uses it.
     */
    private final TimestampConfig    timestampConfig;
    /**
     * Gives the OCSP response for a certificate and its issuer; collectOcsp calls it for each
     * adjacent pair in a chain.
     */
    private final RevocationChecker revocationChecker;
    /**
     * Receives progress, warning and error lines in addition to the slf4j log; several methods
     * write to both.
     */
    private final LogService logService;
    private final HardwareSupport hardwareSupport;
    /** PDF imzalarında da imzacının üst sertifika zinciri CMS'e gömülsün mü? */
    @Value("${app.sign.embedChain:true}")
    private boolean zinciriGom;

    /** yayıncı|seri → çözülmüş üst sertifika zinciri (tamamı). Uygulama ömrü
     *  boyunca sabit; yinelenen imzalarda AIA ağ çağrısı tekrarlanmaz. */
    private static final Map<String, List<X509Certificate>> ZINCIR_ONBELLEK = new ConcurrentHashMap<>();
    /** yayıncı|seri → son başarısız zincir çözme denemesinin zamanı. */
    private static final Map<String, Long> ZINCIR_BASARISIZ = new ConcurrentHashMap<>();
    /**
     * 5 × 60,000 = 300,000 ms. After a failed chain lookup, imzaZinciri returns the leaf alone for
     * five minutes without touching the network.
     */
    private static final long BASARISIZ_BEKLEME_MS = 5 * 60_000L;

    /**
     * Connect timeout, with the read timeout below, handed to CertificateUrlPolicy.openGuarded for
     * each issuer download made by tryFetchIssuerCert.
     */
    private static final int USTSERT_BAGLANTI_ZAMANASIMI_MS = 5_000;
    private static final int USTSERT_OKUMA_ZAMANASIMI_MS  = 8_000;
    /** Karekoda gömülecek adresin azami uzunluğu. */
    private static final int KAREKOD_URL_AZAMI = 300;
    /**
     * CMS için PDF'te ayrılan yer (bayt). PDFBox'ın varsayılanı (~9 KB) gömülü zincir ve kendi
     * sertifikalarını taşıyan zaman damgasıyla dolar; kaydetme o zaman yer yetmediği için düşer.
     */
    private static final int IMZA_ALANI_BAYT = SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2;

    /**
     * Used by signPades only when the caller gives a null or blank alias; the choice itself is
     * left to SigningAliasSelector.sec.
     */
    public String findSigningAlias(KeyStore ks) throws KeyStoreException {
        return SigningAliasSelector.sec(ks);
    }

    /**
     * Static and independent of any keystore. Returns the readable names of existing signature
     * dictionaries in the order PDFBox lists them.
     */
    public static List<String> mevcutImzacilar(byte[] pdfData) {
        // Any load or read failure returns an empty list, so callers cannot tell an unreadable
        // file from an unsigned one.
        try (PDDocument d = Loader.loadPDF(pdfData)) {
            List<String> adlar = new ArrayList<>();
            for (PDSignature sig : d.getSignatureDictionaries()) {
                // The stored name is the DN string that signPades writes at the signature
                // dictionary; readableName turns it back into a display form.
                adlar.add(com.jalvator.signer.dto.PdfSignerInfo.readableName(sig.getName()));
            }
            return adlar;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Shortest form: the alias is chosen automatically and the default appearance is used.
     */
    public byte[] signPades(byte[] pdfData, String terminalName, boolean timestampEnabled, boolean ltvEnabled) throws Exception {
        return signPades(pdfData, terminalName, timestampEnabled, ltvEnabled, null);
    }

    /**
     * Keeps the given alias and adds the default appearance options.
     */
    public byte[] signPades(byte[] pdfData, String terminalName, boolean timestampEnabled, boolean ltvEnabled, String alias) throws Exception {
        return signPades(pdfData, terminalName, timestampEnabled, ltvEnabled, alias, GorunumSecenekleri.VARSAYILAN);
    }

    /**
     * Aktif keystore ile belgeyi imzalar.
     * @param timestampEnabled true ise imzaya zaman damgası eklenir.
     * @param ltvEnabled true ise LTV (uzun süreli doğrulama) verileri eklenir.
     * @param alias imzalanacak sertifikanın alias'ı; null/boş ise imzalama sertifikası otomatik seçilir.
     * @param gorunumSecenekleri açıklama ve karekod basımı; null ise varsayılan.
     */
    public byte[] signPades(byte[] pdfData, String terminalName, boolean timestampEnabled, boolean ltvEnabled, String alias, GorunumSecenekleri gorunumSecenekleri) throws Exception {
        // Only the byte count is logged, not any content of the document.
        logService.bilgi("PAdES işlemi başlatıldı. Dosya: " + pdfData.length + " byte");
        
        // Keystore and provider come from static maps in ESignatureService, keyed by terminal
        // name. The provider may be null, and buildTwoStepSigner then takes its software path.
        KeyStore ks = ESignatureService.activeKeyStores.get(terminalName);
        java.security.Provider provider = ESignatureService.activeProviders.get(terminalName);

        // Checked before alias selection so that a closed session fails before any key or
        // certificate access.
        if (ks == null) throw new Exception("Terminal oturumu aktif değil: " + terminalName);

        if (alias == null || alias.isBlank()) {
            alias = findSigningAlias(ks);
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        // The key and certificate come from the same alias, so the CMS signer identifier matches
        // the key that signs.
        PrivateKey privateKey = ESignatureService.getPrivateKey(ks, alias);

        logService.bilgi("PDF yükleniyor ve imza sözlüğü (Adobe.PPKLite) hazırlanıyor...");

        // The document stays open only for this revision; the LTV step works on the saved bytes
        // and opens its own copy.
        try (PDDocument document = Loader.loadPDF(pdfData)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // This sub-filter requires a detached CMS, which is why sign passes ekli=false to
            // cmsImzala.
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

            String subjectName = cert.getSubjectX500Principal().getName();
            // Full DN string from the certificate subject; mevcutImzacilar later reads this same
            // value back.
            signature.setName(subjectName);
            // Set before the appearance is built, so the visible box and the QR text show the same
            // Calendar that goes into the dictionary.
            signature.setSignDate(Calendar.getInstance());

            // İmzalama motoru
            PadesSignatureImpl signatureImpl = new PadesSignatureImpl(privateKey, cert, provider, timestampEnabled);

            // Holds the signed revision in memory, because the LTV step reloads it from these
            // bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Görünür imza: imzacının TC'sine atanmış işaret varsa imza görünür
            // kurulur. İşaret yoksa ya da hazırlık başarısız olursa imza görünmez
            // atılır.
            try (SignatureOptions gorunur = gorunurImzaSecenekleri(document, cert, signature,
                    gorunumSecenekleri == null ? GorunumSecenekleri.VARSAYILAN : gorunumSecenekleri)) {
                // Without a visible box, plain options are used, so the enlarged CMS space below
                // is reserved in both cases.
                SignatureOptions secenekler = gorunur != null ? gorunur : new SignatureOptions();
                // Reserves IMZA_ALANI_BAYT bytes; a CMS with a long chain plus a timestamp token
                // that grows beyond this makes the save fail.
                secenekler.setPreferredSignatureSize(IMZA_ALANI_BAYT);
                // Only registers the signer. PadesSignatureImpl.sign runs later, inside
                // saveIncremental, so the options resource must stay open until the save ends.
                document.addSignature(signature, signatureImpl, secenekler);
                logService.bilgi("Artımlı kaydetme (Incremental Save) ve donanım imzası tetiklendi...");
                // Artımlı kaydetme PDF yapısını bozmadan sadece ekler
                document.saveIncremental(baos);
            }

            // Runs after the first save, so the /DSS goes into a second incremental revision and
            // the signed byte ranges of the first stay intact. The TSA certificate is read only
            // now, because sign sets it during the save.
            if (ltvEnabled) {
                logService.bilgi("LTV (Uzun Süreli Doğrulama) verileri PDF'e enjekte ediliyor...");
                return addLtvToPdf(baos.toByteArray(), cert, signatureImpl.getTsaCert());
            }

            logService.basari("PAdES PDF imzalama tamamlandı.");
            // Without LTV the single signed revision is returned as is.
            return baos.toByteArray();
        }
    }

    /**
     * İmzacının TC'sine atanmış imza işaretini bulup görünür imza seçeneklerini
     * kurar. <em>null</em> dönerse çağıran görünmez imzayla devam eder; her
     * hatada böyledir.
     */
    private SignatureOptions gorunurImzaSecenekleri(PDDocument document, X509Certificate cert,
            PDSignature signature, GorunumSecenekleri secenek) {
        // TC kimlik numarası sertifikanın SERIALNUMBER alanından okunur.
        String tc = sertifikaAlani(cert, BCStyle.SERIALNUMBER).replaceAll("[^0-9]", "");
        // Only digits are kept, so a value such as "ID-123 45" becomes "12345". A subject with no
        // digits in SERIALNUMBER gets an invisible signature.
        if (tc.isEmpty()) return null;
        // Bulma hatası da görünmez imzaya düşer: bir işaret hatası imzayı
        // kesmez. Düşüş günlüğe yazılır ki sebep incelenebilsin.
        List<ImzaIsareti> isaretler;
        try {
            // Markers are read from the document and narrowed to those assigned to this TC;
            // failure here must not stop the signing.
            isaretler = ImzaIsareti.tcIcin(ImzaIsareti.bul(document), tc);
        } catch (Exception e) {
            log.warn("İmza yeri işaretleri okunamadı, imza görünmez atılacak: {}", e.getMessage());
            logService.uyari("İmza yeri işareti okunamadı; imza görünmez olarak atılıyor.");
            return null;
        }
        // With no matching marker, null tells signPades to sign invisibly.
        if (isaretler.isEmpty()) return null;
        // If a signer has several markers, only the first gets a box; the rest stay empty.
        ImzaIsareti hedef = isaretler.get(0);
        if (isaretler.size() > 1) {
            // Birden çok işarette ilki seçilir ve günlüğe yazılır.
            log.info("İmzacı için {} işaret var; görünür kutu ilkine çiziliyor ({}).",
                    isaretler.size(), hedef);
        }
        try {
            // CN may come back as an empty string when the subject has none; the box is still
            // drawn.
            String ad = sertifikaAlani(cert, BCStyle.CN);
            String rol = hedef.rol();
            // With QR enabled, karekodAdresi either accepts the URL or returns null, and
            // karekodIcerigi then writes the signer text instead.
            String karekod = secenek.karekod()
                    ? karekodIcerigi(karekodAdresi(secenek.karekodUrl()), ad, rol, signature.getSignDate()) : null;
            ImzaGorunumu.Bilgi bilgi = new ImzaGorunumu.Bilgi(
                    ad, rolGosterimi(rol), secenek.aciklama(), signature.getSignDate(), karekod);
            SignatureOptions o = new SignatureOptions();
            // The field name is "Imza_", then the role with every non-letter, non-digit replaced
            // by "_", then the current millis mod 1,000,000. For example, role "isg uzmanı" at
            // millis ending 123456 gives "Imza_isg_uzmanı_123456".
            o.setVisualSignature(ImzaGorunumu.sablon(document.getPage(hedef.sayfa()), hedef.kutu(),
                    "Imza_" + rol.replaceAll("[^\\p{L}\\p{N}]", "_")
                            + "_" + System.currentTimeMillis() % 1_000_000L, bilgi));
            // Page index is zero-based, which is why the user message below adds 1.
            o.setPage(hedef.sayfa());
            log.info("Görünür imza: {}", hedef);
            logService.bilgi("Görünür imza " + (hedef.sayfa() + 1)
                    + ". sayfadaki '" + rol + "' alanına konuyor.");
            return o;
        } catch (Exception e) {
            log.warn("Görünür imza hazırlanamadı, imza görünmez atılacak: {}", e.toString());
            logService.uyari("Görünür imza kutusu hazırlanamadı; imza görünmez olarak atılıyor.");
            return null;
        }
    }

    /** Karekodun kodladığı metin: geçerli adres varsa o, yoksa ad, rol ve
     *  imza zamanını taşıyan kısa satırlar. */
    private static String karekodIcerigi(String url, String ad, String rol, Calendar zaman) {
        // A URL already accepted by karekodAdresi takes priority over the text form.
        if (url != null) return url;
        // Day.month.year hour:minute pattern with Turkish locale formatting.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm",
                java.util.Locale.forLanguageTag("tr"));
        // Uses the Calendar's own zone, so the printed time is the sign date's time in that zone.
        f.setTimeZone(zaman.getTimeZone());
        // Lines are joined with "\n"; the role line is left out when the role is blank.
        return "Elektronik imza\n" + ad
                + (rol.isBlank() ? "" : "\n" + rolGosterimi(rol))
                + "\n" + f.format(zaman.getTime()) + "\nJalvator M-Signer";
    }

    /** Karekod adresini denetler: kısa, boşluksuz ve host'u olan bir http(s)
     *  adresiyse döner; değilse null döner ve karekod imza bilgisini taşır. */
    private String karekodAdresi(String url) {
        // Missing input returns null quietly; only a non-blank but rejected URL produces a
        // warning.
        if (url == null || url.isBlank()) return null;
        String u = url.trim();
        // Yalnız ayrıştırılabilen http/https adresleri kabul edilir.
        boolean gecerli = u.length() <= KAREKOD_URL_AZAMI && !u.matches(".*\\s.*");
        if (gecerli) {
            try {
                // The scheme is lowercased before comparison, so "HTTPS" passes. A URI that parses
                // but has no host, such as an opaque mailto form, is rejected.
                java.net.URI uri = new java.net.URI(u);
                String sema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
                gecerli = (sema.equals("https") || sema.equals("http")) && uri.getHost() != null;
            } catch (java.net.URISyntaxException e) {
                gecerli = false;
            }
        }
        if (!gecerli) {
            // The logged copy is cut to 80 characters plus an ellipsis, so an over-long input
            // cannot fill the log line.
            log.warn("Karekod adresi kabul edilmedi (yalnız http/https, en çok {} karakter): {}",
                    KAREKOD_URL_AZAMI, u.length() > 80 ? u.substring(0, 80) + "…" : u);
            logService.uyari("Karekod adresi geçersiz; karekoda yalnız imza bilgisi yazıldı.");
            return null;
        }
        return u;
    }

    /** Rol anahtarlarını imza kutusunda okunur başlığa çevirir;
     *  bilinmeyen özel rolde anahtar kendisi gösterilir. */
    private static String rolGosterimi(String rol) {
        // Null and blank both give an empty heading; karekodIcerigi and the box then omit the role
        // line.
        if (rol == null || rol.isBlank()) return "";
        // Known keys, with or without Turkish characters, map to fixed display titles.
        return switch (rol) {
            case "isveren", "işveren" -> "İşveren / İşveren Vekili";
            case "igu", "isg", "isguvenligiuzmani" -> "İş Güvenliği Uzmanı";
            case "hekim", "isyerihekimi", "işyeri hekimi" -> "İşyeri Hekimi";
            // Unknown roles only get their first letter uppercased in the Turkish locale:
            // "muhasebe" becomes "Muhasebe" and "ilgili" becomes "İlgili" with a dotted capital.
            default -> rol.substring(0, 1).toUpperCase(java.util.Locale.forLanguageTag("tr")) + rol.substring(1);
        };
    }

    /** Sertifika konusundan bir alan değeri okur (CN, SERIALNUMBER…); yoksa boş. */
    static String sertifikaAlani(X509Certificate cert, ASN1ObjectIdentifier tur) {
        try {
            // Takes the first RDN of the requested type and the first value inside it; any parse
            // problem gives an empty string.
            RDN[] rdn = new JcaX509CertificateHolder(cert).getSubject().getRDNs(tur);
            return rdn.length == 0 ? "" : IETFUtils.valueToString(rdn[0].getFirst().getValue());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Registers BouncyCastle in the JVM only when no "BC" provider exists, then returns the
     * registered instance, so repeated calls do not add duplicates.
     */
    private static java.security.Provider ensureBouncyCastle() {
        java.security.Provider p = Security.getProvider("BC");
        if (p == null) {
            Security.addProvider(new BouncyCastleProvider());
            p = Security.getProvider("BC");
        }
        return p;
    }

    /**
     * Opens the already signed bytes, adds or extends the catalog's /DSS, and appends one more
     * incremental revision.
     */
    private byte[] addLtvToPdf(byte[] signedPdf, X509Certificate imzaciCert, X509Certificate tsaCert) throws Exception {
        try (PDDocument document = Loader.loadPDF(signedPdf)) {
            
            // LTV için DSS (Document Security Store) nesnesini alalım ya da oluşturalım
            org.apache.pdfbox.cos.COSBase eskiDss = document.getDocumentCatalog().getCOSObject()
                    .getDictionaryObject(COSName.getPDFName("DSS"));
            // An existing /DSS dictionary is reused and only its arrays are replaced; otherwise a
            // new dictionary is created.
            COSDictionary dss = eskiDss instanceof COSDictionary mevcutDss ? mevcutDss : new COSDictionary();
            dss.setItem(COSName.getPDFName("Type"), COSName.getPDFName("DSS"));
            // Marked for update so that incremental save writes the changed object; unmarked
            // objects are skipped in the appended revision.
            dss.setNeedToBeUpdated(true);

            // New arrays replace the old ones, but mevcutDssVerisi copies the old contents into
            // the lists first, so nothing is lost.
            COSArray certsArray = new COSArray();
            certsArray.setNeedToBeUpdated(true);
            
            COSArray ocspsArray = new COSArray();
            ocspsArray.setNeedToBeUpdated(true);

            // 1. Imzacı Zincirini ve TSA Zincirini oluştur + Birleştir
            List<X509Certificate> userChain = buildFullChain(imzaciCert);
            // Without a timestamp there is no TSA certificate, and the TSA chain stays empty.
            List<X509Certificate> tsaChain = (tsaCert != null) ? buildFullChain(tsaCert) : new ArrayList<>();
            
            // LinkedHashSet drops certificates shared by both chains, such as a common root, while
            // keeping signer-chain order first.
            Set<X509Certificate> allUniqueCerts = new LinkedHashSet<>();
            allUniqueCerts.addAll(userChain);
            allUniqueCerts.addAll(tsaChain);

            // 2. Sertifikaları ekle
            List<byte[]> sertifikalar = new ArrayList<>();
            for (X509Certificate cert : allUniqueCerts) {
                sertifikalar.add(cert.getEncoded());
            }

            // 3. OCSP yanıtlarını al ve ekle
            List<byte[]> ocspler = new ArrayList<>();
            // collectOcsp relies on leaf-to-root order, because each certificate's issuer is the
            // next list element.
            collectOcsp(userChain, ocspler);
            if (!tsaChain.isEmpty()) {
                collectOcsp(tsaChain, ocspler);
            }

            // Belgede zaten bir /DSS sözlüğü varsa (daha önceki bir LTV imzası),
            // onun sertifika/OCSP yanıtları KORUNUR ve üzerine eklenir. Aksi halde
            // /DSS alanın son yazılanıyla değişir; doğrulayıcı, eski imzanın
            // arkasındaki yardımcı verinin kaybolduğunu görebilir.
            mevcutDssVerisi(document, "Certs", sertifikalar);
            // Must run before the catalog's /DSS is replaced below, because it reads the old
            // arrays through the catalog.
            mevcutDssVerisi(document, "OCSPs", ocspler);

            // Tekilleştirip yaz — yinelenen kayıt dosyayı şişirir, doğrulayıcıyı
            // yavaşlatır, hiçbir kazancı yoktur.
            for (byte[] veri : tekillestir(sertifikalar)) {
                // Each certificate becomes its own compressed stream in the Certs array.
                certsArray.add(createCOSStream(document, veri));
            }
            for (byte[] veri : tekillestir(ocspler)) {
                // OCSP responses that are already stored and equal to new ones are written only
                // once.
                ocspsArray.add(createCOSStream(document, veri));
            }

            // Certs is always set, since the signer chain holds at least the leaf certificate.
            dss.setItem(COSName.getPDFName("Certs"), certsArray);
            // OCSPs is added only when at least one response was fetched or preserved, so no empty
            // array is written.
            if (ocspsArray.size() > 0) {
                dss.setItem(COSName.getPDFName("OCSPs"), ocspsArray);
            }

            log.info("LTV: /DSS yazılıyor — {} sertifika, {} OCSP yanıtı", certsArray.size(), ocspsArray.size());

            PDDocumentCatalog catalog = document.getDocumentCatalog();
            // Setting the key is not enough by itself; the catalog is also marked so the
            // incremental save writes the new reference.
            catalog.getCOSObject().setItem(COSName.getPDFName("DSS"), dss);
            catalog.getCOSObject().setNeedToBeUpdated(true);

            // Nihai dosyayı oluştur
            ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
            // Appended after the signed revision, so the signature's byte ranges still cover
            // exactly the bytes they signed.
            document.saveIncremental(finalOut);
            
            return finalOut.toByteArray();
        }
    }

    private void collectOcsp(List<X509Certificate> chain, List<byte[]> hedef) {
        // Stops one before the end, because the last element has no issuer in the list. A chain
        // [leaf, intermediate, root] makes two requests, and a one-element chain makes none.
        for (int i = 0; i < chain.size() - 1; i++) {
            X509Certificate cert = chain.get(i);
            // DNs go through PiiMask.dn before every log line here.
            logService.bilgi("İptal kontrolü yapılıyor: " + PiiMask.dn(cert.getSubjectX500Principal().getName()));
            X509Certificate issuer = chain.get(i + 1);
            try {
                byte[] ocspResp = revocationChecker.getOcspResponse(cert, issuer);
                // A null response is skipped without a warning; only exceptions are logged.
                if (ocspResp != null) {
                    hedef.add(ocspResp);
                    log.info("LTV: OCSP alındı -> {}", PiiMask.dn(cert.getSubjectX500Principal().getName()));
                }
            } catch (Exception e) {
                // A failed lookup is logged and the loop goes on, so LTV is written with whatever
                // responses were collected.
                log.warn("LTV: OCSP alınamadı: {}", PiiMask.dn(cert.getSubjectX500Principal().getName()));
            }
        }
    }

    /**
     * İmzaya gömülecek sertifika zinciri: imzacının kendi sertifikası yerine tam
     * zincir (ara CA + kök). AIA erişilemezse yaprak tek başına döner (imza
     * bozulmaz). {@code app.sign.embedChain} ile kapatılabilir. Zincir, uygulama
     * ömrü boyunca sertifika başına önbelleğe alınır: her imza işleminde gerçek
     * bir AIA ağ çağrısına düşmemek için.
     */
    private List<X509Certificate> imzaZinciri(X509Certificate imzaci) {
        // With embedding off, no network lookup is ever made and the CMS carries the leaf only.
        if (!zinciriGom) return List.of(imzaci);
        // Cache key is issuer DN plus serial number, which together identify one certificate.
        String anahtar = imzaci.getIssuerX500Principal().getName()
                + "|" + imzaci.getSerialNumber();
        List<X509Certificate> onbellekten = ZINCIR_ONBELLEK.get(anahtar);
        // A hit returns the same immutable list object that was stored.
        if (onbellekten != null) return onbellekten;
        // Düşmüş üst sertifikanın AIA adresine her çağrıda yeni bağlantı açıp
        // zaman aşımıyla imzaları dondurmamak için başarısızlık da önbelleğe
        // alınır; bekleme aşıldıktan sonra yeniden denenir.
        Long sonHata = ZINCIR_BASARISIZ.get(anahtar);
        // A failure recorded less than BASARISIZ_BEKLEME_MS ago returns the leaf at once, without
        // network calls.
        if (sonHata != null && System.currentTimeMillis() - sonHata < BASARISIZ_BEKLEME_MS) {
            return List.of(imzaci);
        }
        try {
            List<X509Certificate> zincir = buildFullChain(imzaci);
            // A chain of size 1 means no issuer was found; it is not cached and falls through to
            // the failure record below.
            if (zincir.size() > 1) {
                // Değişmez kopya önbelleğe alınır; sonraki çağrılar aynı nesneyi alır.
                List<X509Certificate> donmus = List.copyOf(zincir);
                ZINCIR_ONBELLEK.put(anahtar, donmus);
                // Success clears any earlier failure time for this key.
                ZINCIR_BASARISIZ.remove(anahtar);
                log.info("İmza zinciri çözüldü: {} sertifika gömülecek", donmus.size());
                logService.bilgi("İmza zinciri çözüldü: " + donmus.size() + " sertifika");
                return donmus;
            }
        } catch (Exception e) {
            log.warn("İmza zinciri çözülemedi: {}", e.getClass().getSimpleName());
        }
        // Başarısızlığı da önbelleğe al ki her imza yeniden AIA denemesin.
        ZINCIR_BASARISIZ.put(anahtar, System.currentTimeMillis());
        log.warn("Üst sertifika bulunamadı; imza yalnız imzacı sertifikasıyla üretiliyor. "
                + "Doğrulayan tarafın üst sertifikayı kendisi bulması gerekecek.");
        return List.of(imzaci);
    }

    /**
     * Package-private and not cached; addLtvToPdf calls it directly for both signer and TSA
     * certificates, so each LTV run downloads again.
     */
    List<X509Certificate> buildFullChain(X509Certificate startCert) {
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = startCert;
        // The start certificate is always element 0, so the result is never empty.
        chain.add(current);

        while (true) {
            X509Certificate issuer = tryFetchIssuerCert(current);
            // No AIA, a URL rejected by policy, or a failed download all end the chain at the last
            // certificate found.
            if (issuer == null) break;
            // Kök (self-signed) veya döngü/güvenlik kontrolü
            if (current.getSubjectX500Principal().equals(issuer.getSubjectX500Principal())) {
                if (!chain.contains(issuer)) {
                    chain.add(issuer);
                }
                break;
            }
            // Guards against AIA loops: an issuer already in the list ends the walk instead of
            // cycling.
            if (chain.contains(issuer)) break;
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    private X509Certificate tryFetchIssuerCert(X509Certificate cert) {
        try {
            // The extension value is DER inside an OCTET STRING, which is unwrapped below before
            // AIA parsing.
            byte[] aiaBytes = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaBytes == null) return null;
            
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(aiaBytes).getOctets());

            for (AccessDescription ad : aia.getAccessDescriptions()) {
                // Only the first caIssuers entry is tried; the method returns from inside the loop
                // whether that entry works or not.
                if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
                    // Takes the access location's string form as the download URL.
                    String issuerUrl = ad.getAccessLocation().getName().toString();
                    // SSRF: AIA adresi ağ çağrısından önce güvenlik politikasından geçer.
                    java.net.HttpURLConnection conn = CertificateUrlPolicy.openGuarded(
                            issuerUrl, USTSERT_BAGLANTI_ZAMANASIMI_MS, USTSERT_OKUMA_ZAMANASIMI_MS);
                    // A null connection means the policy refused the URL; no later AIA entry is
                    // tried.
                    if (conn == null) {
                        log.warn("Üst sertifika adresi güvenlik politikası nedeniyle atlandı: {}",
                                CertificateUrlPolicy.forLog(issuerUrl));
                        return null;
                    }
                    log.info("Üst sertifika indiriliyor: {}", CertificateUrlPolicy.forLog(issuerUrl));
                    logService.bilgi(String.format("Üst sertifika indiriliyor: %s", CertificateUrlPolicy.forLog(issuerUrl)));

                    byte[] ham;
                    try (java.io.InputStream in = conn.getInputStream()) {
                        // The body is read through CertificateUrlPolicy.readLimited rather than
                        // readAllBytes.
                        ham = CertificateUrlPolicy.readLimited(in);
                    }
                    // The downloaded bytes must parse as a single X.509 certificate; parse errors
                    // fall into the catch and give null.
                    return (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(ham));
                }
            }
        } catch (Exception e) {
            log.warn("Üst sertifika indirilemedi: {}", e.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Only content-type, signing-time and signing-certificate-v2 are built here.
     * DefaultSignedAttributeTableGenerator adds the message-digest attribute and keeps these given
     * values over its defaults.
     */
    private AttributeTable createSignedAttributes(X509Certificate cert) throws Exception {
        ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
        // Content-Type (PKCS#9)
        signedAttributes.add(new Attribute(
                new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"),
                new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"))
        ));
        // Signing-Time (PKCS#9)
        signedAttributes.add(new Attribute(
                new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"),
                new DERSet(new Time(new Date()))
        ));
        // ESS signing-certificate-v2, sertifika özeti SHA-384
        MessageDigest digester = MessageDigest.getInstance("SHA-384");
        // The hash covers the full DER encoding of the signer certificate, as the ESS certificate
        // ID needs.
        byte[] certHash = digester.digest(cert.getEncoded());
        // The algorithm identifier must name SHA-384, matching the digester above, or verifiers
        // compute a different hash.
        ESSCertIDv2 essCertidV2 = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384), certHash);
        SigningCertificateV2 scv2 = new SigningCertificateV2(new ESSCertIDv2[]{essCertidV2});
        signedAttributes.add(new Attribute(
                new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.47"),
                new DERSet(scv2)
        ));
        // The signing-time value is the clock at CMS build time, taken during the save, not the
        // Calendar stored in the signature dictionary.
        return new AttributeTable(signedAttributes);
    }

    /**
     * Belgede zaten /DSS varsa ve adlı diziyi içeriyorsa içindeki akışların
     * verisini {@code hedef}'e alır. /DSS ya da dizi yoksa hiçbir şey yapmaz;
     * okunamayan tek girdi atlanır.
     */
    private void mevcutDssVerisi(PDDocument document, String alan, List<byte[]> hedef) {
        org.apache.pdfbox.cos.COSBase dssBase = document.getDocumentCatalog().getCOSObject()
                .getDictionaryObject(COSName.getPDFName("DSS"));
        // No /DSS or a non-dictionary value leaves hedef unchanged.
        if (!(dssBase instanceof COSDictionary dss)) return;

        org.apache.pdfbox.cos.COSBase dizi = dss.getDictionaryObject(COSName.getPDFName(alan));
        // The array key is "Certs" or "OCSPs", as passed by addLtvToPdf.
        if (!(dizi instanceof COSArray arr)) return;

        int alinan = 0;
        for (int i = 0; i < arr.size(); i++) {
            org.apache.pdfbox.cos.COSBase girdi = arr.getObject(i);
            // Entries that are not streams are skipped silently.
            if (!(girdi instanceof COSStream akis)) continue;
            try (InputStream in = akis.createInputStream()) {
                // createInputStream decodes the stream's filters, so decoded bytes are collected;
                // createCOSStream later compresses them again.
                hedef.add(in.readAllBytes());
                alinan++;
            } catch (Exception e) {
                // Bozuk tek girdi, var olanları öldürmesin; logla ve devam.
                log.warn("LTV: mevcut /DSS {} girdisi okunamadı, korunamıyor: {}",
                        alan, e.getClass().getSimpleName());
            }
        }
        // The count covers only entries that were read successfully.
        if (alinan > 0) {
            log.info("LTV: belgedeki mevcut /{} korundu — {} girdi", alan, alinan);
        }
    }

    /** Aynı baytları taşıyan yineleri ayıklar; sıra korunur. */
    private static List<byte[]> tekillestir(List<byte[]> girdi) {
        // Compares by byte content, because byte[] equality is by reference. The first copy wins,
        // so [A, B, A] becomes [A, B], and new entries keep their place ahead of preserved ones.
        List<byte[]> sonuc = new ArrayList<>();
        for (byte[] veri : girdi) {
            boolean var = false;
            for (byte[] mevcut : sonuc) {
                if (java.util.Arrays.equals(mevcut, veri)) { var = true; break; }
            }
            if (!var) sonuc.add(veri);
        }
        return sonuc;
    }

    private COSStream createCOSStream(PDDocument doc, byte[] data) throws IOException {
        // Created through the document so it belongs to the same COS document that is saved.
        COSStream stream = doc.getDocument().createCOSStream();
        stream.setNeedToBeUpdated(true);
        // Written through a Flate filter, so the stored stream is compressed and the bytes are
        // encoded on write.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(data);
        }
        return stream;
    }


    /**
     * Supports both hardware (PKCS#11 PrivateKey + SunPKCS11 provider) and
     * software (SunRsaSign for RSA, BouncyCastle for EC/DSA) signing.
     *
     * For hardware tokens: explicitly hashes data with digestAlg, then signs
     * the raw digest using NONEwithRSA/NONEwithECDSA/NONEwithDSA.
     */
    private static ContentSigner buildTwoStepSigner(PrivateKey privKey,
                                                     X509Certificate cert,
                                                     java.security.Provider p11) throws Exception {
        // Uppercased key algorithm name, compared against "EC" and "DSA"; any other value counts
        // as RSA below.
        String keyAlg    = cert.getPublicKey().getAlgorithm().toUpperCase();
        String digestAlg = SignatureAlgorithmResolver.digestAlgorithm(cert);
        String combinedJca = SignatureAlgorithmResolver.jcaName(cert);

        var algFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        // Maps the combined JCA name to the identifier written in SignerInfo; an unknown name
        // fails here before any key use.
        AlgorithmIdentifier sigAlgId = algFinder.find(combinedJca);

        boolean isEC  = "EC".equals(keyAlg);
        boolean isDSA = "DSA".equals(keyAlg);

        // Software key (PEM/JKS)
        boolean isP11Key = p11 != null &&
                privKey.getClass().getName().contains("sun.security.pkcs11");

        // A key counts as hardware only when a provider is given and the key's class is in the
        // sun.security.pkcs11 package; everything else is signed in software.
        if (!isP11Key) {
            // Pick software provider: RSA → SunRsaSign, ECDSA/DSA → BC.
            // SunRsaSign yoksa BC kullanılır.
            java.security.Provider sigProv = (isEC || isDSA)
                    ? ensureBouncyCastle()
                    : java.security.Security.getProvider("SunRsaSign");
            // If SunRsaSign is not registered, BouncyCastle signs RSA as well.
            if (sigProv == null) sigProv = ensureBouncyCastle();
            // In software the combined algorithm hashes and signs in one step, so no manual digest
            // is needed on this path.
            java.security.Signature sig = java.security.Signature.getInstance(combinedJca, sigProv);
            sig.initSign(privKey);
            final java.security.Signature finalSig = sig;
            // BouncyCastle writes the DER of the signed attributes into the stream, and the
            // signature is computed from the buffer only when getSignature is called.
            return new ContentSigner() {
                private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                @Override public AlgorithmIdentifier getAlgorithmIdentifier() { return sigAlgId; }
                @Override public OutputStream getOutputStream() { return buf; }
                @Override public byte[] getSignature() {
                    try { finalSig.update(buf.toByteArray()); return finalSig.sign(); }
                    catch (Exception e) { throw new RuntimeException("Signing failed: " + e.getMessage(), e); }
                }
            };
        }

        // Hardware key (PKCS#11) — hash manually, sign raw digest via NONEwith*
        String rawSigAlg = isEC ? "NONEwithECDSA" : isDSA ? "NONEwithDSA" : "NONEwithRSA";
        // The raw mechanism runs on the token's own provider, so the private key never has to
        // leave it.
        java.security.Signature rawSig = java.security.Signature.getInstance(rawSigAlg, p11);
        rawSig.initSign(privKey);
        // The hash is computed with the JVM's default providers, not on the token.
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance(digestAlg);
        final java.security.Signature finalRawSig = rawSig;
        final boolean isRsa = !isEC && !isDSA;
        return new ContentSigner() {
            private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            @Override public AlgorithmIdentifier getAlgorithmIdentifier() { return sigAlgId; }
            @Override public OutputStream getOutputStream() { return buf; }
            @Override public byte[] getSignature() {
                try {
                    // The buffer is cleared after hashing, so a second getSignature call would
                    // hash only bytes written after the first.
                    byte[] hashBytes = digest.digest(buf.toByteArray());
                    buf.reset();
                    // RSA needs the digest wrapped in DigestInfo first; EC and DSA sign the bare
                    // hash.
                    if (isRsa) {
                        // CKM_RSA_PKCS mechanizması (NONEwithRSA) imzalanan veriyi
                        // DigestInfo kodlanmış olarak bekler. Karma değerlerini
                        // AlgorithmIdentifier (OID + NULL parametre) ile sarıyoruz.
                        byte[] digestInfo = buildRsaDigestInfo(hashBytes, digestAlg);
                        finalRawSig.update(digestInfo);
                    } else {
                        finalRawSig.update(hashBytes);
                    }
                    // The result is the raw mechanism output, which the CMS uses as the signature
                    // value.
                    return finalRawSig.sign();
                } catch (Exception e) {
                    throw new RuntimeException("Two-step signing failed: " + e.getMessage(), e);
                }
            }
        };
    }

    private static byte[] buildRsaDigestInfo(byte[] digestBytes, String digestAlg) {
        byte[] header;
        // Names are normalised, so "SHA-384" and "sha384" match the same case; any unrecognised
        // name gets the SHA256 header.
        switch (digestAlg.toUpperCase().replace("-", "")) {
            case "SHA384":
                header = new byte[]{
                    0x30, 0x41, 0x30, 0x0d, 
                    0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 
                    0x05, 0x00, 
                    0x04, 0x30  
                };
                break;
            case "SHA512":
                header = new byte[]{
                    0x30, 0x51, 0x30, 0x0d, 
                    0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 
                    0x05, 0x00, 
                    0x04, 0x40  
                };
                break;
            case "SHA256":
            default:
                header = new byte[]{
                    0x30, 0x31, 0x30, 0x0d, 
                    0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 
                    0x05, 0x00, 
                    0x04, 0x20  
                };
                break;
        }
        // The header is 19 bytes in each case, so a 32-byte SHA-256 digest gives a 51-byte
        // DigestInfo.
        byte[] info = new byte[header.length + digestBytes.length];
        System.arraycopy(header, 0, info, 0, header.length);
        System.arraycopy(digestBytes, 0, info, header.length, digestBytes.length);
        return info;
    }

    
    /**
     * Yapılandırılmış ZDK'dan zaman damgası token'ını çeker.
     * @param dataToStamp Damgalanacak veri (imza değeri)
     */
    private byte[] fetchTimestampToken(byte[] dataToStamp) throws Exception {
        // Etkin ZDK ayarı {@link TimestampConfig#effective()} üzerinden alınır.
        TimestampSettings ayar = timestampConfig.effective()
                .orElseThrow(() -> new IllegalStateException(
                        "Zaman damgası sunucusu yapılandırılmamış. Araçlar → Zaman Damgası Ayarları "
                                + "bölümünden ZDK adresinizi girin."));
        // RFC 3161 ZDK istemcisi.
        byte[] tokenBytes = TsaIstemcisi.damgaAl(ayar, dataToStamp, "SHA-384",
                logService::bilgi, logService::hata);
        // Başarılı damga alımı kaydedilir.
        timestampConfig.recordSuccess();
        // recordSuccess runs only after damgaAl returns; a failed request throws into cmsImzala
        // and stops the whole signature.
        return tokenBytes;
    }

    /**
     * Görünür imza seçenekleri.
     *
     * @param aciklama imzaya dayanak nedeni; boşsa kutu açıklamasız basılır
     * @param karekod basılı kopyada doğrulama karekodu bulunsun mu
     * @param karekodUrl karekodun yönlendireceği adres; boş/yok ise karekod imza
     *                   bilgisini kodlar
     */
    public record GorunumSecenekleri(String aciklama, boolean karekod, String karekodUrl) {
        /**
         * Default: no description, QR code on, no URL, so the QR code carries the signer text.
         */
        public static final GorunumSecenekleri VARSAYILAN =
                new GorunumSecenekleri(null, true, null);
    }

    /** CMS imzası ve (zaman damgası alındıysa) damga sertifikası. */
    record CmsImza(CMSSignedData veri, X509Certificate tsaCert) {}

    /**
     * CMS SignedData üretir (PAdES ve CAdES ortak): imzalı öznitelikler, iki adımlı imzalayıcı,
     * zincir; istenirse imza değerine zaman damgası.
     * @param ekli true ise içerik CMS'e gömülür (CAdES attached), false ise ayrık
     */
    CmsImza cmsImzala(byte[] icerik, boolean ekli, PrivateKey privateKey, X509Certificate cert,
                      java.security.Provider provider, boolean withTimestamp) throws Exception {
        // Stays null unless a timestamp is fetched; the LTV step then skips the TSA chain.
        X509Certificate tsaCert = null;
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The holder identifies the signer in SignerInfo, by issuer and serial, and is tied to the
        // key used by the two-step signer.
        X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

        AttributeTable signedAttributes = createSignedAttributes(cert);
        CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(signedAttributes);


        // Compute digest + sign manually for hardware token compatibility
        SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .setSignedAttributeGenerator(attrGen)
                .build(buildTwoStepSigner(privateKey, cert, provider), certHolder);

        // Exactly one signer generator is added, which is why the timestamp step can take the
        // first signer.
        gen.addSignerInfoGenerator(signerInfoGenerator);
        // Embeds the chain from imzaZinciri; once cached, later signatures reuse it without
        // network calls.
        gen.addCertificates(new JcaCertStore(imzaZinciri(cert)));
        CMSProcessableByteArray msg = new CMSProcessableByteArray(icerik);

        // ekli=false makes the CMS detached: the signed PDF byte ranges are hashed but not
        // embedded, which is what the ETSI.CAdES.detached sub-filter set on the signature
        // dictionary requires. CAdES passes true for an attached signature.
        CMSSignedData signedData = gen.generate(msg, ekli);

        // The timestamp is added after generation, because it covers the finished signature value.
        if (withTimestamp) {
            // Zaman damgasını üret (ZDK)
            SignerInformationStore signers = signedData.getSignerInfos();
            SignerInformation signer = signers.getSigners().iterator().next();
            // The stamped data is this signer's signature bytes, which makes it a signature
            // timestamp rather than a content timestamp.
            byte[] tsToken = fetchTimestampToken(signer.getSignature());
            
            // ZDK token'ını ayrıştır
            TimeStampToken token = new TimeStampToken(new CMSSignedData(tsToken));
            
            // PDF /DSS bohçası için TSA sertifikasını çıkar
            org.bouncycastle.util.Store<X509CertificateHolder> tsCerts = token.getCertificates();
            // The TSA certificate is the one in the token matching the token's signer ID; it is
            // later used to build the TSA chain for /DSS.
            org.bouncycastle.cert.X509CertificateHolder tsaCertHolder = (org.bouncycastle.cert.X509CertificateHolder)
                    tsCerts.getMatches(token.getSID()).iterator().next();
            tsaCert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                    .setProvider("BC").getCertificate(tsaCertHolder);

            // The token becomes the only unsigned attribute; replaceUnsignedAttributes swaps the
            // whole table, and the signer has none before.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, 
                    new DERSet(ASN1Primitive.fromByteArray(tsToken))));
            
            SignerInformation updatedSigner = SignerInformation.replaceUnsignedAttributes(
                    signer, new AttributeTable(v));
            
            // Signer infos are immutable, so the whole SignedData is rebuilt with the updated
            // signer.
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(List.of(updatedSigner)));
        }
        return new CmsImza(signedData, tsaCert);
    }

    /**
     * Inner class, not static, so sign can call the enclosing service's cmsImzala and its caches.
     */
    private class PadesSignatureImpl implements SignatureInterface {
        private final PrivateKey privateKey;
        private final X509Certificate cert;
        private final java.security.Provider provider;
        private final boolean withTimestamp;
        /**
         * Written during sign and read by signPades after saveIncremental; before the save it is
         * still null.
         */
        @Getter
        private X509Certificate tsaCert;

        public PadesSignatureImpl(PrivateKey privateKey, X509Certificate cert, java.security.Provider provider, boolean withTimestamp) {
            this.privateKey = privateKey;
            this.cert = cert;
            this.provider = provider;
            this.withTimestamp = withTimestamp;
        }

        @Override
        public byte[] sign(InputStream content) throws IOException {
            try {
                // content streams the PDF byte ranges that PDFBox wants signed; all of it is read
                // into memory and signed detached.
                CmsImza imza = cmsImzala(content.readAllBytes(), false, privateKey, cert, provider, withTimestamp);
                this.tsaCert = imza.tsaCert();
                return imza.veri().getEncoded();
            } catch (Exception e) {
                // SignatureInterface.sign may throw only IOException, so every failure is wrapped
                // and saveIncremental fails with it.
                throw new IOException("PAdES imzalama hatası", e);
            }
        }
    }
}
