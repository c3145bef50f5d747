/*
 * Optionally relaxes the JVM-wide XML-DSig secure validation policy once, after the bean is
 * constructed. apply reads jdk.xml.dsig.secureValidationPolicy, removes every rule that bans a
 * SHA-1 algorithm via relaxSha1, and writes the result back. With the flag off, or when the
 * property is unset in this JVM, it only logs. Security.setProperty is process-wide, so the change
 * affects every XML signature validation in the JVM that reads the policy afterwards.
 */
package com.jalvator.signer.config;

import jakarta.annotation.PostConstruct;

import java.security.Security;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * XML-DSig guvenli dogrulama politikasini yapilandirir.
 *
 * <p>Varsayilan olarak JDK politikasina dokunulmaz. {@code app.security.allowLegacySignatureAlgorithms=true}
 * ise {@code jdk.xml.dsig.secureValidationPolicy} icinden SHA-1 iceren algoritma yasaklari
 * kaldirilir; diger kurallar oldugu gibi kalir.</p>
 */
@Component
public class XmlDsigPolicyConfigurer {

    private static final Logger log = LoggerFactory.getLogger(XmlDsigPolicyConfigurer.class);

    /** JDK'nin XML-DSig guvenlik politikasi ozelligi adi. */
    static final String POLICY_KEY = "jdk.xml.dsig.secureValidationPolicy";

    private final boolean allowLegacy;

    public XmlDsigPolicyConfigurer(
            @Value("${app.security.allowLegacySignatureAlgorithms:false}") boolean allowLegacy) {
        this.allowLegacy = allowLegacy;
    }

    /**
     * Runs once after construction. Running it again changes nothing, because relaxSha1 on an
     * already relaxed policy removes nothing more and rejoins it identically.
     */
    @PostConstruct
    public void apply() {
        if (!allowLegacy) {
            log.info("XML-DSig politikası: JDK varsayılanı (SHA-1 imza ve SHA-1 özet REDDEDİLİR). "
                + "Eski arşiv belgeleri için app.security.allowLegacySignatureAlgorithms=true.");
            return;
        }

        String current = Security.getProperty(POLICY_KEY);
        if (current == null || current.isBlank()) {
            log.warn("app.security.allowLegacySignatureAlgorithms=true ancak '{}' güvenlik özelliği "
                + "bu JVM'de tanımlı değil; ayar UYGULANMADI.", POLICY_KEY);
            return;
        }

        String relaxed = relaxSha1(current);
        Security.setProperty(POLICY_KEY, relaxed);
        log.warn("GÜVENLİK: app.security.allowLegacySignatureAlgorithms=true — SHA-1 imza ve "
            + "SHA-1 özet taşıyan XAdES belgeleri artık KABUL EDİLİYOR. SHA-1 çakışmaya açıktır; "
            + "bu ayar yalnız eski arşiv belgeleri doğrulanacaksa açılmalıdır. Diğer kısıtlar "
            + "(XSLT yasağı, dış referans yasağı, transform/referans sınırları, MD5 yasağı) ve "
            + "XXE sertleştirmesi YERİNDE kalır.");
    }

    /**
     * Virgulle ayrilmis politikadan SHA-1 iceren algoritma yasaklarini cikarir; bos girdiler
     * atilir, diger kurallar korunur.
     */
    static String relaxSha1(String policy) {
        // Example: "disallowAlg a-rsa-sha1, maxTransforms 5, , disallowAlg b-md5" becomes
        // "maxTransforms 5,disallowAlg b-md5". Entries are trimmed, blanks dropped and the rest
        // rejoined with commas and no spaces.
        return Arrays.stream(policy.split(","))
                .map(String::trim)
                .filter(entry -> !entry.isEmpty())
                .filter(entry -> !isSha1Ban(entry))
                .collect(Collectors.joining(","));
    }

    /**
     * A rule that does not start with disallowAlg is kept even if it mentions sha1.
     */
    private static boolean isSha1Ban(String entry) {
        String lower = entry.toLowerCase(Locale.ROOT);
        // "disallowAlg" ile baslayip "sha1" iceren her kural (orn. rsa-sha1, hmac-sha1) sayilir.
        return lower.startsWith("disallowalg") && lower.contains("sha1");
    }
}
