package com.zendalor.util;

import java.util.logging.Level;

/**
 * Log-level selection for the profile-gated diagnostic events.
 */
public final class LogLevels {

    /**
     * Maps the debug profile flag to the level a diagnostic event is logged at: when debug mode is
     * on, diagnostics surface as ordinary (informative) posts; when off, they are logged at a
     * level that is hidden unless the logger is configured to show fine detail.
     *
     * @return {@link Level#INFO} when debug mode is enabled, otherwise {@link Level#FINE}
     */
    public static Level debugLevel(boolean debugEnabled) {
        // java.util.logging drops FINE records at its default INFO threshold, so diagnostics stay
        // silent unless debug is on.
        return debugEnabled ? Level.INFO : Level.FINE;
    }
}
