/*
 * Wraps one shared Jackson ObjectMapper to turn a single JSON object into a flat map of strings,
 * and to read typed values from that map with fallbacks. parseObject is the only method that
 * fails, and it always throws IllegalArgumentException, so callers need to catch only one type.
 * The opt readers never throw and return the fallback for absent or malformed values.
 */
package com.jalvator.signer.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Düz JSON nesneleri için küçük yardımcı: kaçış, tek düzeyli okuma ve varsayılanlı alan okuma.
 */
public final class SimpleJson {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SimpleJson() {

    }

    /** Tırnaksız içerik döner; {@code null} boş metin olur. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, so the caller must add them.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }

    /**
     * Bir JSON nesnesini alan adı → metin eşlemine çevirir. Sayılar ve mantıksal değerler metin
     * olarak, iç içe nesne ve diziler ham JSON olarak saklanır; {@code null} değerli alan atlanır.
     *
     * @throws IllegalArgumentException girdi bir JSON nesnesi değilse
     */
    public static Map<String, String> parseObject(String json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON yok");
        }
        JsonNode kok;
        try {
            // Valid JSON that is not an object, such as [1] or 42, gets through this step and is
            // rejected below.
            kok = MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON okunamadı: " + e.getOriginalMessage(), e);
        }
        if (kok == null || !kok.isObject()) {
            throw new IllegalArgumentException("JSON nesnesi bekleniyordu");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = kok.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode v = e.getValue();
            if (!v.isNull()) {
                // Value nodes become their text, so 5 becomes "5" and true becomes "true", while
                // {"a":1} is stored as that raw JSON text; LinkedHashMap keeps fields in document
                // order.
                values.put(e.getKey(), v.isValueNode() ? v.asText() : v.toString());
            }
        }
        return values;
    }

    public static String optString(Map<String, String> values, String key, String fallback) {
        String v = values.get(key);
        return v != null ? v : fallback;
    }

    public static int optInt(Map<String, String> values, String key, int fallback) {
        String v = values.get(key);
        try {
            // Trimming lets " 7 " parse as 7; text outside the int range, decimals such as "7.5"
            // and empty text all give the fallback.
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long optLong(Map<String, String> values, String key, long fallback) {
        String v = values.get(key);
        try {
            // Same rules as optInt, but over the long range.
            return v == null ? fallback : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
