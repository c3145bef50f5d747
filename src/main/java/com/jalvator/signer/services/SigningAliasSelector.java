package com.jalvator.signer.services;

import com.jalvator.signer.runtime.PiiMask;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyStore takma adlarından İMZALAMA takma adını seçer.
 * <p>
 * <b>inkâr edilemezlik</b> (non-repudiation, key-usage biti 1) biti taşıyan
 * sertifikalar tercih edilir; bunlar arasında EC anahtarlı olan, yoksa ilk aday
 * seçilir. Hiçbir sertifikada bu bit yoksa tüm anahtar girdileri arasından
 * EC anahtarlı olan, yoksa ilk girdi seçilir.
 * </p>
 */
public final class SigningAliasSelector {

    private static final Logger LOG = LoggerFactory.getLogger(SigningAliasSelector.class);

    /** Sertifika key-usage biti 1 = inkâr edilemezlik (non-repudiation)
     *  (RFC 5280). */
    private static final int BIT_NON_REPUDIATION = 1;

    private SigningAliasSelector() {
        // utility
    }

    /**
     * İMZALAMA takma adını seçer.
     * <ol>
     *   <li>Önce inkâr edilemezlik bitli sertifikalar arasından seçer ({@link #inkarEdilemezlikVar}).</li>
     *   <li>Aday yoksa geri dönüş: eski davranış (EC tercihli, yoksa ilk girdi);
     *       birden çok anahtar varsa uyarı basılır.</li>
     * </ol>
     *
     * @param ks tüm takma adları taşıyan KeyStore
     * @return seçilen imzalama takma adı
     * @throws KeyStoreException anahtar girdisi yoksa veya okuma başarısız olursa
     */
    public static String sec(KeyStore ks) throws KeyStoreException {
        // Only key entries are kept, in the order ks.aliases() returns them, so "first" below
        // means first in that order.
        Map<String, X509Certificate> girdiler = anahtarGirdileri(ks);
        // With no key entry there is nothing to fall back to, so this is the only case where sec
        // does not return an alias.
        if (girdiler.isEmpty()) {
            throw new KeyStoreException("No signing key found in KeyStore.");
        }

        List<String> imzaAdaylari = new ArrayList<>();
        for (Map.Entry<String, X509Certificate> girdi : girdiler.entrySet()) {
            // A null certificate, either unreadable or not X.509, never counts as a candidate.
            if (inkarEdilemezlikVar(girdi.getValue())) {
                imzaAdaylari.add(girdi.getKey());
            }
        }

        if (!imzaAdaylari.isEmpty()) {
            String secilen = ecTercihli(imzaAdaylari, girdiler);
            if (imzaAdaylari.size() > 1) {
                LOG.warn("Kartta {} adet inkâr edilemezlik sertifikası var; seçilen: '{}'",
                        imzaAdaylari.size(), gunlukAdi(secilen));
            } else {
                LOG.info("İmza anahtarı seçildi (inkâr edilemezlik): '{}'", gunlukAdi(secilen));
            }
            return secilen;
        }

        // Hiçbir adayda inkâr edilemezlik biti yok -> geri dönüş: eski
        // davranış (EC tercihli, yoksa ilk).
        String secilen = ecTercihli(new ArrayList<>(girdiler.keySet()), girdiler);
        LOG.info("İmza anahtarı seçildi (kartta inkâr edilemezlik biti yok, {} anahtar "
                        + "girdisi): '{}'", girdiler.size(), gunlukAdi(secilen));
        if (girdiler.size() > 1) {
            LOG.warn("Kartta birden çok anahtar var ve hiçbirinde inkâr edilemezlik biti yok; "
                    + "seçim eski kurala (EC, yoksa ilk girdi) göre yapıldı.");
        }
        return secilen;
    }

