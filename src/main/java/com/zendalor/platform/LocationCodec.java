package com.zendalor.platform;

import com.zendalor.domain.model.PlatformLocation;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Converts between Bukkit's {@link Location} and the domain's {@link PlatformLocation}, which
 * names its world rather than holding it.
 */
public final class LocationCodec {

    /**
     * The domain form of a Bukkit location, facing included.
     *
     * @param location the location to convert
     * @return the same point, its world named
     * @throws NullPointerException when the location has no world
     */
    public PlatformLocation fromBukkit(final Location location) {
        Objects.requireNonNull(location, "location");
        final World world = Objects.requireNonNull(location.getWorld(), "location has no world");
        return new PlatformLocation(
                world.getName(),
                location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /**
     * The Bukkit form of a domain location.
     *
     * @param location the location to convert
     * @return the same point, or empty when its world is not loaded
     */
    public Optional<Location> toBukkit(final PlatformLocation location) {
        Objects.requireNonNull(location, "location");
        return Optional.ofNullable(Bukkit.getWorld(location.world()))
                .map(world -> new Location(
                        world, location.x(), location.y(), location.z(), location.yaw(), location.pitch()));
    }
}
