package com.jalvator.signer.runtime;

import java.util.Map;
import java.util.Optional;

/**
 * Çalışan uygulamayı tanımlayan bilgi: uygulama adı, şema sürümü ve örnek kimliği.
 *
 * @param app           uygulama adı ({@link #APP_NAME})
 * @param schemaVersion bu sürümde {@code 1}
 * @param instanceId    çalışan örneğin kimliği
 */
public record SystemInfo(String app, int schemaVersion, String instanceId) {

    /** Uygulama adı. */
    public static final String APP_NAME = "jalvator-dsigner";

    public SystemInfo {
        // Nulls become "" and whitespace is trimmed, so equality, toJson and matchesInstance never
        // see null or padded values.
        app = app == null ? "" : app.trim();
        instanceId = instanceId == null ? "" : instanceId.trim();
    }

    /**
     * Çalışan örnek için bilgiyi üretir; örnek kimliği {@link RuntimeInfo#getInstanceId()}
     * üzerinden alınır.
     *
     * @return bu örneğin bilgisi
     */
    public static SystemInfo current() {
        return new SystemInfo(APP_NAME, 1, RuntimeInfo.getInstanceId());
    }

    /**
     * Uygulama adı ve şema sürümü bu uygulamanınkiyle eşleşiyor mu?
     *
     * @return ad ve şema sürümü tutuyorsa {@code true}
     */
    public boolean matchesApp() {
        // A record decoded without schemaVersion carries -1 and so never matches.
        return APP_NAME.equals(app) && schemaVersion == 1;
    }

    /**
     * Örnek kimliği beklenen kimlikle eşleşiyor mu?
     *
     * @param expectedInstanceId beklenen örnek kimliği
     * @return eşleşiyorsa {@code true}
     */
    public boolean matchesInstance(String expectedInstanceId) {
        return InstanceId.matches(expectedInstanceId, instanceId);
    }

    /**
     * JSON biçimi.
     *
     * @return JSON nesnesi
     */
    public String toJson() {
        // Only the two strings are escaped; schemaVersion is written as a bare number, e.g.
        // {"app":"jalvator-dsigner","schemaVersion":1,"instanceId":"x"}.
        return "{\"app\":\"" + SimpleJson.escape(app)
                + "\",\"schemaVersion\":" + schemaVersion
                + ",\"instanceId\":\"" + SimpleJson.escape(instanceId) + "\"}";
    }

    /**
     * JSON biçiminden çözer. Eksik alanlar boş dize, eksik şema sürümü {@code -1} olur.
     *
     * @param json JSON metni
     * @return bilgi; boş ya da çözülemezse boş
     */
    public static Optional<SystemInfo> fromJson(String json) {
        if (json == null || json.isBlank()) {
            return Optional.empty();
        }
        Map<String, String> values;
        try {
            values = SimpleJson.parseObject(json);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        return Optional.of(new SystemInfo(
                SimpleJson.optString(values, "app", ""),
                SimpleJson.optInt(values, "schemaVersion", -1),
                SimpleJson.optString(values, "instanceId", "")));
    }
}