    /** Sertifikası EC anahtarlı ilk aday; yoksa listedeki ilk girdi. */
    private static String ecTercihli(List<String> adaylar, Map<String, X509Certificate> girdiler) {
        for (String alias : adaylar) {
            X509Certificate cert = girdiler.get(alias);
            // A null certificate is skipped here but can still be returned by the get(0) fallback.
            if (cert != null && "EC".equalsIgnoreCase(cert.getPublicKey().getAlgorithm())) {
                return alias;
            }
        }
        // Both callers pass a non-empty list, so get(0) cannot fail.
        return adaylar.get(0);
    }

    /**
     * KeyStore'daki anahtar girdili takma adları KeyStore'un verdiği
     * sırayla döndürür.
     *
     * @param ks KeyStore
     * @return takma ad -> sertifika, sıra korunur; sertifika X509 değilse veya okunamadıysa null
     * @throws KeyStoreException okuma başarısız olursa
     */
    private static Map<String, X509Certificate> anahtarGirdileri(KeyStore ks)
            throws KeyStoreException {
        Map<String, X509Certificate> sonuc = new LinkedHashMap<>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            X509Certificate x509 = null;
            try {
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    x509 = (X509Certificate) cert;
                }
            } catch (Exception e) {
                // Sertifika okunamadıysa girdi yine de tutulur (sertifikası null).
                LOG.debug("Takma adının sertifikası okunamadı: {}", e.toString());
            }
            // The alias is stored even with a null certificate so that it stays available to the
            // fallback.
            sonuc.put(alias, x509);
        }
        return Collections.unmodifiableMap(sonuc);
    }

    /**
     * Sertifikada inkâr edilemezlik anahtar kullanım bitinin
     * (RFC 5280 biti 1) olup olmadığı.
     *
     * @param cert sertifika (null olabilir)
     * @return bit 1 set ise true
     */
    private static boolean inkarEdilemezlikVar(X509Certificate cert) {
        if (cert == null) {
            return false;
        }
        boolean[] keyUsage = cert.getKeyUsage();
        // getKeyUsage returns null when the certificate has no key-usage extension; the length
        // check keeps a short array from throwing.
        return keyUsage != null && keyUsage.length > BIT_NON_REPUDIATION
                && keyUsage[BIT_NON_REPUDIATION];
    }

    /**
     * Takma adı günlüğe basılabilir maskelenmiş ada indirger. Önce
     * {@link #gorunenAd(String)} ile çözer, sonra {@link PiiMask#isim(String)}
     * ile maskeler.
     *
     * @param alias takma ad
     * @return maskelenmiş görünen ad
     */
    static String gunlukAdi(String alias) {
        return PiiMask.isim(gorunenAd(alias));
    }

    /**
     * Takma adın insan-okunur adını çıkarır. Bazı takma adlar UTF-8 baytları
     * Latin-1 karakterleri olarak taşır. Bu yüzden: takma adın tüm karakterleri
     * 0..255 aralığındaysa Latin-1 bayt olarak alınır ve katı UTF-8 ile çözülür;
     * başarılıysa çözülmüş metin, başarısızsa takma ad olduğu gibi döner.
     *
     * @param alias takma ad (null veya boş olabilir)
     * @return düzeltilmiş görünen ad
     */
    public static String gorunenAd(String alias) {
        if (alias == null || alias.isEmpty()) {
            return alias;
        }
        // 0xFF üstü karakter varsa ad zaten Unicode metindir; dokunulmaz.
        for (int i = 0; i < alias.length(); i++) {
            // A char above 0xFF cannot be encoded as one Latin-1 byte, so this check keeps the
            // getBytes below lossless.
            if (alias.charAt(i) > 0xFF) {
                return alias;
            }
        }
        // Example: the alias "Ã¼" gives the bytes C3 BC, which decode as UTF-8 to "ü".
        byte[] baytlar = alias.getBytes(StandardCharsets.ISO_8859_1);
        CharsetDecoder cozucu = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return cozucu.decode(ByteBuffer.wrap(baytlar)).toString();
        } catch (CharacterCodingException e) {
            return alias; // gerçek ASCII / Latin-1 adı — olduğu gibi
        }
    }
}
