/*
 * Issues and takes back jail work tools for a player known only by id. Each method first turns the
 * id into an online player, and answers false, 0 or empty when there is none. give resolves the
 * request into a blueprint, clears earlier tools, builds the item and places it in the first free
 * slot. To build it, a fresh stack of the blueprint's material is dressed and then stamped with
 * the task key. takeBack and heldTask read a tool's identity through the same marker that stamps
 * it.
 */
package com.zendalor.platform;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The work tools adapter: works out what to give, then hands the giving to the pieces it is
 * composed of.
 *
 * <p>{@link WorkToolResolver} holds the decisions about names, {@link WorkToolDressing} holds the
 * components, and {@link WorkToolInventory} holds the inventory.
 */
public final class WorkTools implements WorkToolPort {

    private final PlayerLookup players;
    private final WorkToolResolver resolver;
    private final WorkToolMarker marker;
    private final WorkToolInventory inventory;
    private final WorkToolDressing dressing;

    public WorkTools(PlayerLookup players, WorkToolResolver resolver, WorkToolMarker marker,
                     WorkToolInventory inventory, WorkToolDressing dressing) {
        this.players = Objects.requireNonNull(players, "players");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.marker = Objects.requireNonNull(marker, "marker");
        this.inventory = Objects.requireNonNull(inventory, "inventory");
        this.dressing = Objects.requireNonNull(dressing, "dressing");
    }

    @Override
    public boolean give(UUID player, WorkToolRequest request) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(request, "request");
        Optional<Player> online = players.online(player);
        if (online.isEmpty()) {
            return false;
        }
        // A failed resolution returns before anything is taken back, so the player keeps their
        // current tool.
        Optional<WorkToolBlueprint> blueprint = resolver.resolve(request);
        if (blueprint.isEmpty()) {
            return false;
        }
        Player holder = online.get();
        // Clearing first frees the slots the old tools held, so a player whose inventory is full
        // only of issued tools still has room for the new one. The old tools stay taken even when
        // the final give finds no room.
        inventory.takeBack(holder);
        ItemStack tool = marker.stamp(
                dressing.dress(new ItemStack(blueprint.get().tool()), blueprint.get()),
                blueprint.get().taskKey());
        return inventory.give(holder, tool);
    }

    @Override
    public int takeBack(UUID player) {
        Objects.requireNonNull(player, "player");
        return players.online(player).map(inventory::takeBack).orElse(0);
    }

    @Override
    public Optional<String> heldTask(UUID player) {
        Objects.requireNonNull(player, "player");
        return players.online(player)
                .map(holder -> holder.getInventory().getItemInMainHand())
                .flatMap(marker::taskOf);
    }
}
