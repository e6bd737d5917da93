package com.zendalor.service;

import com.zendalor.domain.model.PlayMode;
import com.zendalor.platform.GameModePort;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.GameModeHoldDao;
import com.zendalor.util.Futures;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts players into adventure mode for a hearing and gives them back the mode they had.
 *
 * <p>The held prior modes are kept in memory and written to a table as well, so they can be read
 * back after a restart.
 */
public final class GameModeService {

    private final Database database;
    private final GameModeHoldDao holds;
    private final GameModePort gameModes;
    private final PluginLog log;
    private final Clock clock;

    /** Each held player's mode from before it was taken. */
    private final ConcurrentHashMap<UUID, PlayMode> roll = new ConcurrentHashMap<>();

    public GameModeService(Database database, GameModeHoldDao holds, GameModePort gameModes, PluginLog log,
                           Clock clock) {
        this.database = Objects.requireNonNull(database, "database");
        this.holds = Objects.requireNonNull(holds, "holds");
        this.gameModes = Objects.requireNonNull(gameModes, "gameModes");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Reads the table back into the roll, replacing what it held.
     *
     * <p>A failure is logged and leaves the roll as it was.
     *
     * @return how many holds came back, or 0 on failure
     */
    public CompletableFuture<Integer> loadHeld() {
        return database.query(holds::findAll).handle((rows, error) -> {
            if (error != null) {
                // unwrap logs the underlying cause instead of its CompletionException wrapper.
                log.severe("ZendaLor could not read back the game modes it was holding", unwrap(error));
                return 0;
            }
            // Cleared only on success, so a failed read leaves the existing roll untouched.
            roll.clear();
            rows.forEach(hold -> roll.put(hold.player(), hold.prior()));
            return roll.size();
        });
    }

    /** The mode ZendaLor would give back to this player, if it holds one. */
    public Optional<PlayMode> heldPrior(UUID player) {
        Objects.requireNonNull(player, "player");
        return Optional.ofNullable(roll.get(player));
    }

    /**
     * Puts the player into adventure mode and records {@code current} as the mode to give back.
     *
     * <p>A prior already held in memory is kept, so it stays the mode from before the first take.
     */
    public void take(UUID player, PlayMode current) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(current, "current");

        // putIfAbsent keeps the first prior. If a player is taken in survival and then taken again
        // while in adventure, survival is still what restore gets back.
        roll.putIfAbsent(player, current);
        Instant since = clock.instant();
        // The mode is set before the write is queued. The write runs asynchronously, and its
        // failure is only logged.
        gameModes.setMode(player, PlayMode.ADVENTURE);
        Futures.fireAndForget(
                database.execute(connection -> holds.take(connection, player, current, since)),
                log,
                "ZendaLor could not write down the game mode it took from " + player);
    }

    /** Sets the player back to {@code prior} and forgets the hold. */
    public void restore(UUID player, PlayMode prior) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(prior, "prior");
        gameModes.setMode(player, prior);
        forget(player);
    }

    /** Drops the hold from memory and from the table without changing the player's mode. */
    public void forget(UUID player) {
        Objects.requireNonNull(player, "player");
        roll.remove(player);
        Futures.fireAndForget(
                database.execute(connection -> holds.release(connection, player)),
                log,
                "ZendaLor could not delete the game mode hold for " + player);
    }

    /**
     * Sets every held player back to their prior mode. Only those whose mode was set are forgotten;
     * the others stay held.
     *
     * @return how many were put back
     */
    public int releaseAll() {
        int restored = 0;
        // Iterates over a copy because forget removes entries from roll during the loop.
        for (Map.Entry<UUID, PlayMode> hold : Map.copyOf(roll).entrySet()) {
            // A player whose mode could not be set stays in roll and in the table, so a later call
            // can try again.
            if (gameModes.setMode(hold.getKey(), hold.getValue())) {
                forget(hold.getKey());
                restored++;
            }
        }
        return restored;
    }

    /** Who this plugin believes it is holding, by the plugin's own list rather than the server's. */
    public Set<UUID> heldSnapshot() {
        return Set.copyOf(roll.keySet());
    }

    public int size() {
        return roll.size();
    }

    /** Drops every held prior from memory only. */
    public void clear() {
        // The table is untouched, so loadHeld brings these holds back.
        roll.clear();
    }

    /** The live mode, as the server reports it. */
    public Optional<PlayMode> currentModeOf(UUID player) {
        Objects.requireNonNull(player, "player");
        return gameModes.modeOf(player);
    }

    private static Throwable unwrap(Throwable error) {
        // Only one level of wrapping is removed.
        if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
            return wrapper.getCause();
        }
        return error;
    }
}
