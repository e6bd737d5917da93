package com.zendalor.listener;

import com.zendalor.domain.model.JailCell;

import java.util.Optional;
import java.util.UUID;

/**
 * Where a jailed player is confined, resolved to a cell.
 *
 * <p>Keeps the containment rules free of a storage dependency: the rules ask
 * "which cell is this player held in?" through the single {@code cellOf}
 * method below, and whichever type backs that answer is not their concern.
 */
@FunctionalInterface
public interface CellLocator
{
    /**
     * The cell a player is confined in, if known. A held player whose cell
     * cannot be found is left unconfined rather than trapped on nothing.
     */
    Optional<JailCell> cellOf(UUID player);
}
