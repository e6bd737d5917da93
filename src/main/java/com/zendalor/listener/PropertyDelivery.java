package com.zendalor.listener;

import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.ItemCodec;
import com.zendalor.platform.ItemHandover;
import com.zendalor.platform.PlayerLookup;
import com.zendalor.platform.PluginLog;
import com.zendalor.service.OwedItems;
import com.zendalor.service.OwedStack;
import com.zendalor.service.PropertyHandover;
import com.zendalor.util.Futures;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Claims what is owed to a player and puts it into their hands.
 *
 * <p>Delivery happens when a player joins, or on request while they are
 * online. Each {@link OwedItems} register is drawn down separately; stacks
 * this server cannot decode are left in the register and reported to the
 * player.
 */
public final class PropertyDelivery implements PropertyHandover {

    private final List<OwedItems> registers;
    private final PlayerLookup players;
    private final ItemCodec codec;
    private final CourtNotices notices;
    private final PluginLog log;

    /**
     * Creates the delivery.
     *
     * @param registers every source of owed items
     * @param players the online-player index
     * @param codec the item converter used to decode the claimed bytes
     * @param notices the player-facing notifier
     * @param log the diagnostic log
     */
    public PropertyDelivery(
            final List<OwedItems> registers,
            final PlayerLookup players,
            final ItemCodec codec,
            final CourtNotices notices,
            final PluginLog log) {
        // Copying fixes the register list at construction, so later changes to the caller's list
        // have no effect. A null element throws.
        this.registers = List.copyOf(Objects.requireNonNull(registers, "registers"));
        this.players = Objects.requireNonNull(players, "players");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.notices = Objects.requireNonNull(notices, "notices");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Delivers across every register when a player connects.
     *
     * @param player the player who has just joined
     */
    public void onJoin(final Player player) {
        Objects.requireNonNull(player, "player");
        pay(player);
    }

    @Override
    public void handOver(final UUID player) {
        Objects.requireNonNull(player, "player");
        // Nothing is handed to an offline player. What is owed stays in the registers until their
        // next join.
        this.players.online(player).ifPresent(this::pay);
    }

    private void pay(final Player player) {
        final UUID id = player.getUniqueId();
        // Each register is claimed and settled on its own without waiting. One register failing is
        // logged and does not stop the others.
        for (final OwedItems register : this.registers) {
            Futures.fireAndForget(
                    register.owedTo(id)
                            .thenCompose(owed -> hand(player, register, owed)),
                    this.log,
                    "ZendaLor could not hand " + id + " what the court was holding for them");
        }
    }

    private CompletableFuture<Integer> hand(
            final Player player,
            final OwedItems register,
            final List<OwedStack> owed) {
        // When nothing is owed, no notice is sent and nothing is marked.
        if (owed.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        final List<ItemStack> stacks = new ArrayList<>(owed.size());
        // The ids are collected alongside the decoded stacks, so only stacks actually given are
        // marked delivered.
        final List<Long> readable = new ArrayList<>(owed.size());
        int unreadable = 0;
        for (final OwedStack item : owed) {
            final Optional<ItemStack> decoded = this.codec.decode(item.data());
            if (decoded.isEmpty()) {
                // Left in the register; only readable stacks are marked delivered.
                unreadable++;
                this.log.warn("stack " + item.id() + " owed to " + player.getUniqueId()
                        + " cannot be read by this server and was left undelivered");
                continue;
            }
            // Present here, because the empty case was skipped above.
            stacks.add(decoded.orElseThrow());
            readable.add(item.id());
        }
        // With 5 stacks owed and 2 unreadable, the player is told 3 were delivered and 2 could not
        // be read.
        report(player.getUniqueId(), stacks.size(), unreadable);
        // If every stack is unreadable, nothing is given and the register is left as it was.
        if (stacks.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        // The items are put into the player's hands before the register marks them delivered.
        ItemHandover.give(player, stacks);
        return register.markDelivered(readable);
    }

    private void report(final UUID player, final int delivered, final int unreadable) {
        if (delivered > 0) {
            this.notices.tell(player, "deal.items.delivered", Placeholders.of("count", delivered));
        }
        if (unreadable > 0) {
            this.notices.tell(player, "deal.items.unreadable", Placeholders.of("count", unreadable));
        }
    }
}
