package com.zendalor.command;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.rules.Result;

/**
 * Re-reads the plugin configuration on demand.
 *
 * <p>Failure is a {@code String} message; on success the fresh
 * {@link PluginSettings} come back.
 */
@FunctionalInterface
public interface ReloadPort {

    /**
     * Each call returns a fresh result; a failure carries only a message and no settings.
     */
    Result<PluginSettings, String> reload();
}
