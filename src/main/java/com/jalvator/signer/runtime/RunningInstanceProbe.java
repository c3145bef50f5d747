/*
 * Checks whether a port is held by a running copy of this application. It fetches SYSTEM_INFO_PATH
 * over plain HTTP and parses the reply with SystemInfo. probe turns every failure, non-200 status
 * or unparsable body into an empty result and logs it at DEBUG. isSameInstanceRunning builds on
 * probe and also requires the reply to match the application and a given instance id.
 */
package com.jalvator.signer.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public final class RunningInstanceProbe {

    public static final String SYSTEM_INFO_PATH = "/api/v2/esign/system/info";

    public static final int DEFAULT_TIMEOUT_MILLIS = 2000;

    private static final int MAX_RESPONSE_BYTES = 8192;

    private static final System.Logger LOG = System.getLogger(RunningInstanceProbe.class.getName());

    private final String host;

    private final int timeoutMillis;

    public RunningInstanceProbe() {
        this(PortResolver.LOOPBACK_ADDRESS, DEFAULT_TIMEOUT_MILLIS);
    }

    public RunningInstanceProbe(String host, int timeoutMillis) {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Yoklanacak adres boş olamaz.");
        }
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("Zaman aşımı pozitif olmalıdır: " + timeoutMillis);
        }
        this.host = host.trim();
        this.timeoutMillis = timeoutMillis;
    }

    public Optional<SystemInfo> probe(int port) {
        // Out-of-range ports return empty without touching the network.
        if (port < PortResolver.MIN_PORT || port > PortResolver.MAX_PORT) {
            return Optional.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + host + ":" + port + SYSTEM_INFO_PATH);

            // NO_PROXY keeps a system proxy from taking the local request. Because redirects are
            // off, only a direct 200 answer counts.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {

                LOG.log(System.Logger.Level.DEBUG,
                        () -> "Yoklama beklenmedik yanıt kodu aldı: port "
                                + port + " → HTTP " + status);
                return Optional.empty();
            }
            try (InputStream body = connection.getInputStream()) {
                String json = new String(
                        body.readNBytes(MAX_RESPONSE_BYTES), StandardCharsets.UTF_8);

                return SystemInfo.fromJson(json);
            }
        } catch (IOException | RuntimeException failure) {

            LOG.log(System.Logger.Level.DEBUG,
                    () -> "Yoklama yanıt alamadı: port " + port + " — " + failure.getMessage());
            return Optional.empty();
        } finally {
            // disconnect runs on every path once a connection exists, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public boolean isSameInstanceRunning(int port, String expectedInstanceId) {
        // A blank expected id returns false without probing.
        if (expectedInstanceId == null || expectedInstanceId.isBlank()) {
            return false;
        }
        Optional<SystemInfo> response = probe(port);
        if (response.isEmpty()) {

            return false;
        }
        SystemInfo info = response.get();
        // Both checks must pass. If the port holds another application, or another launch of this
        // application, the method logs at INFO and returns false.
        if (!info.matchesApp()) {

            LOG.log(System.Logger.Level.INFO,
                    "Port " + port + " başka bir uygulama tarafından kullanılıyor; e-imza uygulaması kendi portunu alacak.");
            return false;
        }
        if (!info.matchesInstance(expectedInstanceId)) {

            LOG.log(System.Logger.Level.INFO,
                    "Port " + port + " üzerindeki e-imza uygulaması BAŞKA bir açılışa ait; bu oturum kendi portunu alacak.");
            return false;
        }
        return true;
    }
}
