/*
 * Exposes the local signing agent's HTTP endpoints under two base paths: smart-card listing,
 * XAdES, PAdES and CAdES signing, signature verification, runtime identity, licence registration,
 * shutdown and a set of SGK e-prescription operations. Every PIN-based signing endpoint follows
 * one stateless sequence: resolve and check the PIN, find the card terminal from the national ID,
 * log in, sign, and log out in a finally block so no card session outlives the request. The SGK
 * endpoints sign the decoded XML with XAdES (no timestamp, no LTV) and pass the signed bytes to
 * callSgkProxy, which picks the SOAP operation by a string tag and marshals the reply back to XML.
 * Configuration flags injected into fields gate auto-signing, shutdown and duplicate-signer
 * rejection.
 */
package com.jalvator.signer.controller;

import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.dto.EgitimSignRequest;
import com.jalvator.signer.dto.PdfSignerInfo;
import com.jalvator.signer.dto.SgkBitmemisIlacSorguRequest;
import com.jalvator.signer.dto.SgkEreceteIlacAciklamaRequest;
import com.jalvator.signer.dto.SgkEreceteListeSorguRequest;
import com.jalvator.signer.dto.SgkEreceteOnayIptalRequest;
import com.jalvator.signer.dto.SgkEreceteOnayRequest;
import com.jalvator.signer.dto.SgkEreceteRequest;
import com.jalvator.signer.dto.SgkEreceteSorguRequest;
import com.jalvator.signer.dto.VerificationResult;
import com.jalvator.signer.license.LicenseStatus;
import com.jalvator.signer.medula.report.EreceteDVO;
import com.jalvator.signer.medula.report.EreceteIlacDVO;
import com.jalvator.signer.medula.report.EreceteTaniDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteAciklamaEkleCevapDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteAciklamaEkleIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteGirisCevapDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteGirisIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteIlacAciklamaEkleIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteListeSorguIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteOnayIptalIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteOnayIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteSilCevapDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteSilIstekDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteTaniEkleCevapDVO;
import com.jalvator.signer.medula.report.ImzaliEreceteTaniEkleIstekDVO;
import com.jalvator.signer.medula.report.ImzaliKisiKullanimiBitmemisIlacSorguIstekDVO;
import com.jalvator.signer.medula.report.KisiDVO;
import com.jalvator.signer.medula.report.ObjectFactory;
import com.jalvator.signer.medula.report.SaglikTesisiReceteIslemleri;
import com.jalvator.signer.medula.report.SaglikTesisiReceteIslemleriService;
import com.jalvator.signer.runtime.PiiMask;
import com.jalvator.signer.runtime.RuntimeInfo;
import com.jalvator.signer.runtime.SecretInQueryException;
import com.jalvator.signer.runtime.SecretParameterPolicy;
import com.jalvator.signer.runtime.SessionToken;
import com.jalvator.signer.runtime.SessionTokenFilter;
import com.jalvator.signer.runtime.SystemInfo;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.LogService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.WSSecurity;
import com.jalvator.signer.services.XadesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.ws.BindingProvider;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping({"/api/v2/esign", "/codenfast/esignature"})
@CrossOrigin(origins = "*")
@Tag(name = "E-İmza Servisi", description = """
        Akıllı kart üzerinden **XAdES**, **CAdES** ve **PAdES** formatlarında
        elektronik imzalama ve doğrulama işlemleri.
        
        ### Temel Kullanım Akışı
        1. `GET /certificates` – Bağlı kartları ve terminal adlarını listele
        2. `POST /login` – PIN ile oturum aç (terminal adı + PIN)
        3. `POST /sign/{format}` – İmzalama işlemini gerçekleştir
        4. `POST /logout` – Oturumu kapat ve belleği temizle
        
        > **Önemli:** Her imzalama işleminden sonra `/logout` çağrılarak
        > PKCS#11 oturumu kapatılmalı, PIN bellekten silinmelidir.
        """)
@lombok.RequiredArgsConstructor
@lombok.extern.slf4j.Slf4j
public class ESignatureController {

    // Owns all card-terminal work used here: terminal lookup by national ID, login and logout,
    // CAdES signing, automatic signing and verification. Every login made through it in this class
    // is paired with a logout on the same terminal.
    private final ESignatureService signatureService;
    // Produces the XAdES signatures for /sign/xades, for every SGK endpoint and for the ZIP
    // endpoint. The SGK endpoints always call it with timestamp and LTV both off.
    private final XadesService xadesService;
    // Used through its instance method signPades for the signing itself. The duplicate-signer scan
    // in signPades goes through the static PadesService.mevcutImzacilar instead, so it does not
    // depend on this instance.
    private final PadesService padesService;
    // User-facing log channel, separate from the slf4j log. It is fed through bilgi, uyari, basari
    // and hata. Text that may hold patient data, such as SGK result messages and prescription
    // numbers, is written only to log.debug and never to this channel.
    private final LogService logService;
    /** PIN'i sorgu dizesinden reddeden/kaydeden merkezi politika (bkz. {@code app.security.rejectSecretsInQuery}). */
    private final SecretParameterPolicy secretParameterPolicy;

    /** İmzalama uçlarında önerilen güvenli yol: PIN isteği URL'ye düşürmeden başlıkla iletmek. */
    private static final String PIN_HEADER_DOC =
            "PIN. **Güvenli ve tercih edilen yol budur.** `?pin=` sorgu parametresi yalnız "
                    + "geriye dönük uyumluluk için durmaktadır: sorgu dizeleri tarayıcı geçmişine/önbelleğine, "
                    + "DevTools kaydına ve uç nokta (EDR) ajanlarının tam URL kaydına düşer. "
                    + "Sorgu yolu kullanıldığında sunucu günlüğüne uç başına bir kez uyarı yazılır (bu başlık "
                    + "gönderilmiş olsa bile) ve `app.security.rejectSecretsInQuery=true` iken istek 400 alır.";

    // Body of the 400 returned by /sign/xades, /sign/pades and /sign/cades when the resolved PIN
    // is null, empty or whitespace. The check runs before any card is looked up, so a missing PIN
    // never opens a session.
    private static final String PIN_REQUIRED_MESSAGE =
            "PIN gerekli. PIN'i 'X-DSigner-Pin' başlığı ile gönderin (PDF imzalamada çok parçalı form alanı "
                    + "da kullanılabilir). '?pin=' sorgu parametresi yalnız geriye dönük uyumluluk için durmaktadır.";

