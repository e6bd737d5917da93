// Stand-in for the PlaceholderAPI API, written for ZendaLor's build.
package me.clip.placeholderapi.expansion;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/** Answers the placeholders {@code %identifier_params%}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The params it answers, for listing. */
    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value for the params, or null when it does not know them. */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        return null;
    }

    /** Registers it with PlaceholderAPI; false when PlaceholderAPI is missing or refuses. */
    public boolean register() {
        ExpansionRegistry registry = registry();
        return registry != null && registry.register(this);
    }

    /** Removes it from PlaceholderAPI; false when it was not registered. */
    public boolean unregister() {
        ExpansionRegistry registry = registry();
        return registry != null && registry.unregister(this);
    }

    private static @Nullable ExpansionRegistry registry() {
        RegisteredServiceProvider<ExpansionRegistry> registration =
                Bukkit.getServicesManager().getRegistration(ExpansionRegistry.class);
        return registration == null ? null : registration.getProvider();
    }
}
