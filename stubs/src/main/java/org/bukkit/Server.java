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

/** The running server, as {@link Bukkit} hands calls to it. */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this id, or null. */
    @Nullable Player getPlayer(UUID id);

    /** Any player ever known by this id; one never seen has no name. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** A player this server has seen under this name, or null. */
    @Nullable OfflinePlayer getOfflinePlayerIfCached(String name);

    @Nullable World getWorld(String name);

    ConsoleCommandSender getConsoleSender();

    /** Runs the command line (without its leading slash) as the sender; false when it is unknown or fails. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Reads block data in its text form, e.g. {@code minecraft:oak_stairs[facing=north]}; throws when unreadable. */
    BlockData createBlockData(String data);

    Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title);
}
