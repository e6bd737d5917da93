package com.zendalor.platform.paper;

import com.zendalor.platform.PluginLog;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link PluginLog} over the plugin's {@link Logger}.
 *
 * <p>Diagnostics go out at a level the debug setting chooses, so they show only while debug is on.
 */
public final class JulPluginLog implements PluginLog {

    private final Logger logger;
    /**
     * FINE until the first config load says otherwise. Volatile because a reload sets it while
     * other threads log.
     */
    private volatile Level debugLevel = Level.FINE;

    public JulPluginLog(final Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Sets the level {@link #debug} logs at.
     *
     * @param level see {@link com.zendalor.util.LogLevels#debugLevel(boolean)}
     */
    public void debugLevel(final Level level) {
        this.debugLevel = Objects.requireNonNull(level, "level");
    }

    @Override
    public void info(final String message) {
        logger.info(message);
    }

    @Override
    public void warn(final String message) {
        logger.warning(message);
    }

    @Override
    public void severe(final String message) {
        logger.severe(message);
    }

    @Override
    public void severe(final String message, final Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }

    @Override
    public void debug(final String message) {
        logger.log(debugLevel, message);
    }
}
