package com.zendalor.service;

import java.util.UUID;

/**
 * Hands over the property held for a player.
 */
@FunctionalInterface
public interface PropertyHandover {

    /**
     * Returns nothing, so any failure to hand over can only show as an exception.
     */
    void handOver(UUID suspect);
}
