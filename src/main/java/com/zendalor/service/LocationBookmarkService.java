package com.zendalor.service;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.LocationBookmarkDao;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Remembers, for each player and each {@link LocationBookmarkDao.BookmarkPurpose}, a saved
 * {@link PlatformLocation}.
 *
 * <p>This service decides nothing about what a purpose means; it only stores, recalls and forgets
 * the locations.
 */
public final class LocationBookmarkService {

  private final Database database;
  private final LocationBookmarkDao bookmarks;
  private final Clock clock;

  /**
   * Creates the service.
   *
   * @param database storage engine writes run on
   * @param bookmarks bookmark dao
   * @param clock time source for the saved-at stamp
   */
  public LocationBookmarkService(
      final Database database, final LocationBookmarkDao bookmarks, final Clock clock) {

    this.database = java.util.Objects.requireNonNull(database, "database");
    this.bookmarks = java.util.Objects.requireNonNull(bookmarks, "bookmarks");
    this.clock = java.util.Objects.requireNonNull(clock, "clock");
  }

  /**
   * Saves a location for a player and purpose, stamped with the current time.
   *
   * @param player whose location is saved
   * @param purpose which bookmark is being saved
   * @param where the location to save
   */
  public CompletableFuture<Void> remember(
      final UUID player,
      final LocationBookmarkDao.BookmarkPurpose purpose,
      final PlatformLocation where) {

    java.util.Objects.requireNonNull(player, "player");
    java.util.Objects.requireNonNull(purpose, "purpose");
    java.util.Objects.requireNonNull(where, "where");
    // The stamp is taken when the call is made, not when the write runs.
    final Instant savedAt = this.clock.instant();
    return this.database.execute(
        connection -> this.bookmarks.save(connection, player, purpose, where, savedAt));
  }

  /**
   * Recalls the saved location for a player and purpose.
   *
   * @param player whose bookmark is asked for
   * @param purpose which bookmark is being asked about
   * @return the location, or empty when none is saved for that purpose
   */
  public CompletableFuture<Optional<PlatformLocation>> recall(
      final UUID player, final LocationBookmarkDao.BookmarkPurpose purpose) {

    java.util.Objects.requireNonNull(player, "player");
    java.util.Objects.requireNonNull(purpose, "purpose");
    return this.database
        .query(connection -> this.bookmarks.find(connection, player, purpose))
        .thenApply(found -> found.map(LocationBookmarkDao.Bookmark::location));
  }

  /**
   * Deletes a bookmark once it no longer serves a purpose.
   *
   * @param player whose bookmark is no longer needed
   * @param purpose which bookmark to delete
   * @return {@code true} when there was something to delete
   */
  public CompletableFuture<Boolean> forget(
      final UUID player, final LocationBookmarkDao.BookmarkPurpose purpose) {

    java.util.Objects.requireNonNull(player, "player");
    java.util.Objects.requireNonNull(purpose, "purpose");
    // The delete runs in a transaction, and its result is the true or false returned to the
    // caller.
    return this.database.transaction(connection -> this.bookmarks.delete(connection, player, purpose));
  }

  /**
   * Lists the saved bookmarks for one purpose.
   *
   * @param purpose which kind of bookmark to list
   * @return every recorded bookmark for that purpose
   */
  public CompletableFuture<List<LocationBookmarkDao.Bookmark>> outstanding(
      final LocationBookmarkDao.BookmarkPurpose purpose) {
    java.util.Objects.requireNonNull(purpose, "purpose");
    // This returns bookmarks of every player for the purpose, not of one player.
    return this.database.query(connection -> this.bookmarks.findByPurpose(connection, purpose));
  }
}
