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
import org.jspecify.annotations.Nullable;

/**
 * Holds parties to a courtroom.
 *
 * <p>Anyone holding standing in a hearing is kept within its room — by step,
 * teleport, portal or respawn — while the policy's switch is on. Players
 * without standing walk wherever they please.
 */
public final class CourtroomContainmentListener implements Listener
{
    private final CourtroomContainmentPolicy policy;
    private final LocationCodec codec;
    private final Messenger messenger;

    public CourtroomContainmentListener(
            final CourtroomContainmentPolicy policy,
            final LocationCodec codec,
            final Messenger messenger)
    {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.messenger = Objects.requireNonNull(messenger, "messenger");
    }

    /**
     * Turns a party back from a step that carries him out of the hearing.
     *
     * <p>Rather than cancelling the move, the destination is replaced with the
     * room's centre, so the player is pulled back inside the courtroom.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event)
    {
        final Player player = event.getPlayer();
        final UUID id = player.getUniqueId();
        // This is checked before any location is converted, so players without standing cost one
        // lookup per move.
        if (!policy.applies(id))
        {
            return;
        }

        final PlatformLocation from = codec.fromBukkit(event.getFrom());
        final PlatformLocation to = codec.fromBukkit(event.getTo());
        policy.confine(id, from, to).ifPresent(room ->
        {
            // The destination is replaced rather than the move cancelled, so the player lands at
            // the room's centre, not where he stepped from.
            codec.toBukkit(room).ifPresent(event::setTo);
            messenger.send(BukkitRecipient.of(player), "hearing.blocked-leave");
        });
    }

    /**
     * Refuses a teleport out of the hearing, whatever ordered it.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event)
    {
        // A destination inside the room is let through silently.
        refuseIfLeaving(event, event.getPlayer(), event.getTo());
    }

    /**
     * Stops a party walking out through a portal by cancelling it.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPortal(final PlayerPortalEvent event)
    {
        refuseIfLeaving(event, event.getPlayer(), event.getTo());
    }

    /**
     * Settles a dead party back in the room rather than at his bed. {@code
     * PlayerRespawnEvent} cannot be cancelled, so the answer lives in the
     * delivered location alone.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(final PlayerRespawnEvent event)
    {
        final UUID id = event.getPlayer().getUniqueId();
        if (!policy.applies(id))
        {
            return;
        }
        // A respawn point already inside the room is kept; any other becomes the room's centre.
        final PlatformLocation waking = codec.fromBukkit(event.getRespawnLocation());
        // If the centre has no platform location, the respawn location is left as the event gave
        // it.
        policy.destinationFor(id, waking)
                .flatMap(codec::toBukkit)
                .ifPresent(event::setRespawnLocation);
    }

    /**
     * Refuses a move that would carry the player out of the hearing, saying why.
     *
     * <p>The message is spoken only where the move is refused, so a teleport
     * inside the room stays silent.
     *
     * @param event       the teleport or portal event
     * @param player      the player being moved
     * @param destination where he is being moved to
     */
    private void refuseIfLeaving(
            final Cancellable event, final Player player, final @Nullable Location destination)
    {
        final UUID id = player.getUniqueId();
        // A teleport or portal with no destination is left alone.
        if (destination == null || !policy.applies(id))
        {
            return;
        }
        policy.destinationFor(id, codec.fromBukkit(destination)).ifPresent(room ->
        {
            // Unlike a step, a teleport out is cancelled rather than redirected, so the player
            // stays where he stood; the centre offered is not used.
            event.setCancelled(true);
            messenger.send(BukkitRecipient.of(player), "hearing.blocked-leave");
        });
    }
}
