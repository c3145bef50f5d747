/*
 * Finds out whether a certificate has been revoked, and fetches raw OCSP data for long-term (LT)
 * signatures. check() tries up to three allowed OCSP URLs from the certificate's AIA extension,
 * then up to three CRL URLs from its distribution points. A fetched OCSP response or CRL is
 * accepted only if it verifies against the issuer. checkGomulu reads OCSP responses already
 * embedded in a document, applies the same signature rules and uses no network. getOcspResponse
 * returns undecoded response bytes and shares a static failure map across all instances, so an
 * address that failed is skipped for five minutes.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.VerificationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.springframework.stereotype.Service;

/**
 * Sertifika iptal durumunu (revocation) sorgular.
 *
 * <h3>Sorgulama sırası</h3>
 * <ol>
 *   <li>OCSP URL'leri (sertifika uzantısından) — izin listesi/SSRF korumalı</li>
 *   <li>CRL URL'leri (sertifika uzantısından) — yedek</li>
 * </ol>
 * Belgeye gömülü OCSP yanıtları ayrıca {@link #checkGomulu} ile ağ kullanmadan okunabilir.
 */
@Service
@Slf4j
public class RevocationChecker {

    /** OCSP/CRL alma bağlantı zaman aşımı (ms). */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /** OCSP/CRL alma okuma zaman aşımı (ms). */
    private static final int READ_TIMEOUT_MS    = 8_000;

    /**
     * LTV/PAdES imzalama/doğrulama bağlantı ve okuma zaman aşması (ms).
     * Normal OCSP'den daha kısa: çevrimdışı ortamda uygulamanın asılı kalmasını önler.
     */
    private static final int LTV_CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Only getOcspResponse uses this 3 s pair; check() and its OCSP and CRL helpers use the 5 s /
     * 8 s constants above.
     */
    private static final int LTV_READ_TIMEOUT_MS     = 3_000;

    /**
     * Başarısız LTV OCSP adreslerinin cache'i: URL → başarısız olduğu zaman (epoch ms).
     * <p>
     * Mantık: Bir adrese LTV_BASARISIZ_BEKLEME_MS boyunca tekrar denenmez.
     * Sunucu çevrimdışıyken 3 sn'lik zaman aşmasını her çağrıda ödemek gerekmez.
     */
    private static final Map<String, Long> LTV_OCSP_BASARISIZ = new ConcurrentHashMap<>();
    /** Başarısız adresin tekrar denenmeden önce geçmesi gereken süre (5 dakika ms). */
    private static final long LTV_BASARISIZ_BEKLEME_MS = 5 * 60 * 1000L;

