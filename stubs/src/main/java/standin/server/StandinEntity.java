// Stand-in for the Paper server (a host program) written so ZendaLor can run here: entities that are not players.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** An entity with an id and a place; moving one that is no player fires nothing. */
abstract class StandinEntity implements Entity {

    protected final StandinServer server;
    private final UUID id = UUID.randomUUID();
    private volatile Location location;
    private volatile boolean removed;

    StandinEntity(StandinServer server, Location location) {
        this.server = server;
        this.location = Objects.requireNonNull(location, "location");
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        this.location = Objects.requireNonNull(destination, "destination");
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public EntityScheduler getScheduler() {
        return new Schedulers.Entity(server.mainThread(), id, () -> !removed);
    }

    void remove() {
        removed = true;
        server.mainThread().retire(id);
    }
}
