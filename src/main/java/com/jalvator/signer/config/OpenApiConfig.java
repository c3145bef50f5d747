/*
 * Declares one OpenAPI bean for Swagger tooling. It holds a fixed title, version and Markdown
 * description, a single server entry pointing at the local agent, and one tag. The server URL is
 * computed by localServerUrl when the bean is created. It reflects RuntimeInfo only if RuntimeInfo
 * has been initialised by then; a base URL set later does not update the document.
 */
package com.jalvator.signer.config;

import com.jalvator.signer.runtime.RuntimeInfo;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Swagger/OpenAPI belgesini yapilandirir; sunucu adresi calisma zamanindaki
 * yerel adresten alinir.
 */
@Configuration
public class OpenApiConfig {

    /** RuntimeInfo hazirsa gercek ana adres, degilse varsayilan port ile loopback adresi. */
    private static String localServerUrl() {
        // Before RuntimeInfo is initialised, the document falls back to the fixed loopback address
        // on port 54321.
        return RuntimeInfo.isInitialized() ? RuntimeInfo.getBaseUrl() : "http://127.0.0.1:54321";
    }

    /**
     * Built once per application context; the content is static apart from the server URL.
     */
    @Bean
    public OpenAPI customOpenAPI() {
        // The description is Markdown rendered by the documentation UI. The properties block
        // inside it is display text only and sets nothing, so it must be edited by hand when
        // property names change. The listed call order (certificates, login, sign, logout) is
        // documentation only; nothing here enforces it.
        return new OpenAPI()
                .info(new Info()
                        .title("Jalvator Signer API")
                        .version("2.0")
                        .description(
                            "## Jalvator Signer REST Servisi\n\n" +
                            "Bu API, fiziksel akıllı kart okuyucuya takılı e-imza kartları (TÜBİTAK AKİS, Aladdin SafeNet, vb.)\n" +
                            "üzerinden **XAdES**, **CAdES** ve **PAdES** formatlarında elektronik imzalama ve doğrulama\n" +
                            "işlemlerini gerçekleştirir.\n\n" +
                            "---\n\n" +
                            "### Temel Kullanım Akışı\n\n" +
                            "Her imzalama işlemi şu sırayla çalışır:\n\n" +
                            "1. `GET /certificates` → Bağlı kartları ve terminal adlarını listele\n" +
                            "2. `POST /login` → PIN ile oturum aç (terminal adı + PIN)\n" +
                            "3. `POST /sign/{format}` → İmzalama işlemini gerçekleştir\n" +
                            "4. `POST /logout` → Oturumu kapat ve belleği temizle\n\n" +
                            "---\n\n" +
                            "### Kart Uyumluluğu\n\n" +
                            "Desteklenen kart tipleri: **TÜBİTAK AKİS**, **Aladdin SafeNet eToken**,\n" +
                            "**G&D Starcos**, **GEMPLUS**, **KEYCORP**, **TrubDemax**. Linux ve MacOS üzerinde AKIS kart çalışır, ancak diğerlerinin " +
                            "driver'ı olmadığından test edilememiştir.\n\n" +
                            "---\n\n" +
                            "### Zaman Damgası (TSA) Yapılandırması\n\n" +
                            "XAdES-T endpoint'i için TSA ayarları `application.properties` içinden yapılır:\n\n" +
                            "```properties\n\n" +
                            "app.timestampEnabled=       Uygulama ekranındaki düğmelerin zaman damgası ile çalışmasını sağlar\n" +
                            "app.ltvEnabled=             Uygulama ekranındaki düğmelerin LTV ile çalışmasını sağlar\n" +
                            "timestamp.url=               https://tsa.tbv.org.tr/tsa (BTK tarafından onaylanmamış zaman damgası sunucuları Hukuken reddedilebilir)\n" +
                            "timestamp.username=          # opsiyonel\n" +
                            "timestamp.password=          # opsiyonel\n" +
                            "```\n"
                        ))
                .servers(List.of(
                        new Server()
                        .url(localServerUrl())
                        .description("Yerel Uygulama Sunucusu")
                ))
                .tags(List.of(
                        new Tag()
                                .name("E-İmza Servisi")
                                .description("Akıllı kart üzerinden imzalama ve doğrulama işlemleri")
                ));
    }
}
