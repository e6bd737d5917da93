package com.zendalor.listener;

import com.zendalor.platform.LocationCodec;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jspecify.annotations.Nullable;

/**
 * Wires a player's game mode to the world, keeping the platform access in
 * this one class: the rules live in {@link GameModeGuard}, so this class only
 * forwards what happened, and where it happened.
 *
 * <p>There is no respawn hook here; the mode is settled whenever a player
 * moves, teleports, passes a portal or joins.
 */
public final class GameModeListener implements Listener
{
    private final GameModeGuard guard;
    private final LocationCodec codec;

    public GameModeListener(final GameModeGuard guard, final LocationCodec codec)
    {
        this.guard = Objects.requireNonNull(guard, "guard");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    /**
     * Reconsiders the player when he steps into another block, not on every
     * small move or turn.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event)
    {
        // Only block changes are settled, using the same world-and-block test as containment.
        if (ContainmentPolicy.isSameBlock(codec.fromBukkit(event.getFrom()), codec.fromBukkit(event.getTo())))
        {
            return;
        }
        // This listener only reads the event and changes modes through the guard. At MONITOR, a
        // destination replaced earlier, as the containment listener does, is the one judged.
        guard.evaluate(event.getPlayer().getUniqueId(), codec.fromBukkit(event.getTo()));
    }

    /**
     * Reconsiders a player carried somewhere by anything other than his own legs:
     * a command, another plugin's warp, an admin.
     *
     * <p>Runs at {@code MONITOR} and skips cancelled teleports, so it only sees
     * a destination the player actually reaches.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event)
    {
        reconsider(event.getPlayer(), event.getTo());
    }

    /**
     * As with teleports, only portals that go ahead are settled, at the destination reported.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(final PlayerPortalEvent event)
    {
        reconsider(event.getPlayer(), event.getTo());
    }

    /**
     * Reconsiders a player who has just joined, so a mode held or warranted
     * while he was away is settled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event)
    {
        final Player player = event.getPlayer();
        // A joining player is expected to have a location; fail loudly if not.
        final Location where = Objects.requireNonNull(player.getLocation(), "a joining player has no location");
        // The join position is judged directly; no block test applies.
        guard.evaluate(player.getUniqueId(), codec.fromBukkit(where));
    }

    /** Passes exactly what was reported — the ruling is the guard's. */
    private void reconsider(final Player player, final @Nullable Location destination)
    {
        // A missing destination settles nothing.
        Optional.ofNullable(destination).ifPresent(where -> guard.evaluate(player.getUniqueId(), codec.fromBukkit(where)));
    }
}
