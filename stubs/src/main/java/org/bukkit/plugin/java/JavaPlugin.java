// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * The base of a plug-in's main class. The server makes it with the no-argument constructor, hands
 * it what it runs with through {@link #init}, then enables it with {@link #setEnabled}.
 */
public abstract class JavaPlugin implements Plugin {

    private @Nullable PluginMeta meta;
    private @Nullable File dataFolder;
    private @Nullable Logger logger;
    private @Nullable LifecycleEventManager<Plugin> lifecycle;
    private @Nullable Function<String, @Nullable InputStream> resources;
    private boolean enabled;

    protected JavaPlugin() {
    }

    /**
     * Called once by the server before enabling.
     *
     * @param resources opens a file packaged with the plug-in by its path, or gives null
     */
    public final void init(PluginMeta meta, File dataFolder, Logger logger,
                           LifecycleEventManager<Plugin> lifecycle,
                           Function<String, @Nullable InputStream> resources) {
        if (this.meta != null) {
            throw new IllegalStateException(meta.getName() + " is already initialized");
        }
        this.meta = Objects.requireNonNull(meta, "meta");
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    private static <T> T ready(@Nullable T part) {
        if (part == null) {
            throw new IllegalStateException("the plug-in has not been initialized by a server");
        }
        return part;
    }

    @Override
    public String getName() {
        return getPluginMeta().getName();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return ready(meta);
    }

    @Override
    public File getDataFolder() {
        return ready(dataFolder);
    }

    @Override
    public Logger getLogger() {
        return ready(logger);
    }

    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return ready(lifecycle);
    }

    @Override
    public @Nullable InputStream getResource(String name) {
        return ready(resources).apply(Objects.requireNonNull(name, "name"));
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables, running onEnable or onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion();
    }
}