    /** Metin yanıtları için UTF-8 text/plain. */
    private static final MediaType TEXT_PLAIN_UTF8 = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);

    // Defaults to true when the property is absent. When false, closeApplication returns 404
    // before it checks the runtime state or the token.
    @Value("${app.security.allowShutdownEndpoint:true}")
    private boolean allowShutdownEndpoint;

    /**
     * Belgede aynı karttan imza zaten varsa varsayılan olarak yalnız UYARI üretilir;
     * {@code true} yapıldığında mükerrer imza REDDEDİLİR (HTTP 409).
     */
    @Value("${app.security.rejectDuplicateSigner:false}")
    private boolean rejectDuplicateSigner;

    /** Aynı karttan mükerrer imzalamada yanıta eklenen başlık. */
    public static final String DUPLICATE_WARNING_HEADER = "X-DSigner-Warning";
    // Sent under DUPLICATE_WARNING_HEADER on a successful PAdES response only when the PDF already
    // held this card's signature and rejectDuplicateSigner is false. With the flag on, the same
    // situation yields 409 and no PDF.
    public static final String DUPLICATE_WARNING_VALUE = "duplicate-signer";

    // The byte[] variant exists because signPades declares ResponseEntity<byte[]>. The message is
    // encoded as UTF-8 to match the charset in TEXT_PLAIN_UTF8, so Turkish characters arrive
    // intact.
    private static ResponseEntity<byte[]> badRequestText(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(TEXT_PLAIN_UTF8)
                .body(message.getBytes(StandardCharsets.UTF_8));
    }

    // String counterpart of badRequestText, used by the endpoints that return
    // ResponseEntity<String> (/sign/xades and /sign/cades).
    private static ResponseEntity<String> badRequestMessage(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(TEXT_PLAIN_UTF8)
                .body(message);
    }

    /**
     * PIN'siz imzalama uçlarını (TC Kimlik No ile otomatik imzalama ve terminal
     * adıyla zaman damgalı CAdES imzalama) açar (VARSAYILAN: KAPALI).
     * PIN bir yetkilendirme adımıdır ve bu uçlar onu atlar: oturum açıkken
     * yerel herhangi bir süreç / tarayıcı sekmesi kart sahibinin kartıyla
     * istediği veriyi imzalatabilir. Depoda bu uçları çağıran hiçbir istemci
     * yoktur; gerçek gerekçe olmadan açılmamalıdır. Kapalıyken uç 404 döner
     * (varlığını da ele vermez).
     */
    @Value("${app.security.allowAutoSign:false}")
    private boolean allowAutoSign;

    /** {@code allowAutoSign=false} iken 404 döndürür; açıksa null (çağıran devam eder). */
    private ResponseEntity<byte[]> autoSignKapaliYanit(String yol, String tc) {
        // A null return means "proceed". Both auto-sign endpoints test for null and return the 404
        // unchanged otherwise, so the flag is read on every request rather than once at startup.
        if (allowAutoSign) return null;
        // The national ID goes through PiiMask.tckn before it reaches the log, so the raw value
        // from the path is never written here.
        log.warn("{} çağrıldı ancak uç kapalı (app.security.allowAutoSign=false) — tc={}",
                yol, PiiMask.tckn(tc));
        // The 404 carries no body, so nothing in the response tells the endpoint apart from an
        // unmapped path.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    @Operation(summary = "Uygulamayı SystemTray'dan ekrana geri getirir",
            description = """
        Mevcutta uygulama çalışıyorsa, son kullanıcının görmesi amacı ile öne getirilmesi sağlanır
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Sertifika listesi başarıyla döndürüldü"),
            @ApiResponse(responseCode = "500", description = "Kart okuyucu veya PKCS#11 hatası", content = @Content(schema = @Schema(implementation = String.class)))
    })
    @GetMapping("/get-back-from-tray")
    public ResponseEntity<Void> getBackFromTray() throws Exception {
        // Delegates the whole job. Any exception escapes the method and is left to Spring's
        // default error handling.
        signatureService.getBackFromTray();
        return ResponseEntity.ok().build();
    }

    @Operation(summary = "Ajanın kimliğini döndürür",
            description = """
        İstemcilerin (HBYS / tarayıcı) ve uygulamanın kendisinin kullandığı
        **önyükleme (bootstrap)** ucudur.

        Uygulama açılırken, çalışma zamanı keşif dosyasında yazan porta bu ucu sorar:
        yanıt bizim ajanımıza aitse **ve** `instanceId` dosyadaki jetondan türetilen
        değerle eşleşiyorsa uygulama gerçekten çalışıyor demektir. Aksi halde (yanıt yok,
        portu başka bir yazılım tutuyor ya da port artık **başka bir açılışın** ajanına
        ait) keşif dosyası bayat kabul edilir ve uygulama kendi portunu alarak açılır.

        ### Yanıt
        ```json
        { "app": "jalvator-dsigner", "schemaVersion": 1, "instanceId": "3f9a…" }
        ```

        `instanceId`, o açılışa özgü **opak** bir değerdir: oturum jetonunun tek yönlü
        özetidir, jetonu ele vermez ve her açılışta değişir. Beklenen değeri yalnız
        kendi kullanıcı profilindeki keşif dosyasını okuyabilen istemci hesaplayabilir.

        > **Güvenlik:** Bu uç oturum jetonu İSTEMEZ (jeton doğrulaması açıkken de
        > erişilebilir olmalıdır) ve tarayıcıya CORS ile açıktır. Bu yüzden **kart,
        > sertifika veya kimlik bilgisi döndürmez**; oturum jetonunun kendisi de burada
        > YER ALMAZ — jeton yalnız kullanıcı profilindeki çalışma zamanı keşif
        > dosyasından okunabilir. Windows oturum adı (`SESSIONNAME`), süreç kimliği ve
        > port da **bilerek yanıtta yer almaz**: bunlar aynı makinedeki bir saldırgana
        > "hangi portta hangi hekimin ajanı var" haritasını çıkarma imkânı verirdi.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ajan bilgisi döndürüldü"),
            @ApiResponse(responseCode = "503", description = "Çalışma zamanı bilgisi henüz hazır değil")
    })
    @GetMapping("/system/info")
    public ResponseEntity<SystemInfo> systemInfo() {
        // Guards against being called before the runtime data is populated. SystemInfo.current()
        // is only reached after this check passes.
        if (!RuntimeInfo.isInitialized()) {
            // Çalışma zamanı bilgisi henüz doldurulmadıysa 503 döner.
            log.warn("/system/info çağrıldı ancak çalışma zamanı bilgisi doldurulmamış.");
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        }
        // Returns the SystemInfo built from the current runtime state. Each call yields the value
        // for the running instance, which changes on every launch.
        return ResponseEntity.ok(SystemInfo.current());
    }

    @Operation(summary = "webİSG lisans kaydı",
            description = """
        webİSG, reçete penceresindeki "Cihaz Kontrolü" akışında bu ucu çağırır;
        isteğin `Origin` başlığı güvenilen soneklerle
        (`app.license.trustedOriginSuffixes`) eşleşirse lisans O GÜN için
        sağlanmış sayılır ve ajanın alt barındaki "Lisans bekleniyor..."
        uyarısı söner.

        Gövde beklenmez. Yanıt her durumda 200'dür; sonuç `sonuc` alanındadır
        (`KAYDEDILDI`, `ZATEN_GECERLI`, `ESLESMEDI`, `DENETIM_KAPALI`) —
        eşleşmeyen origin'e 403 vermek, ajanı çağıran meşru ama listede
        olmayan bir HBYS'nin konsolunu hata ile doldururdu; bu bir lisans
        kolaylığıdır, erişim denetimi değildir.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Sonuç `sonuc` alanında; `lisansli` o günkü nihai durumdur")
    })
    @PostMapping("/license/webisg")
    public ResponseEntity<Map<String, Object>> licenseFromWebisg(HttpServletRequest request) {
        // The Origin header is handed over as-is. When the request has no Origin header, getHeader
        // returns null and that null is what kokenKaydiIste receives.
        LicenseStatus.KokenSonucu sonuc =
                LicenseStatus.kokenKaydiIste(request.getHeader("Origin"));
        // The status is always 200. "lisansli" is true for KAYDEDILDI, ZATEN_GECERLI and
        // DENETIM_KAPALI, and false only for ESLESMEDI. Both values are non-null (an enum name and
        // a boolean), which Map.of requires.
        return ResponseEntity.ok(Map.of(
                "sonuc", sonuc.name(),
                "lisansli", sonuc == LicenseStatus.KokenSonucu.KAYDEDILDI
                        || sonuc == LicenseStatus.KokenSonucu.ZATEN_GECERLI
                        || sonuc == LicenseStatus.KokenSonucu.DENETIM_KAPALI));
    }

    @Operation(summary = "Aktif akıllı kartları ve sertifikaları listele",
            description = """
        Sisteme takılı tüm akıllı kart okuyucuları tarar ve her birindeki
        geçerli sertifikaları döndürür.
        
        Dönen `terminal` değeri, sonraki imzalama isteklerinde `?terminal=`
        parametresi olarak kullanılır.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Sertifika listesi başarıyla döndürüldü"),
            @ApiResponse(responseCode = "500", description = "Kart okuyucu veya PKCS#11 hatası", content = @Content(schema = @Schema(implementation = String.class)))
    })
    @GetMapping("/certificates")
    public ResponseEntity<List<CertificateModel>> getCertificates() throws Exception {
        // Each call goes through refreshSmartCards, so readers are rescanned on every request
        // rather than read from a cached list. A PKCS#11 failure propagates as an exception.
        return ResponseEntity.ok(signatureService.refreshSmartCards());
    }

    @Operation(summary = "XAdES-BES Enveloping imzalama",
            description = """
        Verilen Base64 kodlu ham veriyi **XAdES-BES** formatında imzalar.
        
        - `enveloping=true`  → Veri, imza XML'inin içine `ds:Object` olarak gömülür.
        - `enveloping=false` → Veri XML dışında tutulur (detached mod).
        
        **SGK / E-Reçete uyumludur.** İmza algoritması RSA-SHA384,
        sertifika özeti SHA-384'tür.
        
        ### İstek Gövdesi
        Ham verinin **Base64** kodlanmış hali (düz metin, `Content-Type: text/plain`).
        
        ### Yanıt
        İmzalanmış XML'in **Base64** kodlanmış hali.
        """,
            parameters = @Parameter(in = ParameterIn.HEADER, name = "X-DSigner-Pin", description = PIN_HEADER_DOC,
                    example = "1234", schema = @Schema(type = "string")),
            requestBody = @RequestBody(description = "İmzalanacak verinin Base64 kodlanmış hali", required = true,
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "Örnek Base64 Veri",
                            value = "SGVsbG8gV29ybGQh", summary = "\"Hello World!\" ifadesinin Base64 karşılığı"))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmzalanmış XML'in Base64 kodlanmış hali", content = @Content(mediaType = "text/plain", examples = @ExampleObject("PD94bWwgdmVyc2lvbj0iMS4wIi..."))),
            @ApiResponse(responseCode = "400", description = "Geçersiz Base64 girdisi"),
            @ApiResponse(responseCode = "500", description = "İmzalama hatası – kart oturumu veya PKCS#11")
    })
    @PostMapping("/sign/xades")
    public ResponseEntity<String> signXades(
            HttpServletRequest request,
            @org.springframework.web.bind.annotation.RequestBody String base64Data,
            @Parameter(description = "Tc Kimlik No", example = "10000000146", required = true) @RequestParam String tc,
            @Parameter(description = "PIN. **Tercih edilen yol: `X-DSigner-Pin` başlığı.** `?pin=` sorgu parametresi yalnız geriye dönük uyumluluk için durmaktadır: sorgu dizeleri tarayıcı önbelleğine, DevTools kaydına ve uç nokta ajanlarının loglarına düşebilir. Sorgu yolu kullanıldığında sunucu günlüğüne uç başına bir kez uyarı yazılır ve `app.security.rejectSecretsInQuery=true` iken istek 400 alır.", example = "1234") @RequestParam(required = false) String pin,
            @Parameter(description = "`true` = zaman damgası ekler (Not: Zaman damgası sunucusu ve erişim bilgileri gerekir, SGK Ereçete bu tip ile uyumlu değildir), `false` = normal bilgisayar saati ile imzalar", example = "false") @RequestParam(defaultValue = "false", required = false) boolean addTimeStamp,
            @Parameter(description = "`true` = OCSP ve CRL bilgilerini imzaya ekler (Not: SGK Ereçete bu tip ile uyumlu değildir. Arşiv tarzında, 3 yıl ve daha Uzun süreli evraklar için gereklidir), `false` = Sadece kendi serfikasını ekler, zinciri eklemez", example = "false") @RequestParam(defaultValue = "false", required = false) boolean addLtv
    ) throws Exception {
        // The query-string value (possibly null) is passed with the request and an endpoint label.
        // The policy returns the PIN to use, or throws SecretInQueryException, which becomes a 400
        // whose body is the exception message.
        try {
            pin = secretParameterPolicy.resolvePin(request, pin, "POST /sign/xades");
        } catch (SecretInQueryException e) {
            return badRequestMessage(e.getMessage());
        }
        // Checked after resolution, so a missing value and a whitespace-only value are treated
        // alike and rejected before any card work.
        if (StringUtils.isBlank(pin)) {
            return badRequestMessage(PIN_REQUIRED_MESSAGE);
        }
        // Decoding happens after the PIN checks but before the terminal lookup. trim strips
        // surrounding whitespace or newlines. An invalid Base64 string throws
        // IllegalArgumentException out of the method with no card session opened.
        byte[] data = Base64.getDecoder().decode(base64Data.trim());

        // Called outside the try, so a failed lookup leaves the finally block unreached and logout
        // is never called with an unresolved terminal.
        String terminal = signatureService.findTerminalByTC(tc, pin);
        try {
            logService.bilgi("Stateless XAdES işlemi başlatılıyor (Login -> Sign -> Logout)");
            // The PIN is converted to a fresh char array for each login; the String itself stays
            // in the local variable.
            signatureService.login(terminal, pin.toCharArray());

            // addTimeStamp and addLtv are passed straight through. Both default to false when the
            // query parameters are absent.
            byte[] signed = xadesService.signXades(data, terminal, addTimeStamp, addLtv);
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(signed));
        } catch (Exception e) {
            log.error("XAdES İmzalama sırasında hata: {}", e.getMessage());
            // Only the message is logged and the original exception is rethrown unchanged, so
            // Spring's error handling sees the real type.
            throw e;
        } finally {
            // Runs after success, signing failure and login failure alike, so the card session is
            // always closed once a terminal has been found.
            signatureService.logout(terminal);
        }
    }

    @Operation(summary = "PAdES-BES PDF imzalama",
            description = """
        Yüklenen PDF dosyasını **PAdES-BES** formatında imzalar ve imzalanmış
        PDF'i döndürür.
        
        - İmza, PDF'in içine gömülür (görünür veya görünmez imza alanı).
        - Orijinal dosya içeriği değiştirilmez; imza ayrı bir revizyon olarak eklenir.
        
        ### Yanıt
        `Content-Disposition: attachment` başlığıyla imzalanmış PDF dosyası.
        """,
            parameters = @Parameter(in = ParameterIn.HEADER, name = "X-DSigner-Pin",
                    description = PIN_HEADER_DOC + " Bu uçta PIN'i çok parçalı (multipart) `pin` FORM ALANI olarak göndermek de güvenlidir — form alanı URL'de görünmez.",
                    example = "1234", schema = @Schema(type = "string")))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmzalanmış PDF dosyası (application/pdf)", content = @Content(mediaType = "application/pdf")),
            @ApiResponse(responseCode = "400", description = "Geçersiz veya bozuk PDF"),
            @ApiResponse(responseCode = "500", description = "PAdES imzalama hatası")
    })
    @PostMapping(value = "/sign/pades", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<byte[]> signPades(
            HttpServletRequest request,
            @Parameter(description = "İmzalanacak PDF dosyası", required = true) @RequestParam("file") MultipartFile file,
            @Parameter(description = "Tc Kimlik No", example = "10000000146", required = true) @RequestParam String tc,
            @Parameter(description = "PIN. **Tercih edilen yol: `X-DSigner-Pin` başlığı**; bu uçta PIN'i çok parçalı form alanı olarak göndermek de güvenlidir (form alanı URL'de görünmez). `?pin=` sorgu parametresi yalnız geriye dönük uyumluluk için durmaktadır: sorgu dizeleri tarayıcı önbelleğine, DevTools kaydına ve uç nokta ajanlarının loglarına düşebilir. Sorgu yolu kullanıldığında sunucu günlüğüne uç başına bir kez uyarı yazılır ve `app.security.rejectSecretsInQuery=true` iken istek 400 alır.", example = "1234") @RequestParam(required = false) String pin,
            @Parameter(description = "Zaman damgası ekler", example = "false") @RequestParam(defaultValue = "false", required = false) boolean addTimeStamp,
            @Parameter(description = "LTV verilerini ekler", example = "false") @RequestParam(defaultValue = "false", required = false) boolean addLtv,
            @Parameter(description = "Görünür imza kutusuna yazılacak açıklama (gerekçe, unvan vb.). Görünür imza yalnız PDF'te imzacının TC'sini taşıyan `<<TC>>` işareti varsa çizilir; işaret yoksa imza görünmezdir.", example = "Eğitimi veren") @RequestParam(required = false) String aciklama,
            @Parameter(description = "Görünür imza kutusuna karekod çizilsin mi", example = "true") @RequestParam(defaultValue = "true", required = false) boolean karekod,
            @Parameter(description = "Karekodun ilk satırına yazılacak doğrulama adresi (http/https, en çok 300 karakter). Verilirse karekod YALNIZ bu adresi taşır; boşsa karekoda imza bilgileri (ad, rol, tarih) yazılır. TC karekoda yazılmaz.", example = "https://ibys.example.com/belge/dogrula?k=AB12CD") @RequestParam(required = false) String karekodUrl
    ) throws Exception {
        // Same PIN resolution as /sign/xades. Here the failure body goes through badRequestText
        // because this endpoint answers with bytes. A multipart pin form field arrives through the
        // same pin parameter.
        try {
            pin = secretParameterPolicy.resolvePin(request, pin, "POST /sign/pades");
        } catch (SecretInQueryException e) {
            return badRequestText(e.getMessage());
        }
        if (StringUtils.isBlank(pin)) {
            return badRequestText(PIN_REQUIRED_MESSAGE);
        }
        // Resolved outside the try, so the finally logout only runs once a terminal is known.
        String terminal = signatureService.findTerminalByTC(tc, pin);

        try {
            logService.bilgi("PAdES PDF imzalama için oturum açılıyor: " + terminal);

            // The returned certificate model identifies the card that was opened. Its name is what
            // the duplicate check below compares against the signers already present in the PDF.
            CertificateModel secilenKart = signatureService.login(terminal, pin.toCharArray());

            // The upload is read into memory once. The same array feeds both the duplicate scan
            // and the signing, so the two steps see identical content.
            byte[] girdi = file.getBytes();

            // Belgede bu kartın imzası zaten varsa uyarı üretilir; ayar açıksa istek reddedilir.
            boolean ciftImza = secilenKart != null
                    && secilenKart.getName() != null
                    && PadesService.mevcutImzacilar(girdi).stream()
                            .anyMatch(ad -> PdfSignerInfo.sameName(secilenKart.getName(), ad));
            // ciftImza stays false without scanning the PDF when login returned no model or a
            // model without a name. Otherwise every existing signer name from mevcutImzacilar is
            // compared with PdfSignerInfo.sameName, and any single match sets it.
            if (ciftImza) {
                log.warn("PAdES ÇİFT İMZA — belgede bu kartın imzası zaten var (tc={}, dosya='{}')",
                        PiiMask.tckn(tc), file.getOriginalFilename());
                logService.uyari("Bu belgede aynı kartın imzası zaten vardı.");
                // The 409 is returned from inside the try, so the finally block still logs the
                // card out. The duplicate was already logged as a warning either way.
                if (rejectDuplicateSigner) {
                    // This 409 uses plain text/plain without an explicit charset, while the body
                    // is encoded as UTF-8 bytes.
                    return ResponseEntity.status(HttpStatus.CONFLICT)
                            .contentType(MediaType.TEXT_PLAIN)
                            .body(("Bu belgede aynı kartın imzası zaten var; ikinci imza reddedildi "
                                    + "(app.security.rejectDuplicateSigner=true).")
                                    .getBytes(StandardCharsets.UTF_8));
                }
            }

            // The fifth argument is passed as null. The visible-signature options travel together
            // in GorunumSecenekleri: description text, whether to draw the QR code, and the
            // optional verification URL for it.
            byte[] signed = padesService.signPades(girdi, terminal, addTimeStamp, addLtv, null,
                    new PadesService.GorunumSecenekleri(aciklama, karekod, karekodUrl));

            logService.basari("PDF başarıyla imzalandı.");
            // The download name is "signed_" plus the uploaded name, inserted as-is; for example
            // "rapor.pdf" becomes signed_rapor.pdf. If the client sends no original filename,
            // getOriginalFilename may return null and the string concatenation inserts it
            // literally.
            ResponseEntity.BodyBuilder yanit = ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"signed_" + file.getOriginalFilename() + "\"")
                    .contentType(MediaType.APPLICATION_PDF);
            // The warning header is attached only on the duplicate path. Clients that ignore
            // headers still receive a normal signed PDF.
            if (ciftImza) {
                yanit = yanit.header(DUPLICATE_WARNING_HEADER, DUPLICATE_WARNING_VALUE);
            }
            return yanit.body(signed);

        } catch (Exception e) {
            log.error("PAdES İmzalama Hatası: {}", e.getMessage());
            // The user-facing channel receives the exception message, while the slf4j log records
            // it separately.
            logService.hata("PDF imzalanamadı: " + e.getMessage());
            throw e;
        } finally {
            // Logout happens for every outcome once a terminal was resolved, including the 409
            // path and exceptions thrown by signPades.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu ve PDF işlem kaynakları temizlendi.");
        }
    }

    @Operation(summary = "CAdES-BES imzalama (attached / detached)",
            description = """
        Verilen Base64 kodlu ham veriyi **CAdES-BES** (CMS Advanced Electronic
        Signature) formatında imzalar.
        
        - `detached=false` → Veri imza zarfının içine gömülür (attached).
        - `detached=true`  → Yalnızca imza üretilir, veri ayrı tutulur.
        
        ### Yanıt
        DER kodlu CAdES imzasının **Base64** hali (`.p7s` uzantısıyla kaydedilebilir).
        """,
            parameters = @Parameter(in = ParameterIn.HEADER, name = "X-DSigner-Pin", description = PIN_HEADER_DOC,
                    example = "1234", schema = @Schema(type = "string")),
            requestBody = @RequestBody(description = "İmzalanacak verinin Base64 kodlanmış hali", required = true,
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "Örnek Base64 Veri",
                            value = "SGVsbG8gV29ybGQh", summary = "\"Hello World!\" ifadesinin Base64 karşılığı"))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "CAdES imzasının Base64 kodlanmış hali", content = @Content(mediaType = "text/plain", examples = @ExampleObject("MIIHlAYJKoZIhvcNAQcCoIIH..."))),
            @ApiResponse(responseCode = "400", description = "Geçersiz Base64 girdisi"),
            @ApiResponse(responseCode = "500", description = "CAdES imzalama hatası")
    })
    @PostMapping("/sign/cades")
    public ResponseEntity<String> signCades(
            HttpServletRequest request,
            @org.springframework.web.bind.annotation.RequestBody String base64Data,
            @Parameter(description = "Tc Kimlik No", required = true) @RequestParam String tc,
            @Parameter(description = "PIN. **Tercih edilen yol: `X-DSigner-Pin` başlığı.** `?pin=` sorgu parametresi yalnız geriye dönük uyumluluk için durmaktadır: sorgu dizeleri tarayıcı önbelleğine, DevTools kaydına ve uç nokta ajanlarının loglarına düşebilir. Sorgu yolu kullanıldığında sunucu günlüğüne uç başına bir kez uyarı yazılır ve `app.security.rejectSecretsInQuery=true` iken istek 400 alır.") @RequestParam(required = false) String pin,
            @Parameter(description = "Detached mod") @RequestParam(defaultValue = "false") boolean detached,
            @Parameter(description = "Zaman Damgası") @RequestParam(defaultValue = "false") boolean addTimeStamp,
            @Parameter(description = "LTV (Uzun Süreli Doğrulama)") @RequestParam(defaultValue = "false") boolean addLtv
    ) throws Exception {
        // Identical policy call to /sign/xades with this endpoint's own label, and the same
        // String-bodied 400 on rejection.
        try {
            pin = secretParameterPolicy.resolvePin(request, pin, "POST /sign/cades");
        } catch (SecretInQueryException e) {
            return badRequestMessage(e.getMessage());
        }
        if (StringUtils.isBlank(pin)) {
            return badRequestMessage(PIN_REQUIRED_MESSAGE);
        }
        // Invalid Base64 throws IllegalArgumentException here, before the terminal lookup, so no
        // session is opened for malformed input.
        byte[] data = Base64.getDecoder().decode(base64Data.trim());

        // Kept outside the try, as in the other signing endpoints, so logout is tied only to a
        // resolved terminal.
        String terminal = signatureService.findTerminalByTC(tc, pin);
        try {
            signatureService.login(terminal, pin.toCharArray());
            // Signing goes through signatureService rather than a dedicated CAdES service.
            // detached, addTimeStamp and addLtv all default to false.
            byte[] signed = signatureService.signCades(data, terminal, detached, addTimeStamp, addLtv);
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(signed));
        } finally {
            // There is no catch block; exceptions propagate unlogged at this level, but the
            // session is still closed.
            signatureService.logout(terminal);
        }
    }

    @Operation(summary = "CAdES otomatik imzalama (TC Kimlik No ile)",
            description = """
        Sisteme takılı kartlar arasında verilen **TC Kimlik Numarası**'na sahip
        kartı otomatik olarak bulur ve dosyayı CAdES-BES formatında, birleşik veya ayrık (detached) imzalar.

        > ⚠️ **VARSAYILAN OLARAK KAPALIDIR ve 404 döner.**
        > Açmak için `app.security.allowAutoSign=true`.

        Bu endpoint PIN girmeksizin çalışır; kartın daha önce oturum açmış
        olması gerekir. PIN bir yetkilendirme adımıdır ve bu uç onu atlar:
        oturum açıkken aynı makinedeki herhangi bir süreç ya da tarayıcıdaki
        herhangi bir sayfa, kart sahibinin kartıyla istediği veriyi
        imzalatabilir. Depoda bu ucu çağıran hiçbir istemci yoktur.

        ### Yanıt
        `Content-Disposition: attachment` başlığıyla `.p7s` uzantılı imza dosyası.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmzalanmış CAdES dosyası (application/octet-stream)", content = @Content(mediaType = "application/octet-stream")),
            @ApiResponse(responseCode = "404", description = "Belirtilen TC no'ya sahip kart bulunamadı"),
            @ApiResponse(responseCode = "500", description = "Otomatik imzalama hatası")
    })
    @PostMapping(value = "/auto-sign/cades/{tc}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<byte[]> autoSignCades(
            @Parameter(description = "Kartı bulmak için kullanılacak T.C. Kimlik Numarası", example = "12345678901", required = true) @PathVariable String tc,
            @Parameter(description = "İmzalanacak dosya", required = true) @RequestParam("file") MultipartFile file,
            @RequestParam(value = "detached", defaultValue = "false") String detached) {
        // The flag check comes first, so with auto-sign off the uploaded file is never read and no
        // card is touched.
        ResponseEntity<byte[]> kapali = autoSignKapaliYanit("/auto-sign/cades", tc);
        if (kapali != null) return kapali;
        try {
            // Only a case-insensitive "true" selects detached mode. Any other text, such as "yes",
            // "1" or an empty value, produces an attached signature. No PIN is supplied, so the
            // call depends on signCadesAutomatic finding the card by national ID.
            byte[] signed = signatureService.signCadesAutomatic(tc, file.getBytes(), detached.equalsIgnoreCase("true"));

            // The download name appends ".p7s" to the uploaded name, so "belge.pdf" is offered as
            // belge.pdf.p7s.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getOriginalFilename() + ".p7s\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(signed);
        } catch (Exception e) {
            log.error("Otomatik imzalama hatası: {}", e.getMessage());
            // Unlike the PIN endpoints, failures are caught here and turned into a 500 whose body
            // is the exception message as bytes in the platform default charset.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage().getBytes());
        }
    }


    @Operation(summary = "CAdES otomatik imzalama (TC Kimlik No ile ve Zaman Damgalı)",
            description = """
        Sisteme takılı kartlar arasında verilen **TC Kimlik Numarası**'na sahip
        kartı otomatik olarak bulur ve dosyayı CAdES-T formatında, birleşik veya ayrık (detached) imzalar.

        > ⚠️ **VARSAYILAN OLARAK KAPALIDIR ve 404 döner.**
        > Açmak için `app.security.allowAutoSign=true`.

        Bu endpoint PIN girmeksizin çalışır; kartın daha önce oturum açmış
        olması gerekir. PIN bir yetkilendirme adımıdır ve bu uç onu atlar:
        oturum açıkken aynı makinedeki herhangi bir süreç ya da tarayıcıdaki
        herhangi bir sayfa, kart sahibinin kartıyla istediği veriyi
        imzalatabilir. Depoda bu ucu çağıran hiçbir istemci yoktur.

        ### Yanıt
        `Content-Disposition: attachment` başlığıyla `.p7s` uzantılı imza dosyası.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmzalanmış CAdES dosyası (application/octet-stream)", content = @Content(mediaType = "application/octet-stream")),
            @ApiResponse(responseCode = "404", description = "Belirtilen TC no'ya sahip kart bulunamadı"),
            @ApiResponse(responseCode = "500", description = "Otomatik imzalama hatası")
    })
    @PostMapping(value = "/auto-sign/cadest/{tc}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<byte[]> autoSignCadesT(
            @Parameter(description = "Kartı bulmak için kullanılacak T.C. Kimlik Numarası", example = "12345678901", required = true) @PathVariable String tc,
            @Parameter(description = "İmzalanacak dosya", required = true) @RequestParam("file") MultipartFile file,
            @RequestParam(value = "detached", defaultValue = "false") String detached) {
        // Same gate as /auto-sign/cades, with its own path label so the log shows which endpoint
        // was called.
        ResponseEntity<byte[]> kapali = autoSignKapaliYanit("/auto-sign/cadest", tc);
        if (kapali != null) return kapali;
        try {
            // Same detached parsing as the CAdES-BES auto-sign endpoint; only signCadesTAutomatic
            // differs, producing the timestamped form.
            byte[] signed = signatureService.signCadesTAutomatic(tc, file.getBytes(), detached.equalsIgnoreCase("true"));

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getOriginalFilename() + ".p7s\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(signed);
        } catch (Exception e) {
            log.error("Otomatik imzalama hatası: {}", e.getMessage());
            // Errors map to a 500 carrying the exception message as bytes, exactly as in
            // autoSignCades.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage().getBytes());
        }
    }


    @Operation(summary = "CAdES-T – Zaman damgalı imzalama (Base64)")
    @PostMapping("/sign/cades/timestamp")
    public ResponseEntity<String> signCadesTimestamp(
            @org.springframework.web.bind.annotation.RequestBody String base64Data,
            @RequestParam String terminal,
            @RequestParam(defaultValue = "false") boolean detached
    ) throws Exception {
        // Reuses the allowAutoSign flag but checks it inline, because there is no national ID to
        // pass to autoSignKapaliYanit.
        if (!allowAutoSign) {
            log.warn("/sign/cades/timestamp çağrıldı ancak uç kapalı (app.security.allowAutoSign=false).");
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        // Decoded only after the flag check, so when the endpoint is off even malformed Base64
        // gets 404 rather than an exception.
        byte[] data = Base64.getDecoder().decode(base64Data.trim());
        // The caller names the terminal directly, and this method performs no login or logout of
        // its own around the signing.
        byte[] signed = signatureService.signCadesT(data, terminal, detached);
        return ResponseEntity.ok(Base64.getEncoder().encodeToString(signed));
    }


    /**
     * Doğrulama sonucunu HTTP durumuna eşler: GECERLI 200, GECERSIZ 422,
     * DOGRULANMADI 424.
     */
    private static HttpStatus durumKodu(VerificationResult result) {
        // A switch expression over the enum with no default, so adding a new result constant stops
        // compilation until it is mapped here. For example, an integrity failure reported as
        // GECERSIZ becomes 422.
        return switch (result.getSonuc()) {
            case GECERLI -> HttpStatus.OK;
            case GECERSIZ -> HttpStatus.UNPROCESSABLE_ENTITY;
            case DOGRULANMADI -> HttpStatus.FAILED_DEPENDENCY;
        };
    }

    @Operation(summary = "İmza doğrulama (tek dosya)",
            description = """
        Yüklenen dosyanın içindeki imzayı doğrular. Desteklenen formatlar:
        
        | Format  | Örnek Dosya          |
        |---------|----------------------|
        | PAdES   | `imzali.pdf`         |
        | XAdES   | `imzali.xml`         |
        | CAdES   | `imzali.p7m`         |
        
        Dosya formatı otomatik algılanır.
        
        ### Yanıt Alanları
        - `valid` – Genel doğrulama sonucu (boolean)
        - `signatureType` – Tespit edilen imza formatı
        - `signerInfo` – İmzacı sertifika bilgileri
        - `signingTime` – İmza zamanı (varsa)
        - `errorMessage` – Hata açıklaması (yalnızca `valid=false` durumunda)
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmza geçerli", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "422", description = "İmza geçersiz veya bütünlük hatası", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "500", description = "Sunucu hatası", content = @Content(schema = @Schema(implementation = VerificationResult.class)))
    })
    @PostMapping(value = "/verify", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<VerificationResult> verifyFile(
            @Parameter(description = "Doğrulanacak imzalı dosya (PDF, XML, p7m vb.)", required = true) @RequestParam("file") MultipartFile file
    ) {
        try {
            // Format detection is left entirely to verifySignature; the controller does not look
            // at file names or content types.
            VerificationResult result = signatureService.verifySignature(file.getBytes());
            HttpStatus status = durumKodu(result);

            // The VerificationResult body is returned for every status, so clients get details for
            // 422 and 424 as well as 200.
            return ResponseEntity.status(status).body(result);
        } catch (Exception e) {
            // Ham exception mesajı yanıta girmez; sunucu günlüğüne yalnız sınıf adı yazılır.
            log.error("/verify sunucu hatası: {}", e.getClass().getSimpleName());
            // The 500 body is a generic hardFail with type UNKNOWN, since no format was
            // established before the failure.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(VerificationResult.hardFail(
                            "Sunucu hatası: istek işlenemedi.", VerificationResult.SignatureType.UNKNOWN));
        }
    }


    @Operation(summary = "Ayrık (detached) CAdES imza doğrulama",
            description = """
        **Detached** CAdES imzalarını doğrulamak için hem imza dosyasını
        (`.p7s`) hem de orijinal dosyayı ayrı ayrı gönderiniz.
        
        İmza dosyası veri içermediğinden, doğrulama için orijinal veri
        zorunludur.
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmza geçerli", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "422", description = "İmza geçersiz", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "500", description = "Sunucu hatası", content = @Content(schema = @Schema(implementation = VerificationResult.class)))
    })
    @PostMapping(value = "/verify/detached", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<VerificationResult> verifyDetached(
            @Parameter(description = "CAdES imza dosyası (.p7s)", required = true) @RequestParam("signatureFile") MultipartFile sigFile,
            @Parameter(description = "İmzalanmış orijinal dosya", required = true) @RequestParam("originalFile") MultipartFile origFile
    ) {
        try {
            // Argument order matters: signature bytes first, original content second.
            VerificationResult result = signatureService.verifyCades(sigFile.getBytes(), origFile.getBytes());
            HttpStatus status = durumKodu(result);

            return ResponseEntity.status(status).body(result);
        } catch (Exception e) {
            // Ham exception mesajı yanıta girmez; sunucu günlüğüne yalnız sınıf adı yazılır.
            log.error("/verify/detached sunucu hatası: {}", e.getClass().getSimpleName());
            // Unlike /verify, the failure result is typed CADES because this endpoint only handles
            // detached CAdES.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(VerificationResult.hardFail(
                            "Sunucu hatası: istek işlenemedi.", VerificationResult.SignatureType.CADES));
        }
    }


    @Operation(summary = "Base64 formatındaki imzalı verinin doğrulanması",
            description = """
        Ham Base64 kodlanmış imzalı veriyi doğrular.
        Format otomatik olarak algılanır (XAdES, CAdES, PAdES).
        
        Dosya yüklemek yerine Base64 metin göndermek istediğinizde kullanın.
        
        ### İstek Gövdesi
        İmzalı verinin (örn. imzalanmış XML veya p7m) **Base64** hali.
        """,
            requestBody = @RequestBody(description = "Doğrulanacak imzalı verinin Base64 kodlanmış hali", required = true,
                    content = @Content(mediaType = "text/plain", examples = @ExampleObject(name = "İmzalı XML Base64",
                            value = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz4...",
                            summary = "XAdES-BES imzalı XML'in Base64'ü"))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "İmza geçerli", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "400", description = "Geçersiz Base64 girdisi"),
            @ApiResponse(responseCode = "422", description = "İmza geçersiz", content = @Content(schema = @Schema(implementation = VerificationResult.class))),
            @ApiResponse(responseCode = "500", description = "Sunucu hatası", content = @Content(schema = @Schema(implementation = VerificationResult.class)))
    })
    @PostMapping("/verify/base64")
    public ResponseEntity<VerificationResult> verifyBase64(
            @org.springframework.web.bind.annotation.RequestBody String base64Data
    ) {
        try {
            // Decoding sits inside the try so that a Base64 error maps to 400. Any
            // IllegalArgumentException thrown by verifySignature also lands in that 400 branch.
            byte[] data = Base64.getDecoder().decode(base64Data.trim());
            VerificationResult result = signatureService.verifySignature(data);
            HttpStatus status = durumKodu(result);

            return ResponseEntity.status(status).body(result);
        } catch (IllegalArgumentException e) {
            // The fixed message reports invalid Base64 without echoing the input.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(VerificationResult.hardFail("Geçersiz Base64 verisi.", VerificationResult.SignatureType.UNKNOWN));
        } catch (Exception e) {
            // Ham exception mesajı yanıta girmez; sunucu günlüğüne yalnız sınıf adı yazılır.
            log.error("Base64 doğrulama hatası: {}", e.getClass().getSimpleName());
            // Other failures get a generic 500 and only the exception class name is logged.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(VerificationResult.hardFail("Sunucu hatası: istek işlenemedi.", VerificationResult.SignatureType.UNKNOWN));
        }
    }

    @Operation(summary = "Uygulamayı kapat",
            description = """
        Uygulamayı API üzerinden düzgün biçimde kapatır.
        İstek kabul edildikten **500 ms** sonra JVM sonlandırılır.

        > **Bu uç HER ZAMAN oturum jetonu ister.** Yıkıcı bir uçtur (çalışan imza
        > oturumunu kapatır ve süreci sonlandırır) ve depoda onu çağıran bir istemci
        > yoktur; bu yüzden `app.security.requireToken` **kapalı** olsa bile jeton
        > zorunludur. Jeton `X-DSigner-Token` başlığı ya da `dsignerToken` sorgu
        > parametresi ile gönderilir; kaynağı, kullanıcı profilindeki çalışma zamanı
        > keşif dosyasıdır.

        > `app.security.allowShutdownEndpoint=false` iken uç tamamen kapalıdır ve
        > **404** döner (varlığını da ele vermez).
        """)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Kapatma işlemi başlatıldı", content = @Content(mediaType = "text/plain", examples = @ExampleObject("Uygulama kapatılıyor..."))),
            @ApiResponse(responseCode = "401", description = "Geçerli oturum jetonu gönderilmedi", content = @Content(mediaType = "text/plain")),
            @ApiResponse(responseCode = "404", description = "Uç yapılandırma ile kapatılmış (app.security.allowShutdownEndpoint=false)")
    })
    @DeleteMapping("/system/close")
    public ResponseEntity<String> closeApplication(HttpServletRequest request) {
        // The flag is checked before anything else, so a disabled endpoint answers 404 whatever
        // token is sent.
        if (!allowShutdownEndpoint) {
            log.warn("/system/close çağrıldı ancak uç kapalı (app.security.allowShutdownEndpoint=false).");
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        // Jeton bu ucun ön koşuludur; yalnız `requireToken` açıksa değil HER ZAMAN.
        if (!RuntimeInfo.isInitialized()) {
            // Without runtime data there is no expected token to compare against, so the request
            // is refused with 401 instead of being allowed.
            log.error("/system/close çağrıldı ancak çalışma zamanı bilgisi yok; istek reddedildi.");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body("Sunucu henüz hazır değil, lütfen birkaç saniye sonra yeniden deneyin.");
        }
        // Extraction is delegated to the filter's static helper, so this endpoint accepts the
        // token from the same places the filter reads it: the X-DSigner-Token header or the
        // dsignerToken query parameter, as the description states. It applies even when the filter
        // itself is not enforcing tokens.
        String provided = SessionTokenFilter.extractToken(request);
        // A missing token and a wrong token both get the same 401 body; only the log line tells
        // "not sent" from "did not match".
        if (!SessionToken.matches(RuntimeInfo.getToken(), provided)) {
            log.warn("/system/close reddedildi: geçerli oturum jetonu yok (jeton {}).",
                    provided == null ? "gönderilmemiş" : "eşleşmedi");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body("Bu isteğe izin verilmedi: uygulamayı kapatmak için geçerli bir oturum jetonu gereklidir. "
                            + "İstemci, 'X-DSigner-Token' başlığını bu oturumun çalışma zamanı dosyasındaki jeton ile göndermelidir.");
        }

        // Shutdown runs on a separate thread so this method can return the 200 text before the JVM
        // exits. The thread calls logoutAll first, then sleeps 1000 ms, then calls System.exit(0).
        // If the sleep is interrupted, the catch swallows it and the process keeps running with
        // its sessions already closed.
        new Thread(() -> {
            try {
                // Tüm oturumları kapat (Temizlik)
                signatureService.logoutAll();

                // API'nin yanıtı döndürmesi için kısa bir bekleme
                Thread.sleep(1000);
                // JVM'yi sonlandır (Spring Boot'u sonlandırır)
                log.info("Uygulama API üzerinden kapatılıyor.");
                System.exit(0);
            } catch (InterruptedException ignored) {
                // Kesilirse uygulama kapatılmaz.
            }
        }).start();

        // This response is sent while the background thread is still sleeping.
        return ResponseEntity.ok("Uygulama kapatılıyor...");
    }

    // ======================== EĞİTİM ENTEGRASYONU ========================

    /**
     * Veriyi CAdES-BES detached olarak imzalar ve sonucu
     * Base64(Base64(CAdES)) formatında döner.
     */
    @Operation(summary = "Eğitim / CADESIGN Entegrasyonu",
            description = "Veriyi CAdES-BES detached olarak imzalar ve sonucu legacy sistemler için çift Base64 formatında döner.")
    @PostMapping("/egitim/cades")
    public ResponseEntity<String> egitimSign(@org.springframework.web.bind.annotation.RequestBody EgitimSignRequest req) throws Exception {
        // 1. Base64 veriyi çöz
        byte[] rawData = Base64.getDecoder().decode(req.data().trim());
        
        // 2. TC'den kart terminalini bul, oturum aç ve imzala
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        // Declared outside the try so the signature survives the finally block that closes the
        // session. Encoding happens only after logout.
        byte[] signed;
        try {
            // There is no blank-PIN check on this endpoint. A null PIN in the request reaches
            // login as a null array instead of throwing a NullPointerException here.
            signatureService.login(terminal, req.pin() == null ? null : req.pin().toCharArray());
            // The boolean true selects detached mode, as the Javadoc above states, so the output
            // holds only the signature.
            signed = signatureService.signCadesBes(rawData, terminal, true);
        } finally {
            signatureService.logout(terminal);
        }
        
        // 3. Base64(Base64(...)) formatında döndür
        String resultB64 = Base64.getEncoder().encodeToString(
            Base64.getEncoder().encodeToString(signed).getBytes(StandardCharsets.UTF_8)
        );
        
        // The body is Base64 applied twice: the signature bytes are Base64-encoded, and that
        // text's UTF-8 bytes are encoded again. For example, the bytes 01 02 become "AQI=" and
        // then "QVFJPQ==". Consumers must decode twice to recover the DER bytes.
        return ResponseEntity.ok(resultB64);
    }

    /**
     * SGK Medula uyumlu Elektronik Reçete Kayıt Ucu.
     * Gelen XML verisini XAdES-BES (Enveloping) ile imzalar ve doğrudan SGK servisine iletir.
     */
    @Operation(summary = "SGK İmzalı E-Reçete Kayıt",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula web servisine (imzaliEreceteGiris) gönderir.
            İmzalanacak Veri Formatı (Örnek) (base64 olarak iletilmeli);
            ```xml
                     <ereceteBilgisi>
                      	<doktorBransKodu>9999</doktorBransKodu>
                      	<doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                      	<doktorSertifikaKodu/>
                      	<protokolNo>1.01.1985 00:00:00</protokolNo>
                      	<provizyonTipi>432905</provizyonTipi>
                      	<receteAltTuru>1</receteAltTuru>
                      	<receteTarihi>29.04.2026</receteTarihi>
                      	<receteTuru>1</receteTuru>
                      	<takipNo>0</takipNo>
                      	<tcKimlikNo>10000000148</tcKimlikNo>
                      	<tesisKodu>11349903</tesisKodu>
                      	<doktorAdi>JOHN</doktorAdi>
                      	<doktorSoyadi>DOE</doktorSoyadi>
                      	<ereceteNo>0</ereceteNo>
                      	<ereceteIlacBilgisi>
                      		<adet>1</adet>
                      		<barkod>8680199193503</barkod>
                      		<kullanimDoz1>2</kullanimDoz1>
                      		<kullanimDoz2>1.00</kullanimDoz2>
                      		<kullanimPeriyot>1</kullanimPeriyot>
                      		<kullanimPeriyotBirimi>4</kullanimPeriyotBirimi>
                      		<kullanimSekli>1</kullanimSekli>
                      	</ereceteIlacBilgisi>
                      	<ereceteIlacBilgisi>
                      		<adet>1</adet>
                      		<barkod>8699543010045</barkod>
                      		<kullanimDoz1>1</kullanimDoz1>
                      		<kullanimDoz2>1.00</kullanimDoz2>
                      		<kullanimPeriyot>1</kullanimPeriyot>
                      		<kullanimPeriyotBirimi>3</kullanimPeriyotBirimi>
                      		<kullanimSekli>1</kullanimSekli>
                      	</ereceteIlacBilgisi>
                      	<ereceteIlacBilgisi>
                      		<adet>1</adet>
                      		<barkod>8699591090099</barkod>
                      		<kullanimDoz1>3</kullanimDoz1>
                      		<kullanimDoz2>1.00</kullanimDoz2>
                      		<kullanimPeriyot>1</kullanimPeriyot>
                      		<kullanimPeriyotBirimi>3</kullanimPeriyotBirimi>
                      		<kullanimSekli>1</kullanimSekli>
                      	</ereceteIlacBilgisi>
                      	<ereceteIlacBilgisi>
                      		<adet>1</adet>
                      		<barkod>8699536090115</barkod>
                      		<kullanimDoz1>2</kullanimDoz1>
                      		<kullanimDoz2>1.00</kullanimDoz2>
                      		<kullanimPeriyot>1</kullanimPeriyot>
                      		<kullanimPeriyotBirimi>3</kullanimPeriyotBirimi>
                      		<kullanimSekli>1</kullanimSekli>
                      	</ereceteIlacBilgisi>
                      	<ereceteIlacBilgisi>
                      		<adet>1</adet>
                      		<barkod>8699624090041</barkod>
                      		<kullanimDoz1>1</kullanimDoz1>
                      		<kullanimDoz2>1.00</kullanimDoz2>
                      		<kullanimPeriyot>1</kullanimPeriyot>
                      		<kullanimPeriyotBirimi>3</kullanimPeriyotBirimi>
                      		<kullanimSekli>1</kullanimSekli>
                      	</ereceteIlacBilgisi>
                      	<ereceteTaniBilgisi>
                      		<taniKodu>E55.9</taniKodu>
                      	</ereceteTaniBilgisi>
                      	<ereceteTaniBilgisi>
                      		<taniKodu>J06.9</taniKodu>
                      	</ereceteTaniBilgisi>
                      	<ereceteTaniBilgisi>
                      		<taniKodu>M25.5</taniKodu>
                      	</ereceteTaniBilgisi>
                      	<ereceteTaniBilgisi>
                      		<taniKodu>R11</taniKodu>
                      	</ereceteTaniBilgisi>
                      	<kisiDVO>
                      		<adi>JANE</adi>
                      		<soyadi>DOE</soyadi>
                      		<cinsiyeti>E</cinsiyeti>
                      		<dogumTarihi>1.01.1985</dogumTarihi>
                      		<tcKimlikNo>12345678901</tcKimlikNo>
                      	</kisiDVO>
                     </ereceteBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Gerçek Reçete Kayıt Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVCaWxnaXNpPgogICAgICAgICAgI.....",
                                      "tc": "10000000146",
                                      "pin": "1234",
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/kayit")
    public ResponseEntity<String> sgkEreceteKayit(@org.springframework.web.bind.annotation.RequestBody SgkEreceteRequest req) throws Exception {
        // 1. PIN Kontrolü
        if (StringUtils.isBlank(req.pin())) {
            // Checked before decoding, so a request with a blank PIN never touches the XML or the
            // card.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("PIN kodu eksik. Stateless imzalama için her istekte PIN gönderilmelidir.");
        }

        // 2. Veri Ayrıştırma ve Test Ayarları
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // The XML is handled as UTF-8 text because the rewriting below works with regular
        // expressions on the string, not a parsed document.
        String xmlText = new String(rawXml, StandardCharsets.UTF_8);

        // When testOrtami is true, tesisKodu and doktorTcKimlikNo are rewritten with the fixed
        // values. The tesisKodu pattern needs a leading digit and then matches greedily to the
        // last closing tag on the same line. The doctor pattern allows only digits, including
        // none.
        if (req.testOrtami()) {
            // Test ortamında tesis kodu ve doktor TC, test değerleriyle değiştirilir.
            xmlText = xmlText.replaceAll("<tesisKodu>[0-9].*</tesisKodu>", "<tesisKodu>11069903</tesisKodu>");
            // Because matching is text-based, the tag must appear exactly as written, with no
            // attributes or namespace prefix, for the substitution to apply.
            xmlText = xmlText.replaceAll("<doktorTcKimlikNo>[0-9]*</doktorTcKimlikNo>", "<doktorTcKimlikNo>99999999990</doktorTcKimlikNo>");
        }
        // Applied in both modes. Any doktorSertifikaKodu element containing only digits, or
        // nothing, becomes 0. A self-closing <doktorSertifikaKodu/>, as in the sample body, does
        // not match the pattern and is left unchanged.
        xmlText = xmlText.replaceAll("<doktorSertifikaKodu>[0-9]*</doktorSertifikaKodu>", "<doktorSertifikaKodu>0</doktorSertifikaKodu>");

        // 3. İmzala
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        // Declared before the try so the signed bytes outlive the finally logout and reach the SGK
        // call.
        byte[] signedXml;
        try {
            logService.bilgi("SGK Reçete Kaydı için Stateless Oturum Başlatılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // The rewritten text is what gets signed, so in test mode the signature covers the
            // substituted facility code and doctor ID, not the client's originals.
            signedXml = xadesService.signXades(xmlText.getBytes(StandardCharsets.UTF_8), terminal, false, false);
            logService.bilgi("XAdES imzalama başarılı, kart oturumu kapatılıyor...");
        } catch (Exception e) {
            log.error("SGK Reçete İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // The session closes before the network call to SGK, so the card is free even if the
            // remote service is slow or fails.
            signatureService.logout(terminal);
        }

        // 4. SGK Servisini Çağır
        try {
            logService.bilgi("İmzalı reçete SGK Medula servisine gönderiliyor...");
            // The "KAYIT" tag selects the prescription-entry branch in callSgkProxy. A failure
            // here happens after a successful signing, which the error log states explicitly.
            String soapResult = callSgkProxy(req, signedXml, "KAYIT");
            
            // The client receives the marshalled response XML encoded as Base64 over its UTF-8
            // bytes.
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Servis Çağrısı Hatası (İmza Başarılıydı): {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK E-Reçete Kayıt (TEST - Sahte SGK Yanıtı)",
            description = """
            `/sgk/erecete/kayit` ile aynı isteği alır ve aynı biçimde yanıt döner (Base64 kodlu `ImzaliEreceteGirisCevapDVO` XML),
            ancak SGK Medula'ya **hiç gidilmez**: sonuç kodu `0000`, e-reçete numarası rastgele üretilmiş 7 karakterlik sahte bir koddur.
            Gönderilen reçete bilgileri (`ereceteDVO`) SGK'nın yaptığı gibi yanıtta geri döner.
            Gönderilen bilgiler değiştirilmez; yalnız SGK'nın ürettiği e-reçete no, seri no ve (gönderilmediyse) takip no her çağrıda rastgele üretilir.

            PIN gönderilirse reçete kartla XAdES-BES imzalanır (kart/PIN akışı da denenmiş olur); PIN boşsa imza adımı atlanır.
            `sgkUser` / `sgkPass` kullanılmaz.
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Sahte Reçete Kayıt Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVCaWxnaXNpPgogICAgICAgICAgI.....",
                                      "tc": "10000000146",
                                      "pin": "",
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/kayit-test")
    public ResponseEntity<String> sgkEreceteKayitTest(@org.springframework.web.bind.annotation.RequestBody SgkEreceteRequest req) throws Exception {
        // 1. Veri Ayrıştırma ve Test Ayarları (kayit ucuyla aynı)
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Same decoding as /sgk/erecete/kayit. No PIN check comes first, because signing is
        // optional on this endpoint.
        String xmlText = new String(rawXml, StandardCharsets.UTF_8);

        // Same test-mode rewriting as the real endpoint, so the fake response reflects the same
        // substituted values.
        if (req.testOrtami()) {
            xmlText = xmlText.replaceAll("<tesisKodu>[0-9].*</tesisKodu>", "<tesisKodu>11069903</tesisKodu>");
            xmlText = xmlText.replaceAll("<doktorTcKimlikNo>[0-9]*</doktorTcKimlikNo>", "<doktorTcKimlikNo>99999999990</doktorTcKimlikNo>");
        }
        // The certificate-code rewrite is applied unconditionally here too, keeping the echoed XML
        // identical to what the real endpoint would sign.
        xmlText = xmlText.replaceAll("<doktorSertifikaKodu>[0-9]*</doktorSertifikaKodu>", "<doktorSertifikaKodu>0</doktorSertifikaKodu>");

        // 2. PIN verilmişse kartla imzala (kart/PIN akışı da test kapsamına girsin), verilmemişse atla
        if (StringUtils.isNotBlank(req.pin())) {
            // The card is used only when a non-blank PIN is present. The lookup stays outside the
            // try so logout pairs only with a found terminal.
            String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
            try {
                logService.bilgi("TEST SGK Reçete Kaydı için Stateless Oturum Başlatılıyor: " + terminal);
                signatureService.login(terminal, req.pin().toCharArray());
                // The signature is produced and then discarded. This step only exercises the card
                // and PIN path; the fake response does not include it.
                xadesService.signXades(xmlText.getBytes(StandardCharsets.UTF_8), terminal, false, false);
                logService.bilgi("XAdES imzalama başarılı, kart oturumu kapatılıyor...");
            } catch (Exception e) {
                log.error("TEST SGK Reçete İmzalama Hatası: {}", e.getMessage());
                throw e;
            } finally {
                signatureService.logout(terminal);
            }
        }

        // 3. SGK'ya gitme: sahte SGK yanıtını üret
        logService.bilgi("TEST: Reçete SGK'ya gönderilmedi, sahte SGK yanıtı üretiliyor...");
        // The response is built from the rewritten XML text. No SOAP client is created and no SGK
        // credentials are read.
        var cevap = sahteEreceteGirisCevabi(xmlText, req);
        // Logged through the same helper as real responses, so the result code shows on the user
        // channel and the message only at debug level.
        logSgkSonuc("Medula SGK EReçete Servisi Sonucu (TEST)", cevap.getSonucKodu(), cevap.getSonucMesaji());
        // getEreceteNo() cannot be null here, because sahteEreceteGirisCevabi always sets a
        // generated number.
        log.debug("Sahte Reçete Kodu: {}", cevap.getEreceteDVO().getEreceteNo().getValue());
        // Marshalled with toXmlInternal exactly like a real reply, so clients parse both responses
        // the same way.
        return ResponseEntity.ok(Base64.getEncoder().encodeToString(toXmlInternal(cevap).getBytes(StandardCharsets.UTF_8)));
    }


    @Operation(summary = "SGK İmzalı E-Reçete Silme",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteSil' servisine gönderir.
                    
            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteSilBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <ereceteNo>24ABCDE</ereceteNo>
            </ereceteSilBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "E-Reçete Silme Örneği",
                            summary = "Reçete Numarası ile Silme İsteği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVTaWxCaWxnaXNpPgogICAgPHRlc2lzS29kdT4xMTM0OTkwMzwvdGVzaXNLb2R1PgogICAgPGRva3RvclRjS2ltbGlrTm8+MTAwMDAwMDAxNDY8L2Rva3RvclRjS2ltbGlrTm8+CiAgICA8ZXJlY2V0ZU5vPjI0QUJDREU8L2VyZWNldGVObz4KPC9lcmVjZXRlU2lsQmlsZ2lzaT4=",
                                      "tc": "10000000146",
                                      "pin": 1234, (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/sil")
    public ResponseEntity<String> sgkEreceteSil(@org.springframework.web.bind.annotation.RequestBody SgkEreceteRequest req) throws Exception {
        // The PIN is mandatory even though the example body calls it optional; a blank value gets
        // 400.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("PIN kodu eksik. Güvenli ve stateless işlem için her silme isteğinde PIN gönderilmelidir.");
        }

        // Unlike the entry endpoint, the decoded XML is signed as received, with no test-mode
        // rewriting of its contents.
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());

        // Resolved outside the try so the finally block logs out only a terminal that was actually
        // found.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;
        try {
            logService.bilgi("E-Reçete SİLME işlemi için kart oturumu açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // No timestamp and no LTV, matching every other SGK call in this class.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Silme XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("E-Reçete Silme İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // Closes the card session before contacting SGK, for every outcome of the signing
            // step.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }

        try {
            logService.bilgi("İmzalı silme isteği SGK'ya iletiliyor...");
            // The "SIL" tag selects the deletion branch. In test mode callSgkProxy swaps the
            // doctor ID, facility code and credentials for fixed values.
            String soapResult = callSgkProxy(req, signedXml, "SIL");
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Silme Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Tanı Ekleme",
            description = """
            Mevcut reçeteye ICD-10 tanısı ekler. XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteTaniEkle' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteTaniBilgisi>
                <ereceteNo>24ABCDE</ereceteNo>
                <taniListesi>
                    <taniKodu>J06.9</taniKodu>
                </taniListesi>
            </ereceteTaniBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Tanı Ekleme Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVUYW5pQmlsZ2lzaT4KICAgIDxlcmVjZXRlTm8+MjRBQkNERTwvZXJlY2V0ZU5vPgogICAgPHRhbmlMaXN0ZXNpPgogICAgICAgIDx0YW5pS29kdT5KMDYuOTwvdGFuaUtvZHU+CiAgICA8L3RhbmlMaXN0ZXNpPgo8L2VyZWNldGVUYW5pQmlsZ2lzaT4=",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/tani-ekle")
    public ResponseEntity<String> sgkEreceteTaniEkle(@org.springframework.web.bind.annotation.RequestBody com.jalvator.signer.dto.SgkTaniEkleRequest req) throws Exception {
        // Checked on the SgkTaniEkleRequest, a different DTO from SgkEreceteRequest, which is why
        // a proxy request is built further down.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("PIN kodu zorunludur.");
        }

        // The diagnosis XML is signed exactly as decoded, without rewriting.
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());

        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;
        try {
            logService.bilgi("E-Reçete TANI EKLEME için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // Same XAdES call as the other SGK operations: the raw bytes, the resolved terminal,
            // and no timestamp or LTV.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Tanı XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Tanı Ekleme İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // Logout happens before the SOAP call, whatever the signing outcome.
            signatureService.logout(terminal);
        }

        try {
            logService.bilgi("İmzalı tanı ekleme isteği SGK'ya gönderiliyor...");
            // Not: SgkEreceteRequest modelini mevcut metodumuzu kullanmak için kullanıyoruz (şifre vb. bilgiler için)
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // The proxy request carries a null PIN, since callSgkProxy never reads it. Only the
            // doctor ID, facility code, SGK credentials and test flag matter there. The xmlData
            // field is copied but callSgkProxy uses the signed bytes instead.
            String soapResult = callSgkProxy(proxyReq, signedXml, "TANI_EKLE");
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Tanı Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Açıklama Ekleme",
            description = """
            Mevcut reçeteye açıklama bilgisi ekler. XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteAciklamaEkle' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteAciklamaBilgisi>
                <ereceteNo>24ABCDE</ereceteNo>
                <aciklamaListesi>
                    <aciklama>Hasta takibi için eklenmiştir.</aciklama>
                    <aciklamaTuru>1</aciklamaTuru>
                </aciklamaListesi>
            </ereceteAciklamaBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Açıklama Ekleme Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVBY2lrbGFtYUJpbGdpc2k+CiAgICA8ZXJlY2V0ZU5vPjI0QUJDREU8L2VyZWNldGVObz4KICAgIDxhY2lrbGFtYUxpc3Rlc2k+CiAgICAgICAgPGFjaWtsYW1hPkhhc3RhIHRha2liaSBpY2luIGVrbGVubWlzdGlyLjwvYWNpa2xhbWE+CiAgICAgICAgPGFjaWtsYW1hVHVydT4xPC9hY2lrbGFtYVR1cnU+CiAgICA8L2FjaWtsYW1hTGlzdGVzaT4KPC9lcmVjZXRlQWNpa2xhbWFCaWxnaXNpPg==",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir),
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/aciklama-ekle")
    public ResponseEntity<String> sgkEreceteAciklamaEkle(@org.springframework.web.bind.annotation.RequestBody SgkEreceteRequest req) throws Exception {
        // This endpoint takes SgkEreceteRequest directly, so the same object can go straight to
        // callSgkProxy with no conversion.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("PIN kodu zorunludur.");
        }

        // The explanation XML is signed without any content rewriting.
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());

        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;
        try {
            logService.bilgi("E-Reçete AÇIKLAMA EKLEME için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // Signed without timestamp or LTV, as in the other SGK endpoints.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Açıklama XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Açıklama Ekleme İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // The card is released before SGK is contacted.
            signatureService.logout(terminal);
        }

        try {
            logService.bilgi("İmzalı açıklama isteği SGK'ya gönderiliyor...");
            // The "ACIKLAMA_EKLE" tag routes to the explanation branch of callSgkProxy.
            String soapResult = callSgkProxy(req, signedXml, "ACIKLAMA_EKLE");
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Açıklama Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Sorgula",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteSorgula' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteSorguBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <ereceteNo>24ABCDE</ereceteNo>
            </ereceteSorguBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Reçete Sorgulama Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVTb3JndUJpbGdpc2k+CiAgICA8dGVzaXNLb2R1PjExMzQ5OTAzPC90ZXNpc0tvZHU+CiAgICA8ZG9rdG9yVGNLaW1saWtObz4xMDAwMDAwMDE0NjwvZG9rdG9yVGNLaW1saWtObz4KICAgIDxlcmVjZXRlTm8+MjRBQkNERTwvZXJlY2V0ZU5vPgo8L2VyZWNldGVTb3JndUJpbGdpc2k+",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/sorgula")
    public ResponseEntity<String> sgkEreceteSorgula(@org.springframework.web.bind.annotation.RequestBody SgkEreceteSorguRequest req) throws Exception {
        // Copied into a local only for readability; the blank check and login use the same value.
        String pin = req.pin();
        if (StringUtils.isBlank(pin)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("PIN kodu sorgulama işlemi için zorunludur.");
        }

        // 1. XML Verisini Çöz ve İmzala
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        String terminal = signatureService.findTerminalByTC(req.tc(), pin);
        byte[] signedXml;

        try {
            logService.bilgi("E-Reçete SORGULAMA işlemi için oturum açılıyor: " + terminal);
            signatureService.login(terminal, pin.toCharArray());
            // Signs the query XML unchanged, without timestamp or LTV.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Sorgu XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("E-Reçete Sorgulama İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // Always logs out once the terminal is known.
            signatureService.logout(terminal);
        }

        // 2. SGK Servisini Çağır
        try {
            logService.bilgi("İmzalı sorgu isteği SGK Medula'ya iletiliyor...");
            // SgkEreceteSorguRequest is mapped into the SgkEreceteRequest shape callSgkProxy
            // expects. The PIN slot is null because the proxy does not use it.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // The "SORGULA" tag selects the single-prescription query branch.
            String soapResult = callSgkProxy(proxyReq, signedXml, "SORGULA");
            
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Sorgulama Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Liste Sorgula",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteListeSorgula' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteListeSorguBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <hastaTcKimlikNo>12345678901</hastaTcKimlikNo>
            </ereceteListeSorguBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Reçete Liste Sorgulama Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVMaXN0ZVNvcmd1QmlsZ2lzaT4KICAgIDx0ZXNpc0tvZHU+MTEzNDk5MDM8L3Rlc2lzS29kdT4KICAgIDxkb2t0b3JUY0tpbWxpa05vPjEwMDAwMDAwMTQ2PC9kb2t0b3JUY0tpbWxpa05vPgogICAgPGhhc3RhVGNLaW1saWtObz4xMjM0NTY3ODkwMTwvaGFzdGFUY0tpbWxpa05vPgo8L2VyZWNldGVMaXN0ZVNvcmd1QmlsZ2lzaT4=",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/liste-sorgula")
    public ResponseEntity<String> sgkEreceteListeSorgula(@org.springframework.web.bind.annotation.RequestBody SgkEreceteListeSorguRequest req) throws Exception {
        // Blank PIN is rejected with 400 before decoding.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("Liste sorgulama işlemi için PIN kodu gereklidir.");
        }

        // 1. XML Verisini Çöz ve İmzala
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Lookup outside the try, matching the pairing rule used throughout.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;

        try {
            logService.bilgi("E-Reçete LİSTE SORGULAMA için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // The list-query XML is signed as given.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Liste sorgu XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Liste Sorgulama İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // Logout in finally, followed by a user-channel note that the session is closed.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }

        // 2. İmzalı Paketi SGK Medula'ya Ilet
        try {
            logService.bilgi("İmzalı liste sorgu isteği SGK Medula'ya iletiliyor...");
            // Same mapping into SgkEreceteRequest with a null PIN.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // "LISTE_SORGULA" routes to the list-query branch.
            String soapResult = callSgkProxy(proxyReq, signedXml, "LISTE_SORGULA");
            // 3. Sonucu Döndür
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));

        } catch (Exception e) {
            log.error("SGK Liste Sorgu Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Onay",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteOnay' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteOnayBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <ereceteNo>24ABCDE</ereceteNo>
                <receteOnayTuru>2</receteOnayTuru>
            </ereceteOnayBilgisi>
            ```
            Onay Türleri: 1=Yatan Hasta, 2=EHU, 3=Diğer Hekim, 4=Günübirlik Hasta Onayı, 5=Hastane Eczanesinde Yok Onayı
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Reçete Onay Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVPbmF5QmlsZ2lzaT4KICAgIDx0ZXNpc0tvZHU+MTEzNDk5MDM8L3Rlc2lzS29kdT4KICAgIDxkb2t0b3JUY0tpbWxpa05vPjEwMDAwMDAwMTQ2PC9kb2t0b3JUY0tpbWxpa05vPgogICAgPGVyZWNldGVObz4yNEFCQ0RFPC9lcmVjZXRlTm8+CiAgICA8cmVjZXRlT25heVR1cnU+MjwvcmVjZXRlT25heVR1cnU+CjwvZXJlY2V0ZU9uYXlCaWxnaXNpPg==",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/onay")
    public ResponseEntity<String> sgkEreceteOnay(@org.springframework.web.bind.annotation.RequestBody SgkEreceteOnayRequest req) throws Exception {
        // Approval requires a PIN; blank gets 400.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("Reçete onaylama işlemi için PIN kodu gereklidir.");
        }

        // 1. XML Verisini Çöz ve İmzala
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Found before the try so a lookup failure skips logout.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;

        try {
            logService.bilgi("E-Reçete ONAY işlemi için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // Signs the approval XML unchanged.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Onay XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Onay İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // The card session closes before the network step.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }

        // 2. İmzalı Paketi SGK Medula'ya Ilet
        try {
            logService.bilgi("İmzalı onay isteği SGK Medula'ya iletiliyor...");
            // Mapped into the proxy shape with a null PIN, carrying the credentials and the test
            // flag.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // "ONAY" selects the approval branch of callSgkProxy.
            String soapResult = callSgkProxy(proxyReq, signedXml, "ONAY");
            
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Onay Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete Onay İptal",
            description = """
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteOnayIptal' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteOnayIptalBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <ereceteNo>24ABCDE</ereceteNo>
                <receteOnayTuru>2</receteOnayTuru>
            </ereceteOnayIptalBilgisi>
            ```
            Onay Türleri: 1=Yatan Hasta, 2=EHU, 3=Diğer Hekim, 4=Günübirlik Hasta Onayı, 5=Hastane Eczanesinde Yok Onayı
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Onay İptal Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVPbmF5SXB0YWxCaWxnaXNpPgogICAgPHRlc2lzS29kdT4xMTM0OTkwMzwvdGVzaXNLb2R1PgogICAgPGRva3RvclRjS2ltbGlrTm8+MTAwMDAwMDAxNDY8L2Rva3RvclRjS2ltbGlrTm8+CiAgICA8ZXJlY2V0ZU5vPjI0QUJDREU8L2VyZWNldGVObz4KICAgIDxyZWNldGVPbmF5VHVydT4yPC9yZWNldGVPbmF5VHVydT4KPC9lcmVjZXRlT25heUlwdGFsQmlsZ2lzaT4=",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/onay-iptal")
    public ResponseEntity<String> sgkEreceteOnayIptal(@org.springframework.web.bind.annotation.RequestBody SgkEreceteOnayIptalRequest req) throws Exception {
        // Cancelling an approval also requires a PIN.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("Onay iptal işlemi için PIN kodu gereklidir.");
        }

        // 1. XML Verisini Çöz ve İmzala
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Same lookup-then-try structure as the other SGK endpoints.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;

        try {
            logService.bilgi("E-Reçete ONAY İPTAL işlemi için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // The cancellation XML is signed without rewriting.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Onay iptal XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Onay İptal İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // Logout runs for every outcome of the signing step.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }

        // 2. İmzalı Paketi SGK Medula'ya Ilet
        try {
            logService.bilgi("İmzalı onay iptal isteği SGK Medula'ya iletiliyor...");
            // Mapped into SgkEreceteRequest with a null PIN.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // "ONAY_IPTAL" routes to the approval-cancellation branch.
            String soapResult = callSgkProxy(proxyReq, signedXml, "ONAY_IPTAL");
            
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Onay İptal Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı E-Reçete İlaç Açıklama Ekleme",
            description = """
            Reçetedeki belirli bir ilaca açıklama bilgisi ekler. XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliEreceteIlacAciklamaEkle' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <ereceteIlacAciklamaBilgisi>
                <ereceteNo>24ABCDE</ereceteNo>
                <barkod>8699500000001</barkod>
                <aciklamaListesi>
                    <aciklama>Günde 2 kez tok karnına.</aciklama>
                    <aciklamaTuru>1</aciklamaTuru>
                </aciklamaListesi>
            </ereceteIlacAciklamaBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "İlaç Açıklama Örneği",
                            value = """
                                    {
                                      "xmlData": "PGVyZWNldGVJbGFjQWNpa2xhbWFCaWxnaXNpPgogICAgPGVyZWNldGVObz4yNEFCQ0RFPC9lcmVjZXRlTm8+CiAgICA8YmFya29kPjg2OTk1MDAwMDAwMDE8L2JhcmtvZD4KICAgIDxhY2lrbGFtYUxpc3Rlc2k+CiAgICAgICAgPGFjaWtsYW1hPkfDvG5kZSAyIGtleiB0b2sga2Fyb marina4uPC9hY2lrbGFtYT4KICAgICAgICA8YWNpa2xhbWFUdXJ1PjE8L2FjaWtsYW1hVHVydT4KICAgIDwvYWNpa2xhbWFMaXN0ZXNpPgo8L2VyZWNldGVJbGFjQWNpa2xhbWFCaWxnaXNpPg==",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/ilac-aciklama-ekle")
    public ResponseEntity<String> sgkEreceteIlacAciklamaEkle(@org.springframework.web.bind.annotation.RequestBody SgkEreceteIlacAciklamaRequest req) throws Exception {
        // A blank PIN is rejected before any decoding or card work.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("İlaç açıklaması eklemek için PIN kodu zorunludur.");
        }
        // The drug-explanation XML is decoded and then signed unchanged.
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Lookup precedes the try so only a resolved terminal is logged out.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;
        try {
            logService.bilgi("İLAÇ AÇIKLAMA EKLEME için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // No timestamp and no LTV, as for every SGK operation.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("İlaç açıklama XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("İlaç Açıklama İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // The session closes before the SGK call.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }
        try {
            logService.bilgi("İmzalı ilaç açıklama isteği SGK Medula'ya iletiliyor...");
            // Mapped to the proxy shape with a null PIN.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // "ILAC_ACIKLAMA_EKLE" selects the drug-explanation branch.
            String soapResult = callSgkProxy(proxyReq, signedXml, "ILAC_ACIKLAMA_EKLE");
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK İlaç Açıklama Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @Operation(summary = "SGK İmzalı Kişi Kullanımı Bitmemiş İlaç Sorgula",
            description = """
            Hekimlerin, e-Reçete düzenlemeden önce hastaya ait henüz kullanım süresi dolmamış ilaçları görüntülemesini sağlar.
            XML verisini XAdES-BES ile imzalar ve SGK Medula 'imzaliKisiKullanimiBitmemisIlacSorgula' servisine gönderir.

            İmzalanacak Veri Formatı (Base64 olarak iletilmeli):
            ```xml
            <kisiKullanimiBitmemisIlacSorguBilgisi>
                <tesisKodu>11349903</tesisKodu>
                <doktorTcKimlikNo>10000000146</doktorTcKimlikNo>
                <hastaTcKimlikNo>12345678901</hastaTcKimlikNo>
            </kisiKullanimiBitmemisIlacSorguBilgisi>
            ```
            """)
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            content = @Content(
                    mediaType = "application/json",
                    examples = @ExampleObject(
                            name = "Bitmemiş İlaç Sorgu Örneği",
                            value = """
                                    {
                                      "xmlData": "PGtpc2lLdWxsYW5pbWlCaXRtZW1pc0lsYWNTb3JndUJpbGdpc2k+CiAgICA8dGVzaXNLb2R1PjExMzQ5OTAzPC90ZXNpc0tvZHU+CiAgICA8ZG9rdG9yVGNLaW1saWtObz4xMDAwMDAwMDE0NjwvZG9rdG9yVGNLaW1saWtObz4KICAgIDxoYXN0YVRjS2ltbGlrTm8+MTIzNDU2Nzg5MDE8L2hhc3RhVGNLaW1saWtObz4KPC9raXNpS3VsbGFuaW1pQml0bWVtaXNJbGFjU29yZ3VCaWxnaXNpPg==",
                                      "tc": "10000000146",
                                      "pin": 1234 (Opsiyoneldir ve otomatik oturum açmayı sağlar, ancak yanlış şifre göndermemeniz önemlidir)
                                      "drTckno": "10000000146",
                                      "tesisKodu": "11349903",
                                      "sgkUser": "10000000146",
                                      "sgkPass": "kutsalMedulaSifresi",
                                      "testOrtami": false
                                    }
                                    """
                    )
            )
    )
    @PostMapping("/sgk/erecete/bitmemis-ilac-sorgula")
    public ResponseEntity<String> sgkBitmemisIlacSorgula(@org.springframework.web.bind.annotation.RequestBody SgkBitmemisIlacSorguRequest req) throws Exception {
        // A PIN is required before the unfinished-drug query is signed.
        if (StringUtils.isBlank(req.pin())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body("Bitmemiş ilaç sorgulama işlemi için PIN kodu gereklidir.");
        }

        // 1. XML Verisini Çöz ve İmzala
        byte[] rawXml = Base64.getDecoder().decode(req.xmlData().trim());
        // Lookup outside the try, so logout pairs only with a found terminal.
        String terminal = signatureService.findTerminalByTC(req.tc(), req.pin());
        byte[] signedXml;

        try {
            logService.bilgi("BİTMEMİŞ İLAÇ SORGULAMA için oturum açılıyor: " + terminal);
            signatureService.login(terminal, req.pin().toCharArray());
            // The query XML is signed as decoded.
            signedXml = xadesService.signXades(rawXml, terminal, false, false);
            logService.bilgi("Sorgu XML'i başarıyla imzalandı.");
        } catch (Exception e) {
            log.error("Bitmemiş İlaç Sorgulama İmzalama Hatası: {}", e.getMessage());
            throw e;
        } finally {
            // The card is logged out whether or not signing succeeded.
            signatureService.logout(terminal);
            logService.bilgi("Kart oturumu kapatıldı.");
        }

        // 2. İmzalı Paketi SGK Medula'ya Ilet
        try {
            logService.bilgi("İmzalı sorgu isteği SGK Medula'ya iletiliyor...");
            // Mapped into SgkEreceteRequest with a null PIN for callSgkProxy.
            SgkEreceteRequest proxyReq = new SgkEreceteRequest(req.xmlData(), req.tc(), null, req.drTckno(), req.tesisKodu(), req.sgkUser(), req.sgkPass(), req.testOrtami());
            // "BITMEMIS_ILAC_SORGULA" routes to the unfinished-drug query branch.
            String soapResult = callSgkProxy(proxyReq, signedXml, "BITMEMIS_ILAC_SORGULA");
            return ResponseEntity.ok(Base64.getEncoder().encodeToString(soapResult.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.error("SGK Bitmemiş İlaç Sorgu Servis Hatası: {}", e.getMessage());
            throw e;
        }
    }

    @PostMapping(value = "/sign-xades-bes-enveloped-as-zip-with-timestamp", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<String>> signXadesBESAsZipWithTimeStamp(
            @org.springframework.web.bind.annotation.RequestBody com.jalvator.signer.dto.SignProcessModel signProcessModel)
            throws com.jalvator.signer.runtime.ImzaHatasi {
        // Both the national ID and the PIN must be non-blank. A null or whitespace value in either
        // gets an empty 400 before any card work.
        if (StringUtils.isAnyBlank(signProcessModel.getCitizenNumber(), signProcessModel.getPass())) {
            log.warn("ZIP İmzalama isteği reddedildi: TC veya PIN eksik.");
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        // Starts as null so the finally block can tell whether a terminal was ever resolved.
        // Unlike the other endpoints, the lookup happens inside the try.
        String terminal = null;
        try {
            // 1. Kartı Bul ve Oturum Aç
            terminal = signatureService.findTerminalByTC(signProcessModel.getCitizenNumber(), signProcessModel.getPass());
            logService.bilgi("ZIP-XAdES işlemi için oturum açılıyor: " + terminal);

            // The returned certificate model is passed to the XAdES service rather than the
            // terminal name, so the signing works from the logged-in card's model.
            com.jalvator.signer.dto.CertificateModel certificateModel = signatureService.login(terminal, signProcessModel.getPass().toCharArray());

            // 2. Base64 veriyi decode et
            byte[] dataToSign = Base64.getDecoder().decode(signProcessModel.getBase64WillSignData().trim());

            // 3. İmzalama ve Zip Süreci
            // Burada CAdES değil, XAdES-BES enveloped imza üretilir.
            List<String> result = xadesService.signXadesBESAsZipWithTimeStamp(certificateModel, dataToSign);

            logService.basari("ZIP formatında imzalama tamamlandı.");
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            log.error("ZIP-XAdES İmzalama Hatası: {}", e.getMessage(), e);
            logService.hata("İmzalama sırasında kritik hata: " + e.getMessage());
            // An existing ImzaHatasi is rethrown as-is, keeping its own code. Any other exception
            // is wrapped with IMZA_BASARISIZ, keeping the message and the cause.
            if (e instanceof com.jalvator.signer.runtime.ImzaHatasi ih) throw ih;
            throw new com.jalvator.signer.runtime.ImzaHatasi(com.jalvator.signer.runtime.HataKodu.IMZA_BASARISIZ, e.getMessage(), e);
        } finally {
            // 4. Oturum açıldıysa her işlem sonrası logout yapılır
            if (terminal != null) {
                // Guarded by the null check, so a failed terminal lookup skips logout while every
                // later failure still closes the session.
                signatureService.logout(terminal);
                logService.bilgi("Kart oturumu ve kütüphane bağlantısı temizlendi.");
            }
        }
    }


    /* ==== Yardımcı Metot ==== */
    private String callSgkProxy(SgkEreceteRequest req, byte[] signedXml, String islemTipi) throws Exception {
        // A new service and port are created on every call. Nothing is cached between requests, so
        // handler and endpoint settings never leak from one call to the next.
        SaglikTesisiReceteIslemleriService svc = new SaglikTesisiReceteIslemleriService();
        SaglikTesisiReceteIslemleri port = svc.getSaglikTesisiReceteIslemleriPort();
        
        // In test mode fixed credentials replace the request's sgkUser and sgkPass, so the
        // client's credentials are ignored. Otherwise they are used as sent.
        String user = req.testOrtami() ? "99999999990" : req.sgkUser();
        String pass = req.testOrtami() ? "99999999990" : req.sgkPass();
        // The credentials travel in the WSSecurity handler, which is installed on the binding
        // below.
        WSSecurity wsSecurity = new WSSecurity(user, pass);
        
        BindingProvider bp = (BindingProvider) port;
        // setHandlerChain replaces the whole chain with this single handler.
        bp.getBinding().setHandlerChain(List.of(wsSecurity));
        // The endpoint address is chosen by testOrtami alone; no other input influences which SGK
        // environment is called.
        bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, 
                req.testOrtami() ? "https://sgkt.sgk.gov.tr/medula/eczane/saglikTesisiReceteIslemleriWS"
                                 : "https://medeczane.sgk.gov.tr/medula/eczane/saglikTesisiReceteIslemleriWS");

        // Dispatch is a chain of case-insensitive comparisons, one branch per tag, each returning.
        // A tag that matches none reaches the IllegalArgumentException at the end.
        if ("KAYIT".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Kayıt Gönderiliyor");
            ImzaliEreceteGirisIstekDVO istek = new ImzaliEreceteGirisIstekDVO();
            // This request type takes the version as a number. The other request types below take
            // the string "1".
            istek.setSurumNumarasi(1);
            // The doctor ID is parsed as a long, so a non-numeric drTckno throws
            // NumberFormatException before the SOAP call. The other operations pass IDs through as
            // strings.
            istek.setDoktorTcKimlikNo(Long.parseLong(req.testOrtami() ? "99999999990" : req.drTckno()));
            // The facility code goes through Integer.parseInt. A value outside int range or with
            // non-digits throws before anything is sent.
            istek.setTesisKodu(Integer.parseInt(req.testOrtami() ? "11069903" : req.tesisKodu()));
            // The signed XAdES bytes themselves form the payload field of the request.
            istek.setImzaliErecete(signedXml);
            
            // The synchronous SOAP call. Transport or fault exceptions propagate to the endpoint's
            // catch, which logs and rethrows them.
            ImzaliEreceteGirisCevapDVO cevap = port.imzaliEreceteGiris(istek);
            // The result code goes to the user channel and the result message only to the debug
            // log.
            logSgkSonuc("Medula SGK EReçete Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            // Each link is null-checked, so a reply without a prescription or a number only skips
            // the extra log lines.
            if (cevap != null && cevap.getEreceteDVO() != null
                    && cevap.getEreceteDVO().getEreceteNo() != null
                    && StringUtils.isNotBlank(cevap.getEreceteDVO().getEreceteNo().getValue())) {
                // Reçete numarası hasta verisidir; yalnız debug seviyesinde loglanır.
                logService.bilgi("Reçete numarası SGK tarafından üretildi.");
                // The actual number appears only at debug level; the user channel just learns that
                // one was issued.
                log.debug("Reçete Kodu (HASTA VERİSİ): {}", cevap.getEreceteDVO().getEreceteNo().getValue());
            }
            // The full reply object is marshalled to XML, and the endpoint then Base64-encodes it
            // for the client.
            return toXmlInternal(cevap);
        }

        // Deletion request. The IDs pass through unparsed as strings, and in test mode they are
        // swapped for the fixed values.
        if ("SIL".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Silme işlemi yapılıyor");
            ImzaliEreceteSilIstekDVO istek = new ImzaliEreceteSilIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            // The signed deletion XML becomes the request payload.
            istek.setImzaliEreceteSil(signedXml);

            // The reply is logged through logSgkSonuc and then marshalled whole.
            ImzaliEreceteSilCevapDVO cevap = port.imzaliEreceteSil(istek);
            logSgkSonuc("Medula SGK EReçete Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }
        
        // Diagnosis-add branch, built the same way as deletion but with a different payload setter
        // and SOAP method.
        if ("TANI_EKLE".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Tanı Ekleme işlemi yapılıyor");
            ImzaliEreceteTaniEkleIstekDVO istek = new ImzaliEreceteTaniEkleIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteTani(signedXml);

            // The reply of the diagnosis operation, logged under its own service label.
            ImzaliEreceteTaniEkleCevapDVO cevap = port.imzaliEreceteTaniEkle(istek);
            logSgkSonuc("Medula SGK EReçete Tanı Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // Explanation-add branch, same field mapping as the diagnosis branch.
        if ("ACIKLAMA_EKLE".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Açıklama Ekleme işlemi yapılıyor");
            ImzaliEreceteAciklamaEkleIstekDVO istek = new ImzaliEreceteAciklamaEkleIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteAciklama(signedXml);

            // The SOAP call for adding an explanation; its reply is marshalled unchanged.
            ImzaliEreceteAciklamaEkleCevapDVO cevap = port.imzaliEreceteAciklamaEkle(istek);
            logSgkSonuc("Medula SGK EReçete Açıklama Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }
        
        // Single-prescription query. The request type is referenced by its full name because it is
        // not imported.
        if ("SORGULA".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Sorgulama işlemi yapılıyor");
            var istek = new com.jalvator.signer.medula.report.ImzaliEreceteSorguIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteSorgula(signedXml);

            // The port method is imzaliEreceteSorgu while the payload setter is
            // setImzaliEreceteSorgula; the two names differ and must stay as they are.
            var cevap = port.imzaliEreceteSorgu(istek);
            logSgkSonuc("Medula SGK EReçete Sorgu Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // List-query branch, with the same version, doctor ID and facility mapping.
        if ("LISTE_SORGULA".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Liste Sorgulama işlemi yapılıyor");
            var istek = new ImzaliEreceteListeSorguIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteListeSorgula(signedXml);
            
            // The reply to the list query is logged and marshalled like the others.
            var cevap = port.imzaliEreceteListeSorgu(istek);
            logSgkSonuc("Medula SGK EReçete Liste Sorgu Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // Approval branch. The approval type travels inside the signed XML, not as a request
        // field.
        if ("ONAY".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Onay işlemi yapılıyor");
            var istek = new ImzaliEreceteOnayIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteOnay(signedXml);
            
            // The approval reply goes through the same log and marshal steps.
            var cevap = port.imzaliEreceteOnay(istek);
            logSgkSonuc("Medula SGK EReçete Onay Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // Approval-cancellation branch, mirroring approval with its own DVO and port method.
        if ("ONAY_IPTAL".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete Onay İptal işlemi yapılıyor");
            var istek = new ImzaliEreceteOnayIptalIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteOnayIptal(signedXml);
            
            // The reply to the cancellation is logged and marshalled.
            var cevap = port.imzaliEreceteOnayIptal(istek);
            logSgkSonuc("Medula SGK EReçete Onay İptal Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // Drug-explanation branch. The barcode is carried inside the signed payload.
        if ("ILAC_ACIKLAMA_EKLE".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Ereçete İlaç Açıklama Ekleme işlemi yapılıyor");
            var istek = new ImzaliEreceteIlacAciklamaEkleIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliEreceteIlacAciklama(signedXml);
            
            // The port method name ends in Ekle, matching the add operation on the remote service.
            var cevap = port.imzaliEreceteIlacAciklamaEkle(istek);
            logSgkSonuc("Medula SGK EReçete İlaç Açıklama Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }

        // Unfinished-drug query branch. The patient ID is inside the signed XML.
        if ("BITMEMIS_ILAC_SORGULA".equalsIgnoreCase(islemTipi)) {
            logService.bilgi("SGK Kişi Kullanımı Bitmemiş İlaç Sorgulama işlemi yapılıyor");
            var istek = new ImzaliKisiKullanimiBitmemisIlacSorguIstekDVO();
            istek.setSurumNumarasi("1");
            istek.setDoktorTcKimlikNo(req.testOrtami() ? "99999999990" : req.drTckno());
            istek.setTesisKodu(req.testOrtami() ? "11069903" : req.tesisKodu());
            istek.setImzaliKisiKullanimiBitmemisIlacSorgula(signedXml);
            
            // Reply for the unfinished-drug query, logged under its own label.
            var cevap = port.imzaliKisiKullanimiBitmemisIlacSorgula(istek);
            logSgkSonuc("Medula SGK Bitmemiş İlaç Sorgu Servisi Sonucu", cevap.getSonucKodu(), cevap.getSonucMesaji());
            return toXmlInternal(cevap);
        }
        
        // Reached only when the tag matches no branch. Every endpoint in this class passes one of
        // the handled constants.
        throw new IllegalArgumentException("Bilinmeyen SGK işlem tipi: " + islemTipi);
    }

    /**
     * SGK sonuç kodunu bilgi kanalına yazar; hasta verisi içerebilecek
     * sonuç mesajı yalnız DEBUG seviyesinde loglanır.
     */
    private void logSgkSonuc(String servis, Object sonucKodu, String sonucMesaji) {
        // sonucKodu is an Object and is concatenated into the text, so a null code prints as
        // "null" rather than throwing.
        logService.bilgi(servis + ": Kod: " + sonucKodu);
        // The message goes only to debug, with the service label, because it may carry patient
        // data.
        log.debug("{} — SGK mesajı (HASTA VERİSİ İÇEREBİLİR): {}", servis, sonucMesaji);
    }

    // Builds the reply that SGK would return for a prescription entry, filled from the client's
    // own XML, so the test endpoint echoes the submitted data with generated identifiers.
    private ImzaliEreceteGirisCevapDVO sahteEreceteGirisCevabi(String xmlText, SgkEreceteRequest req) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // With this parser feature enabled, any input containing a DOCTYPE is rejected with a
        // parse exception, so entity declarations in client XML are never processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The factory is not namespace-aware, so elements have a null local name. That is why
        // xmlAltlar falls back to the tag name when matching.
        org.w3c.dom.Element kok = dbf.newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();

        ObjectFactory of = new ObjectFactory();
        EreceteDVO erecete = of.createEreceteDVO();
        // xmlMetin returns null for a missing or blank element. The NumberUtils conversions then
        // give 0, so "<receteTuru>1</receteTuru>" yields 1, while an absent or non-numeric value
        // such as "abc" yields 0 instead of throwing.
        erecete.setProtokolNo(xmlMetin(kok, "protokolNo"));
        erecete.setProvizyonTipi(NumberUtils.toInt(xmlMetin(kok, "provizyonTipi")));
        erecete.setReceteAltTuru(NumberUtils.toInt(xmlMetin(kok, "receteAltTuru")));
        erecete.setReceteTarihi(xmlMetin(kok, "receteTarihi"));
        erecete.setReceteTuru(NumberUtils.toInt(xmlMetin(kok, "receteTuru")));
        erecete.setTakipNo(xmlMetin(kok, "takipNo"));
        erecete.setTcKimlikNo(NumberUtils.toLong(xmlMetin(kok, "tcKimlikNo")));
        // A blank or missing tesisKodu falls back to the request's facility code, or to the fixed
        // test value when testOrtami is true. A non-numeric fallback also becomes 0.
        erecete.setTesisKodu(NumberUtils.toInt(StringUtils.defaultIfBlank(xmlMetin(kok, "tesisKodu"),
                req.testOrtami() ? "11069903" : req.tesisKodu())));
        erecete.setDoktorBransKodu(NumberUtils.toInt(xmlMetin(kok, "doktorBransKodu")));
        erecete.setDoktorSertifikaKodu(NumberUtils.toInt(xmlMetin(kok, "doktorSertifikaKodu")));
        // Same fallback rule for the doctor ID, with toLong because the ID exceeds int range.
        erecete.setDoktorTcKimlikNo(NumberUtils.toLong(StringUtils.defaultIfBlank(xmlMetin(kok, "doktorTcKimlikNo"),
                req.testOrtami() ? "99999999990" : req.drTckno())));
        erecete.setDoktorAdi(of.createEreceteDVODoktorAdi(xmlMetin(kok, "doktorAdi")));
        erecete.setDoktorSoyadi(of.createEreceteDVODoktorSoyadi(xmlMetin(kok, "doktorSoyadi")));
        // Both the prescription number and the serial number are fresh 7-character codes on each
        // call, so repeating a request never returns the same numbers.
        erecete.setEreceteNo(of.createEreceteDVOEreceteNo(sahteKod(7)));
        erecete.setSeriNo(of.createEreceteDVOSeriNo(sahteKod(7)));
        // A takipNo that is blank or exactly "0", as in the sample body, is replaced with a
        // generated code. Any other value is echoed back.
        if (StringUtils.isBlank(erecete.getTakipNo()) || "0".equals(erecete.getTakipNo())) {
            erecete.setTakipNo(sahteKod(7));
        }
        // Each kisiDVO child overwrites the previous one, so with several of them the last in
        // document order is the one returned.
        for (var kisi : xmlAltlar(kok, "kisiDVO")) {
            KisiDVO kisiDVO = of.createKisiDVO();
            kisiDVO.setAdi(xmlMetin(kisi, "adi"));
            kisiDVO.setSoyadi(xmlMetin(kisi, "soyadi"));
            kisiDVO.setCinsiyeti(xmlMetin(kisi, "cinsiyeti"));
            kisiDVO.setDogumTarihi(xmlMetin(kisi, "dogumTarihi"));
            kisiDVO.setTcKimlikNo(NumberUtils.toLong(xmlMetin(kisi, "tcKimlikNo")));
            erecete.setKisiDVO(of.createEreceteDVOKisiDVO(kisiDVO));
        }
        // Drug entries are appended in document order. Missing numeric fields default to 0, and
        // kullanimDoz2 parses as a double, so "1.00" gives 1.0.
        for (var ilac : xmlAltlar(kok, "ereceteIlacBilgisi")) {
            EreceteIlacDVO ilacDVO = of.createEreceteIlacDVO();
            ilacDVO.setAdet(NumberUtils.toInt(xmlMetin(ilac, "adet")));
            ilacDVO.setBarkod(NumberUtils.toLong(xmlMetin(ilac, "barkod")));
            ilacDVO.setKullanimDoz1(NumberUtils.toInt(xmlMetin(ilac, "kullanimDoz1")));
            ilacDVO.setKullanimDoz2(NumberUtils.toDouble(xmlMetin(ilac, "kullanimDoz2")));
            ilacDVO.setKullanimPeriyot(NumberUtils.toInt(xmlMetin(ilac, "kullanimPeriyot")));
            ilacDVO.setKullanimPeriyotBirimi(NumberUtils.toInt(xmlMetin(ilac, "kullanimPeriyotBirimi")));
            ilacDVO.setKullanimSekli(NumberUtils.toInt(xmlMetin(ilac, "kullanimSekli")));
            erecete.getEreceteIlacListesi().add(ilacDVO);
        }
        // Only direct ereceteTaniBilgisi children are read. Each becomes one diagnosis entry with
        // its code as raw text.
        for (var tani : xmlAltlar(kok, "ereceteTaniBilgisi")) {
            EreceteTaniDVO taniDVO = of.createEreceteTaniDVO();
            taniDVO.setTaniKodu(xmlMetin(tani, "taniKodu"));
            erecete.getEreceteTaniListesi().add(taniDVO);
        }

        // The result code and message are fixed, so every fake entry reports success whatever the
        // content.
        ImzaliEreceteGirisCevapDVO cevap = of.createImzaliEreceteGirisCevapDVO();
        cevap.setSonucKodu("0000");
        cevap.setSonucMesaji("İşlem başarılıdır (TEST - SGK'ya gönderilmedi)");
        cevap.setEreceteDVO(erecete);
        return cevap;
    }

    /** Sahte e-reçete, seri ve takip numaraları için rastgele kaynak. */
    private static final java.security.SecureRandom SAHTE_RECETE_RASTGELE = new java.security.SecureRandom();

    /** Büyük harf ve rakamlardan oluşan rastgele kod üretir. */
    private static String sahteKod(int uzunluk) {
        // The alphabet has 36 symbols, so a 7-character code has 36^7 = 78,364,164,096 possible
        // values, drawn from a SecureRandom.
        String harfler = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(uzunluk);
        for (int i = 0; i < uzunluk; i++) {
            // nextInt(36) gives an index from 0 to 35, which always falls inside the alphabet.
            sb.append(harfler.charAt(SAHTE_RECETE_RASTGELE.nextInt(harfler.length())));
        }
        return sb.toString();
    }

    // Collects only the direct children with the given name, in document order. Grandchildren are
    // not searched, so an element nested one level deeper is not found.
    private static List<org.w3c.dom.Element> xmlAltlar(org.w3c.dom.Element ust, String ad) {
        List<org.w3c.dom.Element> sonuc = new java.util.ArrayList<>();
        // Walking siblings from the first child skips text and comment nodes naturally, because
        // only Element instances pass the test below.
        for (org.w3c.dom.Node n = ust.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Uses the local name when the parser sets one and otherwise the full tag name. With
            // the namespace-unaware parser above, a prefixed tag such as "x:adi" would not match
            // "adi".
            if (n instanceof org.w3c.dom.Element e && ad.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) {
                sonuc.add(e);
            }
        }
        return sonuc;
    }

    // Returns the first matching child's text, trimmed, with blank text mapped to null.
    // getTextContent includes descendant text, so a child with nested elements yields their text
    // joined together.
    private static String xmlMetin(org.w3c.dom.Element ust, String ad) {
        List<org.w3c.dom.Element> altlar = xmlAltlar(ust, ad);
        return altlar.isEmpty() ? null : StringUtils.trimToNull(altlar.get(0).getTextContent());
    }

    // A new JAXBContext is created for the runtime class on every call. The object is wrapped in a
    // JAXBElement so types without a root-element annotation can still be marshalled.
    private String toXmlInternal(Object obj) throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(obj.getClass());
        Marshaller m = ctx.createMarshaller();
        // Formatted output adds indentation and line breaks, which the endpoints Base64-encode
        // along with the content.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter sw = new StringWriter();
        // The root element name is the simple class name in no namespace, so an
        // ImzaliEreceteGirisCevapDVO reply is written as <ImzaliEreceteGirisCevapDVO>.
        m.marshal(new JAXBElement<>(new QName("", obj.getClass().getSimpleName()), (Class<Object>) obj.getClass(), obj), sw);
        return sw.toString();
    }
}
