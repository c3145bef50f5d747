/*
 * Builds an enveloping XAdES signature over raw bytes with the key of an active PKCS#11 terminal
 * session. After signing, it can add a signature timestamp from the configured TSA and long-term
 * validation data (certificate chain and OCSP responses) as unsigned properties. It then
 * serializes the document with every line break removed. signXades needs the terminal's KeyStore
 * to already be registered in ESignatureService's static maps, and re-logs in with a cached PIN if
 * the private key cannot be read. A second entry point wraps the signed XML in a single-entry ZIP
 * and returns it with signer details, signing time and entry name.
 */
package com.jalvator.signer.services;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.timestamp.TimestampConfig;
import com.jalvator.signer.timestamp.TimestampSettings;
import com.jalvator.signer.timestamp.TsaIstemcisi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Service
@RequiredArgsConstructor
@Slf4j
public class XadesService {
    /**
     * Both namespaces get fixed prefixes in the sign context, so the serialized XML uses "xades:"
     * and "ds:". The ZIP method later searches the text for those literal prefixes.
     */
    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DSIG_NS  = "http://www.w3.org/2000/09/xmldsig#";

    private final LogService logService;
    private final ESignatureService eSignatureService;
    private final TimestampConfig timestampConfig;
    private final RevocationChecker revocationChecker;

    /**
     * Zaman damgası token'ını yapılandırılmış TSA'dan çeker.
     */
    private byte[] fetchTimestampToken(byte[] dataToStamp) throws Exception {
        // effective() yields an Optional, and an empty one fails with IllegalStateException before
        // any network call. recordSuccess is reached only when damgaAl returns, so a TSA failure
        // propagates without being recorded.
        TimestampSettings ayar = timestampConfig.effective()
                .orElseThrow(() -> new IllegalStateException(
                        "Zaman damgas\u0131 sunucusu yap\u0131land\u0131r\u0131lmam\u0131\u015f. Ara\u00e7lar \u2192 "
                      + "Zaman Damgas\u0131 Ayarlar\u0131 b\u00f6l\u00fcm\u00fcnden ZDK adresinizi girin."));
        // The TSA is asked to hash the data with SHA-256. Progress and errors are reported through
        // the logService callbacks.
        byte[] tokenBytes = TsaIstemcisi.damgaAl(ayar, dataToStamp, "SHA-256",
                logService::bilgi, logService::hata);
        timestampConfig.recordSuccess();
        return tokenBytes;
    }

    private byte[] serializeDocument(Document doc) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        // Secure processing is enabled on the factory. The output keeps the XML declaration, has
        // no indentation and is encoded as UTF-8.
        tf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        doc.setXmlStandalone(true);
        transformer.transform(new DOMSource(doc), new StreamResult(os));
        
        // Çıktıdaki tüm satır sonu karakterleri kaldırılır.
        String xmlString = os.toString(StandardCharsets.UTF_8)
                               .replaceAll("[\\r\\n]", "");
                               
