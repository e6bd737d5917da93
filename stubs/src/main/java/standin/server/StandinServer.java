// Stand-in for the Paper server (a host program) written so ZendaLor can run here: the server itself.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

import standin.papi.PlaceholderApiPlugin;
import standin.vault.VaultPlugin;

/**
 * A stand-in Paper server: one main thread at 20 ticks a second, an async pool, the worlds, the
 * players, the event bus, the Brigadier root, and the plug-ins it loaded.
 *
 * <p>In-process use: {@code StandinServer server = StandinServer.start(dataFolder);} loads
 * plugin.yml from the class path; {@link #console(String)} runs a console line (a command or a
 * player verb) and waits until the work it started has settled; {@link #consoleCapture(String)}
 * does the same and returns the lines printed meanwhile; {@link #stop()} disables the plug-ins.
 */
public final class StandinServer implements Server {

    private final Path root;
    private final Output output;
    private final Logger log;
    private final MainThread main;
    private final AsyncPool async;
    private final EventBus plugins;
    private final Services services = new Services();
    private final PermissionTable permissions = new PermissionTable();
    private final Schedulers.Global global;
    private final Schedulers.Region regions;
    private final Schedulers.Async asyncScheduler;
    private final Senders.Console console = new Senders.Console(this);
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandinPlayer.PlayerData> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Map<Plugin, Registrar.Lifecycle> lifecycles = new ConcurrentHashMap<>();
    private final ConsoleVerbs verbs;
    private volatile CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean stopped;

