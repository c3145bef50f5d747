package com.jalvator.signer.services;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * CAdES imzadaki RFC 3161 zaman damgasını çözer, üzerindeki damga sertifikasını doğrular
 * ve <b>imzanın zamanını</b> çıkarır.
 *
 * <p>Damga sertifikası tanınmış bir köke çıkıyorsa sonuç güvenilir sayılır; o yüzden damga
 * imzasının arkasındaki sertifikayı bulup kökünü ararız.
 *
 * <p>Jeton, imzacı bilgisinin imzasız özniteliklerinde {@code signatureTimeStampToken} olarak
 * durur. Hiç jeton yoksa {@code jetonVar=false} döner; jeton var ama çözülemiyor ya da
 * doğrulanamıyorsa {@code jetonVar=true, dogrulandi=false} döner.
 */
@Service
@Slf4j
public class ZamanDamgasiDogrulayici {

    /** RFC 3161 {@code id-aa-signatureTimeStampToken}. */
    private static final ASN1ObjectIdentifier DAMGA_OID =
            new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");

    /** RFC 3161 {@code id-kp-timeStamping}: damga sertifikasının taşıması gereken yetki. */
    private static final String DAMGA_YETKISI = "1.3.6.1.5.5.7.3.8";

    private final GuvenilirKokler guvenilirKokler;

    public ZamanDamgasiDogrulayici(GuvenilirKokler guvenilirKokler) {
        this.guvenilirKokler = guvenilirKokler;
    }

    /**
     * @param jetonVar     imzada zaman damgası var mı
     * @param dogrulandi   jeton kendi imzasıyla ve bu imzayla tutarlı mı
     * @param guvenilir    damga sertifikası tanınmış bir köke çıkıyor mu
     * @param zaman        zaman damgasının üretildiği an
     * @param makam        zamanı damgalayanın adı (sertifikadaki CN)
     * @param aciklama     karar için okunabilir açıklama
     */
    public record Sonuc(boolean jetonVar, boolean dogrulandi, boolean guvenilir, Instant zaman,
                        String makam, String aciklama) {

        /** Damga zamanı verilen aralıkta mı (uçlar dahil). */
        public boolean araliktaMi(Instant baslangic, Instant bitis) {
            // A null zaman is never in range. Both ends are inclusive, so zaman equal to baslangic
            // or bitis counts as inside.
            return zaman != null && !zaman.isBefore(baslangic) && !zaman.isAfter(bitis);
        }
    }

    private static final Sonuc JETON_YOK =
            new Sonuc(false, false, false, null, null, "İmzada zaman damgası yok.");

    /**
     * @param signer CAdES imzacısı (BouncyCastle); zaman damgası onun özniteliklerinde durur
     * @return çözülmüş sonuç; zaman damgası yoksa "jeton yok", çözülemez ya da doğrulanamazsa
     *         doğrulanmamış bir sonuç döner — istisna fırlatmaz
     */
    public Sonuc coz(SignerInformation signer) {
        // A null signer and a signer without unsigned attributes both count as "no token" and
        // return the shared JETON_YOK, not a failure.
        if (signer == null || signer.getUnsignedAttributes() == null) return JETON_YOK;
        Attribute oznitelik = signer.getUnsignedAttributes().get(DAMGA_OID);
        // An attribute that is present but has no values is treated as missing, since there is no
        // token to read.
        if (oznitelik == null || oznitelik.getAttrValues().size() == 0) return JETON_YOK;
        try {
            // Only the first attribute value is read, and any further values are ignored. It is
            // re-encoded to bytes because TimeStampToken is built from a CMSSignedData.
            byte[] jetonBaytlari = oznitelik.getAttrValues().getObjectAt(0)
                    .toASN1Primitive().getEncoded();
            return coz(jetonBaytlari, signer.getSignature());
        } catch (Exception e) {
            // Only the exception class name is logged, not its message.
            log.warn("Zaman damgası doğrulanamadı: {}", e.getClass().getSimpleName());
            // makam is null on this path even when the stamping certificate was already found.
            return new Sonuc(true, false, false, null, null, "Zaman damgası doğrulanamadı.");
        }
    }

    /**
     * Jetonu, damgaladığı baytlara karşı çözer: CAdES'te imzacının imza değeri, XAdES'te
     * kanonik {@code SignatureValue}. Jeton çözülemez ya da imzası tutmazsa fırlatır.
     */
    Sonuc coz(byte[] jetonBaytlari, byte[] damgalanan) throws Exception {
        TimeStampToken jeton = new TimeStampToken(new CMSSignedData(jetonBaytlari));

        List<X509Certificate> jetonSertifikalari = sertifikalar(jeton);
        // The signing certificate has to be found first, because the verifier passed to
        // validate is built from it.
        X509Certificate damgaci = damgaciSertifikasi(jeton, jetonSertifikalari);
        if (damgaci == null) {
            return new Sonuc(true, false, false, null, null,
                    "Zaman damgasını üreten sertifika jetonun içinde yok.");
        }

        // validate throws when the token signature or its certificate binding does not check
        // out. The caller's catch turns that into jetonVar=true, dogrulandi=false.
        jeton.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(damgaci));

