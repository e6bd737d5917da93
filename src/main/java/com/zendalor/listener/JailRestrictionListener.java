/*
 * Cancels actions by jailed players that JailRestrictionPolicy refuses. The policy returns a
 * message key, and that key is sent to the player when the event is cancelled. Block breaks and
 * left-clicked blocks first build a WorkContext from BlockKeyCodec and WorkToolMarker, so the
 * policy can exempt assigned work. Placing, dropping, picking up and attacking share refuse with a
 * fixed JailAction. Commands are judged on the raw message and answered with the command root as a
 * placeholder.
 */
package com.zendalor.listener;

import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.BlockKeyCodec;
import com.zendalor.platform.WorkToolMarker;
import com.zendalor.platform.paper.BukkitRecipient;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.jspecify.annotations.Nullable;

/**
 * Enforces the jail restrictions the operator has chosen.
 *
 * <p>Every handler asks {@link JailRestrictionPolicy} whether the action is
 * blocked and cancels with a translated refusal when it is. An action the
 * operator left enabled is never cancelled here, so other plugins and the
 * vanilla rules keep their usual say.
 */
public final class JailRestrictionListener implements Listener {

    private final JailRestrictionPolicy policy;
    private final Messenger messenger;
    private final BlockKeyCodec blocks;
    private final WorkToolMarker tools;

    /**
     * Creates the listener.
     *
     * @param policy the restriction decisions
     * @param messenger the feedback writer
     * @param blocks the world-to-identifier converter
     * @param tools the work-tool resolver
     */
    public JailRestrictionListener(
            final JailRestrictionPolicy policy,
            final Messenger messenger,
            final BlockKeyCodec blocks,
            final WorkToolMarker tools) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.messenger = Objects.requireNonNull(messenger, "messenger");
        this.blocks = Objects.requireNonNull(blocks, "blocks");
        this.tools = Objects.requireNonNull(tools, "tools");
    }

    /**
     * LOW priority with ignoreCancelled means a break refused here is already cancelled when
     * JailWorkListener's HIGHEST break handler would run. Because that handler also ignores
     * cancelled events, a refused break is never counted as work.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Player player = event.getPlayer();
        // Breaking is judged under JailAction.BUILD, but an assigned-work block with the right
        // tool is exempted by the policy.
        this.policy.refusalForBreak(
                player.getUniqueId(),
                workContext(player, event.getBlock()))
                .ifPresent(key -> {
                    event.setCancelled(true);
                    this.messenger.send(BukkitRecipient.of(player), key);
                });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockPlace(final BlockPlaceEvent event) {
        // Placing shares the BUILD toggle with breaking but gets no work exemption.
        refuse(event, event.getPlayer(), JailAction.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        // Only LEFT_CLICK_BLOCK supplies a block. A right-click on the same work block passes a
        // null context, so it is refused whenever INTERACT is blocked, even with the matching
        // tool.
        final Block struck = event.getAction() == Action.LEFT_CLICK_BLOCK
                ? event.getClickedBlock()
                : null;
        final WorkContext context = struck == null ? null : workContext(player, struck);
        this.policy.refusalForInteract(player.getUniqueId(), context).ifPresent(key -> {
            event.setCancelled(true);
            this.messenger.send(BukkitRecipient.of(player), key);
        });
    }

    /**
     * The held item yields a task name or null, which WorkContext accepts as heldTask.
     */
    private WorkContext workContext(final Player player, final Block block) {
        return new WorkContext(
                this.blocks.keyOf(block),
                this.blocks.positionOf(block),
                this.tools.taskOf(player.getInventory().getItemInMainHand()).orElse(null));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent event) {
        refuse(event, event.getPlayer(), JailAction.DROP);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        // Pickups by non-player entities are left alone.
        if (event.getEntity() instanceof Player player) {
            refuse(event, player, JailAction.PICKUP);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(final EntityDamageByEntityEvent event) {
        // Resolving projectile shooters makes an arrow fired by a jailed player count as that
        // player's attack.
        final Player attacker = attackerOf(event.getDamager());
        if (attacker == null) {
            return;
        }
        refuse(event, attacker, JailAction.ATTACK);
    }

    /**
     * Returns null for mobs, and for projectiles whose shooter is not a player, so those hits are
     * never refused.
     */
    private static @Nullable Player attackerOf(final Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(final PlayerCommandPreprocessEvent event) {
        final Player player = event.getPlayer();
        // For "/Essentials:Spawn home", commandRoot strips the slash, cuts at the space to
        // "Essentials:Spawn", drops the namespace, and lower-cases it. The placeholder becomes
        // "spawn".
        this.policy.refusalForCommand(player.getUniqueId(), event.getMessage()).ifPresent(key -> {
            event.setCancelled(true);
            this.messenger.send(
                    BukkitRecipient.of(player),
                    key,
                    Placeholders.of("command", JailRestrictionPolicy.commandRoot(event.getMessage())));
        });
    }

    /**
     * Covers actions judged only by JailAction and the jail settings, with no work exemption.
     */
    private void refuse(
            final Cancellable event,
            final Player player,
            final JailAction action) {
        this.policy.refusalFor(player.getUniqueId(), action).ifPresent(key -> {
            event.setCancelled(true);
            this.messenger.send(BukkitRecipient.of(player), key);
        });
    }
}
