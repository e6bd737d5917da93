// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a stack lying on the ground.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped stack; picking it up removes it from its world. */
final class GroundItem extends StandinEntity implements Item {

    private final ItemStack stack;

    GroundItem(StandinServer server, Location location, ItemStack stack) {
        super(server, location);
        this.stack = stack;
    }

    ItemStack stack() {
        return stack;
    }

    @Override
    public String toString() {
        return stack.getType() + " x" + stack.getAmount();
    }
}