    private StandinServer(Path root, boolean echo) {
        this.root = root.toAbsolutePath();
        this.output = new Output(echo);
        this.log = output.logger("Server");
        this.main = new MainThread(log);
        this.async = new AsyncPool(log);
        this.plugins = new EventBus(log, main);
        this.global = new Schedulers.Global(main);
        this.regions = new Schedulers.Region(main);
        this.asyncScheduler = new Schedulers.Async(async);
        this.verbs = new ConsoleVerbs(this);
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new StandinWorld(this, name));
        }
    }

    /** Starts a server whose plug-in (plugin.yml and classes) is on the class path, printing nothing. */
    public static StandinServer start(Path dataFolder) {
        return start(dataFolder, null, false);
    }

    /**
     * Starts a server in the data folder and enables the stand-in Vault and PlaceholderAPI, then the
     * plug-in of the jar (or, when jar is null, the one whose plugin.yml is on the class path).
     *
     * @param echo whether printed lines also go to standard output
     */
    public static StandinServer start(Path dataFolder, @Nullable Path jar, boolean echo) {
        StandinServer server = new StandinServer(dataFolder, echo);
        Bukkit.setServer(server);
        server.main.start();
        try {
            server.main.run(() -> server.boot(jar));
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        server.awaitQuiet();
        return server;
    }

    private void boot(@Nullable Path jar) {
        long began = System.nanoTime();
        log.info("Starting stand-in Paper server in " + root);
        enable(new VaultPlugin(), new PluginDescription("Vault", "1.7.3-standin", VaultPlugin.class.getName(),
                List.of("stand-in"), "", List.of(), Map.of()), VaultPlugin.class.getClassLoader());
        enable(new PlaceholderApiPlugin(), new PluginDescription("PlaceholderAPI", "2.11.6-standin",
                PlaceholderApiPlugin.class.getName(), List.of("stand-in"), "", List.of(), Map.of()),
                PlaceholderApiPlugin.class.getClassLoader());
        try {
            PluginDescription description;
            ClassLoader loader;
            if (jar == null) {
                loader = Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : StandinServer.class.getClassLoader();
                description = PluginDescription.fromClassPath(loader);
            } else {
                description = PluginDescription.fromJar(jar);
                URLClassLoader jarLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                        StandinServer.class.getClassLoader());
                loaders.add(jarLoader);
                loader = jarLoader;
            }
            Class<? extends JavaPlugin> type = Class.forName(description.main(), true, loader).asSubclass(JavaPlugin.class);
            enable(type.getConstructor().newInstance(), description, loader);
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("The plug-in could not be loaded", e);
        }
        rebuildCommands();
        log.info(String.format(Locale.ROOT, "Done (%.3fs)! Type a command, a player verb, or stop",
                (System.nanoTime() - began) / 1e9));
    }

    private void enable(JavaPlugin plugin, PluginDescription description, ClassLoader loader) {
        permissions.declare(description);
        Registrar.Lifecycle lifecycle = new Registrar.Lifecycle();
        Function<String, @Nullable InputStream> resources = name -> {
            if (loader instanceof URLClassLoader jarLoader && loaders.contains(jarLoader)) {
                URL found = jarLoader.findResource(name);
                try {
                    return found == null ? null : found.openStream();
                } catch (IOException e) {
                    return null;
                }
            }
            return loader.getResourceAsStream(name);
        };
        plugin.init(new Senders.Meta(description.name(), description.version(), description.authors()),
                root.resolve("plugins").resolve(description.name()).toFile(), output.logger(description.name()),
                lifecycle, resources);
        lifecycles.put(plugin, lifecycle);
        plugins.add(plugin);
        loaded.add(plugin);
        log.info("Enabling " + description.name() + " v" + description.version());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while enabling " + description.name() + " (Is it up to date?)", e);
            disable(plugin);
        }
    }

    /** Builds a new Brigadier root: every enabled plug-in's COMMANDS handlers register into it. */
    private void rebuildCommands() {
        CommandDispatcher<CommandSourceStack> next = new CommandDispatcher<>();
        Registrar registrar = new Registrar(next.getRoot());
        for (JavaPlugin plugin : loaded) {
            if (plugin.isEnabled()) {
                try {
                    lifecycles.get(plugin).fireCommands(registrar);
                } catch (Throwable e) {
                    log.log(Level.SEVERE, "Could not register the commands of " + plugin.getName(), e);
                }
            }
        }
        dispatcher = next;
    }

    private void disable(JavaPlugin plugin) {
        try {
            if (plugin.isEnabled()) {
                log.info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
                plugin.setEnabled(false);
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        services.unregisterAll(plugin);
        main.cancelOwned(plugin);
        async.cancelOwned(plugin);
    }

    /** Disables the plug-ins (last loaded first), lets the players go and ends the threads. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        log.info("Stopping server");
        try {
            main.run(() -> {
                List<JavaPlugin> reversed = new ArrayList<>(loaded);
                java.util.Collections.reverse(reversed);
                reversed.forEach(this::disable);
                List.copyOf(online.values()).forEach(player -> {
                    player.closeInventory();
                    player.leave();
                    saveGameMode(player);
                    online.remove(player.getUniqueId());
                });
            });
        } finally {
            main.halt();
            async.shutdown();
            for (URLClassLoader loader : loaders) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                    // closing is best effort
                }
            }
            Bukkit.setServer(null);
            log.info("Server stopped");
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- the console and the tests

    /** Runs one console line (a command or a verb), then waits until the work it started settles. */
    public void console(String line) {
        verbs.handle(line);
        if (!stopped && !main.isMainThread()) {
            awaitQuiet();
        }
    }

    /** Runs one console line and returns every line printed until its work settled. */
    public List<String> consoleCapture(String line) {
        List<String> lines = new CopyOnWriteArrayList<>();
        Consumer<String> collector = lines::add;
        output.addListener(collector);
        try {
            console(line);
        } finally {
            output.removeListener(collector);
        }
        return List.copyOf(lines);
    }

    /** Every printed line goes to the listener as well. */
    /** Every line printed since this server started, start-up logs included. */
    public List<String> printed() {
        return output.history();
    }

    public void addOutputListener(Consumer<String> listener) {
        output.addListener(listener);
    }

    public void removeOutputListener(Consumer<String> listener) {
        output.removeListener(listener);
    }

    /** Waits until n ticks have run. */
    public void waitTicks(long n) {
        main.awaitTicks(n);
    }

    /**
     * Waits until the main thread has run what was handed to it and the async pool is idle, for a few
     * ticks in a row (work on the plug-in's own threads usually hands back to the main thread meanwhile).
     */
    public void awaitQuiet() {
        long deadline = System.currentTimeMillis() + 15_000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < deadline && !stopped) {
            main.awaitHanded(5_000);
            boolean idle = async.idle() && main.handedEmpty();
            quiet = idle ? quiet + 1 : 0;
            main.awaitTicks(1);
        }
    }

    public Path dataFolder() {
        return root;
    }

    /** The plug-in loaded by that name, if any. */
    public @Nullable Plugin plugin(String name) {
        return loaded.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- the parts

    MainThread mainThread() {
        return main;
    }

    AsyncPool asyncPool() {
        return async;
    }

    Output output() {
        return output;
    }

    Logger log() {
        return log;
    }

    /** The Brigadier dispatcher holding every plug-in's command tree. */
    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Prints a message as plain text, each line prefixed with the receiver's name. */
    void deliver(String receiver, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        for (String line : text.split("\\R", -1)) {
            output.print(receiver + "> " + line);
        }
    }

    /** A line the server itself reports (to the console reader). */
    void report(String text) {
        output.print("* " + text);
    }

    // ---- players

    /** The offline-mode UUID a player of this name gets. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    StandinPlayer join(String name) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandinPlayer.PlayerData data = known.computeIfAbsent(id,
                fresh -> new StandinPlayer.PlayerData(fresh, name, mainWorld().spawn()));
        savedGameMode(id).ifPresent(mode -> data.gameMode = mode);
        StandinPlayer player = new StandinPlayer(this, data);
        online.put(id, player);
        // Only the join event fires here; the server fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent before it, and either may turn the player away.
        plugins.callEvent(new PlayerJoinEvent(player));
        // A fixed line is logged; the server broadcasts the join event's message, which listeners
        // may change or clear.
        log.info(name + " joined the game");
        return player;
    }

    void quit(StandinPlayer player) {
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        player.leave();
        saveGameMode(player);
        online.remove(player.getUniqueId());
        main.retire(player.getUniqueId());
        // A fixed line again; the server broadcasts the quit event's message instead.
        log.info(player.getName() + " left the game");
    }

    /** Player data kept on disk, as a server does: the game mode a player left with, read back at the next join. */
    private java.util.Optional<org.bukkit.GameMode> savedGameMode(UUID id) {
        Path file = root.resolve("playerdata").resolve(id + ".gamemode");
        try {
            return java.nio.file.Files.exists(file)
                    ? java.util.Optional.of(org.bukkit.GameMode.valueOf(java.nio.file.Files.readString(file).strip()))
                    : java.util.Optional.empty();
        } catch (IOException | IllegalArgumentException e) {
            return java.util.Optional.empty();
        }
    }

    private void saveGameMode(StandinPlayer player) {
        try {
            Path folder = java.nio.file.Files.createDirectories(root.resolve("playerdata"));
            java.nio.file.Files.writeString(folder.resolve(player.getUniqueId() + ".gamemode"), player.getGameMode().name());
        } catch (IOException e) {
            log.warning("could not save the player data of " + player.getName() + ": " + e);
        }
    }

    StandinPlayer onlinePlayer(String name) {
        StandinPlayer player = online.get(offlineId(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    void op(String name) {
        ops.add(offlineId(name));
    }

    void grant(String name, String node, boolean value) {
        grants.computeIfAbsent(offlineId(name), id -> new ConcurrentHashMap<>()).put(node, value);
    }

    boolean hasPermission(UUID player, String node) {
        return permissions.has(node, ops.contains(player), grants.getOrDefault(player, Map.of()));
    }

    StandinWorld mainWorld() {
        return worlds.get("world");
    }

    StandinWorld world(String name) {
        StandinWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    // ---- commands

    /** Runs a command line (no leading slash) for the sender on the main thread, as Bukkit.dispatchCommand. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        Objects.requireNonNull(sender, "sender");
        if (!main.isMainThread()) {
            throw new IllegalStateException("Command dispatched async: " + commandLine);
        }
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        Location at = sender instanceof Player player ? player.getLocation() : mainWorld().spawn();
        CommandDispatcher<CommandSourceStack> commands = dispatcher;
        ParseResults<CommandSourceStack> parse = commands.parse(line, new Registrar.Source(sender, at));
        try {
            commands.execute(parse);
            return true;
        } catch (CommandSyntaxException e) {
            String label = line.split(" ", 2)[0];
            sender.sendMessage(commands.getRoot().getChild(label) == null
                    ? Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED)
                    : Component.text(e.getMessage(), NamedTextColor.RED));
            return false;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Command exception: /" + line, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                    NamedTextColor.RED));
            return false;
        }
    }

    /** The completions the command tree offers for a partial line (no leading slash). */
    CompletableFuture<List<String>> complete(CommandSender sender, String partial) {
        Location at = sender instanceof Player player ? player.getLocation() : mainWorld().spawn();
        CommandDispatcher<CommandSourceStack> commands = dispatcher;
        ParseResults<CommandSourceStack> parse = commands.parse(partial, new Registrar.Source(sender, at));
        return commands.getCompletionSuggestions(parse)
                .thenApply(offered -> offered.getList().stream().map(Suggestion::getText).toList());
    }

    // ---- Server

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return global;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return regions;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A snapshot taken now; Bukkit returns an unmodifiable live view that follows later
            // joins and quits.
            return List.copyOf(online.values());
        }
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer player = online.get(id);
        if (player != null) {
            return player;
        }
        StandinPlayer.PlayerData data = known.get(id);
        return new Senders.Offline(this, id, data == null ? null : data.name);
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.values().stream()
                .filter(data -> data.name.equalsIgnoreCase(name))
                .findFirst()
                .map(data -> getOfflinePlayer(data.id))
                .orElse(null);
    }

    @Override
    public @Nullable World getWorld(String name) {
        // Names match exactly here; CraftBukkit lowercases the name before the lookup, so "World"
        // also finds world.
        return worlds.get(name);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandinBlockData.parse(data);
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title) {
        return new StandinInventory(holder, size, title);
    }
}
