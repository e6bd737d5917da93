/*
 * Reloads the configuration and, only when that succeeds, pushes the new settings to the locale
 * manager, the debug log level and each registered hook in order. On failure it logs a warning and
 * applies nothing, returning the same Result so the caller can report the problem.
 */
package com.zendalor.bootstrap;

import com.zendalor.config.ConfigManager;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.platform.paper.JulPluginLog;
import com.zendalor.util.LogLevels;

import java.util.List;
import java.util.Objects;

public final class ReloadCoordinator {

    private final ConfigManager config;

    private final LocaleManager locales;

    private final JulPluginLog log;

    private final List<ReloadHook> hooks;

    public ReloadCoordinator(ConfigManager config, LocaleManager locales, JulPluginLog log) {
        this(config, locales, log, List.of());
    }

    public ReloadCoordinator(ConfigManager config, LocaleManager locales, JulPluginLog log, List<ReloadHook> hooks) {
        this.config = Objects.requireNonNull(config, "config");
        this.locales = Objects.requireNonNull(locales, "locales");
        this.log = Objects.requireNonNull(log, "log");
        // Copied, so later changes to the caller's list neither add nor remove hooks.
        this.hooks = List.copyOf(Objects.requireNonNull(hooks, "hooks"));
    }

    public Result<PluginSettings, String> reload() {
        Result<PluginSettings, String> reloaded = config.reload();
        reloaded.success().ifPresent(this::applyTo);
        reloaded.failure()
                .ifPresent(problem -> log.warn("Reload failed; the previous configuration is still in force: " + problem));
        return reloaded;
    }

    private void applyTo(PluginSettings settings) {
        locales.reload(settings.general().defaultLocale());
        log.debugLevel(LogLevels.debugLevel(settings.general().debug()));
        for (ReloadHook hook : hooks) {
            // Each hook runs in its own try, so one that throws is logged and the later hooks
            // still run.
            try {
                hook.reapply(settings);
            } catch (RuntimeException fault) {
                log.severe("a component could not be re-armed after the reload", fault);
            }
        }
        // The summary is logged after every hook has been tried, even when some failed.
        log.info("Reloaded configuration, " + settings.charges().size() + " charge(s), "
                + settings.specializations().size() + " practice area(s) and " + locales.available().size()
                + " language(s). Live hearings, sentences and escrows were not touched.");
    }
}
