/*
 * Starts a minimal web context with only the e-signature controller, the OpenAPI configuration,
 * the error handler and the secret parameter policy, with the services supplied as Mockito mocks.
 * It then checks that the generated API document covers every handler of the controller. The
 * handler mapping bean is the reference: each pattern and HTTP method it holds for
 * ESignatureController must appear in /v3/api-docs as a path with a lowercase operation key.
 */
package com.jalvator.signer.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvator.signer.config.HataYakalayici;
import com.jalvator.signer.config.OpenApiConfig;
import com.jalvator.signer.runtime.SecretParameterPolicy;
import com.jalvator.signer.services.ESignatureService;
import com.jalvator.signer.services.LogService;
import com.jalvator.signer.services.PadesService;
import com.jalvator.signer.services.XadesService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** Swagger UI ve /v3/api-docs, denetleyicinin bütün uçlarını listeler. */
@SpringBootTest(classes = ApiBelgesiTest.Web.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiBelgesiTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({ESignatureController.class, OpenApiConfig.class, HataYakalayici.class, SecretParameterPolicy.class})
    static class Web {
    }

    /**
     * The mocks fill the service beans the imported classes depend on; nothing is stubbed because
     * no endpoint is invoked.
     */
    @MockitoBean ESignatureService es;
    @MockitoBean XadesService xades;
    @MockitoBean PadesService pades;
    @MockitoBean LogService logService;

    @Autowired TestRestTemplate http;
    @Autowired RequestMappingHandlerMapping eslemeler;

    @Test
    void apiDocsListEveryEndpointOfTheController() throws Exception {
        assertTrue(http.getForObject("/swagger-ui/index.html", String.class).contains("swagger-ui"));
        JsonNode yollar = new ObjectMapper().readTree(http.getForObject("/v3/api-docs", String.class)).path("paths");
        int sayi = 0;
        for (var e : eslemeler.getHandlerMethods().entrySet()) {
            if (e.getValue().getBeanType() != ESignatureController.class) continue;
            for (String yol : e.getKey().getPatternValues()) {
                // A handler mapped without an explicit HTTP method has an empty method set, so it
                // adds nothing to the count.
                for (var m : e.getKey().getMethodsCondition().getMethods()) {
                    assertTrue(yollar.path(yol).has(m.name().toLowerCase()), m + " " + yol);
                    sayi++;
                }
            }
        }
        // At least 50 checks: 25 endpoints times 2 base paths, since each endpoint is expected
        // under both.
        assertTrue(sayi >= 2 * 25, "both base paths, every endpoint: " + sayi);
    }
}
