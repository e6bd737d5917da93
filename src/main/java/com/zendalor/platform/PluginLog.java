package com.zendalor.platform;

/**
 * The plugin's log, kept an interface so code that reports faults needs no
 * server behind it.
 */
public interface PluginLog {

    /**
     * A lifecycle fact.
     *
     * @param message the line to print
     */
    void info(String message);

    /**
     * A fault the plugin has chosen to outlive.
     *
     * @param message what went wrong
     */
    void warn(String message);

    /**
     * A serious fault.
     *
     * @param message what went wrong
     */
    void severe(String message);

    /**
     * A serious fault, with its cause.
     *
     * @param message what went wrong
     * @param cause   what caused it
     */
    void severe(String message, Throwable cause);

    /**
     * Diagnostic detail.
     *
     * @param message the detail
     */
    void debug(String message);
}
