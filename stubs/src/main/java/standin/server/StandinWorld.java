// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a world of blocks and dropped items.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** A flat world: stone below y 64, air above, except where blocks were set; it keeps dropped items. */
final class StandinWorld implements World {

    static final int GROUND = 64;

    private final StandinServer server;
    private final String name;
    private final Map<List<Integer>, StandinBlockData> blocks = new ConcurrentHashMap<>();
    private final List<GroundItem> items = new CopyOnWriteArrayList<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        // Only online players and dropped items are gathered, so mobs and other entities never
        // appear, whereas Paper returns every entity whose box lies in the given box.
        List<Entity> found = new ArrayList<>();
        server.getOnlinePlayers().forEach(found::add);
        found.addAll(items);
        found.removeIf(entity -> {
            Location at = entity.getLocation();
            return at.getWorld() != this || !box.contains(at.getX(), at.getY(), at.getZ());
        });
        return found;
    }

    Location spawn() {
        return new Location(this, 0.5, GROUND, 0.5);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    StandinBlockData dataAt(int x, int y, int z) {
        StandinBlockData set = blocks.get(List.of(x, y, z));
        if (set != null) {
            return set;
        }
        // Unset positions read as stone below y 64 and air from 64 up, a fixed flat terrain in
        // place of the world Paper would generate or load.
        return new StandinBlockData(y < GROUND ? Material.STONE : Material.AIR, Map.of());
    }

    void setDataAt(int x, int y, int z, StandinBlockData data) {
        blocks.put(List.of(x, y, z), data);
    }

    @Override
    public Item dropItem(Location location, ItemStack stack) {
        Objects.requireNonNull(location, "location");
        GroundItem item = new GroundItem(server, new Location(this, location.getX(), location.getY(), location.getZ()),
                stack.clone());
        items.add(item);
        return item;
    }

    /** The nearest item of the material lying in this world, if any. */
    Optional<GroundItem> itemNear(Location at, Material material) {
        return items.stream()
                .filter(item -> item.stack().getType() == material)
                .min(java.util.Comparator.comparingDouble(item -> distanceSquared(item.getLocation(), at)));
    }

    void remove(GroundItem item) {
        items.remove(item);
    }

    private static double distanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A block position; what stands there is read from the world each time. */
    record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public Material getType() {
            return world.dataAt(x, y, z).material();
        }

        @Override
        public BlockData getBlockData() {
            return world.dataAt(x, y, z);
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            // The applyPhysics argument is ignored and no neighbouring blocks are updated, whereas
            // Paper runs block physics when it is true.
            world.setDataAt(x, y, z, StandinBlockData.parse(data.getAsString()));
        }

        @Override
        public BoundingBox getBoundingBox() {
            return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        }
    }
}
