// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A point in a world, with the way it faces. */
public class Location {

    /**
     * Held as a plain reference, so getWorld never fails; Bukkit's Location holds the world weakly
     * and throws from getWorld once that world is unloaded.
     */
    private @Nullable World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(@Nullable World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(@Nullable World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public @Nullable World getWorld() {
        return world;
    }


    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }


    @Override
    public boolean equals(Object other) {
        return other instanceof Location that
                && Objects.equals(world, that.world)
                && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0
                && Double.compare(z, that.z) == 0
                && Float.compare(yaw, that.yaw) == 0 && Float.compare(pitch, that.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName())
                + ",x=" + x + ",y=" + y + ",z=" + z + ",yaw=" + yaw + ",pitch=" + pitch + '}';
    }
}