    /**
     * LT profili için gerekli OCSP yanıtını alır.
     *
     * @param certificate İmzalayan sertifika
     * @param issuer      İmzalayanı veren (üst) sertifika
     * @return DER kodlu OCSP yanıtı; alınamazsa null
     */
    public byte[] getOcspResponse(X509Certificate certificate, X509Certificate issuer) {
        // Declared outside the try so the catch can mark the address. It stays null if getOcspUrl
        // throws, and ltvAdresiniIsaretle then does nothing.
        String ocspUrl = null;
        try {
            // getOcspUrl returns only the first OCSP access location in the AIA extension, so
            // later responders are never tried on this path.
            ocspUrl = getOcspUrl(certificate);
            if (ocspUrl == null) {
                return null;
            }
            // Aynı adres kısa süre içinde zaman aşmışsa boşu doldurma (çevrimdışı sunucuya bekleme)
            if (ltvAdresiSusuyor(ocspUrl)) {
                log.info("LTV: OCSP adresi son {} dakikadır yanıt vermiyor, atlandı [{}]",
                        LTV_BASARISIZ_BEKLEME_MS / 60_000,
                        CertificateUrlPolicy.forLog(ocspUrl));
                // A null result here means the LT data is simply left out; the call does not wait
                // on a timeout.
                return null;
            }
            // The request carries a SHA-1 CertificateID built from the issuer's name and key
            // hashes plus the signer's serial, the same form that checkOcsp builds.
            final OCSPReq request = generateOcspRequest(issuer, certificate.getSerialNumber());
            final byte[] array = request.getEncoded();

            // A null connection ends the attempt without marking the address, so the next call
            // tries it again.
            final java.net.HttpURLConnection con = CertificateUrlPolicy.openGuarded(ocspUrl, LTV_CONNECT_TIMEOUT_MS, LTV_READ_TIMEOUT_MS);
            if (con == null) return null;
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            // No method is set explicitly; HttpURLConnection turns a GET into a POST once
            // getOutputStream is called with doOutput enabled.
            con.setDoOutput(true);
            try (java.io.OutputStream out = con.getOutputStream()) {
                out.write(array);
                out.flush();
            }
            // Only HTTP 200 is a success. The body is returned as received, without being parsed
            // into an OCSPResp here.
            if (con.getResponseCode() == 200) {
                try (java.io.InputStream in = con.getInputStream()) {
                    byte[] yanit = CertificateUrlPolicy.readLimited(in);
                    // Başarılı alım: bu adres artık geçersiz listemizde olmamalı
                    LTV_OCSP_BASARISIZ.remove(ocspUrl);
                    return yanit;
                }
            }
            // Any status other than 200, such as 404 or 500, puts the address on the skip list
            // just as a timeout does.
            ltvAdresiniIsaretle(ocspUrl, "HTTP " + con.getResponseCode());
        } catch (Exception e) {
            // Hata yutulur: LTV yan verisi eksik kalabilir, akışı bozma
            log.warn("LTV OCSP yanıtı alınamadı: {}", e.getClass().getSimpleName());
            // For example, a connect timeout after 3 s marks the URL; every call in the next five
            // minutes then returns null at once from the skip check.
            ltvAdresiniIsaretle(ocspUrl, e.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Adresin önceki başarısız denemesinden bu yana yeterince zaman geçip geçmediğini döner.
     *
     * @param ocspUrl kontrol edilecek OCSP adresi
     * @return true → atla (yakın zamanda başarısız oldu), false → dene
     */
    private static boolean ltvAdresiSusuyor(String ocspUrl) {
        // Worked example: a failure is recorded at t=0. A call at 4 minutes (240000 < 300000 ms)
        // returns true and skips the address. A call at 6 minutes drops the entry and returns
        // false.
        Long basarisizlikAni = LTV_OCSP_BASARISIZ.get(ocspUrl);
        if (basarisizlikAni == null) return false;
        if (System.currentTimeMillis() - basarisizlikAni < LTV_BASARISIZ_BEKLEME_MS) return true;
        // Süre geçti → yeniden dene, kaydı temizle
        LTV_OCSP_BASARISIZ.remove(ocspUrl);
        // The entry is removed before returning, so only one fresh attempt is needed to re-mark
        // the address if it still fails.
        return false;
    }

    /**
     * URL'yi başarısız zaman damgasıyla işaretler; sonraki çağrılarda atlanır.
     *
     * @param ocspUrl işaretlenecek OCSP adresi (null ise no-op)
     * @param neden   log için kısa başarısızlık nedeni
     */
    private static void ltvAdresiniIsaretle(String ocspUrl, String neden) {
        // A null address happens when URL extraction itself threw, and there is nothing to key the
        // skip list on.
        if (ocspUrl == null) return;
        // put overwrites an older timestamp, so each new failure restarts the full five-minute
        // window.
        LTV_OCSP_BASARISIZ.put(ocspUrl, System.currentTimeMillis());
        log.info("LTV: OCSP adresi {} dakika boyunca atlanacak [{}] — {}",
                LTV_BASARISIZ_BEKLEME_MS / 60_000,
                CertificateUrlPolicy.forLog(ocspUrl), neden);
    }

    /** İptal denetiminin sonucu. */
    public record RevocationCheckResult(
            VerificationResult.RevocationStatus status,
            String method, // "OCSP" | "CRL" | "DSS-OCSP" | "NONE" | "UNKNOWN"
            String url,
            String detail
    ) {}

    /**
     * Sertifikanın iptal durumunu kontrol eder.
     *
     * @param cert    Kontrol edilecek istemci sertifikası
     * @param issuer  Üst CA sertifikası
     * @return Revocation sonucu
     */
    public RevocationCheckResult check(X509Certificate cert, X509Certificate issuer) {
        // 1) OCSP — izin listesinden geçen URL'ler, sınırlı deneme
        final List<String> ocspUrls = allowedUrls(extractOcspUrls(cert), "OCSP");
        log.info("OCSP URL'leri bulundu: {}", ocspUrls.size());
        // URLs are tried in certificate order. The first non-null result of any status (GOOD,
        // REVOKED or UNKNOWN) ends the whole check. A null result or an exception moves on to the
        // next URL.
        for (final String ocspUrl : ocspUrls) {
            try {
                final RevocationCheckResult result = checkOcsp(cert, issuer, ocspUrl);
                if (result != null) {
                    log.info("OCSP sonucu [{}]: {} — {}", CertificateUrlPolicy.forLog(ocspUrl), result.status(), result.detail());
                    return result;
                }
            } catch (Exception e) {
                log.warn("OCSP başarısız [{}]: {}", CertificateUrlPolicy.forLog(ocspUrl), e.getClass().getSimpleName());
            }
        }

        // 2) CRL yedek — izin listesinden geçen URL'ler, sınırlı deneme
        final List<String> crlUrls = allowedUrls(extractCrlUrls(cert), "CRL");
        log.info("CRL URL'leri bulundu: {}", crlUrls.size());
        // This loop is reached only when no OCSP URL produced a result, including when OCSP
        // answers failed their signature or freshness checks.
        for (final String crlUrl : crlUrls) {
            try {
                final RevocationCheckResult result = checkCrl(cert, issuer, crlUrl);
                if (result != null) {
                    log.info("CRL sonucu [{}]: {} — {}", CertificateUrlPolicy.forLog(crlUrl), result.status(), result.detail());
                    return result;
                }
            } catch (Exception e) {
                log.warn("CRL başarısız [{}]: {}", CertificateUrlPolicy.forLog(crlUrl), e.getClass().getSimpleName());
            }
        }

        // Both lists are taken after filtering. A certificate whose URLs were all refused by the
        // policy, or that had none, therefore gets UNKNOWN with method "NONE".
        if (ocspUrls.isEmpty() && crlUrls.isEmpty()) {
            return new RevocationCheckResult(VerificationResult.RevocationStatus.UNKNOWN,
                    "NONE", null, "Sertifikada kullanılabilir OCSP veya CRL URL'si bulunamadı.");
        }
        // OFFLINE covers every case where at least one URL was tried and none gave a result. That
        // includes HTTP errors, unverifiable signatures, stale responses and missing entries, as
        // well as network failures.
        return new RevocationCheckResult(VerificationResult.RevocationStatus.OFFLINE,
                "UNKNOWN", null, "Tüm OCSP ve CRL sunucularına ulaşılamadı.");
    }

    /**
     * Sertifikadan çıkarılan URL listesini izin politikasından geçirir ve sayı sınırı uygular.
     *
     * @param urls sertifikadan ham çıkarılmış URL listesi
     * @param kind "OCSP" veya "CRL" — log mesajı için
     * @return denenmeye uygun, izin listesinden geçmiş en fazla 3 URL
     */
    private List<String> allowedUrls(List<String> urls, String kind) {
        // The cap counts accepted URLs only, and it is checked before the policy. Example with
        // five URLs where the second is refused: the first, third and fourth are kept, and at the
        // fifth the size is already 3, so the loop warns and stops.
        final List<String> allowed = new ArrayList<>();
        for (final String url : urls) {
            if (allowed.size() >= 3) {
                log.warn("{} URL sayısı sınırı ({}) aşıldı; kalanlar denenmeyecek.",
                        kind, 3);
                break;
            }
            if (CertificateUrlPolicy.isAllowed(url)) {
                allowed.add(url);
            } else {
                log.warn("{} URL'si güvenlik politikası nedeniyle atlandı: {}",
                        kind, CertificateUrlPolicy.forLog(url));
            }
        }
        // The warning about the limit appears only when a further URL follows the third accepted
        // one.
        return allowed;
    }

    /**
     * Belgeye gömülü OCSP yanıtlarını (DSS sözlüğünden gelen) okur.
     * Bu yöntem ağ gerektirmez.
     *
     * @param cert          İmzalayan sertifika
     * @param issuer        Üst CA sertifikası
     * @param ocspYanitlari Belgeden çıkarılan ham OCSP yanıtları
     * @return Eğer gömülü yanıt varsa sonuç; yoksa null
     */
    public RevocationCheckResult checkGomulu(X509Certificate cert, X509Certificate issuer,
                                              List<byte[]> ocspYanitlari) {
        // Null means "no usable embedded answer", which is distinct from a result; missing input
        // is treated the same way.
        if (cert == null || issuer == null || ocspYanitlari == null || ocspYanitlari.isEmpty()) {
            return null;
        }

        final CertificateID aranan;
        // The ID uses SHA-1. CertificateID.equals compares the whole ASN.1 CertID, so an embedded
        // response that identifies the certificate with another hash algorithm never matches.
        try {
            final org.bouncycastle.operator.DigestCalculatorProvider dcp =
                    new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder()
                            .setProvider("BC").build();
            aranan = new CertificateID(
                    dcp.get(CertificateID.HASH_SHA1),
                    new X509CertificateHolder(issuer.getEncoded()),
                    cert.getSerialNumber());
        } catch (Exception e) {
            // CertificateID kurulamazsa gömülü yanıt eşleştirilemez; atla
            log.warn("Gömülü OCSP: CertificateID kurulamadı: {}", e.getClass().getSimpleName());
            return null;
        }

        // Responses are examined in list order, and the first matching GOOD or REVOKED entry
        // decides the result.
        for (final byte[] ham : ocspYanitlari) {
            try {
                final OCSPResp yanit = new OCSPResp(ham);
                // Responses with any other status, such as tryLater or unauthorized, carry no
                // certificate status and are skipped.
                if (yanit.getStatus() != OCSPResp.SUCCESSFUL) {
                    continue;
                }
                // If the response is not of the basic type, the cast throws; the catch below logs
                // it and moves on to the next response.
                final BasicOCSPResp basic = (BasicOCSPResp) yanit.getResponseObject();

                // ÖNEMLİ GÜVENLİK DOĞRULAMASI: gömülü OCSP yanıtının imzasını
                // doğrula. Kriptografik olarak doğrulanmamış yanıt sahte olabilir
                // ve REDDEDİLİR.
                if (!yanitiDogrula(basic, issuer)) {
                    // A response that fails verification is skipped, and later embedded responses
                    // are still tried.
                    log.warn("Gömülü OCSP yanıtı DOĞRULANAMADI, yok sayıldı.");
                    continue;
                }

                // A matching entry whose status is neither GOOD nor revoked causes no return, so
                // the search continues. The response's thisUpdate is copied into the detail text,
                // and nextUpdate is not consulted here.
                for (final SingleResp tek : basic.getResponses()) {
                    if (tek.getCertID().equals(aranan)) {
                        final Object durum = tek.getCertStatus();
                        // In Bouncy Castle CertificateStatus.GOOD is null, so this reference
                        // comparison is effectively a null check on the status.
                        if (durum == CertificateStatus.GOOD) {
                            log.info("Gömülü OCSP: sertifika geçerli (üretim {}).", tek.getThisUpdate());
                            return new RevocationCheckResult(
                                    VerificationResult.RevocationStatus.GOOD,
                                    "DSS-OCSP", null,
                                    "Belgeye gömülü OCSP yanıtı: sertifika geçerli. Yanıt tarihi: "
                                            + tek.getThisUpdate());
                        } else if (durum instanceof RevokedStatus rs) {
                            // When no reason is present, -1 is passed and the text becomes
                            // "Bilinmeyen sebep (kod: -1)".
                            final String sebep = resolveRevocationReason(
                                    rs.hasRevocationReason()
                                            ? rs.getRevocationReason()
                                            : -1);
                            return new RevocationCheckResult(
                                    VerificationResult.RevocationStatus.REVOKED,
                                    "DSS-OCSP", null,
                                    "Belgeye gömülü OCSP yanıtı: sertifika iptal edilmiş. Tarih: "
                                            + rs.getRevocationTime() + ", Sebep: " + sebep);
                        }
                    }
                }
            } catch (Exception e) {
                // Bir yanıt okunamazsa diğerini dene; sonuç alınamazsa null döner.
                log.warn("Gömülü OCSP yanıtı okunamadı: {}", e.getClass().getSimpleName());
            }
        }
        // Reached when no response parsed, verified and matched with a definite status.
        return null;
    }

    /** OCSP yanıtının geçerli bir yanıtlayıcıdan geldiğini doğrular. */
    private boolean yanitiDogrula(BasicOCSPResp basic, X509Certificate issuer) {
        // 1) Yanıtı doğrudan üst CA anahtarıyla imzaladıysa.
        if (imzaUyuyor(basic, issuer.getPublicKey())) {
            // This is the direct path, where the issuing CA itself signed the response; no
            // extended key usage (EKU) check applies to it.
            return true;
        }
        // 2) Gömülenlerden biri yanıtı imzalayıp üst CA tarafından imzalandıysa.
        final org.bouncycastle.cert.X509CertificateHolder[] icerdekiler = basic.getCerts();
        // Without embedded certificates no delegated responder can be found, so the direct check
        // was the only chance.
        if (icerdekiler == null) {
            return false;
        }
        // Each embedded certificate must pass three tests in order: it signed the response, it
        // carries the OCSP-signing EKU, and the issuer signed it. Any exception, including a
        // failed verify(), only moves on to the next certificate.
        for (final org.bouncycastle.cert.X509CertificateHolder tutucu : icerdekiler) {
            try {
                final X509Certificate yanitlayici =
                        new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                                .setProvider("BC").getCertificate(tutucu);
                if (!imzaUyuyor(basic, yanitlayici.getPublicKey())) {
                    continue;
                }
                // KRİTİK: yanıtlayıcı, EKU'sunda açıkça id-kp-OCSPSigning
                // (1.3.6.1.5.5.7.3.9) bulundursun. Aksi halde CA'nın imzaladığı
                // herhangi bir sertifika kendi özel anahtarıyla "GOOD" imzalayıp
                // sahte bir OCSP yanıtı enjekte edebilir.
                final java.util.List<String> yetkiler = yanitlayici.getExtendedKeyUsage();
                // A null list means the certificate has no extended key usage extension, and that
                // counts as lacking the OCSP-signing purpose.
                if (yetkiler == null
                        || !yetkiler.contains("1.3.6.1.5.5.7.3.9")) {
                    log.warn("Gömülü OCSP: yanıtlayıcıda OCSPSigning yetkisi yok, reddedildi.");
                    continue;
                }
                // Üst CA'nın imzaladığını da doğrula (güven zinciri).
                yanitlayici.verify(issuer.getPublicKey());
                // Reached only if verify() did not throw; verify() throws on a signature mismatch,
                // and the catch below handles that.
                return true;
            } catch (Exception e) {
                log.warn("Gömülü OCSP: yanıtlayıcı doğrulanamadı: {}", e.getClass().getSimpleName());
            }
        }
        // False means neither the issuer nor any embedded certificate passed every test.
        return false;
    }

    /**
     * Any failure, such as an unsupported algorithm or an unusable key, is reported as false, so
     * callers simply try the next candidate key.
     */
    private boolean imzaUyuyor(BasicOCSPResp basic, java.security.PublicKey anahtar) {
        try {
            return basic.isSignatureValid(
                    new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder()
                            .setProvider("BC").build(anahtar));
        } catch (Exception e) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // OCSP sorgulama
    // -------------------------------------------------------------------------

    private RevocationCheckResult checkOcsp(X509Certificate cert, X509Certificate issuer, String ocspUrl) throws Exception {
        // A provider named "BC" is required; if it is not registered, build() throws and check()
        // treats that as a failed URL.
        final DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder()
                .setProvider("BC").build();

        // Kept so it can be matched against each SingleResp in the answer; its form must be
        // identical to the one the responder echoes back.
        final CertificateID certId = new CertificateID(
                digCalcProv.get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(issuer.getEncoded()),
                cert.getSerialNumber());

        final OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
        reqBuilder.addRequest(certId);
        // The request holds a single CertID, so a well-formed answer should contain one matching
        // entry.
        final byte[] ocspReqBytes = reqBuilder.build().getEncoded();

        // SSRF korumalı bağlantı: adres güvenli değilse açılmaz
        final HttpURLConnection conn = CertificateUrlPolicy.openGuarded(ocspUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        // A null connection returns null, and check() moves on to the next URL.
        if (conn == null) return null;
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/ocsp-request");
        conn.setRequestProperty("Accept", "application/ocsp-response");
        // The length is set explicitly from the encoded request size, for example 83 bytes for a
        // typical single-ID request.
        conn.setRequestProperty("Content-Length", String.valueOf(ocspReqBytes.length));

        try (OutputStream out = conn.getOutputStream()) {
            out.write(ocspReqBytes);
        }

        // getResponseCode sends the request and waits, bounded by the read timeout; a timeout
        // throws to check().
        final int httpStatus = conn.getResponseCode();
        // Non-200 answers produce no result, so the next URL is tried.
        if (httpStatus != 200) {
            log.warn("OCSP HTTP hatası: {}", httpStatus);
            return null;
        }

        byte[] responseBytes;
        try (java.io.InputStream in = conn.getInputStream()) {
            responseBytes = CertificateUrlPolicy.readLimited(in);
        }

        // Malformed bytes throw here and are logged by check() as a failure for this URL.
        final OCSPResp ocspResp = new OCSPResp(responseBytes);
        if (ocspResp.getStatus() != OCSPResp.SUCCESSFUL) {
            log.warn("OCSP yanıt durumu başarısız: {}", ocspResp.getStatus());
            return null;
        }

        // Only the basic response type is supported; any other type throws ClassCastException,
        // which check() catches.
        final BasicOCSPResp basicResp = (BasicOCSPResp) ocspResp.getResponseObject();

        // GÜVENLİK: Yanıtın imzasını doğrula — sahte/kirli bir OCSP yanıtı
        // 'GOOD' dönerek iptal edilmiş bir sertifikayı "geçerli" gösterebilir.
        if (!yanitiDogrula(basicResp, issuer)) {
            log.warn("OCSP yanıtının imzası doğrulanamadı [{}], yok sayıldı.", CertificateUrlPolicy.forLog(ocspUrl));
            return null;
        }

        for (final SingleResp resp : basicResp.getResponses()) {
            // Entries for other certificates are ignored, and only the first matching entry
            // decides the outcome.
            if (!resp.getCertID().equals(certId)) continue;

            final Object status = resp.getCertStatus();

            // Example: a response whose nextUpdate was yesterday yields null instead of GOOD. A
            // response without nextUpdate is accepted with no freshness limit.
            if (status == CertificateStatus.GOOD) {
                // Süresi geçmiş (nextUpdate geride kalmış) yanıt tazelik vermez.
                final Date sonrakiGuncelleme = resp.getNextUpdate();
                if (sonrakiGuncelleme != null && sonrakiGuncelleme.before(new Date())) {
                    log.warn("OCSP yanıtının süresi geçmiş ({}), 'geçerli' sonucu üretilmedi [{}].",
                            sonrakiGuncelleme, CertificateUrlPolicy.forLog(ocspUrl));
                    return null;
                }
                return new RevocationCheckResult(
                        VerificationResult.RevocationStatus.GOOD, "OCSP", ocspUrl,
                        "OCSP: Sertifika geçerli.");
            } else if (status instanceof RevokedStatus rs) {
                final String reason = resolveRevocationReason(
                        rs.hasRevocationReason() ? rs.getRevocationReason() : -1);
                return new RevocationCheckResult(
                        VerificationResult.RevocationStatus.REVOKED, "OCSP", ocspUrl,
                        "OCSP: Sertifika iptal edilmiş. Tarih: " + rs.getRevocationTime()
                                + ", Sebep: " + reason);
            } else {
                // Any other status object, for example the responder's "unknown", returns UNKNOWN.
                // Because the result is non-null, check() stops here and no CRL is consulted.
                return new RevocationCheckResult(
                        VerificationResult.RevocationStatus.UNKNOWN, "OCSP", ocspUrl,
                        "OCSP: Bilinmeyen durum.");
            }
        }
        // No matching entry gives null, so check() tries the next URL.
        return null;
    }

    // -------------------------------------------------------------------------
    // CRL sorgulama
    // -------------------------------------------------------------------------

    private RevocationCheckResult checkCrl(X509Certificate cert, X509Certificate issuer, String crlUrl) throws Exception {
        // SSRF korumalı bağlantı: adres güvenli değilse açılmaz
        final HttpURLConnection conn = CertificateUrlPolicy.openGuarded(crlUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        // A null connection yields null and check() moves on to the next CRL URL.
        if (conn == null) return null;
        conn.setRequestMethod("GET");

        // getResponseCode sends the GET and waits, bounded by READ_TIMEOUT_MS.
        final int httpStatus = conn.getResponseCode();
        if (httpStatus != 200) {
            log.warn("CRL HTTP hatası: {}", httpStatus);
            return null;
        }

        byte[] crlBytes;
        try (java.io.InputStream in = conn.getInputStream()) {
            crlBytes = CertificateUrlPolicy.readLimited(in);
        }

        // The standard JDK factory parses the list; data that is not a CRL throws and is logged by
        // check().
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlBytes));

        // GÜVENLİK: Önce üst CA'nın CRL'i imzaladığını doğrula. Doğrulanamayan
        // bir CRL'e GÜVENİLMEZ; aksi takdirde sahte bir CRL "iptal edilmemiş"
        // sonucu üretebilir.
        if (issuer == null) {
            // The list has already been downloaded, but without an issuer key it cannot be
            // verified, so it is discarded.
            log.warn("CRL doğrulanamadı: üst sertifika yok [{}]", CertificateUrlPolicy.forLog(crlUrl));
            return null;
        }
        try {
            // verify throws on a signature mismatch or an unsupported algorithm; both are caught
            // below and the list is not used.
            crl.verify(issuer.getPublicKey());
        } catch (Exception e) {
            log.warn("CRL imzası doğrulanamadı [{}]: {} — liste yok sayıldı.",
                    CertificateUrlPolicy.forLog(crlUrl), e.getClass().getSimpleName());
            return null;
        }

        // Lookup is by serial number alone within this verified list.
        final java.security.cert.X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
        // Absent from a verified list counts as not revoked, but only while the list is current.
        // Example: a nextUpdate one hour in the past gives null, and check() then tries the next
        // URL.
        if (entry == null) {
            // Doğrulanmış ve listede yok; yine de süresi geçmiş CRL tazelik vermez.
            final Date sonrakiGuncelleme = crl.getNextUpdate();
            if (sonrakiGuncelleme != null && sonrakiGuncelleme.before(new Date())) {
                log.warn("CRL süresi geçmiş ({}), 'iptal edilmemiş' sonucu üretilmedi [{}].",
                        sonrakiGuncelleme, CertificateUrlPolicy.forLog(crlUrl));
                return null;
            }
            return new RevocationCheckResult(
                    VerificationResult.RevocationStatus.GOOD, "CRL", crlUrl,
                    "CRL: Sertifika iptal listesinde yok.");
        } else {
            // The JDK CRLReason enum has UNUSED at position 7, so ordinals match the RFC codes 0
            // to 10. An entry without extensions reports "belirtilmemiş"; one with extensions but
            // no reason code goes through -1 and yields the unknown text.
            final String reason = entry.hasExtensions()
                    ? resolveRevocationReason(entry.getRevocationReason() != null ? entry.getRevocationReason().ordinal() : -1)
                    : "belirtilmemiş";
            return new RevocationCheckResult(
                    VerificationResult.RevocationStatus.REVOKED, "CRL", crlUrl,
                    "CRL: Sertifika iptal edilmiş. Tarih: " + entry.getRevocationDate()
                            + ", Sebep: " + reason);
        }
    }

    // -------------------------------------------------------------------------
    // Yardımcı: Sertifika uzantılarından URL çıkarma
    // -------------------------------------------------------------------------

    private List<String> extractOcspUrls(X509Certificate cert) {
        final List<String> urls = new ArrayList<>();
        try {
            // getExtensionValue returns the extension's DER OCTET STRING wrapper, so the inner
            // octets are unwrapped before AIA parsing.
            final byte[] aiaExtBytes = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aiaExtBytes == null) return urls;

            final AuthorityInformationAccess aia =
                    AuthorityInformationAccess.getInstance(
                            ASN1OctetString.getInstance(aiaExtBytes).getOctets());

            // Only OCSP access methods are kept; other kinds such as caIssuers are skipped.
            for (final AccessDescription ad : aia.getAccessDescriptions()) {
                if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                    final GeneralName gn = ad.getAccessLocation();
                    // Tag 6 is the URI form of GeneralName; other name forms are ignored.
                    if (gn.getTagNo() == 6) { // uniformResourceIdentifier
                        urls.add(gn.getName().toString());
                    }
                }
            }
        } catch (Exception e) {
            // A parse error returns the URLs collected so far, which may be an empty list, rather
            // than throwing.
            log.warn("AIA OCSP URL çıkarma hatası: {}", e.getMessage());
        }
        return urls;
    }

    private List<String> extractCrlUrls(X509Certificate cert) {
        final List<String> urls = new ArrayList<>();
        try {
            final byte[] cdpExtBytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (cdpExtBytes == null) return urls;

            final CRLDistPoint cdp =
                    CRLDistPoint.getInstance(
                            ASN1OctetString.getInstance(cdpExtBytes).getOctets());

            for (final DistributionPoint dp : cdp.getDistributionPoints()) {
                final DistributionPointName dpn = dp.getDistributionPoint();
                // Only the fullName form is read; names given relative to the CRL issuer are
                // skipped.
                if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
                    for (final GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
                        if (gn.getTagNo() == 6) { // uniformResourceIdentifier
                            urls.add(gn.getName().toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // As with OCSP extraction, a parse error keeps the partial list, and the caller sees
            // only fewer URLs.
            log.warn("CDP CRL URL çıkarma hatası: {}", e.getMessage());
        }
        return urls;
    }

    /**
     * CRL/OCSP iptal sebep kodunu insan tarafından okunabilir metne dönüştürür.
     *
     * @param code RFC 5280 tanımlı iptal sebep kodu (0–10); bilinmiyorsa -1
     * @return Türkçe açıklama
     */
    private String resolveRevocationReason(int code) {
        // Code 7 is unused in RFC 5280 and falls to the default branch, as does -1. For example, 7
        // gives "Bilinmeyen sebep (kod: 7)".
        return switch (code) {
            case 0  -> "Belirtilmemiş (unspecified)";
            case 1  -> "Anahtar ele geçirildi (keyCompromise)";
            case 2  -> "CA anahtarı ele geçirildi (cACompromise)";
            case 3  -> "Bağlantı değişti (affiliationChanged)";
            case 4  -> "Yenilendi (superseded)";
            case 5  -> "Faaliyet durduruldu (cessationOfOperation)";
            case 6  -> "Askıya alındı (certificateHold)";
            case 8  -> "CRL'den kaldırıldı (removeFromCRL)";
            case 9  -> "Yetki iptal edildi (privilegeWithdrawn)";
            case 10 -> "AA anahtarı ele geçirildi (aACompromise)";
            default -> "Bilinmeyen sebep (kod: " + code + ")";
        };
    }

    // -------------------------------------------------------------------------
    // Yardımcı: OCSP URL çıkarma (AIA uzantısından)
    // -------------------------------------------------------------------------

    private String getOcspUrl(X509Certificate certificate) throws IOException {
        // A missing AIA extension returns null, which getOcspResponse treats as having nothing to
        // fetch.
        final byte[] aiaExtensionValue = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaExtensionValue == null) {
            return null;
        }

        final ASN1InputStream asn1In = new ASN1InputStream(aiaExtensionValue);
        // The raw extension value is an OCTET STRING; its contents hold the encoded AIA sequence
        // parsed below.
        final DEROctetString octets = (DEROctetString) asn1In.readObject();
        asn1In.close();

        final ASN1InputStream asn1In2 = new ASN1InputStream(octets.getOctets());
        final AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(asn1In2.readObject());
        asn1In2.close();

        // The first OCSP access description wins, whatever its GeneralName type; parse errors
        // surface as exceptions that getOcspResponse catches.
        for (final AccessDescription ad : aia.getAccessDescriptions()) {
            if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                return ad.getAccessLocation().getName().toString();
            }
        }
        return null;
    }

    /**
     * Builds the same single-entry SHA-1 request that checkOcsp uses; only getOcspResponse calls
     * it.
     */
    private OCSPReq generateOcspRequest(X509Certificate issuer, BigInteger serialNumber) throws Exception {
        final org.bouncycastle.operator.DigestCalculator digestCalculator = new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder()
                .setProvider("BC").build().get(CertificateID.HASH_SHA1);

        final CertificateID id = new CertificateID(digestCalculator, new X509CertificateHolder(issuer.getEncoded()), serialNumber);
        final OCSPReqBuilder builder = new OCSPReqBuilder();
        builder.addRequest(id);
        return builder.build();
    }
}
