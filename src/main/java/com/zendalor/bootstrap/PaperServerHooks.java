/*
 * Paper implementation of ServerHooks that routes the plugin's wiring to Bukkit. Listeners and the
 * API service are registered against the owning plugin, while commands, placeholders and the
 * economy go through the project's bridge classes. One scheduler built at construction is handed
 * out on every call. withdrawAll undoes this plugin's service and listener registrations in one
 * step.
 */
package com.zendalor.bootstrap;

import com.zendalor.api.ZendaLorApi;
import com.zendalor.command.CommandRegistrar;
import com.zendalor.command.CommandServices;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.economy.VaultBridge;
import com.zendalor.integration.placeholder.PlaceholderBridge;
import com.zendalor.integration.placeholder.PlaceholderCache;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerLookup;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.RegionExecutors;
import com.zendalor.platform.paper.PaperPlatformScheduler;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

public final class PaperServerHooks implements ServerHooks {

    private final Plugin plugin;

    private final PlatformScheduler scheduler;

    public PaperServerHooks(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        PlayerLookup lookup = new PlayerLookup();
        // Built once here, so every scheduler() call returns the same instance.
        this.scheduler = new PaperPlatformScheduler(plugin, new RegionExecutors(plugin, lookup, new LocationCodec()));
    }

    @Override
    public PlatformScheduler scheduler() {
        return scheduler;
    }

    @Override
    public EconomyPort economy(PluginLog log) {
        return VaultBridge.economy(log);
    }

    @Override
    public void registerListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Objects.requireNonNull(name, "name");
        return Bukkit.getPluginManager().isPluginEnabled(name);
    }

    @Override
    public void registerCommands(CommandServices services) {
        CommandRegistrar.register(plugin, services);
    }

    @Override
    public void registerPlaceholders(PlaceholderCache cache, PluginLog log) {
        PluginMeta meta = plugin.getPluginMeta();
        // Authors are joined with commas; a null author list becomes an empty string.
        PlaceholderBridge.register(cache, String.join(", ", Objects.requireNonNullElse(meta.getAuthors(), List.of())),
                meta.getVersion(), log);
    }

    @Override
    public void unregisterPlaceholders(PluginLog log) {
        PlaceholderBridge.unregister(log);
    }

    @Override
    public void publishApi(ZendaLorApi api) {
        Objects.requireNonNull(api, "api");
        // Registered at Normal priority with the Bukkit services manager, where other plugins can
        // look up ZendaLorApi.
        Bukkit.getServicesManager().register(ZendaLorApi.class, api, plugin, ServicePriority.Normal);
    }

    @Override
    public void withdrawAll() {
        // Removes every service and every event handler registered under this plugin, including
        // any added outside this class.
        Bukkit.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
