/*
 * Holds the last successful provisioning and converts it to and from a versioned JSON text that
 * LicenseStore keeps on disk. The date checks treat a missing or future lastVerified as
 * untrustworthy, so a stored date ahead of today never counts as a recent verification. fromJson
 * returns empty for any bad input instead of throwing, so callers only see usable states.
 */
package com.jalvator.signer.license;

import com.jalvator.signer.runtime.SimpleJson;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;

/**
 * What was remembered from the last successful provisioning: the portal URL, the TC number and
 * when the verification happened.
 *
 * <p>On disk this is a small JSON object, handled by {@link SimpleJson}:
 * <pre>{@code
 * {
 *   "schemaVersion": 1,
 *   "portalUrl": "https://isg.firma.com",
 *   "tc": "12345678901",
 *   "lastVerified": "2024-01-01",
 *   "lastVerifiedAt": 1704067200000
 * }
 * }</pre>
 */
public record LicenseState(String portalUrl, String tcKimlikNo, LocalDate lastVerified, Instant lastVerifiedAt) {

    /** Version of the on-disk format. */
    public static final int SCHEMA_VERSION = 1;

    private static final String FIELD_SCHEMA = "schemaVersion";
    private static final String FIELD_PORTAL = "portalUrl";
    private static final String FIELD_TC = "tc";
    private static final String FIELD_LAST_VERIFIED = "lastVerified";
    private static final String FIELD_LAST_VERIFIED_AT = "lastVerifiedAt";

    /**
     * True if {@code lastVerified} is a usable verification date for {@code today}: present and not in
     * the future. A date past today is rejected entirely.
     */
    public boolean isConsistentWith(LocalDate today) {
        // Both dates must be non-null. For example, a stored date of tomorrow fails here, which
        // makes verifiedOn false and daysSince return Long.MAX_VALUE.
        return lastVerified != null && today != null && !lastVerified.isAfter(today);
    }

    /** True when the last successful provisioning was today. */
    public boolean verifiedOn(LocalDate today) {
        return isConsistentWith(today) && lastVerified.equals(today);
    }

    /** Days elapsed since the last successful provisioning, or {@link Long#MAX_VALUE} when untrustworthy. */
    public long daysSince(LocalDate today) {
        if (!isConsistentWith(today)) {
            return Long.MAX_VALUE;
        }
        // For example, a verification on the 1st checked on the 4th gives 3, which can be compared
        // directly with the grace days in the settings.
        return ChronoUnit.DAYS.between(lastVerified, today);
    }

    public String toJson() {
        // A null lastVerified is written as an empty string, and fromJson rejects that, so such a
        // state does not load back. A null lastVerifiedAt is written as 0.
        return "{\n"
                + "  \"" + FIELD_SCHEMA + "\": " + SCHEMA_VERSION + ",\n"
                + "  \"" + FIELD_PORTAL + "\": \"" + SimpleJson.escape(portalUrl) + "\",\n"
                + "  \"" + FIELD_TC + "\": \"" + SimpleJson.escape(tcKimlikNo) + "\",\n"
                + "  \"" + FIELD_LAST_VERIFIED + "\": \"" + (lastVerified == null ? "" : lastVerified) + "\",\n"
                + "  \"" + FIELD_LAST_VERIFIED_AT + "\": " + (lastVerifiedAt == null ? 0L : lastVerifiedAt.toEpochMilli()) + "\n"
                + "}\n";
    }

    /**
     * Parses the on-disk representation, or returns empty for anything unusable — unparsable,
     * unsupported schema, or missing required fields.
     */
    public static Optional<LicenseState> fromJson(String json) {
        // Any RuntimeException, including a date that LocalDate.parse rejects, ends in an empty
        // result.
        try {
            Map<String, String> values = SimpleJson.parseObject(json);
            // A missing schemaVersion reads as -1, so both missing and other versions are
            // rejected.
            if (SimpleJson.optInt(values, FIELD_SCHEMA, -1) != SCHEMA_VERSION) {
                return Optional.empty();
            }
            String portal = SimpleJson.optString(values, FIELD_PORTAL, "");
            String tc = SimpleJson.optString(values, FIELD_TC, "");
            String date = SimpleJson.optString(values, FIELD_LAST_VERIFIED, "");
            if (portal.isBlank() || tc.isBlank() || date.isBlank()) {
                return Optional.empty();
            }
            LocalDate verified = LocalDate.parse(date);
            // A missing timestamp loads as the epoch instant rather than null.
            Instant at = Instant.ofEpochMilli(SimpleJson.optLong(values, FIELD_LAST_VERIFIED_AT, 0L));
            return Optional.of(new LicenseState(portal, tc, verified, at));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The TC number is masked. */
    @Override
    public String toString() {
        // Only the TC number is hidden. The portal URL and date are printed.
        return "LicenseState[portalUrl=" + portalUrl + ", tc=***, lastVerified=" + lastVerified + "]";
    }
}
