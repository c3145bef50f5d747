/*
 * Finds a free TCP port on one bind address, which defaults to loopback. resolve tries the
 * preferred port first, then scans a PortRange upward, skipping excluded ports. It throws
 * NoFreePortException when nothing is free. Each check is a real bind done by isAvailable.
 * PortRange validates its bounds when built and parses text such as "54321-54339" or a single
 * port.
 */
package com.jalvator.signer.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Set;

public final class PortResolver {

    public static final String LOOPBACK_ADDRESS = "127.0.0.1";

    public static final int MIN_PORT = 1;

    public static final int MAX_PORT = 65535;

    public static final int DEFAULT_PREFERRED_PORT = 54321;

    /**
     * Covers 54321 through 54339, 19 ports in all, starting at the default preferred port.
     */
    public static final PortRange DEFAULT_RANGE = new PortRange(DEFAULT_PREFERRED_PORT, 54339);

    private final String bindAddress;

    public PortResolver() {
        this(LOOPBACK_ADDRESS);
    }

    public PortResolver(String bindAddress) {
        if (bindAddress == null || bindAddress.isBlank()) {
            throw new IllegalArgumentException("Bağlanma adresi boş olamaz.");
        }
        this.bindAddress = bindAddress.trim();
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int resolve(int preferredPort, PortRange range)
            throws NoFreePortException {
        return resolve(preferredPort, range, Set.of());
    }

    public int resolve(int preferredPort, PortRange range, Collection<Integer> excludedPorts)
            throws NoFreePortException {
        Collection<Integer> excluded = excludedPorts == null ? Set.of() : excludedPorts;

        // A preferred port of zero or less means no preference. A positive one above MAX_PORT
        // throws IllegalArgumentException instead of falling back to the range.
        if (preferredPort > 0) {
            requireValidPort(preferredPort);
            if (!excluded.contains(preferredPort) && isAvailable(preferredPort)) {
                return preferredPort;
            }
        }

        if (range != null) {
            for (int port = range.start(); port <= range.end(); port++) {
                // The preferred port was already tried above, so it is not probed twice. Example:
                // if preferred port 54321 is busy and the range is the default, the scan returns
                // the first free port from 54322 upward.
                if (port == preferredPort) {
                    continue;
                }
                if (excluded.contains(port)) {
                    continue;
                }
                if (isAvailable(port)) {
                    return port;
                }
            }
        }

        throw new NoFreePortException(preferredPort, range);
    }

    public boolean isAvailable(int port) {
        requireValidPort(port);
        // A port counts as free if a server socket can be bound to it briefly.
        try (ServerSocket probe =
                     new ServerSocket(port, 0, InetAddress.getByName(bindAddress))) {

            return probe.getLocalPort() == port;
        } catch (IOException ex) {

            // Any IOException, including one from an unresolvable bind address, reports the port
            // as not free.
            return false;
        }
    }

    public static void requireValidPort(int port) {
        if (port < MIN_PORT || port > MAX_PORT) {
            throw new IllegalArgumentException(
                    "Geçersiz port değeri: " + port
                            + " (izin verilen aralık " + MIN_PORT + "-" + MAX_PORT + ")");
        }
    }

    public record PortRange(int start, int end) {

        public PortRange {
            // Both bounds must lie in 1..65535, and end may not be below start. A single port is a
            // range whose start equals its end.
            requireValidPort(start);
            requireValidPort(end);
            if (end < start) {
                throw new IllegalArgumentException(
                        "Port aralığının bitişi başlangıcından küçük olamaz: " + start + "-" + end);
            }
        }

        public int size() {
            return end - start + 1;
        }

        public boolean contains(int port) {
            return port >= start && port <= end;
        }

        public static PortRange parse(String text) {
            if (text == null || text.isBlank()) {
                throw new IllegalArgumentException(
                        "Port aralığı boş olamaz (örnek: 54321-54339).");
            }
            String value = text.trim();
            // Splits at the first '-', so "54321-54339" gives 54321 to 54339. Text without '-'
            // becomes a one-port range. "-5" fails because its start part is empty.
            int separator = value.indexOf('-');
            if (separator < 0) {

                int single = parsePort(value, value);
                return new PortRange(single, single);
            }
            int start = parsePort(value.substring(0, separator), value);
            int end = parsePort(value.substring(separator + 1), value);
            return new PortRange(start, end);
        }

        /**
         * Returns fallback on any parse failure, out-of-range port or reversed range, since each
         * of these surfaces as IllegalArgumentException.
         */
        public static PortRange parseOrDefault(String text, PortRange fallback) {
            try {
                return parse(text);
            } catch (IllegalArgumentException parseFailure) {
                return fallback;
            }
        }

        private static int parsePort(String part, String whole) {
            try {
                int port = Integer.parseInt(part.trim());
                // An out-of-range number throws the IllegalArgumentException from
                // requireValidPort, and it is not rewrapped here.
                requireValidPort(port);
                return port;
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(
                        "Port aralığı okunamadı: '" + whole + "' (beklenen biçim: 54321-54339)");
            }
        }

        @Override
        public String toString() {
            return start + "-" + end;
        }
    }
}
