package com.zendalor.service;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TeleportPort;
import com.zendalor.storage.dao.LocationBookmarkDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Moves a group of players into the courtroom before a hearing and sends each back to where they came from.
 *
 * <p>The whole group is teleported as a single unit. If any one player cannot be moved (no known position, the bookmark could not be
 * written, or the platform refused the teleport), every teleport that already succeeded is undone and the bookmarks already written are
 * cleared: the caller receives a {@link HearingFailure} instead of a gather.
 *
 * <p>Every departure point is written to the bookmark store before the move, so ending the hearing can return players to where they were.
 */
public final class HearingTeleportService {

    private final TeleportPort teleports;
    private final LocationBookmarkService bookmarks;
    private final PlayerDirectory players;
    private final PluginLog log;

    public HearingTeleportService(
            TeleportPort teleports, LocationBookmarkService bookmarks, PlayerDirectory players, PluginLog log) {
        this.teleports = Objects.requireNonNull(teleports, "teleports");
        this.bookmarks = Objects.requireNonNull(bookmarks, "bookmarks");
        this.players = Objects.requireNonNull(players, "players");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Moves every entry of {@code destinations} into its room, recording each departure point as a bookmark first, and reports where each
     * player came from. The group arrives intact or not at all.
     */
    public CompletableFuture<Result<Map<UUID, PlatformLocation>, HearingFailure>> gather(
            Map<UUID, PlatformLocation> destinations) {
        Objects.requireNonNull(destinations, "destinations");
        // Copying into a list fixes the order for index-based stepping; Map.entry rejects a null
        // key or destination, so such input fails here before anyone moves.
        List<Map.Entry<UUID, PlatformLocation>> queue = destinations.entrySet().stream()
                .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                .toList();
        // Each gather gets a fresh Attempt; the LinkedHashMap keeps origins in the order players
        // were moved.
        Attempt attempt = new Attempt(new TeleportBatch(teleports), new LinkedHashMap<>(), new ArrayList<>());
        // Players are handled one at a time: the next step starts only after the previous move
        // completes.
        return advance(queue, 0, attempt);
    }

    /**
     * Returns {@code player} to the place recorded when the hearing gathered them. A player without a hearing bookmark is left untouched.
     * The bookmark is cleared only once the player has actually been moved back; storage errors resolve to
     * {@link HearingFailure#STORAGE_ERROR}.
     */
    public CompletableFuture<Result<Unit, HearingFailure>> sendHome(UUID player) {
        Objects.requireNonNull(player, "player");
        // With no hearing bookmark nothing moves and the result is ok.
        return bookmarks
                .recall(player, LocationBookmarkDao.BookmarkPurpose.HEARING)
                .thenCompose(home -> home.map(destination -> teleports
                                .teleport(player, destination)
                                .thenCompose(moved -> settle(player, Boolean.TRUE.equals(moved))))
                        .orElseGet(() -> CompletableFuture.completedFuture(Result.unit())))
                .handle((result, error) -> {
                    // An exception from any stage, the teleport included, is reported as
                    // STORAGE_ERROR.
                    if (error != null) {
                        log.severe("ZendaLor could not send " + player + " back after a hearing", unwrap(error));
                        return Result.err(HearingFailure.STORAGE_ERROR);
                    }
                    return result;
                });
    }

    /** Teleports {@code player} to {@code seat}, resolving to whether the move succeeded. */
    public CompletableFuture<Boolean> reseat(UUID player, PlatformLocation seat) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(seat, "seat");
        // No bookmark is written or cleared for a reseat.
        return teleports.teleport(player, seat);
    }

    /** Returns every player in {@code group} to their recorded hearing bookmark; an empty group is a trivially successful no-op. */
    public CompletableFuture<Result<Unit, HearingFailure>> sendHome(Collection<UUID> group) {
        Objects.requireNonNull(group, "group");
        // A snapshot of the group; List.copyOf rejects null members.
        List<UUID> queue = List.copyOf(group);
        return dismiss(queue, 0, true);
    }

    /** Everything one gather accumulates, carried through the sequential teleports as a unit: undo the moves, clean the bookmarks. */
    private record Attempt(
            TeleportBatch batch, Map<UUID, PlatformLocation> origins, List<UUID> bookmarked) {}

