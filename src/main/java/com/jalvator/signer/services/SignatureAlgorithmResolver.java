/*
 * Picks signing algorithm identifiers for a certificate from its public-key algorithm. xmlUri
 * gives the XML-DSig SignatureMethod URI, jcaName gives the java.security.Signature name, and
 * resolve bundles both. digestAlgorithm derives the Reference digest name from jcaName through
 * digestOfJcaName, and xmlDigestUri maps such a name to its DigestMethod URI, so a caller chains
 * digestAlgorithm and then xmlDigestUri. The methods keep no state, and unrecognised inputs fall
 * back to a SHA-384 choice or, for digest URIs, to the SHA-256 URI.
 */
package com.jalvator.signer.services;

import java.security.cert.X509Certificate;
import java.util.Locale;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Seçilen imza sertifikasının genel anahtarına bakarak (RSA / ECDSA / DSA)
 * XML-DSig algoritma URI'sini ve JCA sağlayıcı algoritma adını verir.
 * Varsayılan: SHA384 + RSA ailesi.
 */
@UtilityClass
@Slf4j
public class SignatureAlgorithmResolver {

    /**
     * Carries both names for one certificate, so the URI written into the signature and the name
     * used to compute it travel together.
     */
    public record AlgorithmPair(String xmlUri, String jcaName) {}

    // --- RSA ---
    private static final String RSA_SHA1    = "1.2.840.113549.1.1.5";
    private static final String RSA_SHA256  = "1.2.840.113549.1.1.11";
    private static final String RSA_SHA384  = "1.2.840.113549.1.1.12";
    private static final String RSA_SHA512  = "1.2.840.113549.1.1.13";
    private static final String RSA_SHA3_256 = "2.16.840.1.101.3.4.3.14";
    private static final String RSA_SHA3_384 = "2.16.840.1.101.3.4.3.15";
    private static final String RSA_SHA3_512 = "2.16.840.1.101.3.4.3.16";

    // --- ECDSA ---
    private static final String ECDSA_SHA1  = "1.2.840.10045.4.1";
    private static final String ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    private static final String ECDSA_SHA384 = "1.2.840.10045.4.3.3";
    private static final String ECDSA_SHA512 = "1.2.840.10045.4.3.4";
    private static final String ECDSA_SHA3_256 = "2.16.840.1.101.3.4.3.10";
    private static final String ECDSA_SHA3_384 = "2.16.840.1.101.3.4.3.11";
    private static final String ECDSA_SHA3_512 = "2.16.840.1.101.3.4.3.12";

    // --- DSA ---
    private static final String DSA_SHA1    = "1.2.840.10040.4.3";
    private static final String DSA_SHA256  = "2.16.840.1.101.3.4.3.2";

    // --- XML-DSig imza algoritması URI ---
    private static final String XML_RSA_SHA1    = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final String XML_RSA_SHA256  = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static final String XML_RSA_SHA384  = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
    private static final String XML_RSA_SHA512  = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
    private static final String XML_RSA_SHA3_256 = "http://www.w3.org/2007/05/xmldsig-more#rsa-sha3-256";
    private static final String XML_RSA_SHA3_384 = "http://www.w3.org/2007/05/xmldsig-more#rsa-sha3-384";
    private static final String XML_RSA_SHA3_512 = "http://www.w3.org/2007/05/xmldsig-more#rsa-sha3-512";
    private static final String XML_ECDSA_SHA1  = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
    private static final String XML_ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    private static final String XML_ECDSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
    private static final String XML_ECDSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
    private static final String XML_ECDSA_SHA3_256 = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-sha3-256";
    private static final String XML_ECDSA_SHA3_384 = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-sha3-384";
    private static final String XML_ECDSA_SHA3_512 = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-sha3-512";
    private static final String XML_DSA_SHA1    = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    private static final String XML_DSA_SHA256  = "http://www.w3.org/2009/xmldsig11#dsa-sha256";

    // --- JCA sağlayıcı algoritma adları ---
    private static final String JCA_RSA_SHA1    = "SHA1withRSA";
    private static final String JCA_RSA_SHA256  = "SHA256withRSA";
    private static final String JCA_RSA_SHA384  = "SHA384withRSA";
    private static final String JCA_RSA_SHA512  = "SHA512withRSA";
    private static final String JCA_RSA_SHA3_256 = "SHA3-256withRSA";
    private static final String JCA_RSA_SHA3_384 = "SHA3-384withRSA";
    private static final String JCA_RSA_SHA3_512 = "SHA3-512withRSA";
    private static final String JCA_ECDSA_SHA1  = "SHA1withECDSA";
    private static final String JCA_ECDSA_SHA256 = "SHA256withECDSA";
    private static final String JCA_ECDSA_SHA384 = "SHA384withECDSA";
    private static final String JCA_ECDSA_SHA512 = "SHA512withECDSA";
    private static final String JCA_ECDSA_SHA3_256 = "SHA3-256withECDSA";
    private static final String JCA_ECDSA_SHA3_384 = "SHA3-384withECDSA";
    private static final String JCA_ECDSA_SHA3_512 = "SHA3-512withECDSA";
    private static final String JCA_DSA_SHA1    = "SHA1withDSA";
    private static final String JCA_DSA_SHA256  = "SHA256withDSA";

    // --- Digest URI (Reference DigestMethod) ---
    private static final String XML_DIGEST_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
    private static final String XML_DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final String XML_DIGEST_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";
    private static final String XML_DIGEST_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";
    private static final String XML_DIGEST_SHA3_256 = "http://www.w3.org/2007/05/xmldsig-more#sha3-256";
    private static final String XML_DIGEST_SHA3_384 = "http://www.w3.org/2007/05/xmldsig-more#sha3-384";
    private static final String XML_DIGEST_SHA3_512 = "http://www.w3.org/2007/05/xmldsig-more#sha3-512";

