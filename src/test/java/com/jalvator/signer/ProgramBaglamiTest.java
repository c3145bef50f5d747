/*
 * Boots the whole application context on a random port, with token checking required and update
 * watching off, and drives it over real HTTP through TestRestTemplate. The static block runs when
 * the class loads, before the context starts, so RuntimeInfo already holds a session token. The
 * single test checks three things: the info endpoint answers without a token, a protected endpoint
 * rejects a request without the token header, and the window bean comes up in the same context.
 */
package com.jalvator.signer;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.runtime.InstanceId;
import com.jalvator.signer.runtime.RuntimeInfo;
import com.jalvator.signer.runtime.SessionToken;
import com.jalvator.signer.ui.MainFrame;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** The whole program's context as {@code EimzaApplication} starts it: window, filters, controller. */
@SpringBootTest(classes = EimzaApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"app.security.requireToken=true", "app.update.watch.enabled=false"})
class ProgramBaglamiTest {

    static {
        // EimzaApplication.main fills RuntimeInfo before Spring starts (the display: -Djava.awt.headless=false).
        if (!RuntimeInfo.isInitialized()) {
            // Guarded by isInitialized, so a JVM where RuntimeInfo was already set keeps its
            // existing token instead of initializing a second time.
            RuntimeInfo.initialize(54321, "console", SessionToken.generate());
        }
    }

    @Autowired TestRestTemplate http;
    @Autowired MainFrame pencere;

    @Test
    void systemInfoAndSessionToken() {
        // Called without the token header, so this endpoint must be reachable unauthenticated; its
        // instanceId must equal the value derived from the current token.
        Map<?, ?> bilgi = http.getForObject("/api/v2/esign/system/info", Map.class);
        assertEquals("jalvator-dsigner", bilgi.get("app"));
        assertEquals(InstanceId.deriveFrom(RuntimeInfo.getToken()), bilgi.get("instanceId"));

        assertEquals(401, http.getForEntity("/api/v2/esign/certificates", String.class).getStatusCode().value());
        HttpHeaders jeton = new HttpHeaders();
        jeton.set("X-DSigner-Token", RuntimeInfo.getToken());
        // Any status other than 401 passes here, so this only checks that the header is accepted,
        // not what the certificates endpoint returns.
        assertNotEquals(401, http.exchange("/api/v2/esign/certificates", HttpMethod.GET,
                new HttpEntity<>(jeton), String.class).getStatusCode().value());
        assertNotNull(pencere.getTitle());
    }
}
