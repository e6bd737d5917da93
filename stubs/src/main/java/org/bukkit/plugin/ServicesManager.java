// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

import org.jspecify.annotations.Nullable;

/** Services plug-ins offer one another. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** Withdraws every service the plug-in registered. */
    void unregisterAll(Plugin plugin);

    /** The registration of highest priority for the service, or null when none. */
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
