package com.zendalor.listener;

import com.zendalor.domain.model.JailCell;
import com.zendalor.service.CellOccupancy;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, in memory only, which cell each jailed player belongs in.
 */
public final class MapCellLocator implements CellLocator, CellOccupancy {

    /**
     * A ConcurrentHashMap lets callers on different threads read and write without further
     * locking. All entries are lost on restart.
     */
    private final ConcurrentHashMap<UUID, JailCell> cells = new ConcurrentHashMap<>();

    @Override
    public void remember(final UUID inmate, final JailCell cell) {
        Objects.requireNonNull(inmate, "inmate");
        Objects.requireNonNull(cell, "cell");
        // Remembering again replaces the player's earlier cell.
        this.cells.put(inmate, cell);
    }

    @Override
    public void forget(final UUID inmate) {
        Objects.requireNonNull(inmate, "inmate");
        this.cells.remove(inmate);
    }

    /**
     * Drops every entry for a player not in the given collection.
     *
     * @param stillInside the players whose entries should survive
     */
    public void retainOnly(final Collection<UUID> stillInside) {
        Objects.requireNonNull(stillInside, "stillInside");
        // Copying to a set gives constant-time lookups and detaches the check from later changes
        // to the argument. A null element throws, and an empty collection forgets everyone.
        final Set<UUID> keep = Set.copyOf(stillInside);
        // Removing through the key-set view drops the map entries themselves.
        this.cells.keySet().removeIf(inmate -> !keep.contains(inmate));
    }

    /**
     * @return how many players have a remembered cell
     */
    public int size() {
        return this.cells.size();
    }

    /**
     * Forgets every entry.
     */
    public void clear() {
        this.cells.clear();
    }

    @Override
    public Optional<JailCell> cellOf(final UUID inmate) {
        Objects.requireNonNull(inmate, "inmate");
        // The result is empty for a player never remembered or already forgotten.
        return Optional.ofNullable(this.cells.get(inmate));
    }
}
