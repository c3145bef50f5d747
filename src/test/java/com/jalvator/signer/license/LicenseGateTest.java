/*
 * Exercises LicenseGate with a settings object built by hand, a LicenseStore in a JUnit temp
 * directory, and a prompt callback. The callback records every Request it receives and answers
 * with the address the test supplies, or with null to cancel. The recorded requests show how many
 * times the user would be asked, which address was offered, and what error was shown before each
 * retry. The tests cover a refusing portal, a disabled gate, a cancelled prompt, a malformed
 * address, an unreachable server with saved offline state, and the origin check of the webisg
 * endpoint.
 */
package com.jalvator.signer.license;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.jalvator.signer.controller.ESignatureController;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import stubs.LicensePortalStub;

class LicenseGateTest {

    static final String TC = "11111111111";
    @TempDir Path dir;
    final List<LicenseGate.Request> istemler = new ArrayList<>();

    LicenseGate kapi(boolean enabled, Function<LicenseGate.Request, String> adres) {
        // Arguments follow the LicenseSettings constructor; the tests depend on three attempts per
        // check and on the single allowed domain suffix, which decides trusted web origins.
        LicenseSettings s = new LicenseSettings(enabled, "/token", 3, 3, true, Duration.ofSeconds(3), true,
                List.of(".signer-portal.example"));
        return new LicenseGate(s, new LicenseStore(dir), new IbysAuthClient(s.timeout()), r -> {
            istemler.add(r);
            String a = adres.apply(r);
            // A null address means the user cancelled; otherwise the answer carries the address,
            // the fixed TC and a password.
            return a == null ? null : new LicenseGate.Answer(a, TC, "x".toCharArray());
        });
    }

    static String bosAdres() throws Exception {
        // Binds an ephemeral port and closes it at once, which gives an address where nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    void refusingPortalIsAskedAgainWithReasonUntilAttemptsRunOut() throws Exception {
        HttpServer stub = LicensePortalStub.start(0);
        String adres = "http://127.0.0.1:" + stub.getAddress().getPort();
        try {
            assertEquals(LicenseGate.Result.DENIED, kapi(true, r -> adres).check(false));
        } finally {
            stub.stop(0);
        }
        // Three prompts for three attempts: the first has no previous error, and the third keeps
        // the same address and quotes the portal's refusal. A denial leaves nothing saved.
        assertEquals(3, istemler.size());
        assertNull(istemler.get(0).previousError());
        assertEquals(adres, istemler.get(2).portalUrl());
        assertEquals(3, istemler.get(2).attempt());
        assertTrue(istemler.get(2).previousError().contains("kabul edilmedi"));
        assertTrue(new LicenseStore(dir).load().isEmpty());
    }

    @Test
    void disabledCancelAndInvalidAddressNeverPass() {
        // A disabled gate returns DISABLED without prompting, while a cancelled prompt ends the
        // check after the first request.
        assertEquals(LicenseGate.Result.DISABLED, kapi(false, r -> "x").check(false));
        assertTrue(istemler.isEmpty());
        assertEquals(LicenseGate.Result.DENIED, kapi(true, r -> null).check(false));
        assertEquals(1, istemler.size());
        istemler.clear();
        // An address with a query string is rejected without a connection, and the retry prompt
        // quotes the '?' character.
        assertEquals(LicenseGate.Result.DENIED, kapi(true, r -> "http://127.0.0.1:1/?a=b").check(false));
        assertEquals(3, istemler.size());
        assertTrue(istemler.get(1).previousError().contains("'?'"));
    }

    @Test
    void unreachableServerFallsBackOnlyToSavedStateWithinGraceDays() throws Exception {
        String adres = bosAdres();
        LicenseStore store = new LicenseStore(dir);
        // State verified four days ago is denied, while three days ago gives ALLOWED_OFFLINE, so
        // offline use is allowed up to exactly three days.
        store.save(new LicenseState(adres, TC, LocalDate.now().minusDays(4), Instant.now()));
        assertEquals(LicenseGate.Result.DENIED, kapi(true, r -> adres).check(false));
        assertTrue(istemler.get(1).previousError().startsWith("Sunucuya ulaşılamadı"));
        assertEquals(adres, istemler.get(0).portalUrl());
        store.save(new LicenseState(adres, TC, LocalDate.now().minusDays(3), Instant.now()));
        assertEquals(LicenseGate.Result.ALLOWED_OFFLINE, kapi(true, r -> adres).check(false));
        // The offline fallback keeps the saved lastVerified date instead of moving it to today.
        assertEquals(LocalDate.now().minusDays(3), store.load().orElseThrow().lastVerified());
    }

    @Test
    void webisgEndpointRecordsOnlyTrustedOrigins() throws Exception {
        LicenseRuntime.publish(kapi(true, r -> null));
        // The controller gets null services, so only the license endpoint is exercised, working
        // through the published gate and LicenseStatus.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ESignatureController(null, null, null, null, null)).build();
        Function<String, String> iste = o -> {
            try {
                return mvc.perform(post("/api/v2/esign/license/webisg").header("Origin", o))
                        .andReturn().getResponse().getContentAsString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // LicenseStatus is reset to waiting before and after, because its state is shared across
        // tests through static calls.
        LicenseStatus.bekleniyor();
        // A foreign origin does not match, and an origin under the allowed suffix records the
        // license; after that, even the foreign origin gets ZATEN_GECERLI.
        assertTrue(iste.apply("https://evil.example").contains("ESLESMEDI"));
        assertTrue(iste.apply("https://isg.signer-portal.example").contains("KAYDEDILDI"));
        assertTrue(iste.apply("https://evil.example").contains("ZATEN_GECERLI"));
        LicenseStatus.bekleniyor();
    }
}