    /**
     * Each half is computed separately, and each reads the certificate's public key again.
     */
    public static AlgorithmPair resolve(X509Certificate cert) {
        return new AlgorithmPair(xmlUri(cert), jcaName(cert));
    }

    /**
     * The result depends only on the key algorithm, upper-cased so that "ec" and "EC" match; the
     * certificate's own signature algorithm is not consulted here.
     */
    public static String xmlUri(X509Certificate cert) {
        String keyAlg = cert.getPublicKey().getAlgorithm().toUpperCase();
        return switch (keyAlg) {
            case "RSA" -> XML_RSA_SHA384;
            case "EC" -> XML_ECDSA_SHA384;
            case "DSA" -> XML_DSA_SHA256;
            // Any other key algorithm, for example "EdDSA", gets the RSA SHA-384 URI.
            default -> XML_RSA_SHA384;
        };
    }

    public static String jcaName(X509Certificate cert) {
        String keyAlg = cert.getPublicKey().getAlgorithm().toUpperCase();
        // sigAlg is the algorithm the issuer used to sign this certificate; it is read only in the
        // RSA branch below, to pick the hash variant.
        String sigAlg = cert.getSigAlgName().toUpperCase();

        // Önce anahtar algoritmasına gore secim yap
        if (keyAlg.equals("EC")) {
            // ECDSA icin SHA384 varsayilan
            return JCA_ECDSA_SHA384;
        }
        // EC and DSA keys get a fixed hash whatever the certificate was signed with, so they
        // return before sigAlg is consulted.
        if (keyAlg.equals("DSA")) {
            return JCA_DSA_SHA256;
        }
        // RSA için imzalama algoritmasından SHA varyantı belirle
        if (sigAlg.contains("SHA256")) return JCA_RSA_SHA256;
        // These are substring tests: "SHA256WITHRSA" returns SHA256withRSA at the first test
        // above, while "SHA512WITHRSA" falls through to the third.
        if (sigAlg.contains("SHA384")) return JCA_RSA_SHA384;
        if (sigAlg.contains("SHA512")) return JCA_RSA_SHA512;
        // Any other signature name, such as "SHA1WITHRSA", yields SHA384withRSA.
        return JCA_RSA_SHA384;
    }

    /** Reference özeti — imzalama JCA algoritmasiyla tutarli bir ozet secer. */
    public static String digestAlgorithm(X509Certificate cert) {
        // Deriving the digest from the chosen JCA name keeps the Reference digest in step with the
        // hash the signature uses: an EC certificate gives SHA384withECDSA and so "SHA-384".
        return digestOfJcaName(jcaName(cert));
    }

    /**
     * JCA imza adından (örn. {@code SHA256withRSA}) imzanın ön-hash özetini türetir.
     * Tanınmayan ad için SHA-384 varsayılır ama UYARI basılır: beyan edilen
     * algoritma ile gerçekte imzalanan özet uyuşmuyorsa üretilen imza geçersiz olur.
     */
    static String digestOfJcaName(String jcaName) {
        // A null name is treated like an unknown one and ends in the default branch; Locale.ROOT
        // keeps upper-casing independent of the default locale.
        String ad = jcaName == null ? "" : jcaName.toUpperCase(Locale.ROOT).trim();
        int ayrac = ad.indexOf("WITH");
        // The hash part is the text before "WITH", so "SHA256WITHRSA" gives "SHA256"; a name
        // without "WITH", or one starting with it, is matched whole.
        String ozet = ayrac > 0 ? ad.substring(0, ayrac) : ad;
        return switch (ozet) {
            // Both the bare and the hyphenated SHA-1 prefixes are accepted, and results are
            // standard MessageDigest names with a hyphen.
            case "SHA1", "SHA-1" -> "SHA-1";
            case "SHA224" -> "SHA-224";
            case "SHA256" -> "SHA-256";
            case "SHA384" -> "SHA-384";
            case "SHA512" -> "SHA-512";
            default -> {
                log.warn("Tanınmayan JCA imza algoritması '{}'; özet SHA-384 varsayıldı. "
                        + "Beyan edilen algoritma ile imzalanan özet UYUŞMUYORSA üretilen imza "
                        + "geçersiz olur; bu ad için eşleme eklenmelidir.",
                        jcaName);
                // Unknown names do not throw; the method returns SHA-384 after the warning.
                yield "SHA-384";
            }
        };
    }

    /**
     * Case and hyphens are ignored, so "SHA-256", "sha256" and "SHA256" map to the same URI; a
     * null argument throws NullPointerException at the upper-casing call.
     */
    public static String xmlDigestUri(String digestAlg) {
        String uri = switch (digestAlg.toUpperCase().replace("-", "")) {
            case "SHA1" -> XML_DIGEST_SHA1;
            case "SHA256" -> XML_DIGEST_SHA256;
            case "SHA384" -> XML_DIGEST_SHA384;
            case "SHA512" -> XML_DIGEST_SHA512;
            // Removing hyphens turns "SHA3-256" into "SHA3256", so the SHA-3 cases are spelled
            // without a separator.
            case "SHA3256" -> XML_DIGEST_SHA3_256;
            case "SHA3384" -> XML_DIGEST_SHA3_384;
            case "SHA3512" -> XML_DIGEST_SHA3_512;
            // Unrecognised names, such as "MD5", get the SHA-256 digest URI instead of an error.
            default -> XML_DIGEST_SHA256;
        };
        // Logging both input and result makes a fallback to the default URI visible at debug
        // level.
        log.debug("Digest alg {} → XML digest URI: {}", digestAlg, uri);
        return uri;
    }
}
