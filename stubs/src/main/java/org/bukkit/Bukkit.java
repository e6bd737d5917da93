// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

/** Static access to the one running server; every call is handed to it. */
public final class Bukkit {

    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    /**
     * Installs the running server. A second server cannot replace one still installed; passing
     * null uninstalls it, so a stopped server can make room for the next.
     */
    public static synchronized void setServer(@Nullable Server next) {
        // Bukkit refuses any second setServer call with UnsupportedOperationException and takes no
        // null; this stub throws IllegalStateException only for a different server, accepts the
        // same server again, and lets null clear it.
        if (next != null && server != null && server != next) {
            throw new IllegalStateException("a server is already running");
        }
        server = next;
    }

    public static Server getServer() {
        Server current = server;
        // Bukkit's getServer returns null before a server is set; here it throws instead, so each
        // forwarding method below fails with IllegalStateException.
        if (current == null) {
            throw new IllegalStateException("no server is running");
        }
        return current;
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return getServer().getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return getServer().getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return getServer().getAsyncScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return getServer().getOfflinePlayer(id);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return getServer().getOfflinePlayerIfCached(name);
    }

    public static @Nullable World getWorld(String name) {
        return getServer().getWorld(name);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return getServer().dispatchCommand(sender, commandLine);
    }

    public static BlockData createBlockData(String data) {
        return getServer().createBlockData(data);
    }

    public static Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title) {
        return getServer().createInventory(holder, size, title);
    }
}