    private CompletableFuture<Result<Map<UUID, PlatformLocation>, HearingFailure>> advance(
            List<Map.Entry<UUID, PlatformLocation>> queue, int index, Attempt attempt) {
        // Reached only when every player moved; an empty destinations map resolves ok with an
        // empty map at once.
        if (index == queue.size()) {
            return CompletableFuture.completedFuture(Result.ok(Map.copyOf(attempt.origins())));
        }
        Map.Entry<UUID, PlatformLocation> next = queue.get(index);
        UUID player = next.getKey();
        // The position is read before anything is written, so a player with no known position
        // aborts without a bookmark of their own.
        Optional<PlatformLocation> origin = players.locationOf(player);
        if (origin.isEmpty()) {
            return abort(attempt, HearingFailure.TELEPORT_FAILED, "no current position for " + player);
        }
        PlatformLocation from = origin.get();
        return bookmarks
                .remember(player, LocationBookmarkDao.BookmarkPurpose.HEARING, from)
                .handle((ignored, error) -> error)
                .thenCompose(error -> {
                    if (error != null) {
                        log.severe(
                                "ZendaLor could not bookmark " + player + " before a hearing",
                                unwrap(error));
                        return abort(attempt, HearingFailure.STORAGE_ERROR, "bookmark refused for " + player);
                    }
                    // Recorded before the move so that a refused teleport still clears this
                    // player's freshly written bookmark.
                    attempt.bookmarked().add(player);
                    return attempt.batch().move(player, next.getValue(), from).thenCompose(moved -> {
                        if (!Boolean.TRUE.equals(moved)) {
                            return abort(attempt, HearingFailure.TELEPORT_FAILED, "refused for " + player);
                        }
                        // An origin is reported only after the move is confirmed.
                        attempt.origins().put(player, from);
                        return advance(queue, index + 1, attempt);
                    });
                });
    }

    /**
     * Unwinds a failed gather: every teleport already recorded is undone and each bookmark already written is removed (failures there are
     * only logged), then the caller receives {@code failure}.
     */
    private CompletableFuture<Result<Map<UUID, PlatformLocation>, HearingFailure>> abort(
            Attempt attempt, HearingFailure failure, String why) {
        // Moves are undone first, then bookmarks cleared; the caller always receives failure,
        // whatever cleanup achieves.
        log.warn("ZendaLor abandoned a hearing gather: " + why);
        return attempt.batch().undo()
                .thenCompose(ignored -> forgetAll(attempt.bookmarked(), 0))
                .thenApply(ignored -> Result.err(failure));
    }

    /**
     * Bookmarks are removed one after another; a failed removal is only logged and the rest are
     * still attempted.
     */
    private CompletableFuture<Void> forgetAll(List<UUID> written, int index) {
        if (index == written.size()) {
            // allOf() with no arguments is an already completed future.
            return CompletableFuture.allOf();
        }
        return bookmarks
                .forget(written.get(index), LocationBookmarkDao.BookmarkPurpose.HEARING)
                .handle((removed, error) -> error)
                .thenCompose(error -> {
                    if (error != null) {
                        log.warn("ZendaLor left a stale hearing bookmark for " + written.get(index));
                    }
                    return forgetAll(written, index + 1);
                });
    }

    private CompletableFuture<Result<Unit, HearingFailure>> dismiss(
            List<UUID> queue, int index, boolean allMoved) {
        if (index == queue.size()) {
            return CompletableFuture.completedFuture(
                    allMoved ? Result.unit() : Result.err(HearingFailure.TELEPORT_FAILED));
        }
        // A failed player does not stop the rest, but any failure, storage errors included, ends
        // as TELEPORT_FAILED.
        return sendHome(queue.get(index))
                .thenCompose(result -> dismiss(queue, index + 1, allMoved && result.isOk()));
    }

    private CompletableFuture<Result<Unit, HearingFailure>> settle(UUID player, boolean moved) {
        // The bookmark is kept, so a later sendHome can try again.
        if (!moved) {
            log.warn("ZendaLor could not move " + player + " back to where they were before the hearing");
            return CompletableFuture.completedFuture(Result.err(HearingFailure.TELEPORT_FAILED));
        }
        // The player is already home here; a failed forget still surfaces as STORAGE_ERROR through
        // the caller's handle.
        return bookmarks.forget(player, LocationBookmarkDao.BookmarkPurpose.HEARING).thenApply(ignored -> Result.unit());
    }

    private static Throwable unwrap(Throwable error) {
        // Strips one CompletionException layer so the log shows the underlying cause.
        if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
            return wrapper.getCause();
        }
        return error;
    }
}
