package com.jalvator.signer.runtime;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * PIN ve SGK kullanıcı bilgileri gibi gizli parametrelerin URL sorgu dizesinde gönderilmesini
 * denetler. Sorguda gizli bilgi görülen her uç için günlüğe bir kez uyarı yazılır;
 * {@code app.security.rejectSecretsInQuery=true} ayarı açıkken istek {@link SecretInQueryException}
 * ile reddedilir. Varsayılan ({@code false}) ayarda istek yalnızca uyarıyla kabul edilir.
 *
 * <p>Gizli bilgilerin içeriği günlüğe yazılmaz; uyarılar yalnızca uç nokta etiketini içerir.</p>
 */
@Component
@Slf4j
public class SecretParameterPolicy {

    /** PIN'i taşıyan istek başlığı. */
    public static final String PIN_HEADER = "X-DSigner-Pin";

    /** PIN için sorgu parametresi adı; katı modda reddedilir. */
    public static final String PIN_QUERY_PARAM = "pin";

    /** Eski uçlarda sorgu dizesinde aranan gizli parametre adları. */
    private static final List<String> LEGACY_SECRET_PARAMS = List.of(
            "DR_PINKODU", "EIMZA_PINKODU", "DR_KULLANICISIFRE", "DR_KULLANICIADI");

    /** Uç başına bir kez uyarı yazmak için uyarı verilmiş uçları hatırlar. */
    private final Set<String> warnedEndpoints = ConcurrentHashMap.newKeySet();

    /**
     * This is read once at construction; later property changes do not affect this instance.
     */
    private final boolean rejectSecretsInQuery;

    public SecretParameterPolicy(
            @Value("${app.security.rejectSecretsInQuery:false}") boolean rejectSecretsInQuery) {
        this.rejectSecretsInQuery = rejectSecretsInQuery;
        // The startup state is logged once per constructed instance.
        logStartupState(rejectSecretsInQuery);
    }

    /**
     * Sorgu dizesindeki gizli bilgilerin reddedilip reddedilmeyeceğini başlangıçta günlüğe yazar ve
     * güvenli yolu ({@value #PIN_HEADER} başlığı) gösterir.
     */
    static void logStartupState(boolean rejectSecretsInQuery) {
        if (rejectSecretsInQuery) {
            log.info("Sorgu dizesinde sır gönderimi REDDEDİLİYOR (app.security.rejectSecretsInQuery=true): "
                            + "PIN yalnız '{}' başlığı ile (PAdES'te ayrıca çok parçalı form alanı ile), "
                            + "eski arayüzde ise 'POST /' JSON gövdesi ile gönderilebilir.",
                    PIN_HEADER);
        } else {
            log.info("Sorgu dizesinde sır gönderimi hâlâ KABUL EDİLİYOR (app.security.rejectSecretsInQuery=false, "
                            + "varsayılan). Güvenli yol '{}' başlığıdır ve bugünden itibaren kullanılabilir. "
                            + "Sorgu yolunu kullanan her uç için günlüğe BİR KEZ uyarı yazılır; "
                            + "bu uyarılar görülmemeye başladığında ayar true yapılarak risk gerçekten kapatılmalıdır.",
                    PIN_HEADER);
        }
    }

    public boolean isRejectSecretsInQuery() {
        return rejectSecretsInQuery;
    }

    /**
     * Kullanılacak PIN'i çözer: boş olmayan başlık PIN'i varsa onu, yoksa bağlı PIN'i döndürür.
     * Sorgu dizesinde {@code pin} parametresi varsa uç için bir kez uyarı yazılır; katı modda istek
     * reddedilir.
     *
     * @throws SecretInQueryException katı modda sorgu dizesinde PIN varsa
     */
    public String resolvePin(HttpServletRequest request, String boundPin, String endpoint) {
        String header = request.getHeader(PIN_HEADER);
        // A blank header is treated as absent, so the bound PIN is used instead.
        String fromHeader = (header != null && !header.isBlank()) ? header.trim() : null;
        // Sorgudaki PIN değeri kullanılmaz; yalnızca varlığı uyarı ya da ret için denetlenir.
        String fromQuery = QueryStringParser.firstValue(request.getQueryString(), PIN_QUERY_PARAM);
        // The warning or rejection applies even when the header is also present. The query
        // parameter itself must go away.
        if (fromQuery != null) {
            warnPinInQuery(endpoint);
            if (rejectSecretsInQuery) {
                throw new SecretInQueryException("PIN, URL sorgu dizesinde gönderilemez. PIN'i "
                        + "'" + PIN_HEADER + "' başlığı ile gönderin (PDF "
                        + "imzalamada çok parçalı form alanı da kullanılabilir) ve '?pin=' parametresini "
                        + "URL'den KALDIRIN: başlığı eklemek tek başına yetmez, sır URL'de kaldığı sürece "
                        + "tarayıcı geçmişine ve uç nokta ajanlarının kaydına düşmeye devam eder. Bu "
                        + "kısıtlama app.security.rejectSecretsInQuery=true ayarı ile etkindir.");
            }
        }
        // A header PIN always wins; otherwise boundPin is returned unchanged, even if it is null.
        return fromHeader != null ? fromHeader : boundPin;
    }

