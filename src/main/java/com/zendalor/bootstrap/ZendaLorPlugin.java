/*
 * Plugin entry point. onEnable runs the bootstrap and keeps the resulting context, or on a startup
 * failure logs it, leaves the context null and disables the plugin. onDisable runs the shutdown
 * sequence only when a context was built.
 */
package com.zendalor.bootstrap;

import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public class ZendaLorPlugin extends JavaPlugin {

    private @Nullable PluginContext context;

    @Override
    public void onEnable() {
        enableWith(new PluginBootstrap(this));
    }

    /**
     * Takes the bootstrap as a parameter, so the start path can run with any PluginBootstrap
     * instance.
     */
    void enableWith(PluginBootstrap bootstrap) {
        try {
            context = bootstrap.start();
        } catch (StartupException fatal) {
            context = null;
            report(fatal);
            getLogger().log(Level.SEVERE, "Disabling; no command or listener will be registered.");
            setEnabled(false);
        }
    }

    private void report(StartupException fatal) {
        String line = "ZendaLor could not start: " + fatal.getMessage();
        Throwable cause = fatal.getCause();
        if (cause == null) {
            getLogger().log(Level.SEVERE, line);
        } else {
            // Passing the cause makes the logger print its stack trace along with the message.
            getLogger().log(Level.SEVERE, line, cause);
        }
    }

    @Override
    public void onDisable() {
        PluginContext started = context;
        // Cleared before the shutdown runs, so a second onDisable finds null and does nothing.
        context = null;
        Optional.ofNullable(started).ifPresent(wired -> new ShutdownSequence(this, wired).run());
    }

    public Optional<PluginContext> context() {
        return Optional.ofNullable(context);
    }
}
