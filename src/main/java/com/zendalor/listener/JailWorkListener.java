package com.zendalor.listener;

import com.zendalor.domain.model.BlockPosition;
import com.zendalor.platform.BlockDataCodec;
import com.zendalor.platform.BlockKeyCodec;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.WorkToolInventory;
import com.zendalor.service.WorkProgress;
import com.zendalor.service.WorkService;
import com.zendalor.util.Futures;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Counts a jailed player's block breaks towards the work they owe.
 *
 * <p>A counted break still happens but drops no items and no experience; the
 * break that finishes the detail settles it. Work tools are removed from death
 * drops, and the work count is flushed when a player disconnects.
 */
public final class JailWorkListener implements Listener {

    private final WorkService work;
    private final BlockKeyCodec blocks;
    private final BlockDataCodec blockData;
    private final WorkToolInventory tools;
    private final PluginLog log;

    /**
     * Creates the listener.
     *
     * @param work the work details
     * @param blocks the world-to-identifier converter
     * @param blockData the full block-state serialiser
     * @param tools the tool cleaner
     * @param log the diagnostic log
     */
    public JailWorkListener(
            final WorkService work,
            final BlockKeyCodec blocks,
            final BlockDataCodec blockData,
            final WorkToolInventory tools,
            final PluginLog log) {
        this.work = Objects.requireNonNull(work, "work");
        this.blocks = Objects.requireNonNull(blocks, "blocks");
        this.blockData = Objects.requireNonNull(blockData, "blockData");
        this.tools = Objects.requireNonNull(tools, "tools");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * HIGHEST with ignoreCancelled counts only breaks that survive every earlier handler,
     * including the LOW restriction listener.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Player player = event.getPlayer();
        final Block block = event.getBlock();
        final BlockPosition at = this.blocks.positionOf(block);
        // The service decides whether this break counts. Ignored leaves the event untouched, with
        // drops and experience intact.
        final WorkProgress progress = this.work.record(
                player.getUniqueId(), at, this.blockData.encode(block.getBlockData()));
        if (progress instanceof WorkProgress.Ignored) {
            return;
        }
        // A counted break yields no items or experience, so work cannot be turned into loot.
        event.setDropItems(false);
        event.setExpToDrop(0);
        if (progress instanceof WorkProgress.Finished) {
            // Settling runs without holding up the event. A failure is only logged, and the break
            // itself still stands.
            Futures.fireAndForget(
                    this.work.complete(player.getUniqueId()),
                    this.log,
                    "a finished work detail could not be settled");
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDeath(final PlayerDeathEvent event) {
        // This runs at LOW so work tools are gone from the drop list before later handlers see or
        // change it.
        this.tools.stripFrom(event.getDrops());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Every disconnect flushes the whole work count, whether or not the player was jailed.
        Futures.fireAndForget(
                this.work.flush(),
                this.log,
                "the work count could not be written on disconnect");
    }
}