        return xmlString.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] signXades(byte[] rawData, String terminalName,
                            boolean addTimestamp, boolean addLtv) throws Exception {
        logService.bilgi("XAdES işlemi başlatıldı. Veri boyutu: " + rawData.length + " byte");

        // Both lookups use the terminal name as the key. The provider may be null, which only
        // skips the provider property further down.
        KeyStore ks = ESignatureService.activeKeyStores.get(terminalName);
        Provider pkcs11Provider = ESignatureService.activeProviders.get(terminalName);

        if (ks == null) {
            throw new Exception("Terminal oturumu aktif değil: " + terminalName);
        }

        // The alias determines both the certificate and the private key. Both are looked up again
        // after a relogin.
        String alias = findSigningAlias(ks);
        long start = System.currentTimeMillis();
        logService.bilgi(String.format("XAdES İmzalama Başladı (T:%b, LTV:%b)", addTimestamp, addLtv));

        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        // The subject DN is masked through PiiMask before logging, and the serial number is
        // printed in hex.
        logService.bilgi(String.format("Kullanılan Sertifika: %s (SN: %s)",
                PiiMask.dn(cert.getSubjectX500Principal().getName()),
                cert.getSerialNumber().toString(16)));

        // ── KRİTİK: Private key'i yakala — oturum ölmüş olabilir ──
        PrivateKey privateKey;
        try {
            // Reading the key fails if the token session has expired. The fallback re-logs in and
            // re-reads the KeyStore, provider, alias and certificate, because the old objects
            // belong to the dead session.
            privateKey = ESignatureService.getPrivateKey(ks, alias);
        } catch (Exception ilkHata) {
            try {
                relogin(terminalName);
                ks = ESignatureService.activeKeyStores.get(terminalName);
                pkcs11Provider = ESignatureService.activeProviders.get(terminalName);
                if (ks == null) {
                    throw new Exception(
                            "Oturum yeniden açıldı ama KeyStore haritada yok: " + terminalName);
                }
                alias = findSigningAlias(ks);
                cert = (X509Certificate) ks.getCertificate(alias);
                privateKey = ESignatureService.getPrivateKey(ks, alias);
            } catch (Exception ikinciHata) {
                logService.hata("Oturumu yeniden açma başarısız: " + ikinciHata);
                logService.hata("İlk hata: " + ilkHata);
                // When the retry also fails, both errors are logged but the first one is rethrown,
                // so callers see the original key-access failure.
                throw ilkHata;
            }
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        logService.bilgi("1/4: XML DOM nesnesi ve ds:Signature yapısı kuruluyor...");
        // Namespace awareness is required for the createElementNS and getElementsByTagNameNS
        // lookups used throughout.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        String dataObjectId = "Object-" + UUID.randomUUID();
        // The signature is enveloping: the payload is stored as Base64 text inside a ds:Object,
        // and the reference "#Object-…" points at it. For example, bytes "abc" become "YWJj".
        String payloadB64 = Base64.getEncoder().encodeToString(rawData);
        XMLObject dataObject = fac.newXMLObject(
                Collections.singletonList(new DOMStructure(doc.createTextNode(payloadB64))),
                dataObjectId, null, null);

        // Random UUID ids make every run produce a different document even for identical input.
        String signatureId = "Signature-" + UUID.randomUUID();
        String signedPropsId = "SignedProperties-" + UUID.randomUUID();
        XMLObject xadesObject = createXadesBesObject(fac, doc, cert, signatureId, signedPropsId);

        Reference dataRef = fac.newReference(
                "#" + dataObjectId,
                fac.newDigestMethod("http://www.w3.org/2001/04/xmldsig-more#sha384", null));
        // The second reference covers SignedProperties after inclusive C14N and carries the XAdES
        // SignedProperties type URI. Both references use SHA-384 digests.
        Reference spRef = fac.newReference(
                "#" + signedPropsId,
                fac.newDigestMethod("http://www.w3.org/2001/04/xmldsig-more#sha384", null),
                Collections.singletonList(fac.newTransform(
                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        (C14NMethodParameterSpec) null)),
                "http://uri.etsi.org/01903#SignedProperties", null);

        // İmza yöntemi sertifikaya göre belirlenir
        String imzaYontemiUri = SignatureAlgorithmResolver.xmlUri(cert);
        // Reference order is data first, then signed properties. The signature algorithm URI comes
        // from the certificate through SignatureAlgorithmResolver.
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(
                        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                        (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(imzaYontemiUri, null),
                Arrays.asList(dataRef, spRef));

        // KeyInfo holds only the signer certificate and no chain.
        KeyInfo ki = fac.getKeyInfoFactory().newKeyInfo(
                Collections.singletonList(
                        fac.getKeyInfoFactory().newX509Data(Collections.singletonList(cert))));

        XMLSignature signature = fac.newXMLSignature(
                si, ki, Arrays.asList(dataObject, xadesObject), signatureId, null);

        // Only the part after '#' is logged, so "…#rsa-sha256" prints "rsa-sha256". If there is no
        // '#', indexOf gives -1 and the whole URI is printed.
        logService.bilgi("2/4: Referans özetleri hesaplanıyor ve "
                + imzaYontemiUri.substring(imzaYontemiUri.indexOf('#') + 1)
                + " hesaplaması yürütülüyor...");
        // The new Document is the parent, so ds:Signature becomes the document element.
        DOMSignContext dsc = new DOMSignContext(privateKey, doc);
        dsc.putNamespacePrefix(DSIG_NS, "ds");
        dsc.putNamespacePrefix(XADES_NS, "xades");

        // PKCS#11 için DOM provider kritik:
        if (pkcs11Provider != null) {
            // The JDK DOM XML signature implementation reads this property to pick the provider
            // for the Signature engine, so the token's provider performs the key operation.
            dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", pkcs11Provider);
        }

        logService.bilgi("3/4: İmzalama işlemi yapılıyor...");
        signature.sign(dsc);

        // Unsigned properties are added after sign() and sit outside SignedProperties, so they do
        // not affect the references or SignatureValue. A timestamp failure propagates and aborts
        // signing, while applyLtv swallows its own errors.
        if (addTimestamp || addLtv) {
            logService.bilgi("3/4: Ek özellikler (T/LTV) işleniyor...");
            // QualifyingProperties always exists here because createXadesBesObject built it.
            // item(0) takes the only one.
            Element qualProps = (Element) doc.getElementsByTagNameNS(
                    XADES_NS, "QualifyingProperties").item(0);
            Element unsignedProps = doc.createElementNS(XADES_NS, "xades:UnsignedProperties");
            Element unsignedSigProps = doc.createElementNS(XADES_NS, "xades:UnsignedSignatureProperties");
            unsignedProps.appendChild(unsignedSigProps);
            qualProps.appendChild(unsignedProps);
            if (addTimestamp) applyTimestamp(doc, unsignedSigProps);
            if (addLtv) applyLtv(doc, unsignedSigProps, cert);
        }

        logService.bilgi("4/4: XML serileştiriliyor (UTF-8)...");
        byte[] result = serializeDocument(doc);
        logService.basari("XAdES imzalama tamamlandı. Süre: "
                + (System.currentTimeMillis() - start) + "ms");
        return result;
    }

    public String findSigningAlias(KeyStore ks) throws KeyStoreException {
        // Alias selection is delegated to SigningAliasSelector. It is called both on the first
        // attempt and after a relogin.
        return SigningAliasSelector.sec(ks);
    }

    private void applyTimestamp(Document doc, Element parent) throws Exception {
        logService.bilgi("Zaman damgası bilgisi ekleniyor");

        // The document holds a single signature, so the first SignatureValue is the one just
        // produced.
        Element sigValueNode = (Element) doc.getElementsByTagNameNS(DSIG_NS, "SignatureValue").item(0);
        // serializeDocument satır sonlarını atar; damga, teslim edilecek SignatureValue üzerinden alınsın.
        sigValueNode.setTextContent(sigValueNode.getTextContent().replaceAll("[\\r\\n]", ""));

        // Apache Santuario kütüphanesini başlat (C14N için kritik)
        if (!org.apache.xml.security.Init.isInitialized()) {
            org.apache.xml.security.Init.init();
        }

        // Damgalanacak veri: SignatureValue düğümünün kanonik hali.
        org.apache.xml.security.c14n.Canonicalizer canon = org.apache.xml.security.c14n.Canonicalizer
                .getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stamped bytes are the inclusive C14N form of the whole SignatureValue element,
        // including its tags and in-scope namespace declarations, not just the Base64 text.
        canon.canonicalizeSubtree(sigValueNode, bos);

        // Yardımcı metot üzerinden ZDK'dan token'i çekiyoruz.
        byte[] dataToStamp = bos.toByteArray();
        byte[] tsToken = fetchTimestampToken(dataToStamp);

        Element sigTimestamp = doc.createElementNS(XADES_NS, "xades:SignatureTimeStamp");
        sigTimestamp.setAttribute("Id", "TS-" + UUID.randomUUID().toString());

        // The canonicalization algorithm is recorded so a verifier can rebuild the same stamped
        // bytes.
        Element c14nMethod = doc.createElementNS(DSIG_NS, "ds:CanonicalizationMethod");
        c14nMethod.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        sigTimestamp.appendChild(c14nMethod);

        Element encTsToken = doc.createElementNS(XADES_NS, "xades:EncapsulatedTimeStamp");
        encTsToken.setTextContent(Base64.getEncoder().encodeToString(tsToken));
        sigTimestamp.appendChild(encTsToken);
        
        parent.appendChild(sigTimestamp);
        logService.bilgi("Zaman damgası bilgisi eklendi");
    }

    private void applyLtv(Document doc, Element parent, X509Certificate signerCert) {
        // Any exception is only logged as a warning, and the signature is still returned. Elements
        // appended before the failure, such as CertificateValues, stay in the document.
        try {
            logService.bilgi("LTV verileri (Sertifika ve İptal Listeleri) toplanıyor...");

            // 1. Tam Zinciri Oluştur (Sertifikalar)
            List<X509Certificate> chain = buildFullChain(signerCert);

            Element certValues = doc.createElementNS(XADES_NS, "xades:CertificateValues");
            // Every chain certificate, including the signer certificate, is embedded as DER
            // encoded in Base64.
            for (X509Certificate c : chain) {
                Element encCert = doc.createElementNS(XADES_NS, "xades:EncapsulatedX509Certificate");
                encCert.setTextContent(Base64.getEncoder().encodeToString(c.getEncoded()));
                certValues.appendChild(encCert);
            }
            parent.appendChild(certValues);
            logService.bilgi("LTV verileri (Sertifika ve İptal Listeleri) ekleniyor");

            // 2. OCSP Yanıtlarını Ekle
            Element revValues = doc.createElementNS(XADES_NS, "xades:RevocationValues");
            Element ocspValues = doc.createElementNS(XADES_NS, "xades:OCSPValues");
            boolean ocspAdded = false;

            // Zincirdeki her sertifika için OCSP toplamaya çalış
            for (int i = 0; i < chain.size() - 1; i++) {
                X509Certificate subject = chain.get(i);
                X509Certificate issuer = chain.get(i + 1);

                byte[] ocspResp = revocationChecker.getOcspResponse(subject, issuer);
                // A null response means none was obtained, and that certificate is skipped.
                if (ocspResp != null) {
                    Element encOcsp = doc.createElementNS(XADES_NS, "xades:EncapsulatedOCSPValue");
                    encOcsp.setTextContent(Base64.getEncoder().encodeToString(ocspResp));
                    ocspValues.appendChild(encOcsp);
                    ocspAdded = true;
                }
            }

            // En az bir OCSP yanıtı varsa RevocationValues düğümünü ekle
            if (ocspAdded) {
                revValues.appendChild(ocspValues);
                parent.appendChild(revValues);
            }
            logService.bilgi("LTV verileri (Sertifika ve İptal Listeleri) eklendi");

        } catch (Exception e) {
            log.warn("LTV verileri eklenirken hata oluştu (İmza yine de geçerli kalacaktır): {}", e.getMessage());
        }
    }

    // İmzalayan sertifikadan yola çıkarak zincirin tamamını (Kök sertifikaya kadar) oluşturan metot
    private List<X509Certificate> buildFullChain(X509Certificate startCert) {
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = startCert;
        chain.add(current);

        while (true) {
            // Sertifikanın yayıncısını AIA üzerinden bulmaya çalış
            X509Certificate issuer = tryFetchIssuerCert(current);

            // Eğer yayıncı yoksa veya sertifika kendi kendine imzalanmışsa (Self-Signed / Root) dur
            if (issuer == null || current.getSubjectX500Principal().equals(issuer.getSubjectX500Principal())) {
                // A self-issued end is added only if it is not already in the list. A root whose
                // AIA points to itself is therefore not duplicated.
                if (issuer != null && !chain.contains(issuer)) {
                    chain.add(issuer);
                }
                break;
            }
            // Zincirde döngü varsa dur
            if (chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    // Sertifikanın yayıncı sertifikasını AIA uzantısındaki adresten indiren metot
    private X509Certificate tryFetchIssuerCert(X509Certificate cert) {
        try {
            // AIA uzantısından indirmeyi dene
            byte[] aiaBytes = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
            if (aiaBytes != null) {
                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(aiaBytes).getOctets()
                );
                for (AccessDescription ad : aia.getAccessDescriptions()) {
                    // Only the first caIssuers entry is used. If its download fails, the catch
                    // returns null without trying later entries.
                    if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
                        String issuerUrl = ad.getAccessLocation().getName().toString();
                        try (InputStream in = new URL(issuerUrl).openStream()) {
                            // The downloaded bytes are parsed as a single X.509 certificate.
                            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // İnternet veya AIA okuma hatası varsa görmezden gel, zincirde bu sertifikaya kadar getir dur.
        }
        return null;
    }

    private XMLObject createXadesBesObject(XMLSignatureFactory fac, Document doc,
                                           X509Certificate cert, String sigId, String spId) throws Exception {
        Element qualifyingProps = doc.createElementNS(XADES_NS, "xades:QualifyingProperties");
        // Target ties the properties to the ds:Signature Id.
        qualifyingProps.setAttribute("Target", "#" + sigId);

        Element signedProps = doc.createElementNS(XADES_NS, "xades:SignedProperties");
        signedProps.setAttribute("Id", spId);
        // Registering Id as an ID attribute lets the "#SignedProperties-…" reference resolve
        // during signing.
        signedProps.setIdAttribute("Id", true);
        qualifyingProps.appendChild(signedProps);

        Element signedSigProps = doc.createElementNS(XADES_NS, "xades:SignedSignatureProperties");
        signedProps.appendChild(signedSigProps);

        Element signingTime = doc.createElementNS(XADES_NS, "xades:SigningTime");
        // UTC is truncated to seconds, and ISO_OFFSET_DATE_TIME then prints the offset as "Z" with
        // no fraction, like YYYY-MM-DDThh:mm:ssZ. The ZIP method parses this exact shape.
        signingTime.setTextContent(ZonedDateTime.now(ZoneOffset.UTC)
                .truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        signedSigProps.appendChild(signingTime);

        Element signingCert = doc.createElementNS(XADES_NS, "xades:SigningCertificate");
        signedSigProps.appendChild(signingCert);
        Element certElem = doc.createElementNS(XADES_NS, "xades:Cert");
        signingCert.appendChild(certElem);

        // The digest covers the DER-encoded certificate with SHA-384, matching the DigestMethod
        // URI written below.
        MessageDigest md = MessageDigest.getInstance("SHA-384");
        byte[] certDigestBytes = md.digest(cert.getEncoded());

        Element certDigest = doc.createElementNS(XADES_NS, "xades:CertDigest");
        Element digestMethod = doc.createElementNS(DSIG_NS, "ds:DigestMethod");
        digestMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmldsig-more#sha384");
        Element digestValue = doc.createElementNS(DSIG_NS, "ds:DigestValue");
        digestValue.setTextContent(Base64.getEncoder().encodeToString(certDigestBytes));

        certDigest.appendChild(digestMethod);
        certDigest.appendChild(digestValue);
        certElem.appendChild(certDigest);

        Element issuerSerial = doc.createElementNS(XADES_NS, "xades:IssuerSerial");
        Element issuerName = doc.createElementNS(DSIG_NS, "ds:X509IssuerName");
        // The issuer name is the RFC 2253 string from getName(), and the serial number is written
        // in decimal, unlike the hex form used in the log.
        issuerName.setTextContent(cert.getIssuerX500Principal().getName());
        Element serialNum = doc.createElementNS(DSIG_NS, "ds:X509SerialNumber");
        serialNum.setTextContent(cert.getSerialNumber().toString());

        issuerSerial.appendChild(issuerName);
        issuerSerial.appendChild(serialNum);
        certElem.appendChild(issuerSerial);

        return fac.newXMLObject(Collections.singletonList(new DOMStructure(qualifyingProps)),
                "QualProps-" + UUID.randomUUID(), null, null);
    }

    public void relogin(String terminalName) throws Exception {
        // A false return means no cached PIN could be used, and that is reported as an exception.
        if (!eSignatureService.reloginUsingCachedPin(terminalName)) {
            throw new Exception("Otomatik login için PIN bulunamadı. Lütfen tekrar giriş yapın.");
        }
    }

    /**
     * XAdES BES formatinda imzalayip sonucu ZIP olarak paketler.
     * 
     * @param certModel
     *            Imzalayacak sertifika
     * @param fileByte
     *            Imzalanacak veri
     * @return TC kimlik no, sertifika sahibi, imza zamani, dosya adi ve
     *         Base64 ZIP icerigi
     * @throws Exception
     */
    public List<String> signXadesBESAsZipWithTimeStamp(final CertificateModel certModel, byte[] fileByte) throws Exception {
        logService.bilgi("XAdES-BES formatında zaman damgalı ZIP imzalama işlemi başlatıldı.");
        try {
            // Both extension flags are false, so the packaged signature has no unsigned
            // properties.
            byte[] signedBytes = signXades(fileByte, certModel.getTerminal(), false, false);

            String signedXml = new String(signedBytes, StandardCharsets.UTF_8);

            List<String> resultList = new ArrayList<>();

            // resultList'e imzayı atan kişi bilgileri aktarılıyor
            String citizenNumber = StringUtils.isNotBlank(certModel.getCitizenNumber()) ? certModel.getCitizenNumber()
                    : "";
            String certOwner = StringUtils.isNotBlank(certModel.getName()) ? certModel.getName() : "";
            resultList.add(citizenNumber);
            resultList.add(certOwner);

            // resultList'e imzalama zamanı aktarılıyor
            String timestamp = signedXml.substring(
                    signedXml.indexOf("<xades:SigningTime>") + "<xades:SigningTime>".length(),
                    signedXml.indexOf("</xades:SigningTime>"))
                    .replace("Z", "")
                    .replace("T", " ");
            resultList.add(timestamp);

            // resultList'e dosya adı aktarılıyor
            StringBuilder sb = new StringBuilder();

            // The citizen number keeps only ASCII letters and digits. The owner name is
            // transliterated and every other character becomes '_'. The time loses ':', '.' and
            // '-', and spaces become '_'. Citizen "123" with owner "Ayşe Öz" gives
            // "123_Ayse_Oz_YYYYMMDD_hhmmss".
            sb.append(citizenNumber.replaceAll("[^a-zA-Z0-9]", ""));
            sb.append('_');
            sb.append(convertTurkishToEnglishCharacters(certOwner).replaceAll("[^a-zA-Z0-9]", "_"));
            sb.append('_');
            sb.append(timestamp.replaceAll("[:.\\-]", "").replace(" ", "_").replaceAll("[T+]", "__"));

            resultList.add(sb.toString());

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zout = new ZipOutputStream(bos);
            // The entry name is the built string as is, with no extension added.
            ZipEntry ze = new ZipEntry(sb.toString());
            // IOExceptions while writing or closing are logged and not rethrown, so a failed write
            // can still return a ZIP.
            try {
                zout.putNextEntry(ze);
                zout.write(signedXml.getBytes(StandardCharsets.UTF_8));
                zout.flush();
            } catch (IOException e) {
                e.printStackTrace();
                log.error(e.getMessage(), e);
                logService.hata(e.getMessage());
            } finally {
                try {
                    zout.closeEntry();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    logService.hata(e.getMessage());
                }
                try {
                    zout.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    logService.hata(e.getMessage());
                }

            }
            // Encoding happens only after close() in the finally block, so the ZIP's central
            // directory is already in the buffer.
            resultList.add(Base64.getEncoder().encodeToString(bos.toByteArray()));

            logService.bilgi("XAdES-BES formatında zaman damgalı ZIP imzalama işlemi başarıyla tamamlandı.");
            return resultList;
        } catch (Exception e) {
            // Errors are logged with the message and rethrown unchanged.
            logService.hata("XAdES-BES formatında zaman damgalı ZIP imzalama sırasında hata oluştu: " + e.getMessage());
            throw e;
        }

    }

    /**
     * Turkce karakterleri Ingilizce karakterlere donusturur.
     * 
     * @param value
     *            Donusturulecek metin
     * @return Donusturulmus metin
     */
    public static String convertTurkishToEnglishCharacters(final String value) {
        // Only these twelve Turkish letters are mapped. Any other non-ASCII character passes
        // through and becomes '_' in the file name.
        return value.replace("ğ", "g")
                .replace("ü", "u")
                .replace("ş", "s")
                .replace("ö", "o")
                .replace("ç", "c")
                .replace("Ğ", "G")
                .replace("Ü", "U")
                .replace("Ş", "S")
                .replace("İ", "I")
                .replace("ı", "i")
                .replace("Ö", "O")
                .replace("Ç", "C");
    }
}
