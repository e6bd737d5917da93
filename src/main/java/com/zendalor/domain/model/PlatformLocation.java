package com.zendalor.domain.model;

import java.util.Objects;

/**
 * A point in a world, with the way it faces, free of any server type.
 *
 * <p>{@link BlockPosition} is its whole-block sibling.
 *
 * @param world world name
 * @param x     X coordinate
 * @param y     Y coordinate
 * @param z     Z coordinate
 * @param yaw   horizontal facing, in degrees
 * @param pitch vertical facing, in degrees
 */
public record PlatformLocation(
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
    public PlatformLocation {
        Objects.requireNonNull(world, "world");
    }

    /** A location facing yaw 0 and pitch 0. */
    public static PlatformLocation of(final String world, final double x, final double y, final double z) {
        return new PlatformLocation(world, x, y, z, 0.0f, 0.0f);
    }

    /**
     * Whether {@code other} lies within {@code radius} of this location.
     *
     * @param other  the point measured to
     * @param radius the radius in blocks, inclusive
     * @return {@code false} for a point in another world, whatever its coordinates
     */
    public boolean isWithin(final PlatformLocation other, final double radius) {
        Objects.requireNonNull(other, "other");
        if (!world.equals(other.world)) {
            return false;
        }
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= radius;
    }
}
