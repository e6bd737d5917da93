package com.zendalor.service;

import com.zendalor.domain.model.JailCell;

import java.util.UUID;

/**
 * Records which jail cell a player occupies.
 */
public interface CellOccupancy {

    /** Associate a player with a cell. */
    void remember(UUID player, JailCell cell);

    /** Removes the association between a player and a cell. */
    void forget(UUID player);
}
