// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

import java.util.Objects;

/** A provider registered for a service. */
public class RegisteredServiceProvider<T> {

    /**
     * Bukkit's version is Comparable by priority; this stub is not.
     */
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = Objects.requireNonNull(service, "service");
        this.provider = Objects.requireNonNull(provider, "provider");
        this.priority = Objects.requireNonNull(priority, "priority");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
