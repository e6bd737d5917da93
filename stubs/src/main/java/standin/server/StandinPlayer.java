// Stand-in for the Paper server (a host program) written so ZendaLor can run here: an online player.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/** One session of a player; what lasts between sessions (place, mode, inventory) is in {@link PlayerData}. */
final class StandinPlayer implements Player {

    private final StandinServer server;
    private final PlayerData data;
    private volatile boolean online = true;
    private volatile @Nullable View view;
    private volatile @Nullable ItemStack cursor;

    StandinPlayer(StandinServer server, PlayerData data) {
        this.server = server;
        this.data = data;
    }

    /** Whatever lasts from one session of a player to the next. */
    static final class PlayerData {
        final UUID id;
        final String name;
        final StandinInventory.OfPlayer inventory = new StandinInventory.OfPlayer();
        volatile Location location;
        volatile GameMode gameMode = GameMode.SURVIVAL;

        PlayerData(UUID id, String name, Location location) {
            this.id = id;
            this.name = name;
            this.location = location;
        }
    }

    @Override
    public UUID getUniqueId() {
        return data.id;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void leave() {
        online = false;
    }

    @Override
    public Locale locale() {
        // Always US English; Paper returns the locale the player's client reports.
        return Locale.US;
    }

    @Override
    public Location getLocation() {
        return data.location;
    }

    /** Puts the player at the place without an event (a move or respawn already ruled on). */
    void place(Location location) {
        data.location = Objects.requireNonNull(location, "location");
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        Objects.requireNonNull(destination, "destination");
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Runnable teleport = () -> {
            if (!online) {
                done.complete(false);
                return;
            }
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled() || event.getTo() == null) {
                done.complete(false);
                return;
            }
            place(event.getTo());
            done.complete(true);
        };
        if (server.mainThread().isMainThread()) {
            teleport.run();
        } else {
            server.mainThread().execute(teleport);
        }
        return done;
    }

    @Override
    public EntityScheduler getScheduler() {
        return new Schedulers.Entity(server.mainThread(), data.id, () -> online);
    }

    @Override
    public PlayerInventory getInventory() {
        return data.inventory;
    }

    @Override
    public GameMode getGameMode() {
        return data.gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // The mode changes without an event; Paper fires PlayerGameModeChangeEvent first, and a
        // cancelled event keeps the old mode.
        data.gameMode = Objects.requireNonNull(mode, "mode");
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(data.id, node);
    }

    @Override
    public void sendMessage(Component message) {
        server.deliver(getName(), message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    // ---- screens

    /** The open screen: a plug-in inventory on top, the player's own below. */
    record View(Inventory top, StandinPlayer viewer) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public HumanEntity getPlayer() {
            return viewer;
        }
    }

    @Nullable View view() {
        return view;
    }

    @Nullable ItemStack cursor() {
        return cursor;
    }

    @Override
    public @Nullable InventoryView openInventory(Inventory inventory) {
        Objects.requireNonNull(inventory, "inventory");
        // The open screen is closed first, with its close event, as the server does.
        closeInventory();
        // No InventoryOpenEvent is fired, so listeners cannot refuse the screen; on Paper a
        // cancelled open event leaves it closed and the call returns null.
        View opened = new View(inventory, this);
        view = opened;
        return opened;
    }

    @Override
    public void closeInventory() {
        View open = view;
        if (open == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(open));
        if (view == open) {
            view = null;
        }
        // What the cursor holds goes back to the player's inventory, or to the ground.
        ItemStack held = cursor;
        cursor = null;
        if (!StandinInventory.empty(held)) {
            data.inventory.addItem(held).values()
                    .forEach(rest -> getLocation().getWorld().dropItem(getLocation(), rest));
        }
    }

    /**
     * A click on a raw slot of the open screen: top slots first, then the player's inventory (main
     * rows, then the hotbar); -999 is outside the window. A click left uncancelled moves items
     * between the slot and the cursor.
     */
    void click(int rawSlot, ClickType click) {
        View open = view;
        if (open == null) {
            throw new IllegalStateException(getName() + " has no screen open");
        }
        int topSize = open.top().getSize();
        Inventory clicked;
        int slot;
        if (rawSlot == -999) {
            clicked = null;
            slot = -999;
        } else if (rawSlot >= 0 && rawSlot < topSize) {
            clicked = open.top();
            slot = rawSlot;
        } else if (rawSlot >= topSize && rawSlot < topSize + 36) {
            int below = rawSlot - topSize;
            clicked = data.inventory;
            slot = below < 27 ? below + 9 : below - 27;
        } else {
            throw new IllegalArgumentException("no slot " + rawSlot + " on this screen");
        }
        InventoryClickEvent event = new InventoryClickEvent(open, clicked, slot, click);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || clicked == null || view != open) {
            return;
        }
        move(open, clicked, slot, click);
    }

    private void move(View open, Inventory clicked, int slot, ClickType click) {
        ItemStack inSlot = clicked.getItem(slot);
        ItemStack held = cursor;
        if (click.isShiftClick()) {
            if (inSlot != null) {
                Inventory other = clicked == open.top() ? data.inventory : open.top();
                clicked.setItem(slot, null);
                other.addItem(inSlot.clone()).values().stream().findFirst().ifPresent(rest -> clicked.setItem(slot, rest));
            }
            return;
        }
        // Other click types move nothing here, whereas on the server a number key swaps the slot
        // with a hotbar slot and a drop click throws the item out.
        if (click != ClickType.LEFT && click != ClickType.RIGHT) {
            return;
        }
        boolean right = click == ClickType.RIGHT;
        if (StandinInventory.empty(held)) {
            if (inSlot == null) {
                return;
            }
            int take = right ? (inSlot.getAmount() + 1) / 2 : inSlot.getAmount();
            ItemStack taken = inSlot.clone();
            taken.setAmount(take);
            cursor = taken;
            ItemStack rest = inSlot.clone();
            rest.setAmount(inSlot.getAmount() - take);
            clicked.setItem(slot, rest.getAmount() > 0 ? rest : null);
            return;
        }
        int max = Math.max(1, held.getType().getMaxStackSize());
        if (inSlot == null || inSlot.isSimilar(held)) {
            int there = inSlot == null ? 0 : inSlot.getAmount();
            int put = Math.min(right ? 1 : held.getAmount(), max - there);
            if (put <= 0) {
                return;
            }
            ItemStack placed = held.clone();
            placed.setAmount(there + put);
            clicked.setItem(slot, placed);
            ItemStack rest = held.clone();
            rest.setAmount(held.getAmount() - put);
            cursor = rest.getAmount() > 0 ? rest : null;
            return;
        }
        // Different stacks swap.
        clicked.setItem(slot, held);
        cursor = inSlot.clone();
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + getName() + '}';
    }
}
