/*
 * Checks the runtime helpers without a Spring context: the descriptor store and its JSON form,
 * port range parsing and free-port choice, the single-instance decision backed by a live loopback
 * HTTP endpoint, origin normalisation and session tokens. Each test builds its own objects, and
 * the sockets and HTTP server it opens are closed before it returns.
 */
package com.jalvator.signer.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeRulesTest {

    @TempDir
    Path dir;

    @Test
    void descriptorWrittenByStoreReadsBack() throws Exception {
        RuntimeDescriptorStore store = RuntimeDescriptorStore.forDirectory(dir, "console");
        RuntimeDescriptor written = RuntimeDescriptor.create(54330, SessionToken.generate(), "console");
        store.write(written);
        assertEquals(written, store.read().orElseThrow());
        // A token with quotes and a backslash survives the JSON round trip.
        RuntimeDescriptor odd = RuntimeDescriptor.create(54331, "a\"b\\c", "console");
        assertEquals(odd, RuntimeDescriptor.fromJson(odd.toJson()).orElseThrow());
        // Input that is not the expected JSON object, or that declares schemaVersion 2, is
        // expected to give an empty Optional rather than an exception.
        assertTrue(RuntimeDescriptor.fromJson("<html>").isEmpty());
        assertTrue(RuntimeDescriptor.fromJson("{\"schemaVersion\":2,\"port\":1,\"token\":\"t\"}").isEmpty());
    }

    @Test
    void portResolutionAndRanges() throws Exception {
        assertEquals(new PortResolver.PortRange(54321, 54339), PortResolver.PortRange.parse(" 54321-54339 "));
        assertEquals(new PortResolver.PortRange(7, 7), PortResolver.PortRange.parse("7"));
        // Each bad value falls back to the default: empty, a leading dash, a non-number, the
        // reversed range 9-3, and an upper bound above 65535.
        for (String bad : new String[] {"", "-5", "x-9", "9-3", "1-70000"}) {
            assertEquals(PortResolver.DEFAULT_RANGE,
                    PortResolver.PortRange.parseOrDefault(bad, PortResolver.DEFAULT_RANGE), bad);
        }
        PortResolver resolver = new PortResolver();
        // Binding port 0 on loopback lets the OS pick a port that stays busy for the rest of the
        // block; Math.min keeps every upper bound within 65535.
        try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            int taken = busy.getLocalPort();
            int next = resolver.resolve(taken, new PortResolver.PortRange(taken, Math.min(taken + 20, 65535)));
            assertTrue(next > taken, "the busy preferred port is passed over");
            // A range holding only the busy port leaves no candidate, so resolve must throw.
            assertThrows(NoFreePortException.class,
                    () -> resolver.resolve(taken, new PortResolver.PortRange(taken, taken)));
            // Preferred port 0 with the port found above excluded checks that the exclusion set is
            // honoured even though that port was just found usable.
            int free = resolver.resolve(0, new PortResolver.PortRange(taken, Math.min(taken + 20, 65535)),
                    Set.of(next));
            assertNotEquals(next, free, "an excluded port is not handed out");
        }
    }

    @Test
    void singleInstanceDecision() throws Exception {
        String token = SessionToken.generate();
        // The server answers the probe path with a SystemInfo whose instance id is derived from
        // token, so only a descriptor carrying that same token matches it.
        HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext(RunningInstanceProbe.SYSTEM_INFO_PATH, ex -> {
            byte[] body = new SystemInfo(SystemInfo.APP_NAME, 1, InstanceId.deriveFrom(token))
                    .toJson().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        agent.start();
        try {
            int port = agent.getAddress().getPort();
            RuntimeDescriptorStore store = RuntimeDescriptorStore.forDirectory(dir, "s1");
            SingleInstanceGuard guard = new SingleInstanceGuard(store, new RunningInstanceProbe());

            assertFalse(guard.evaluate("s1").alreadyRunning(), "no descriptor: start a new one");

            store.write(RuntimeDescriptor.create(port, token, "s1"));
            SingleInstanceGuard.Decision running = guard.evaluate("s1");
            assertTrue(running.alreadyRunning());
            assertEquals(port, running.port());
            assertEquals(token, running.token());

            assertFalse(guard.evaluate("s2").alreadyRunning(), "another session's descriptor");

            // A fresh token derives a different instance id than the one the server reports, so
            // the guard treats the descriptor as stale.
            store.write(RuntimeDescriptor.create(port, SessionToken.generate(), "s1"));
            assertFalse(guard.evaluate("s1").alreadyRunning(), "another instance answers");
            assertFalse(Files.exists(store.getFile()), "the stale descriptor is removed");
        } finally {
            agent.stop(0);
        }
    }

    @Test
    void originPolicy() {
        OriginPolicy all = OriginPolicy.parse("*");
        assertEquals("*", all.resolveAllowOriginHeader(null));
        assertEquals("https://x.example", all.resolveAllowOriginHeader(" https://x.example "));

        OriginPolicy list = OriginPolicy.parse("https://a.example/, https://B.example");
        assertEquals(List.of("https://a.example", "https://b.example"), list.getAllowedOrigins());
        assertTrue(list.allows("HTTPS://b.example/"));
        assertFalse(list.allows("https://c.example"));
        assertFalse(list.allows("https://a.example\r\nX: y"));
        assertNull(list.resolveAllowOriginHeader(null));
        // observe records the normalised origin, so the second call, differing only in case and a
        // trailing slash, reports ALREADY_SEEN.
        assertEquals(OriginPolicy.Observation.FIRST_SEEN, list.observe("https://a.example"));
        assertEquals(OriginPolicy.Observation.ALREADY_SEEN, list.observe("https://A.example/"));
    }

    @Test
    void sessionTokens() {
        String t = SessionToken.generate();
        // 43 URL-safe Base64 characters without padding encode 32 random bytes.
        assertTrue(t.matches("[A-Za-z0-9_-]{43}"), "URL-safe, no padding: " + t);
        assertNotEquals(t, SessionToken.generate());
        // matches trims the presented value but compares case-sensitively; a null candidate and a
        // blank expected token are both expected to fail.
        assertTrue(SessionToken.matches(t, " " + t + " "));
        // When t is already all lowercase, lowercasing would give t itself, so t + x is used to
        // get a value that surely differs.
        assertFalse(SessionToken.matches(t, t.toLowerCase().equals(t) ? t + "x" : t.toLowerCase()));
        assertFalse(SessionToken.matches(t, null));
        assertFalse(SessionToken.matches(" ", " "));
        assertFalse(SessionToken.mask(t).contains(t.substring(4)));
    }
}
