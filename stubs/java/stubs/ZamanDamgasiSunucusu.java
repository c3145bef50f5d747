// Replaces: the timestamp authorities (RFC 3161 TSA) the program stamps with: a plain/HTTP Basic TSA ("Diğer",
// TÜRKTRUST) and TÜBİTAK Kamu SM (zd.kamusm.gov.tr, identity header and credit query), reached via stubs/hosts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for an RFC 3161 timestamp authority (TSA): the "Diğer" / TÜRKTRUST kind (no auth or HTTP Basic) and
 * TÜBİTAK Kamu SM (zd.kamusm.gov.tr: the {@code identity} header and the {@code credit_req} credit query).
 * Tokens come from BouncyCastle's generator and carry the TSA certificate. With a customer number set, every
 * stamp needs Basic or a valid {@code identity} and spends one credit.
 * The TSA certificate comes from {@link TestPki#tsa()}.
 * Run: {@code java -cp <test classpath> stubs.ZamanDamgasiSunucusu <pki dir> <port> [user password [credit]]}
 * (credit default 1000).
 */
public final class ZamanDamgasiSunucusu implements AutoCloseable {

    /** Kamu SM refuses credentials with these three bits (the client reads 224 as a credential refusal). */
    private static final int KIMLIK_REDDI = PKIFailureInfo.badAlg | PKIFailureInfo.badMessageCheck
            | PKIFailureInfo.badRequest;

    private static final String TSR = "application/timestamp-reply";

    private final HttpServer sunucu;
    private final TimeStampResponseGenerator uretici;
    private final String kullanici;
    private final String sifre;
    private final AtomicInteger kredi;
    /**
     * Serial numbers start at 1 again with every instance, so tokens from two runs can carry the
     * same serial, whereas RFC 3161 requires a real TSA to give each token it issues a unique
     * serial.
     */
    private final AtomicLong seri = new AtomicLong(1);

    /** {@code kullanici == null}: no authentication. */
    public ZamanDamgasiSunucusu(PrivateKey anahtar, X509Certificate sertifika, int port,
                                String kullanici, String sifre, int kredi) throws Exception {
        var tokenGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", anahtar, sertifika),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                                org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.1")); // test policy
        tokenGen.addCertificates(new JcaCertStore(List.of(sertifika)));
        tokenGen.setTSA(new org.bouncycastle.asn1.x509.GeneralName(
                org.bouncycastle.asn1.x500.X500Name.getInstance(sertifika.getSubjectX500Principal().getEncoded())));
        this.uretici = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
        this.kullanici = kullanici;
        this.sifre = sifre;
        this.kredi = new AtomicInteger(kredi);
        // Binds only to the loopback address, so the program reaches it solely through a local
        // hosts mapping, not at the public TSA address.
        this.sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.createContext("/", this::isle);
        sunucu.start();
    }

    public static void main(String[] args) throws Exception {
        var tsa = TestPki.ac(java.nio.file.Path.of(args[0])).tsa();
        var s = new ZamanDamgasiSunucusu(tsa.getPrivateKey(), (X509Certificate) tsa.getCertificate(),
                Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "",
                args.length > 4 ? Integer.parseInt(args[4]) : 1000);
        System.out.println("ZDK (TSA) stand-in: http://127.0.0.1:" + s.port() + "/tsa"
                + (args.length > 2 ? " — kullanıcı/müşteri no " + args[2] : " — kimlik doğrulamasız"));
    }

    public int port() { return sunucu.getAddress().getPort(); }

    public int kalanKredi() { return kredi.get(); }

    @Override
    public void close() { sunucu.stop(0); }

    private void isle(HttpExchange x) throws java.io.IOException {
        try (x) {
            byte[] govde = x.getRequestBody().readAllBytes();
            String kimlik = x.getRequestHeaders().getFirst("identity");
            String krediSorgusu = x.getRequestHeaders().getFirst("credit_req");
            if (krediSorgusu != null) { // Kamu SM credit query: identity over SHA-1(customerNo + timeMs)
                String zaman = x.getRequestHeaders().getFirst("credit_req_time");
                byte[] ozet = MessageDigest.getInstance("SHA-1")
                        .digest((krediSorgusu + zaman).getBytes(StandardCharsets.US_ASCII));
                String red = krediSorgusu.equals(kullanici) ? kimlikHatasi(kimlik, ozet) : "müşteri numarası tanımsız";
                if (red == null) metin(x, 200, String.valueOf(kredi.get()));
                else red(x, red);
                return;
            }
            TimeStampRequest istek;
            try {
                istek = new TimeStampRequest(govde);
            } catch (Exception e) {
                metin(x, 400, "RFC 3161 isteği değil");
                return;
            }
            if (kullanici != null) {
                String basic = "Basic " + Base64.getEncoder().encodeToString(
                        (kullanici + ":" + sifre).getBytes(StandardCharsets.UTF_8));
                if (kimlik == null && !basic.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
                    metin(x, 401, "kullanıcı adı ya da şifre hatalı");
                    return;
                }
                String red = kimlik == null ? null : kimlikHatasi(kimlik, istek.getMessageImprintDigest());
                if (red == null && kredi.getAndUpdate(k -> k > 0 ? k - 1 : k) <= 0) red = "kredi bitti";
                if (red != null) {
                    red(x, red);
                    return;
                }
            }
            yanit(x, 200, TSR, uretici.generate(istek, BigInteger.valueOf(seri.getAndIncrement()), new Date())
                    .getEncoded());
        } catch (Exception e) {
            metin(x, 500, String.valueOf(e));
        }
    }

    /** Decodes the Kamu SM identity header; {@code null} when it carries our customer number and {@code ozet}. */
    private String kimlikHatasi(String kimlik, byte[] ozet) {
        if (kimlik == null) return "identity başlığı yok";
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(HexFormat.of().parseHex(kimlik));
            if (!ASN1Integer.getInstance(s.getObjectAt(0)).getValue().toString().equals(kullanici)) {
                return "müşteri numarası tanımsız";
            }
            byte[] tuz = ASN1OctetString.getInstance(s.getObjectAt(1)).getOctets();
            int tur = ASN1Integer.getInstance(s.getObjectAt(2)).intValueExact();
            byte[] iv = ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets();
            byte[] anahtar = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(sifre.toCharArray(), tuz, tur, 256)).getEncoded();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(anahtar, "AES"), new IvParameterSpec(iv));
            byte[] acik = c.doFinal(ASN1OctetString.getInstance(s.getObjectAt(4)).getOctets());
            return Arrays.equals(acik, ozet) ? null : "şifre hatalı";
        } catch (javax.crypto.BadPaddingException e) {
            return "şifre hatalı";
        } catch (Exception e) {
            return "identity başlığı çözülemedi";
        }
    }

    private static void metin(HttpExchange x, int durum, String metin) throws java.io.IOException {
        yanit(x, durum, "text/plain; charset=UTF-8", metin.getBytes(StandardCharsets.UTF_8));
    }

    /** An RFC 3161 rejection carrying {@code neden} as its status text. */
    private void red(HttpExchange x, String neden) throws Exception {
        yanit(x, 200, TSR, uretici.generateFailResponse(PKIStatus.REJECTION, KIMLIK_REDDI, neden).getEncoded());
    }

    private static void yanit(HttpExchange x, int durum, String tur, byte[] govde) throws java.io.IOException {
        x.getResponseHeaders().add("Content-Type", tur);
        x.sendResponseHeaders(durum, govde.length);
        x.getResponseBody().write(govde);
    }
}
