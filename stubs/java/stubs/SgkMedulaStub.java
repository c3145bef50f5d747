// Stand-in for SGK's Medula e-reçete SOAP service "SaglikTesisiReceteIslemleri"
// (https://medeczane.sgk.gov.tr and https://sgkt.sgk.gov.tr /medula/eczane/saglikTesisiReceteIslemleriWS).
// TLS on 127.0.0.1:443; the program reaches it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
// Checks the WS-Security UsernameToken, verifies the XAdES payload of each signed operation and keeps
// e-reçete records in memory. GET ...?wsdl serves the WSDL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SgkMedulaStub {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS = "http://servisler.ws.eczane.gss.sgk.gov.tr";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String PATH = "/medula/eczane/saglikTesisiReceteIslemleriWS";

    /** One stored e-reçete: owner from the SOAP fields, the ereceteDVO as XML, the approval type. */
    public static class Kayit {
        public String tesisKodu, doktorTcKimlikNo;
        public Element dvo;
        public Integer onayTuru;
    }

    /** Error of an operation, answered as sonucKodu/sonucMesaji. */
    static class Hata extends Exception {
        final String kod;
        Hata(String kod, String mesaj) { super(mesaj); this.kod = kod; }
    }

    /**
     * Records live only in this map, keyed by ereceteNo, so they are lost when the process stops,
     * while the real service keeps the prescriptions it has issued.
     */
    public final Map<String, Kayit> kayitlar = new ConcurrentHashMap<>();
    /** Accepted user name → password; the test pair of SGK's test system is always there. */
    public final Map<String, String> kullanicilar = new ConcurrentHashMap<>(Map.of("99999999990", "99999999990"));
    private final Document depo = yeniBelge();
    private final SecureRandom rnd = new SecureRandom();
    private HttpsServer server;

    public SgkMedulaStub start(InetSocketAddress adres, SSLContext ssl) throws Exception {
        server = HttpsServer.create(adres, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Server TLS context for a key and certificate from the test PKI, e.g. TestPki.sunucu(SGK's names). */
    public static SSLContext tls(KeyStore.PrivateKeyEntry anahtar) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("sgk", anahtar, new KeyStore.PasswordProtection(TestPki.PAROLA));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TestPki.PAROLA);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Args: test PKI folder (as for stubs.TestPki; its truststore.p12 is what the program trusts), optionally a further user and password. */
    public static void main(String[] args) throws Exception {
        TestPki pki = TestPki.ac(Path.of(args[0]));
        SgkMedulaStub stub = new SgkMedulaStub().start(new InetSocketAddress("127.0.0.1", 443),
                tls(pki.sunucu("medeczane.sgk.gov.tr", "sgkt.sgk.gov.tr")));
        if (args.length > 2) stub.kullanicilar.put(args[1], args[2]);
        System.out.println("SGK Medula stand-in: https://127.0.0.1:443" + PATH);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        byte[] yanit;
        int durum = 200;
        try (ex) {
            if ("GET".equals(ex.getRequestMethod()) && "wsdl".equalsIgnoreCase(ex.getRequestURI().getQuery())) {
                try (InputStream in = getClass().getResourceAsStream("/wsdl/saglikTesisiReceteIslemleriWS.wsdl")) {
                    yanit = in.readAllBytes();
                }
            } else {
                Document istek;
                try {
                    istek = parse(ex.getRequestBody().readAllBytes());
                    yanit = soap(istek);
                } catch (Exception e) {
                    durum = 500;
                    // Every failure, whether a broken request or a fault of the stub itself, gets
                    // faultcode Client and only the exception's class name, whereas SOAP 1.1 uses
                    // Server for faults on the server side.
                    yanit = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body><soapenv:Fault>"
                            + "<faultcode>soapenv:Client</faultcode><faultstring>" + e.getClass().getSimpleName()
                            + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(durum, yanit.length);
            ex.getResponseBody().write(yanit);
        }
    }

    private byte[] soap(Document istek) throws Exception {
        Element govde = alt(istek.getDocumentElement(), "Body");
        Element sarici = ilkAlt(govde);
        String islem = sarici.getLocalName();
        Document d = yeniBelge();
        Element env = d.createElementNS(SOAP, "soapenv:Envelope");
        d.appendChild(env);
        Element cevap = d.createElementNS(NS, "ns1:" + islem + "Response");
        env.appendChild(d.createElementNS(SOAP, "soapenv:Body")).appendChild(cevap);
        Element ret = d.createElementNS(null, islem + "Return");
        cevap.appendChild(ret);
        String kod = "0000", mesaj = "İşlem başarılıdır";
        try {
            kimlikDenetle(alt(istek.getDocumentElement(), "Header"));
            isle(islem, alt(sarici, "arg0"), ret);
        } catch (Hata h) {
            kod = h.kod;
            mesaj = h.getMessage();
        }
        ret.insertBefore(metinli(d, "sonucMesaji", mesaj), ret.getFirstChild());
        ret.insertBefore(metinli(d, "sonucKodu", kod), ret.getFirstChild());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
        return out.toByteArray();
    }

    private void kimlikDenetle(Element baslik) throws Hata {
        Element token = baslik == null ? null : altNs(altNs(baslik, WSSE, "Security"), WSSE, "UsernameToken");
        String kullanici = metin(altNs(token, WSSE, "Username"));
        String parola = metin(altNs(token, WSSE, "Password"));
        if (kullanici == null || parola == null || !parola.equals(kullanicilar.get(kullanici))) {
            throw new Hata("9000", "Kullanıcı adı veya şifre hatalı");
        }
    }

    private void isle(String islem, Element arg0, Element ret) throws Exception {
        String tesis = metin(alt(arg0, "tesisKodu")), doktor = metin(alt(arg0, "doktorTcKimlikNo"));
        Element bilgi = null;
        for (Element e : altlar(arg0, null)) {
            if (!List.of("surumNumarasi", "tesisKodu", "doktorTcKimlikNo").contains(e.getLocalName())) {
                bilgi = imzaliVeri(metin(e));
            }
        }
        if (bilgi == null) throw new Hata("9001", "İmzalı veri bulunamadı");
        Document d = ret.getOwnerDocument();
        switch (islem) {
            case "imzaliEreceteGiris" -> {
                Kayit k = new Kayit();
                k.tesisKodu = tesis;
                k.doktorTcKimlikNo = doktor;
                k.dvo = depo.createElementNS(null, "ereceteDVO");
                for (Element e : altlar(bilgi, null)) {
                    String ad = switch (e.getLocalName()) {
                        case "ereceteIlacBilgisi" -> "ereceteIlacListesi";
                        case "ereceteTaniBilgisi" -> "ereceteTaniListesi";
                        case "ereceteNo", "seriNo" -> null;
                        default -> e.getLocalName();
                    };
                    if (ad != null) k.dvo.appendChild(depo.renameNode(depo.importNode(e, true), null, ad));
                }
                String no;
                do no = kod(7); while (kayitlar.containsKey(no));
                k.dvo.appendChild(metinli(depo, "ereceteNo", no));
                k.dvo.appendChild(metinli(depo, "seriNo", kod(7)));
                Element takip = alt(k.dvo, "takipNo");
                if (takip == null || metin(takip) == null || "0".equals(metin(takip))) {
                    if (takip != null) k.dvo.removeChild(takip);
                    k.dvo.appendChild(metinli(depo, "takipNo", kod(7)));
                }
                kayitlar.put(no, k);
                ret.appendChild(d.importNode(k.dvo, true));
            }
            case "imzaliEreceteSil" -> kayitlar.remove(metin(alt(bilgi, "ereceteNo")), kayit(bilgi, tesis, doktor));
            case "imzaliEreceteTaniEkle" -> {
                Kayit k = kayit(bilgi, tesis, doktor);
                List<String> var = new ArrayList<>();
                altlar(k.dvo, "ereceteTaniListesi").forEach(t -> var.add(metin(alt(t, "taniKodu"))));
                for (Element liste : altlar(bilgi, "taniListesi")) {
                    String tani = metin(alt(liste, "taniKodu"));
                    if (tani != null && !var.contains(tani)) {
                        var.add(tani);
                        k.dvo.appendChild(depo.createElementNS(null, "ereceteTaniListesi")).appendChild(metinli(depo, "taniKodu", tani));
                    }
                }
            }
            case "imzaliEreceteAciklamaEkle" -> {
                Kayit k = kayit(bilgi, tesis, doktor);
                for (Element a : altlar(bilgi, "aciklamaListesi")) {
                    k.dvo.appendChild(depo.renameNode(depo.importNode(a, true), null, "ereceteAciklamaListesi"));
                }
            }
            case "imzaliEreceteSorgu" -> ret.appendChild(d.importNode(kayit(bilgi, tesis, doktor).dvo, true));
            case "imzaliEreceteListeSorgu" -> {
                String hasta = metin(alt(bilgi, "hastaTcKimlikNo"));
                for (Kayit k : kayitlar.values()) {
                    if (k.tesisKodu.equals(tesis) && k.doktorTcKimlikNo.equals(doktor) && hastaMi(k, hasta)) {
                        ret.appendChild(d.renameNode(d.importNode(k.dvo, true), null, "ereceteListesi"));
                    }
                }
            }
            case "imzaliEreceteOnay", "imzaliEreceteOnayIptal" -> {
                Kayit k = kayit(bilgi, tesis, doktor);
                Integer tur = Integer.valueOf(metin(alt(bilgi, "receteOnayTuru")));
                if (tur < 1 || tur > 5) throw new Hata("9001", "Geçersiz reçete onay türü");
                if (islem.endsWith("Onay")) {
                    if (k.onayTuru != null) throw new Hata("9005", "Reçete zaten onaylanmış");
                    k.onayTuru = tur;
                } else {
                    if (!tur.equals(k.onayTuru)) throw new Hata("9005", "Reçete bu türle onaylanmamış");
                    k.onayTuru = null;
                }
            }
            case "imzaliEreceteIlacAciklamaEkle" -> {
                Kayit k = kayit(bilgi, tesis, doktor);
                Element ilac = null;
                for (Element i : altlar(k.dvo, "ereceteIlacListesi")) {
                    if (metin(alt(i, "barkod")).equals(metin(alt(bilgi, "barkod")))) ilac = i;
                }
                if (ilac == null) throw new Hata("9006", "Barkod reçetede bulunmuyor");
                for (Element a : altlar(bilgi, "aciklamaListesi")) {
                    ilac.appendChild(depo.renameNode(depo.importNode(a, true), null, "ilacAciklamaListesi"));
                }
            }
            case "imzaliKisiKullanimiBitmemisIlacSorgula" -> {
                String hasta = metin(alt(bilgi, "hastaTcKimlikNo"));
                for (Kayit k : kayitlar.values()) {
                    if (hastaMi(k, hasta)) {
                        for (Element i : altlar(k.dvo, "ereceteIlacListesi")) {
                            ret.appendChild(d.renameNode(d.importNode(i, true), null, "ilacListesi"));
                        }
                    }
                }
            }
            default -> throw new Hata("9001", "Desteklenmeyen işlem: " + islem);
        }
    }

    private Kayit kayit(Element bilgi, String tesis, String doktor) throws Hata {
        Kayit k = kayitlar.get(String.valueOf(metin(alt(bilgi, "ereceteNo"))));
        if (k == null) throw new Hata("9003", "E-reçete bulunamadı");
        if (!k.tesisKodu.equals(tesis) || !k.doktorTcKimlikNo.equals(doktor)) {
            throw new Hata("9004", "E-reçete başka bir doktor veya tesise ait");
        }
        return k;
    }

    private static boolean hastaMi(Kayit k, String hasta) {
        return hasta != null && (hasta.equals(metin(alt(k.dvo, "tcKimlikNo")))
                || hasta.equals(metin(alt(alt(k.dvo, "kisiDVO"), "tcKimlikNo"))));
    }

    /** Verifies the enveloping XAdES signature and returns the root of the signed business XML. */
    private Element imzaliVeri(String b64) throws Exception {
        Document imza;
        try {
            imza = parse(Base64.getMimeDecoder().decode(b64));
        } catch (Exception e) {
            throw new Hata("9001", "İmzalı veri okunamadı");
        }
        Element sig = imza.getDocumentElement();
        try {
            Element sp = (Element) imza.getElementsByTagNameNS(XADES, "SignedProperties").item(0);
            sp.setIdAttributeNS(null, "Id", true);
            // The signer certificate is taken from the signature itself and only its public key is
            // used. No chain, validity or revocation check is made, so a self-made certificate
            // passes, whereas the real e-reçete service requires a qualified electronic signature.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(
                            imza.getElementsByTagNameNS(DS, "X509Certificate").item(0).getTextContent())));
            DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sig);
            XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            if (!xs.validate(ctx)) throw new Hata("9002", "İmza doğrulanamadı");
        } catch (Hata h) {
            throw h;
        } catch (Exception e) {
            throw new Hata("9002", "İmza doğrulanamadı: " + e.getMessage());
        }
        for (Element o : altlar(sig, "Object")) {
            if (ilkAlt(o) == null) {
                try {
                    return parse(Base64.getMimeDecoder().decode(metin(o))).getDocumentElement();
                } catch (Exception e) {
                    throw new Hata("9001", "İmzalı XML okunamadı");
                }
            }
        }
        throw new Hata("9001", "İmzalı XML bulunamadı");
    }

    private String kod(int n) {
        String harfler = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(harfler.charAt(rnd.nextInt(harfler.length())));
        return sb.toString();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Document yeniBelge() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element metinli(Document d, String ad, String metin) {
        Element e = d.createElementNS(null, ad);
        e.setTextContent(metin);
        return e;
    }

    /** Child elements by local name (any namespace); all of them when ad is null. */
    private static List<Element> altlar(Element ust, String ad) {
        List<Element> l = new ArrayList<>();
        for (Node n = ust == null ? null : ust.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (ad == null || ad.equals(e.getLocalName()))) l.add(e);
        }
        return l;
    }

    private static Element alt(Element ust, String ad) {
        List<Element> l = altlar(ust, ad);
        return l.isEmpty() ? null : l.get(0);
    }

    private static Element altNs(Element ust, String ns, String ad) {
        Element e = alt(ust, ad);
        return e != null && ns.equals(e.getNamespaceURI()) ? e : null;
    }

    private static Element ilkAlt(Element ust) {
        return alt(ust, null);
    }

    private static String metin(Element e) {
        String s = e == null ? null : e.getTextContent().trim();
        return s == null || s.isEmpty() ? null : s;
    }
}
