package com.jalvator.signer.dto;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * Tek bir imzacının doğrulama sonucunu taşıyan düz DTO. Alanlar
 * {@link VerificationResult} içinden kopyalanır; buna imzanın kapsadığı
 * bayt sayısı ile belgenin toplam bayt sayısı eklenir.
 */
@Data
@Builder
public class ImzaciSonucu {

    /** İmzacının sırası. */
    private int sira;

    private String signerName;
    /** İmzacının T.C. Kimlik No'su. */
    private String signerCitizenNumber;

    private String issuer;
    private String serialNumber;
    private Instant signingTime;
    private Instant certNotBefore;
    private Instant certNotAfter;

    // ── Revocation / damga / zincir ────────────────────────────────────────
    private VerificationResult.RevocationStatus revocationStatus;
    private String revocationMethod;
    private String revocationUrl;
    private VerificationResult.DamgaDurumu damgaDurumu;
    private Instant damgaZamani;
    private String damgaMakami;
    private String damgaAciklama;
    private VerificationResult.ZincirDurumu zincirDurumu;
    private String zincirKok;
    private String zincirKaynak;

    // ── Kriptografik doğrulama ─────────────────────────────────────────────

    /** Bu imzacının imzası geçerli mi. */
    private boolean valid;

    /** Süre bilgisinin belirsiz olup olmadığı; sonuç hesabında kullanılır. */
    private boolean sureBelirsiz;

    /** Bu imzacının doğrulama hata/uyarı detayları. */
    private String errorDetails;

    // ── İmzalı kapsama ─────────────────────────────────────────────────────
    /** Bu imzanın kapsadığı bayt sayısı. */
    private long kapsananBayt;

    /** Belgenin toplam bayt sayısı; {@link #kapsananBayt} ile karşılaştırılır. */
    private long toplamBayt;

    /**
     * İmza belgenin tamamını kapsıyor mu. Toplam bayt bilinmiyorsa
     * (0 veya negatif) {@code false} döner.
     */
    public boolean kapsamTam() {
        // The positive-total check stops an unknown size of 0 from reading as full coverage, since
        // 0 >= 0 would be true. Example: 1000 of 1000 bytes gives true, 1200 of 1000 also gives
        // true, and 0 of 0 gives false.
        return toplamBayt > 0 && kapsananBayt >= toplamBayt;
    }

    /** Genel sonucu bu imzacının alanlarından hesaplar. */
    public VerificationResult.Sonuc getSonuc() {
        // Not stored; recomputed on every call from valid, sureBelirsiz, revocationStatus and
        // zincirDurumu, so changing any of these changes the result.
        return VerificationResult.sonucHesapla(valid, sureBelirsiz, revocationStatus, zincirDurumu);
    }

    /** Tek imzacılı {@link VerificationResult}'tan bire bir kopya üretir. */
    public static ImzaciSonucu ozetten(VerificationResult r, int sira, long kapsananBayt, long toplamBayt) {
        // Position and both byte counts come from the caller, not from r. Any field added to this
        // class must also be copied here, or it stays at its builder default.
        return ImzaciSonucu.builder()
                .sira(sira)
                .signerName(r.getSignerName())
                .signerCitizenNumber(r.getSignerCitizenNumber())
                .issuer(r.getIssuer())
                .serialNumber(r.getSerialNumber())
                .signingTime(r.getSigningTime())
                .certNotBefore(r.getCertNotBefore())
                .certNotAfter(r.getCertNotAfter())
                .revocationStatus(r.getRevocationStatus())
                .revocationMethod(r.getRevocationMethod())
                .revocationUrl(r.getRevocationUrl())
                .damgaDurumu(r.getDamgaDurumu())
                .damgaZamani(r.getDamgaZamani())
                .damgaMakami(r.getDamgaMakami())
                .damgaAciklama(r.getDamgaAciklama())
                .zincirDurumu(r.getZincirDurumu())
                .zincirKok(r.getZincirKok())
                .zincirKaynak(r.getZincirKaynak())
                .valid(r.isValid())
                .sureBelirsiz(r.isSureBelirsiz())
                .errorDetails(r.getErrorDetails())
                .kapsananBayt(kapsananBayt)
                .toplamBayt(toplamBayt)
                .build();
    }
}
