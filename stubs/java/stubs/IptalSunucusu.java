// Replaces: the certificate providers' OCSP responders, CRL distribution points and issuer-certificate (AIA
// caIssuers) downloads, for the test PKI (TestPki). OCSP answers are real BouncyCastle responses signed by a
// delegated responder (EKU OCSPSigning); the CRL is signed by the test root. Both are built from the revoked
// list <pki dir>/iptal.txt (serials in hex, one a line; iptalEt adds one), so a revoked certificate answers
// REVOKED. Paths: POST /ocsp, GET /kok.crl, GET /kok.crt. TestPki writes its address into the certificates it
// issues (AIA OCSP + caIssuers, CRL distribution point) when TestPki.iptalAdresi is set.
// Command line: java -cp <test classpath> stubs.IptalSunucusu <pki dir> <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class IptalSunucusu implements AutoCloseable {

    private final TestPki pki;
    private final KeyStore.PrivateKeyEntry yanitlayici;
    private final HttpServer sunucu;

    private IptalSunucusu(TestPki pki, int port) throws Exception {
        this.pki = pki;
        this.yanitlayici = pki.ocsp();
        this.sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sunucu.createContext("/ocsp", this::ocsp);
        sunucu.createContext("/kok.crl", d -> yanit(d, "application/pkix-crl", crl()));
        byte[] kok = pki.kok.getEncoded();
        sunucu.createContext("/kok.crt", d -> yanit(d, "application/pkix-cert", kok));
        sunucu.start();
    }

    public static IptalSunucusu baslat(TestPki pki, int port) throws Exception {
        return new IptalSunucusu(pki, port);
    }

    /** Sertifikalara yazılan taban adres. */
    public String adres() {
        return "http://localhost:" + sunucu.getAddress().getPort();
    }

    /** Sertifikayı iptal listesine ekler (OCSP REVOKED, CRL girdisi). */
    public static void iptalEt(TestPki pki, X509Certificate c) throws Exception {
        Files.writeString(pki.klasor.resolve("iptal.txt"), c.getSerialNumber().toString(16) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private Set<BigInteger> iptaller() throws Exception {
        Path dosya = pki.klasor.resolve("iptal.txt");
        if (!Files.exists(dosya)) return Set.of();
        return Files.readAllLines(dosya).stream().filter(s -> !s.isBlank())
                .map(s -> new BigInteger(s.trim(), 16)).collect(Collectors.toSet());
    }

    private void ocsp(HttpExchange d) {
        try {
            OCSPReq istek = new OCSPReq(d.getRequestBody().readAllBytes());
            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
            X509CertificateHolder kok = new JcaX509CertificateHolder(pki.kok);
            X509Certificate imzaci = (X509Certificate) yanitlayici.getCertificate();
            BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(imzaci.getPublicKey(),
                    dcp.get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
            Set<BigInteger> iptaller = iptaller();
            Date simdi = new Date();
            for (Req r : istek.getRequestList()) {
                // The revocation time is always the moment of this answer and the reason is always
                // keyCompromise, whereas a real responder reports the time and reason recorded
                // when the certificate was revoked.
                CertificateStatus durum = !r.getCertID().matchesIssuer(kok, dcp) ? new UnknownStatus()
                        : iptaller.contains(r.getCertID().getSerialNumber())
                                ? new RevokedStatus(simdi, CRLReason.keyCompromise) : CertificateStatus.GOOD;
                b.addResponse(r.getCertID(), durum, simdi, new Date(simdi.getTime() + 86_400_000L));
            }
            OCSPResp yanit = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(yanitlayici.getPrivateKey()),
                            new X509CertificateHolder[] {new JcaX509CertificateHolder(imzaci)}, simdi));
            yanit(d, "application/ocsp-response", yanit.getEncoded());
        } catch (Exception e) {
            try {
                // Every failure, including faults of this server itself, is answered as
                // malformedRequest, whereas a real OCSP responder reports its own faults as
                // internalError or tryLater.
                yanit(d, "application/ocsp-response", new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded());
            } catch (Exception ignored) {
                d.close();
            }
        }
    }

    private byte[] crl() {
        try {
            Date simdi = new Date();
            X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(pki.kok).getSubject(), simdi);
            b.setNextUpdate(new Date(simdi.getTime() + 86_400_000L));
            // Each entry's revocation date is the moment the list is built, and the list is
            // rebuilt and re-signed on every download, unlike a published CRL, which keeps the
            // recorded revocation dates between updates.
            for (BigInteger seri : iptaller()) b.addCRLEntry(seri, simdi, CRLReason.keyCompromise);
            return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.kokAnahtari)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void yanit(HttpExchange d, String tur, byte[] govde) throws java.io.IOException {
        d.getResponseHeaders().set("Content-Type", tur);
        d.sendResponseHeaders(200, govde.length);
        d.getResponseBody().write(govde);
        d.close();
    }

    @Override
    public void close() {
        sunucu.stop(0);
    }

    public static void main(String[] args) throws Exception {
        IptalSunucusu s = baslat(TestPki.ac(Path.of(args[0]).toAbsolutePath()), Integer.parseInt(args[1]));
        System.out.println("OCSP/CRL/AIA stand-in: " + s.adres());
    }
}
