// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a mob or a ridden vehicle.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;

/** A named creature that can be hit, or a vehicle that can be ridden. */
class Creature extends StandinEntity implements LivingEntity {

    private final String kind;

    Creature(StandinServer server, Location location, String kind) {
        super(server, location);
        this.kind = kind;
    }

    @Override
    public String toString() {
        return kind;
    }

    /** A boat: a vehicle at a place. */
    static final class Boat extends StandinEntity implements Vehicle {

        Boat(StandinServer server, Location location) {
            super(server, location);
        }

        @Override
        public String toString() {
            return "boat";
        }
    }
}
