/*
 * Decides whether a failure means the port was already taken, so callers can treat that case on
 * its own. isPortInUse walks the cause chain and checks each throwable three ways: by type, by the
 * simple names of its supertypes, and by its message text.
 */
package com.jalvator.signer.runtime;

import java.net.BindException;
import java.util.Locale;

public final class PortBindingFailure {

    /**
     * Matched by simple name anywhere in the class hierarchy, so the declaring class never has to
     * be imported.
     */
    private static final String PORT_IN_USE_TYPE = "PortInUseException";

    private static final int MAX_CAUSE_DEPTH = 32;

    /**
     * Compared against the lower-cased message, so the case used in the original message does not
     * matter.
     */
    private static final String[] MESSAGE_MARKERS = {
            "already in use",

            "address in use",

            "failed to bind"
    };

    private PortBindingFailure() {
    }

    public static boolean isPortInUse(Throwable error) {
        Throwable current = error;
        int depth = 0;
        // Walks the cause chain, bounded to guard against cyclic causes.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            if (current instanceof BindException) {
                return true;
            }
            if (hasPortInUseType(current.getClass())) {
                return true;
            }
            if (mentionsPortInUse(current.getMessage())) {
                return true;
            }
            Throwable cause = current.getCause();
            // A throwable that is its own cause ends the walk. Longer cycles are cut off by
            // MAX_CAUSE_DEPTH.
            if (cause == current) {
                break;
            }
            current = cause;
            depth++;
        }
        return false;
    }

    private static boolean hasPortInUseType(Class<?> type) {
        for (Class<?> current = type; current != null && current != Object.class;
             current = current.getSuperclass()) {
            if (PORT_IN_USE_TYPE.equals(current.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean mentionsPortInUse(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        String text = message.toLowerCase(Locale.ROOT);
        for (String marker : MESSAGE_MARKERS) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }
}
