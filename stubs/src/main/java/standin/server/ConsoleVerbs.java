// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the console's player verbs.
package standin.server;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import me.clip.placeholderapi.expansion.ExpansionRegistry;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

import standin.papi.PlaceholderRegistry;

/**
 * One console line a step. A line that starts with a verb plays what a player does (each verb only
 * fires the event or calls the member the server would); any other line is a console command.
 */
final class ConsoleVerbs {

    private static final Set<String> VERBS = Set.of("join", "quit", "op", "perm", "as", "tab", "chat", "move",
            "tp", "portal", "die", "gamemode", "give", "inv", "gui", "click", "close", "setblock", "break", "place",
            "interact", "drop", "pickup", "attack", "mount", "money", "papi", "wait", "stop");

    private final StandinServer server;

    ConsoleVerbs(StandinServer server) {
        this.server = server;
    }

    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            if (!VERBS.contains(verb)) {
                server.mainThread().run(() -> server.dispatchCommand(server.getConsoleSender(), line));
            } else if (verb.equals("stop")) {
                server.stop();
            } else if (verb.equals("wait")) {
                server.waitTicks(Math.round(Double.parseDouble(words[1]) * 20));
            } else if (verb.equals("tab")) {
                // Suggestions are asked for on the main thread; the answer may come later.
                String[] parts = raw.stripLeading().replaceAll("[\\r\\n]+$", "").split("\\s+", 3);
                String partial = parts.length > 2 ? parts[2] : "";
                StandinPlayer player = server.onlinePlayer(words[1]);
                List<String> offered = server.mainThread()
                        .call(() -> server.complete(player, partial.replaceFirst("^/", ""))).join();
                server.report("tab " + partial + " -> " + offered);
            } else if (verb.equals("chat")) {
                chat(server.onlinePlayer(words[1]), rest(line, 2));
            } else {
                server.mainThread().run(() -> onMain(verb, words, line));
            }
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            server.report("cannot " + line + ": " + (e.getMessage() == null ? e : e.getMessage()));
        } catch (RuntimeException e) {
            server.log().log(java.util.logging.Level.SEVERE, "The console line failed: " + line, e);
        }
    }

    /** The words from the index on, as typed. */
    private static String rest(String line, int from) {
        String[] parts = line.split("\\s+", from + 1);
        if (parts.length <= from) {
            throw new IllegalArgumentException("text is missing");
        }
        return parts[from];
    }

    private void onMain(String verb, String[] w, String line) {
        switch (verb) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(server.onlinePlayer(w[1]));
            case "op" -> {
                server.op(w[1]);
                server.report("made " + w[1] + " a server operator");
            }
            case "perm" -> {
                server.grant(w[1], w[2], Boolean.parseBoolean(w[3]));
                server.report(w[1] + " " + w[2] + " = " + Boolean.parseBoolean(w[3]));
            }
            case "as" -> as(server.onlinePlayer(w[1]), rest(line, 2));
            case "move" -> move(server.onlinePlayer(w[1]), at(w, 2, server.onlinePlayer(w[1])));
            case "tp" -> {
                StandinPlayer player = server.onlinePlayer(w[1]);
                boolean moved = player.teleportAsync(at(w, 2, player)).join();
                server.report(player.getName() + (moved ? " teleported to " + where(player) : " was not teleported"));
            }
            case "portal" -> portal(server.onlinePlayer(w[1]), w);
            case "die" -> die(server.onlinePlayer(w[1]));
            case "gamemode" -> {
                StandinPlayer player = server.onlinePlayer(w[1]);
                player.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                server.report(player.getName() + " is in " + player.getGameMode());
            }
            case "give" -> {
                StandinPlayer player = server.onlinePlayer(w[1]);
                ItemStack stack = new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                player.getInventory().addItem(stack).values()
                        .forEach(rest -> server.report("no room for " + rest.getAmount() + " " + rest.getType()));
                server.report("gave " + player.getName() + " " + stack.getAmount() + " " + stack.getType());
            }
            case "inv" -> inventory(server.onlinePlayer(w[1]));
            case "gui" -> screen(server.onlinePlayer(w[1]));
            case "click" -> server.onlinePlayer(w[1]).click(Integer.parseInt(w[2]),
                    w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "close" -> server.onlinePlayer(w[1]).closeInventory();
            case "setblock" -> {
                Block block = server.world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4]));
                block.setBlockData(server.createBlockData(w[5]), false);
                server.report("set " + block.getBlockData().getAsString() + " at " + w[1] + " " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "break" -> breakBlock(server.onlinePlayer(w[1]), blockAt(server.onlinePlayer(w[1]), w));
            case "place" -> place(server.onlinePlayer(w[1]), blockAt(server.onlinePlayer(w[1]), w), w[5]);
            case "interact" -> {
                StandinPlayer player = server.onlinePlayer(w[1]);
                Block block = blockAt(player, w);
                // An allowed right click changes nothing further in this stub, whereas on Paper
                // the block's own use (opening, toggling and the like) follows the event.
                boolean allowed = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block).callEvent();
                server.report(player.getName() + (allowed ? " used " : " could not use ") + block.getType());
            }
            case "drop" -> drop(server.onlinePlayer(w[1]));
            case "pickup" -> pickup(server.onlinePlayer(w[1]), material(w[2]));
            case "attack" -> attack(server.onlinePlayer(w[1]), w[2]);
            case "mount" -> {
                StandinPlayer player = server.onlinePlayer(w[1]);
                // A fresh boat is made at the player's feet for each mount. No boat has to be
                // present first, as one would on a real server.
                Creature.Boat boat = new Creature.Boat(server, player.getLocation());
                boolean entered = new VehicleEnterEvent(boat, player).callEvent();
                // Even when the event goes through, the player is not made a passenger of the boat
                // here, unlike Paper, which seats the player after an uncancelled enter event.
                server.report(player.getName() + (entered ? " rides a boat" : " could not board the boat"));
            }
            case "money" -> money(w);
            case "papi" -> papi(server.onlinePlayer(w[1]), rest(line, 2));
            default -> throw new IllegalArgumentException("unknown verb " + verb);
        }
    }

    /** A typed command: the preprocess event first, then the command unless it was cancelled. */
    private void as(StandinPlayer player, String typed) {
        if (!typed.startsWith("/")) {
            throw new IllegalArgumentException("a command starts with /");
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, typed);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    /** Chat fires off the main thread; when not cancelled, every viewer left hears it. */
    private void chat(StandinPlayer player, String text) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.asyncPool().execute(() -> {
            try {
                Set<Audience> viewers = new HashSet<>(server.getOnlinePlayers());
                viewers.add(server.getConsoleSender());
                AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(text));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // Each viewer gets the same line, built as the name in angle brackets plus the
                    // message, and the event's chat renderer is never asked. On Paper, the
                    // renderer makes each viewer's line.
                    Component said = Component.text("<" + player.getName() + "> ").append(event.message());
                    event.viewers().forEach(viewer -> viewer.sendMessage(said));
                }
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            server.log().log(java.util.logging.Level.SEVERE, "Chat failed", e.getCause());
        }
    }

    private void move(StandinPlayer player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.place(event.getTo());
        }
        server.report(player.getName() + " is at " + where(player));
    }

    private void portal(StandinPlayer player, String[] w) {
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), at(w, 2, player));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            player.place(event.getTo());
        }
        server.report(player.getName() + " is at " + where(player));
    }

    /** Death drops the inventory (as the event leaves it); respawn puts the player where the event says. */
    private void die(StandinPlayer player) {
        player.closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                drops.add(inventory.getItem(slot).clone());
            }
        }
        // The inventory is emptied before the event fires and is never restored. On Paper, a death
        // event set to keep the inventory leaves it in place.
        inventory.clear();
        PlayerDeathEvent death = new PlayerDeathEvent(player, drops);
        server.getPluginManager().callEvent(death);
        Location fell = player.getLocation();
        death.getDrops().forEach(stack -> fell.getWorld().dropItem(fell, stack));
        server.report(player.getName() + " died, dropping " + death.getDrops().size() + " stacks");
        // The offered respawn point is always the main world's spawn, whereas Paper offers the
        // player's bed or respawn anchor when one is set.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, server.mainWorld().spawn());
        server.getPluginManager().callEvent(respawn);
        player.place(respawn.getRespawnLocation());
        server.report(player.getName() + " respawned at " + where(player));
    }

    /** Digging starts with a left click on the block; the break follows unless that was refused. */
    private void breakBlock(StandinPlayer player, Block block) {
        Material was = block.getType();
        if (was.isAir()) {
            server.report("there is no block to break at " + block.getX() + " " + block.getY() + " " + block.getZ());
            return;
        }
        if (!new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, block).callEvent()) {
            server.report(player.getName() + " could not dig " + was);
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.report(player.getName() + " could not break " + was);
            return;
        }
        block.setBlockData(server.createBlockData("air"), true);
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            // The drop is always one item of the block's own material, not the loot Paper would
            // roll for that block and tool; for example, stone drops stone, not cobblestone.
            block.getWorld().dropItem(block.getLocation(), new ItemStack(was));
        }
        server.report(player.getName() + " broke " + was + (event.isDropItems() ? "" : " (no drops)"));
    }

    /** The block is placed, then the event runs; a cancelled place puts the old block back. */
    private void place(StandinPlayer player, Block block, String data) {
        var before = block.getBlockData();
        block.setBlockData(server.createBlockData(data), true);
        if (!new BlockPlaceEvent(block, player).callEvent()) {
            block.setBlockData(before, false);
            server.report(player.getName() + " could not place " + data);
            return;
        }
        server.report(player.getName() + " placed " + block.getBlockData().getAsString());
    }

    /** Drops the main-hand stack; a cancelled drop keeps it in hand. */
    private void drop(StandinPlayer player) {
        // Slot 0 always stands for the main hand in this stub, whereas on Paper the main hand is
        // whichever hotbar slot the player has selected.
        ItemStack held = player.getInventory().getItem(0);
        if (held == null) {
            server.report(player.getName() + " holds nothing to drop");
            return;
        }
        player.getInventory().setItem(0, null);
        GroundItem item = (GroundItem) player.getLocation().getWorld().dropItem(player.getLocation(), held);
        if (!new PlayerDropItemEvent(player, item).callEvent()) {
            ((StandinWorld) player.getLocation().getWorld()).remove(item);
            player.getInventory().setItem(0, held);
            server.report(player.getName() + " could not drop " + held.getType());
            return;
        }
        server.report(player.getName() + " dropped " + held.getAmount() + " " + held.getType());
    }

    /** Picks up the nearest lying stack of the material (one is laid at the player's feet when none lies). */
    private void pickup(StandinPlayer player, Material material) {
        StandinWorld world = (StandinWorld) player.getLocation().getWorld();
        GroundItem item = world.itemNear(player.getLocation(), material)
                .orElseGet(() -> (GroundItem) world.dropItem(player.getLocation(), new ItemStack(material)));
        if (!new EntityPickupItemEvent(player, item).callEvent()) {
            server.report(player.getName() + " could not pick up " + material);
            return;
        }
        world.remove(item);
        item.remove();
        player.getInventory().addItem(item.stack()).values().forEach(rest -> world.dropItem(player.getLocation(), rest));
        server.report(player.getName() + " picked up " + item.stack().getAmount() + " " + material);
    }

    /** Hits an online player by name, or a creature of that kind beside the attacker. */
    private void attack(StandinPlayer attacker, String target) {
        Entity victim;
        try {
            victim = server.onlinePlayer(target);
        } catch (IllegalArgumentException notOnline) {
            victim = new Creature(server, attacker.getLocation(), target);
        }
        // Nothing loses health when the hit goes through, unlike Paper, which applies the event's
        // damage to the victim.
        boolean hit = new EntityDamageByEntityEvent(attacker, victim).callEvent();
        server.report(attacker.getName() + (hit ? " hit " : " could not hit ") + target);
    }

    private void money(String[] w) {
        RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            throw new IllegalStateException("no economy is registered");
        }
        Economy economy = registration.getProvider();
        var player = server.getOfflinePlayer(StandinServer.offlineId(w[1]));
        if (w.length > 2) {
            double target = Double.parseDouble(w[2]);
            double now = economy.getBalance(player);
            if (target > now) {
                economy.depositPlayer(player, target - now);
            } else if (target < now) {
                economy.withdrawPlayer(player, now - target);
            }
        }
        server.report(w[1] + " has " + economy.format(economy.getBalance(player)));
    }

    private void papi(StandinPlayer player, String text) {
        RegisteredServiceProvider<ExpansionRegistry> registration =
                server.getServicesManager().getRegistration(ExpansionRegistry.class);
        if (registration == null || !(registration.getProvider() instanceof PlaceholderRegistry registry)) {
            throw new IllegalStateException("PlaceholderAPI is not enabled");
        }
        server.report(registry.setPlaceholders(player, text));
    }

    private void inventory(StandinPlayer player) {
        server.report(player.getName() + " at " + where(player) + " in " + player.getGameMode()
                + (player.cursor() == null ? "" : ", cursor " + describe(player.cursor())));
        slots(player.getInventory());
    }

    private void screen(StandinPlayer player) {
        StandinPlayer.View view = player.view();
        if (view == null) {
            server.report(player.getName() + " has no screen open");
            return;
        }
        Inventory top = view.top();
        String title = top instanceof StandinInventory inventory
                ? PlainTextComponentSerializer.plainText().serialize(inventory.title()) : "";
        server.report("screen \"" + title + "\" (" + top.getSize() + " slots)"
                + (player.cursor() == null ? "" : ", cursor " + describe(player.cursor())));
        slots(top);
    }

    private void slots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null) {
                server.report("  [" + slot + "] " + describe(stack));
            }
        }
    }

    private static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            meta.lore().forEach(lore -> text.append(" | ").append(PlainTextComponentSerializer.plainText().serialize(lore)));
        }
        return text.toString();
    }

    private Location at(String[] w, int from, StandinPlayer player) {
        var world = w.length > from + 3 ? server.world(w[from + 3]) : player.getLocation().getWorld();
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]), player.getLocation().getYaw(), player.getLocation().getPitch());
    }

    private static Block blockAt(StandinPlayer player, String[] w) {
        return player.getLocation().getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                Integer.parseInt(w[4]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    private static String where(StandinPlayer player) {
        Location at = player.getLocation();
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }
}
