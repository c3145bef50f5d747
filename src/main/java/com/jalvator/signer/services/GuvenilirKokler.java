/*
 * Decides whether a certificate chains to a trusted root. kokBul climbs from the given certificate
 * through the supplied intermediates, and at each step checks the current certificate against
 * every root that kokler gathers. kokler reads the default JDK trust store and, on Windows or
 * macOS, the operating system store, both through ekle. Roots are re-read on every call and never
 * cached. A store that cannot be read is only logged, so the search goes on with whatever roots
 * did load.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.runtime.Platform;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Güvenilen kök sertifikalar: uygulamanın TLS için güvendiği depoların aynısı (JDK güven deposu,
 * {@code -Djavax.net.ssl.trustStore} ile değiştirilebilir; Windows'ta {@code Windows-ROOT},
 * macOS'ta {@code KeychainStore}).
 */
@Slf4j
@Component
public class GuvenilirKokler {

    /** Zincirin ulaştığı kök: sertifikası, okunur adı ve eşleştiği depo. */
    public record Kok(X509Certificate sertifika, String ad, String kaynak) {}

    /**
     * Sertifikadan verilen ara sertifikalar üzerinden güvenilen bir köke yol arar.
     *
     * @return ulaşılan kök; yol yoksa null
     */
    public Kok kokBul(X509Certificate sertifika, List<X509Certificate> aralar) {
        if (sertifika == null) return null;
        List<Kok> kokler = kokler();
        X509Certificate simdiki = sertifika;
        // At most ten climbs bound the walk, so intermediates that sign each other in a cycle
        // cannot loop forever; when no issuer is found, simdiki becomes null and the loop stops.
        for (int adim = 0; adim < 10 && simdiki != null; adim++) {
            for (Kok k : kokler) {
                // A root matches either by being the current certificate itself or by having
                // issued it. The first match in list order wins, so a root held in both stores is
                // reported with the JDK label.
                if (k.sertifika().equals(simdiki) || imzaladi(k.sertifika(), simdiki)) return k;
            }
            X509Certificate ust = null;
            for (X509Certificate a : aralar == null ? List.<X509Certificate>of() : aralar) {
                // An intermediate is accepted only if it is a CA (basic constraints not -1), its
                // key usage is absent or has keyCertSign (index 5) set, and it is not the current
                // certificate, so a self-signed intermediate cannot be chosen as its own issuer.
                if (!a.equals(simdiki) && a.getBasicConstraints() >= 0
                        && (a.getKeyUsage() == null || a.getKeyUsage()[5]) && imzaladi(a, simdiki)) {
                    ust = a;
                    break;
                }
            }
            simdiki = ust;
        }
        return null;
    }

    private static boolean imzaladi(X509Certificate ust, X509Certificate alt) {
        // The cheap name comparison runs first; verify throws on a wrong key or a bad signature,
        // and any exception counts as not issued.
        if (!ust.getSubjectX500Principal().equals(alt.getIssuerX500Principal())) return false;
        try {
            alt.verify(ust.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<Kok> kokler() {
        List<Kok> sonuc = new ArrayList<>();
        String jdk = System.getProperty("javax.net.ssl.trustStore", "JDK cacerts");
        ekle(sonuc, null, jdk);
        String tur = switch (Platform.current()) {
            case WINDOWS -> "Windows-ROOT";
            case MACOS -> "KeychainStore";
            default -> null;
        };
        if (tur != null) {
            try {
                KeyStore depo = KeyStore.getInstance(tur);
                depo.load(null, null);
                ekle(sonuc, depo, tur);
            } catch (Exception e) {
                log.warn("İşletim sistemi kök deposu ({}) okunamadı: {}", tur, e.getMessage());
            }
        }
        return sonuc;
    }

    private static void ekle(List<Kok> hedef, KeyStore depo, String kaynak) {
        try {
            // A null keystore makes the factory fall back to its default trust store, which is why
            // the JDK entry passes null and is labelled with the trustStore property.
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(depo);
            for (TrustManager tm : f.getTrustManagers()) {
                if (tm instanceof X509TrustManager x) {
                    for (X509Certificate c : x.getAcceptedIssuers()) {
                        hedef.add(new Kok(c, com.jalvator.signer.dto.PdfSignerInfo.readableName(
                                c.getSubjectX500Principal().getName()), kaynak));
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Kök deposu okunamadı ({}): {}", kaynak, e.getMessage());
        }
    }
}
