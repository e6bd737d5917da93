/*
 * Each handler asks ContainmentPolicy whether it applies to the player's UUID and returns early if
 * not. Bukkit locations go through LocationCodec so the policy only sees PlatformLocation values.
 * A move that confine flags is sent back to the returned cell. A teleport or portal is cancelled
 * whenever destinationFor yields a cell. A respawn point is replaced by destinationFor's result,
 * and entering a vehicle is cancelled. Each refusal sends the same "jail.blocked.leave" key
 * through Messenger.
 */
package com.zendalor.listener;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.i18n.Messenger;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.paper.BukkitRecipient;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.jspecify.annotations.Nullable;

/**
 * Keeps jailed players inside the jail.
 *
 * <p>Movement out is redirected back to the cell, teleports and portals that
 * would leave are cancelled, respawns are moved to the cell, and entering a
 * vehicle is refused.
 */
public final class JailContainmentListener implements Listener {

    private final ContainmentPolicy policy;
    private final LocationCodec codec;
    private final Messenger messenger;

    /**
     * Creates the listener.
     *
     * @param policy the breach decision
     * @param codec the coordinate converter
     * @param messenger the player feedback writer
     */
    public JailContainmentListener(
            final ContainmentPolicy policy,
            final LocationCodec codec,
            final Messenger messenger) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.messenger = Objects.requireNonNull(messenger, "messenger");
    }

    /**
     * ignoreCancelled means a move another plugin already cancelled is never rewritten here.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        final Player player = event.getPlayer();
        final UUID id = player.getUniqueId();
        // Checking the policy first skips both location conversions for every player it does not
        // cover.
        if (!this.policy.applies(id)) {
            return;
        }

        final PlatformLocation from = this.codec.fromBukkit(event.getFrom());
        final PlatformLocation to = this.codec.fromBukkit(event.getTo());
        // confine yields a cell only when the step counts as a breach. If toBukkit gives nothing
        // for that cell, setTo is skipped while the message below still goes out.
        this.policy.confine(id, from, to).ifPresent(cell -> {
            this.codec.toBukkit(cell).ifPresent(event::setTo);
            this.messenger.send(BukkitRecipient.of(player), "jail.blocked.leave");
        });
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        refuseIfLeaving(event, event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPortal(final PlayerPortalEvent event) {
        refuseIfLeaving(event, event.getPlayer(), event.getTo());
    }

    /**
     * PlayerRespawnEvent cannot be cancelled, so there is no ignoreCancelled; the respawn location
     * is rewritten instead.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(final PlayerRespawnEvent event) {
        final UUID id = event.getPlayer().getUniqueId();
        if (!this.policy.applies(id)) {
            return;
        }
        final PlatformLocation waking = this.codec.fromBukkit(event.getRespawnLocation());
        // When destinationFor is empty, or the cell cannot be turned back into a Bukkit location,
        // the respawn point the server chose stays.
        this.policy.destinationFor(id, waking)
                .flatMap(this.codec::toBukkit)
                .ifPresent(event::setRespawnLocation);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMount(final VehicleEnterEvent event) {
        // Only players are confined; a mob entering a vehicle passes untouched.
        if (!(event.getEntered() instanceof Player player)) {
            return;
        }
        if (!this.policy.applies(player.getUniqueId())) {
            return;
        }
        // Mounting is refused wherever the vehicle is, with no location check.
        event.setCancelled(true);
        this.messenger.send(BukkitRecipient.of(player), "jail.blocked.leave");
    }

    /**
     * Shared by teleport and portal; the destination is nullable because a portal event may have
     * no target.
     */
    private void refuseIfLeaving(
            final Cancellable event,
            final Player player,
            final @Nullable Location destination) {
        final UUID id = player.getUniqueId();
        // A missing destination is let through rather than refused.
        if (destination == null || !this.policy.applies(id)) {
            return;
        }
        // Only the presence of a cell matters here; its value is unused, and an empty result lets
        // the teleport proceed.
        this.policy.destinationFor(id, this.codec.fromBukkit(destination)).ifPresent(cell -> {
            event.setCancelled(true);
            this.messenger.send(BukkitRecipient.of(player), "jail.blocked.leave");
        });
    }
}
