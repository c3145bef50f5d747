/*
 * Maps the os.name system property to a coarse OS family, giving OTHER when the property is
 * missing or unrecognised.
 */
package com.jalvator.signer.runtime;

import java.util.Locale;

/**
 * Çalışılan işletim sistemi ailesi; {@code os.name} değerinden çözülür.
 */
public enum Platform {
    WINDOWS, MACOS, LINUX, OTHER;

    public static Platform current() {
        // Checks run in order, so a name containing "win" is WINDOWS before "mac" is ever tested.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return WINDOWS;
        }
        if (os.contains("mac")) {
            return MACOS;
        }
        return os.contains("linux") ? LINUX : OTHER;
    }
}
