package com.jalvator.signer.dto;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * İmza doğrulama sonucu.
 *
 * <h3>Karar eksenleri</h3>
 * <ol>
 *   <li><b>İmza doğru mu?</b> → {@link #valid}</li>
 *   <li><b>İptal durumu</b> → {@link #revocationStatus} (CRL/OCSP)</li>
 *   <li><b>Zincir güvenilir mi?</b> → {@link #zincirDurumu}</li>
 *   <li><b>Süre belirsiz mi?</b> → {@link #sureBelirsiz}</li>
 * </ol>
 *
 * Bunlar ayrı alanlarda tutulur. {@link #getSonuc()} hepsini birlikte
 * değerlendirip tek bir nihai karar üretir:
 * <ul>
 *   <li>{@link Sonuc#GECERLI} — imza doğru, zincir güvenilir ve iptal durumu biliniyor</li>
 *   <li>{@link Sonuc#GECERSIZ} — geçersiz olduğu bilinen imzalar</li>
 *   <li>{@link Sonuc#DOGRULANMADI} — geçersiz olduğu bilinmeyen ama doğruluğu
 *       teyit edilemeyen imzalar</li>
 * </ul>
 */
@Data
@Builder
public class VerificationResult {

    /**
     * With the builder this defaults to false, so a result built without setting it is treated as
     * an invalid signature.
     */
    private boolean valid;
    private String errorDetails;
    private String signerName;
    private String signerCitizenNumber;
    private String issuer;
    private String serialNumber;
    private Instant signingTime;
    private Instant certNotBefore;
    private Instant certNotAfter;
    private SignatureType signatureType;

    /** İmzanın üzerindeki zaman damgası durumu. */
    private DamgaDurumu damgaDurumu;
    /** Zaman damgasının üretildiği saat (doğrulanmışsa). */
    private Instant damgaZamani;
    /** Damgayı üreten makam. */
    private String damgaMakami;
    /** Damga durumuna dair kısa açıklama. */
    private String damgaAciklama;
    private int signatureCount;
    private List<ImzaciSonucu> imzacilar;
    private RevocationStatus revocationStatus;
    private String revocationMethod;
    private String revocationUrl;
    private Instant checkedAt;
    private boolean sureBelirsiz;

    /** İmzacının sertifikasının güvenilir bir köke zincirlenip zincirlenmediği. */
    private ZincirDurumu zincirDurumu;
    /** Zincirin ulaştığı kökün adı. */
    private String zincirKok;
    /** Kökün eşleştiği kaynak. */
    private String zincirKaynak;

    public enum SignatureType {
        XADES, CADES, PADES, UNKNOWN
    }

    /**
     * İmzanın zaman damgası durumu.
     * <ul>
     *   <li>{@link #YOK}          — imzada damga yok</li>
     *   <li>{@link #GUVENILIR}    — damga doğrulandı</li>
     *   <li>{@link #TANINMIYOR}   — damga güvenilen köklerle teyit edilemedi</li>
     *   <li>{@link #BOZUK}        — damga imzası kırık veya imzanın kendisiyle
     *       eşleşmiyor</li>
     * </ul>
     */
    public enum DamgaDurumu {
        YOK, GUVENILIR, TANINMIYOR, BOZUK
    }

    /** İmzacının sertifikasının köke zincirlenme durumu. */
    public enum ZincirDurumu {
        GUVENILIR, TANINMIYOR
    }

    /**
     * İptal kontrolü (CRL/OCSP) sorgusunun sonucu. İmzanın doğruluğundan
     * bağımsızdır.
     * <ul>
     *   <li>{@link #GOOD}     — iptal edilmemiş</li>
     *   <li>{@link #REVOKED}  — sertifika iptal edilmiş</li>
     *   <li>{@link #UNKNOWN}  — iptal durumu sorgulanamadı</li>
     *   <li>{@link #OFFLINE}  — iptal kaynağına erişilemedi</li>
     * </ul>
     */
    public enum RevocationStatus {
        GOOD, REVOKED, UNKNOWN, OFFLINE
    }

    /**
     * Doğrulamanın nihai kararı.
     * <ul>
     *   <li>{@link #GECERLI} — imza doğru, zincir güvenilir ve iptal durumu biliniyor</li>
     *   <li>{@link #GECERSIZ} — geçersiz olduğu bilinen imzalar</li>
     *   <li>{@link #DOGRULANMADI} — geçersiz olduğu bilinmeyen, doğruluğu teyit
     *       edilemeyen imzalar</li>
     * </ul>
     */
    public enum Sonuc {
        GECERLI, GECERSIZ, DOGRULANMADI
    }

    /**
     * Doğrulamanın nihai kararını üretir.
     * <ul>
     *   <li>Süre belirsiz → {@link Sonuc#DOGRULANMADI}</li>
     *   <li>İmza geçerli değil → {@link Sonuc#GECERSIZ}</li>
     *   <li>Zincir güvenilir köke bağlı değil → {@link Sonuc#DOGRULANMADI}</li>
     *   <li>Sertifika iptal edilmiş (REVOKED) → {@link Sonuc#GECERSIZ}</li>
     *   <li>İptal durumu yok, UNKNOWN veya OFFLINE → {@link Sonuc#DOGRULANMADI}</li>
     *   <li>Aksi halde → {@link Sonuc#GECERLI}</li>
     * </ul>
     */
    public Sonuc getSonuc() {
        // The verdict is recomputed from the current fields on every call, so later setter changes
        // are reflected in it.
        return sonucHesapla(valid, sureBelirsiz, revocationStatus, zincirDurumu);
    }

    /**
     * Verilen durum kombinasyonundan nihai kararı üretir.
     * <p>
     * GECERLI için imza geçerli, zincir {@link ZincirDurumu#GUVENILIR} ve iptal
     * durumu bilinir (null, UNKNOWN veya OFFLINE değil) ve iptal edilmemiş
     * (REVOKED değil) olmalıdır.
     */
    public static Sonuc sonucHesapla(boolean valid,
                                     boolean sureBelirsiz,
                                     RevocationStatus revocationStatus,
                                     ZincirDurumu zincirDurumu) {
        // Duration uncertainty is checked before the signature itself, so even an invalid
        // signature yields DOGRULANMADI rather than GECERSIZ while sureBelirsiz is set.
        if (sureBelirsiz) {
            return Sonuc.DOGRULANMADI;
        }
        if (!valid) {
            return Sonuc.GECERSIZ;
        }
        // A null chain state also counts as untrusted. Because this check comes before the
        // revocation checks, a REVOKED certificate on an untrusted chain yields DOGRULANMADI, not
        // GECERSIZ.
        if (zincirDurumu != ZincirDurumu.GUVENILIR) {
            // Zincir teyitsiz: matematik tutsa da güven doğrulanmadığı için
            // GECERSIZ değil, DOGRULANMADI.
            return Sonuc.DOGRULANMADI;
        }
        if (revocationStatus == RevocationStatus.REVOKED) {
            return Sonuc.GECERSIZ;
        }
        // A missing revocation result counts the same as UNKNOWN or OFFLINE, so only GOOD can
        // reach GECERLI.
        if (revocationStatus == null
                || revocationStatus == RevocationStatus.UNKNOWN
                || revocationStatus == RevocationStatus.OFFLINE) {
            return Sonuc.DOGRULANMADI;
        }
        return Sonuc.GECERLI;
    }

    /**
     * Verilen nedenle başarısız bir sonuç döner; iptal durumu UNKNOWN olarak işaretlenir.
     */
    public static VerificationResult hardFail(String reason, SignatureType type) {
        // Only valid=false matters for the verdict here: sureBelirsiz stays false, so getSonuc
        // returns GECERSIZ even though revocation is marked UNKNOWN. Chain state stays null and
        // checkedAt is the moment of the call.
        return VerificationResult.builder()
                .valid(false)
                .errorDetails(reason)
                .signatureType(type != null ? type : SignatureType.UNKNOWN)
                .revocationStatus(RevocationStatus.UNKNOWN)
                .checkedAt(Instant.now())
                .signatureCount(0)
                .build();
    }
}
