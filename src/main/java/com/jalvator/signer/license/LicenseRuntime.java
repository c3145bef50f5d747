package com.jalvator.signer.license;

import java.util.Optional;

/**
 * Oturumun lisans geçidini tutar: açılışta {@link #publish(LicenseGate)} ile yayımlanır, menü ve
 * {@link LicenseStatus} {@link #current()} ile okur.
 */
public final class LicenseRuntime {

    private static volatile LicenseGate gate;

    private LicenseRuntime() {
    }

    /** Geçidi yayımlar. */
    public static void publish(LicenseGate gate) {
        LicenseRuntime.gate = gate;
    }

    /** Yayımlanan geçit; kurulmadıysa boş. */
    public static Optional<LicenseGate> current() {
        return Optional.ofNullable(gate);
    }
}