    /**
     * Sorgu dizesinde eski adlı PIN/kullanıcı bilgisi parametrelerinden biri varsa uç için bir kez
     * uyarı yazar; katı modda istisna fırlatır.
     *
     * @throws SecretInQueryException katı modda sorgu dizesinde eski adlı gizli parametre varsa
     */
    public void checkLegacyQuerySecrets(HttpServletRequest request, String endpoint) {
        String queryString = request.getQueryString();
        // A missing or empty query string skips every legacy check.
        if (queryString == null || queryString.isEmpty()) {
            return;
        }
        // Names are checked in list order, and the first one found ends the scan. That gives at
        // most one warning or rejection per call.
        for (String name : LEGACY_SECRET_PARAMS) {
            if (QueryStringParser.firstValue(queryString, name) != null) {
                warnLegacySecretsInQuery(endpoint);
                if (rejectSecretsInQuery) {
                    throw new SecretInQueryException("PIN ve SGK kullanıcı bilgileri URL sorgu dizesinde "
                            + "gönderilemez. Aynı alanları JSON gövdesinde taşıyan 'POST /' ucunu kullanın: "
                            + "gövde hem camelCase (api, apiIslem, imzalanacakXml, drTckno, pin, "
                            + "callbackOk, callbackErr...) hem de eski BÜYÜK_HARF adları (API, API_ISLEM, "
                            + "IMZALANACAK_XML, DR_TCKNO, DR_PINKODU, API_YANIT_DONUS_FONKSIYONU, "
                            + "API_HATA_DONUS_FONKSIYONU...) kabul eder. Sorgu dizesini de TEMİZLEYİN: "
                            + "gövdeyi eklemek tek başına yetmez. Bu kısıtlama app.security."
                            + "rejectSecretsInQuery=true ayarı ile etkindir.");
                }
                return;
            }
        }
    }

    /** Sorgu dizesinde PIN görüldüğünde uç için bir kez uyarı yazar. */
    private void warnPinInQuery(String endpoint) {
        // The PIN and legacy warnings share one set. An endpoint label already warned for one kind
        // gets no warning for the other. The set grows by one entry per distinct label.
        if (!warnedEndpoints.add(endpoint)) {
            return;
        }
        // Only the endpoint label and header name are logged, never the parameter value.
        log.warn("PIN sorgu dizesinde GÖRÜLDÜ: {} — bunun yerine '{}' başlığını kullanın ve "
                        + "'?pin=' parametresini URL'den KALDIRIN; başlığı eklemek tek başına yetmez, bu "
                        + "uyarı başlık gönderilmiş olsa da yazılır. Sorgu dizeleri tarayıcı önbelleğine, "
                        + "DevTools kaydına ve uç nokta ajanlarının loglarına düşebilir.",
                endpoint, PIN_HEADER);
    }

    /** Sorgu dizesinde eski adlı PIN/kullanıcı bilgisi görüldüğünde uç için bir kez uyarı yazar. */
    private void warnLegacySecretsInQuery(String endpoint) {
        if (!warnedEndpoints.add(endpoint)) {
            return;
        }
        log.warn("PIN/kullanıcı bilgisi sorgu dizesinde alındı: {} — bunun yerine aynı alanları JSON "
                        + "gövdesinde taşıyan 'POST /' ucunu kullanın (gövde eski BÜYÜK_HARF adlarını da kabul eder) "
                        + "ve sorgu dizesini temizleyin. Sorgu dizeleri tarayıcı önbelleğine, DevTools "
                        + "kaydına ve uç nokta ajanlarının loglarına düşebilir.",
                endpoint);
    }
}
