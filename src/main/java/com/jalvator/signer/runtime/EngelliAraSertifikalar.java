/*
 * Rejects a certificate chain when any certificate's SHA-256 fingerprint is in a fixed set.
 * denetle walks the chain and asks engelliMi about each element. engelliMi hashes the
 * certificate's encoded form and compares the uppercase hex with the set.
 */
package com.jalvator.signer.runtime;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

/**
 * Anahtarı ele geçirilmiş ara sertifikaların engel listesi. Zincirde bu
 * listedeki bir sertifika varsa bağlantı reddedilir.
 */
public final class EngelliAraSertifikalar {

    /** SHA-256 parmak izleri (büyük harfli onaltılık). */
    private static final Set<String> SHA256 = Set.of(
            "42C4ACCD12C4F59597925E1A08A7A90102608543809308D50EC427E118BA1493",
            "98B896625C0C230ADEEC3EB2CF6AAD5001ECF9156A68644E82374CE5833BC25B",
            "E7568FE6E12331F4FD7DE61DA4C7559D0F8EB192A218D4741A3BA75184333838",
            "0164D7CEAE5BB909C272AF151FF44B1177AE9B47D9424B94F1D9558C30934D19",
            "CB6E15165AC802E9B3F993F16C25D41F4E81C21EBDE71AE1B012AC00BF9C7C3F",
            "432EC25F0D28DE9006D97BF752F17BBB2CD41F669933FCB072D9A1148D0261F3",
            "45A883F349AEDFD5F3A649B5498FFB121712BA8B448F3F2A91DBC5A766FCDDBE",
            "5F1DED4DD590AF74631290CF073B122A2AAC6A1FA479778A0BD43579BD832699",
            "579480AEA166290BD3C643589E795FC0D0E54E86505D180F1DFF99EFD3199512",
            "62B7F9868263F72F6911FC78CEAF72C1979158B7368BF648683BB2AA39B02E72",
            "7485B51C0ED192878FA1D2F948FB529AE1842CC5086C4B67F7BE5B2039DE9489",
            "FD9D5C2DBBD4995AB69B8D50C439D9527B00529199C2FD01B2174EB58F07021F",
            "9E39DE2881273ACC225A149C72BA3E0F51424963669AB633EE1DC7DF5DB067B4",
            "4B2460A466F95FD40113BCDCCA2CEB29B3B093921DE45474DA7DF48874C630B1",
            "A496E23AC0CAB8155FC9B117B97EAE368EFCBB9041AEC8804D5A308D2D01C2D8",
            "84112972B8E59D14560AE7E7119654474AAD119990CF3722BFC1E3B91615E1FD"
    );

    private EngelliAraSertifikalar() {}

    /**
     * Zincirde engelli bir sertifika varsa {@link CertificateException} atar.
     * null zincir denetlenmez.
     */
    public static void denetle(final X509Certificate[] zincir) throws CertificateException {
        // A null chain passes, and null elements inside a chain are skipped.
        if (zincir == null) {
            return;
        }
        for (final X509Certificate c : zincir) {
            if (c != null && engelliMi(c)) {
                // The first listed certificate found stops the walk; its subject name goes into
                // the message.
                throw new CertificateException(
                        "Bağlantı reddedildi: sunucu zincirinde anahtarı ele geçirilmiş bir ara sertifika var ("
                                + c.getSubjectX500Principal().getName() + ", CVE-2026-91403). Ağda araya giren bir cihaz olabilir.");
            }
        }
    }

    /** Parmak izi hesaplanamıyorsa sertifika engelli sayılmaz. */
    static boolean engelliMi(final X509Certificate c) {
        try {
            // HexFormat.of() writes lowercase, so the result is uppercased to match the set; 32
            // digest bytes become 64 hex characters.
            final String fp = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(c.getEncoded()))
                    .toUpperCase(Locale.ROOT);
            return SHA256.contains(fp);
        } catch (final Exception e) {
            // Any failure, whether encoding or a missing algorithm, lets the certificate pass.
            return false;
        }
    }
}
