/*
 * Describes a running instance: its schema version, port, access token, session key, process id
 * and start time. create fills in the pid and start time of the current process. toJson writes a
 * fixed-layout JSON object, and fromJson reads one back, accepting it only when isUsable holds.
 */
package com.jalvator.signer.runtime;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;

public record RuntimeDescriptor(
        int schemaVersion,
        int port,
        String token,
        String sessionKey,
        long pid,
        Instant startedAt) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Null token or session key become empty strings and both are trimmed, so later checks never
     * see null for these fields.
     */
    public RuntimeDescriptor {
        token = token == null ? "" : token.trim();
        sessionKey = sessionKey == null ? "" : sessionKey.trim();
    }

    /**
     * The start time is truncated to whole seconds, matching the precision toJson writes.
     */
    public static RuntimeDescriptor create(int port, String token, String sessionKey) {
        return new RuntimeDescriptor(
                CURRENT_SCHEMA_VERSION,
                port,
                token,
                sessionKey,
                ProcessHandle.current().pid(),
                Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Only the schema version, the port range and a non-empty token decide usability. The session
     * key, pid and start time may be empty, zero or null.
     */
    public boolean isUsable() {
        return schemaVersion == CURRENT_SCHEMA_VERSION
                && port >= 1
                && port <= 65535
                && !token.isEmpty();
    }

    public boolean belongsToSession(String otherSessionKey) {
        return SessionKey.matches(sessionKey, otherSessionKey);
    }

    public String toJson() {
        StringBuilder json = new StringBuilder(256);
        json.append("{\n");
        json.append("  \"schemaVersion\": ").append(schemaVersion).append(",\n");
        json.append("  \"port\": ").append(port).append(",\n");
        json.append("  \"token\": \"").append(SimpleJson.escape(token)).append("\",\n");
        json.append("  \"sessionKey\": \"").append(SimpleJson.escape(sessionKey)).append("\",\n");
        json.append("  \"pid\": ").append(pid).append(",\n");
        json.append("  \"startedAt\": ");
        if (startedAt == null) {
            json.append("null");
        } else {
            // Written as an ISO-8601 UTC instant ending in 'Z', which parseInstant reads back with
            // Instant.parse.
            json.append('"')
                    .append(DateTimeFormatter.ISO_INSTANT.format(startedAt.truncatedTo(ChronoUnit.SECONDS)))
                    .append('"');
        }
        json.append('\n');
        json.append("}\n");
        return json.toString();
    }

    public static Optional<RuntimeDescriptor> fromJson(String json) {
        if (json == null || json.isBlank()) {
            return Optional.empty();
        }
        Map<String, String> values;
        try {
            values = SimpleJson.parseObject(json);
        } catch (RuntimeException invalidJson) {
            return Optional.empty();
        }
        // Defaults for missing fields are chosen to fail isUsable. A missing schemaVersion or port
        // becomes -1 and a missing token becomes empty, so such JSON yields an empty result. A
        // missing pid gives 0 and a missing or bad startedAt gives null, and neither rejects the
        // descriptor.
        int schemaVersion = SimpleJson.optInt(values, "schemaVersion", -1);
        int port = SimpleJson.optInt(values, "port", -1);
        String token = SimpleJson.optString(values, "token", "");
        String sessionKey = SimpleJson.optString(values, "sessionKey", "");
        long pid = SimpleJson.optLong(values, "pid", 0L);
        Instant startedAt = parseInstant(SimpleJson.optString(values, "startedAt", null));

        RuntimeDescriptor descriptor = new RuntimeDescriptor(
                schemaVersion, port, token, sessionKey, pid, startedAt);
        return descriptor.isUsable() ? Optional.of(descriptor) : Optional.empty();
    }

    @Override
    public String toString() {
        return "RuntimeDescriptor[schemaVersion=" + schemaVersion
                + ", port=" + port
                + ", token=" + SessionToken.mask(token)
                + ", sessionKey=" + sessionKey
                + ", pid=" + pid
                + ", startedAt=" + startedAt + "]";
    }

    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(raw.trim());
        } catch (DateTimeParseException notIso) {
            return null;
        }
    }
}