        // RFC 3161'e göre damga sertifikasında "timeStamping" yetkisi (EKU) açıkça bulunmalı;
        // yetki yoksa damga doğrulanmış sayılmaz.
        List<String> yetkiler = damgaci.getExtendedKeyUsage();
        // A certificate with no extended key usage extension gives null here and is rejected
        // the same way as one that lacks timeStamping.
        if (yetkiler == null || !yetkiler.contains(DAMGA_YETKISI)) {
            return new Sonuc(true, false, false, null, cn(damgaci),
                    "Zaman damgasını üreten sertifikada damga yetkisi yok.");
        }

        // Jetonun İMZAYA ait olduğu sınanmalı: messageImprint, bu imzanın imzasının özeti olmalı.
        // Aksi halde başka bir imzanın jetonu taşınabilir.
        if (!buImzayaAit(jeton, damgalanan)) {
            return new Sonuc(true, false, false, null, cn(damgaci),
                    "Zaman damgası bu imzaya ait değil.");
        }

        // The time is read only after every check has passed. Any non-verified Sonuc therefore
        // has a null zaman, and araliktaMi returns false for it.
        Instant zaman = jeton.getTimeStampInfo().getGenTime().toInstant();
        // Trust is kept separate from verification, so dogrulandi can be true while guvenilir
        // is false. The embedded certificates are passed so the chain can be built from them.
        boolean guvenilir = guvenilirKokler.kokBul(damgaci, jetonSertifikalari) != null;
        return new Sonuc(true, true, guvenilir, zaman, cn(damgaci),
                guvenilir ? "Zaman damgası doğrulandı ve tanıtılmış bir köke çıkıyor."
                          : "Zaman damgası doğrulandı ama damga makamı tanınmıyor.");
    }

    /** {@code CN=} değerini çıkarır (yoksa tam özne adı). */
    private static String cn(X509Certificate sertifika) {
        if (sertifika == null) return null;
        String dn = sertifika.getSubjectX500Principal().getName();
        for (String parca : dn.split(",")) {
            String p = parca.trim();
            // Prefix match ignores case. The first CN= component in the getName() string wins.
            if (p.regionMatches(true, 0, "CN=", 0, 3)) return p.substring(3).trim();
        }
        // Without a CN the whole DN is returned, so a non-null certificate never gives a null
        // makam.
        return dn;
    }

    /** Jetonun messageImprint'i, bu imzacının 'signature' alanının özetiyle aynı mı. */
    private boolean buImzayaAit(TimeStampToken jeton, byte[] damgalanan) throws Exception {
        String ozetAlg = jeton.getTimeStampInfo().getMessageImprintAlgOID().getId();
        // The digest algorithm is taken from the token itself. An OID the provider does not know
        // throws, and coz reports that as not verified.
        java.security.MessageDigest md = java.security.MessageDigest.getInstance(ozetAlg, "BC");
        // The imprint covers this signer's signature value bytes, not the signed content, as the
        // signature time-stamp attribute defines.
        byte[] beklenen = md.digest(damgalanan);
        // A length mismatch simply yields false.
        return java.security.MessageDigest.isEqual(beklenen,
                jeton.getTimeStampInfo().getMessageImprintDigest());
    }

    /** Jetonun içine gömülü tüm sertifikalar; damga sertifikasını ve zincirini buradan alırız. */
    private static List<X509Certificate> sertifikalar(TimeStampToken jeton) {
        List<X509Certificate> sonuc = new ArrayList<>();
        JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider("BC");
        Collection<X509CertificateHolder> hepsi = jeton.getCertificates().getMatches(null);
        for (X509CertificateHolder h : hepsi) {
            try {
                sonuc.add(conv.getCertificate(h));
            } catch (Exception e) {
                // A certificate that fails to convert is skipped, so the list can be shorter than
                // the token's set, or even empty.
                log.debug("Jetondaki sertifika çözülemedi: {}", e.getClass().getSimpleName());
            }
        }
        return sonuc;
    }

    /**
     * Jetonu imzalayan (SignerID ile eşleşen) sertifikayı döndürür; eşleşen yoksa gömülü
     * sertifikaların ilkini, o da yoksa null.
     */
    private static X509Certificate damgaciSertifikasi(TimeStampToken jeton,
                                                      List<X509Certificate> adaylar) {
        JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider("BC");
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> eslesen = jeton.getCertificates().getMatches(jeton.getSID());
        for (X509CertificateHolder h : eslesen) {
            try {
                // The first match that converts is returned, and later matches are ignored.
                return conv.getCertificate(h);
            } catch (Exception e) {
                log.debug("Damgacı sertifikası çözülemedi: {}", e.getClass().getSimpleName());
            }
        }
        // SignerID ile eşleşen sertifika yoksa jetonun gömülü listesinin başı denenir; bu yanlış
        // sertifikaysa jetonun imza doğrulaması zaten başarısız olur.
        return adaylar.isEmpty() ? null : adaylar.get(0);
    }
}
