/*
 * Callback through which a component re-applies settings after a successful reload.
 */
package com.zendalor.bootstrap;

import com.zendalor.config.PluginSettings;

@FunctionalInterface
public interface ReloadHook {

    void reapply(PluginSettings settings);
}
