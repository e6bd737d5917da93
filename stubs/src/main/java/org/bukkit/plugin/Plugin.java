// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Logger getLogger();

    /** A file packaged with the plug-in, or null when there is none by that name. */
    @Nullable InputStream getResource(String name);

    LifecycleEventManager<Plugin> getLifecycleManager();

    boolean isEnabled();
}
