/*
 * Looks up one parameter in a raw URL query string. It returns the first value for that name that
 * is non-empty after URL-decoding and trimming, or null when there is none.
 */
package com.jalvator.signer.runtime;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class QueryStringParser {

    private QueryStringParser() {
    }

    public static String firstValue(String queryString, String name) {
        if (queryString == null || queryString.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }
        int pos = queryString.charAt(0) == '?' ? 1 : 0;
        int length = queryString.length();
        while (pos < length) {
            int pairEnd = queryString.indexOf('&', pos);
            if (pairEnd < 0) {
                pairEnd = length;
            }
            int separator = queryString.indexOf('=', pos);
            // The '=' found may belong to a later pair. In that case this pair has no value, and
            // its whole text is the key.
            if (separator < 0 || separator > pairEnd) {
                separator = pairEnd;
            }
            String key = decode(queryString.substring(pos, separator));
            if (name.equals(key)) {
                String value = separator < pairEnd
                        ? decode(queryString.substring(separator + 1, pairEnd)).trim()
                        : "";
                // Empty values are skipped so that a later duplicate can supply the value:
                // "x=&x=+5" yields "5".
                if (!value.isEmpty()) {
                    return value;
                }
            }
            pos = pairEnd + 1;
        }
        return null;
    }

    private static String decode(String raw) {
        // Decoding is skipped when the text holds no '%' or '+'. A malformed escape keeps the raw
        // text.
        if (raw.indexOf('%') < 0 && raw.indexOf('+') < 0) {
            return raw;
        }
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException invalidEscape) {
            return raw;
        }
    }
}
