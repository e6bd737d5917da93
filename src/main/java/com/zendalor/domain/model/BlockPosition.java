package com.zendalor.domain.model;

import java.util.Objects;

/**
 * A whole-block coordinate.
 *
 * @param world world name
 * @param x     block X
 * @param y     block Y
 * @param z     block Z
 */
public record BlockPosition(
        String world,
        int x,
        int y,
        int z
) {
    public BlockPosition {
        Objects.requireNonNull(world, "world");
    }

    /** The centre of this block, for measuring distances that mean something to a player. */
    public PlatformLocation centre() {
        // The centre is offset by half a block on each axis, so block (10, 64, -3) has its centre
        // at (10.5, 64.5, -2.5).
        return PlatformLocation.of(world, x + 0.5, y + 0.5, z + 0.5);
    }

    /**
     * Whether this block lies within {@code radius} of a location.
     *
     * <p>Measured from the block's centre.
     *
     * @param location the point measured from
     * @param radius   the radius in blocks
     * @return {@code true} when this block is within the radius
     */
    public boolean isWithin(final PlatformLocation location, final double radius) {
        Objects.requireNonNull(location, "location");
        // The distance is taken from the block centre, not from its corner.
        return location.isWithin(centre(), radius);
    }
}
