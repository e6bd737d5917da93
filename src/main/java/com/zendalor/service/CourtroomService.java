/*
 * Keeps an in-memory registry of courtrooms, indexed both by a stripped, lower-cased name and by
 * id, and mirrors each change to storage. Reads such as find, list and isInsideACourtroom use only
 * the two maps. refresh reloads the maps wholesale. create, delete and the seat and centre edits
 * write inside a database transaction, then update the maps from what storage returned. Storage
 * errors that reach a handler are logged and turned into STORAGE_ERROR results, and the two maps
 * are changed only under this object's lock, so they move together.
 */
package com.zendalor.service;

import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CourtroomDao;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The courtroom registry: which courtrooms exist and where their seats are.
 *
 * <p>The whole set is held in memory; storage is only touched on refresh and on changes.
 */
public final class CourtroomService {

	private final Database database;
	private final CourtroomDao courtrooms;
	private final PluginLog log;
	/**
	 * Supplies the creation instant passed to the insert in create.
	 */
	private final Clock clock;

	/** Courtrooms by case-insensitive name. */
	private final Map<String, Courtroom> byName = new ConcurrentHashMap<>();

	/** The same set by id. */
	private final Map<Long, Courtroom> byId = new ConcurrentHashMap<>();

	public CourtroomService(Database database, CourtroomDao courtrooms, PluginLog log, Clock clock) {
		this.database = Objects.requireNonNull(database, "database");
		this.courtrooms = Objects.requireNonNull(courtrooms, "courtrooms");
		this.log = Objects.requireNonNull(log, "log");
		this.clock = Objects.requireNonNull(clock, "clock");
	}

	/** Load the registry into memory, replacing whatever was cached. */
	public CompletableFuture<Result<Integer, CourtroomFailure>> refresh() {
		// findAll runs as a query rather than a transaction; the handler receives either the full
		// list or the error, never both.
		return database.query(courtrooms::findAll)
				.handle((all, error) -> {
					if (error != null) {
						return storageFailure("loading the courtroom list", error);
					}
					replaceCache(all);
					return Result.ok(all.size());
				});
	}

	/** Create a courtroom with no seats assigned. */
	public CompletableFuture<Result<Courtroom, CourtroomFailure>> create(
			String name,
			PlatformLocation centre,
			double floorRadius,
			@Nullable UUID createdBy
	) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(centre, "centre");
		// Surrounding whitespace is dropped before storing, so "  Hall " is saved as "Hall" and
		// keyed as "hall".
		String cleanName = name.strip();
		if (cleanName.isEmpty()) {
			return done(Result.err(CourtroomFailure.BLANK_NAME));
		}
		// Radius checks come before the name-taken check, so a bad radius reports INVALID_RADIUS
		// even when the name is also in use.
		if (!isUsableRadius(floorRadius)) {
			return done(Result.err(CourtroomFailure.INVALID_RADIUS));
		}
		// The cache short-circuits the obvious case; the check inside the transaction below is
		// what actually enforces uniqueness, because the cache can be stale.
		if (byName.containsKey(key(cleanName))) {
			return done(Result.err(CourtroomFailure.NAME_TAKEN));
		}

		return database.transaction(connection -> {
					// An empty Optional here marks a name clash found in storage; the handler
					// below maps it to NAME_TAKEN.
					if (courtrooms.findByName(connection, cleanName).isPresent()) {
						return Optional.<Courtroom>empty();
					}
					long id = courtrooms.insert(connection, cleanName, centre, floorRadius, clock.instant(), createdBy);
					// The row is read back after insert, so the cache holds what storage actually
					// saved, including its generated id.
					return courtrooms.find(connection, id);
				})
				.handle((created, error) -> {
					if (error != null) {
						return storageFailure("creating courtroom " + cleanName, error);
					}
					return created.map(courtroom -> {
						cache(courtroom);
						return Result.<Courtroom, CourtroomFailure>ok(courtroom);
					}).orElseGet(() -> Result.err(CourtroomFailure.NAME_TAKEN));
				});
	}

	/** Remove a courtroom. */
	public CompletableFuture<Result<Unit, CourtroomFailure>> delete(String name) {
		Objects.requireNonNull(name, "name");
		// Lookup is against the cache only, so a courtroom present in storage but not yet loaded
		// by refresh reports NOT_FOUND without a storage call.
		Optional<Courtroom> known = find(name);
		if (known.isEmpty()) {
			return done(Result.err(CourtroomFailure.NOT_FOUND));
		}
		Courtroom courtroom = known.get();
		// Deletion is by id, so it does not depend on how the stored name is cased.
		return database.transaction(connection -> courtrooms.delete(connection, courtroom.id()))
				.handle((removed, error) -> {
					if (error != null) {
						return storageFailure("deleting courtroom " + courtroom.name(), error);
					}
					forget(courtroom);
					// Already gone from storage: the cache entry is dropped either way.
					return removed ? Result.<Unit, CourtroomFailure>unit() : Result.err(CourtroomFailure.NOT_FOUND);
				});
	}

	/** Assign a seat. */
	public CompletableFuture<Result<Courtroom, CourtroomFailure>> setSeat(
			String name,
			CourtRole role,
			PlatformLocation seat
	) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(role, "role");
		Objects.requireNonNull(seat, "seat");
		Optional<Courtroom> known = find(name);
		if (known.isEmpty()) {
			return done(Result.err(CourtroomFailure.NOT_FOUND));
		}
		Courtroom courtroom = known.get();
		// Every field except the seats is copied unchanged; replace does the write and the cache
		// update.
		return replace(new Courtroom(
				courtroom.id(),
				courtroom.name(),
				courtroom.centre(),
				courtroom.floorRadius(),
				withSeat(courtroom, role, seat)
		));
	}

	/** Unassign a seat. */
	public CompletableFuture<Result<Courtroom, CourtroomFailure>> clearSeat(String name, CourtRole role) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(role, "role");
		Optional<Courtroom> known = find(name);
		if (known.isEmpty()) {
			return done(Result.err(CourtroomFailure.NOT_FOUND));
		}
		Courtroom courtroom = known.get();
		// Passing null to withSeat removes the role's entry rather than storing a null seat.
		return replace(new Courtroom(
				courtroom.id(),
				courtroom.name(),
				courtroom.centre(),
				courtroom.floorRadius(),
				withSeat(courtroom, role, null)
		));
	}

	/** Move the courtroom's centre and floor radius in one write. */
	public CompletableFuture<Result<Courtroom, CourtroomFailure>> setCentre(
			String name,
			PlatformLocation centre,
			double floorRadius
	) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(centre, "centre");
		if (!isUsableRadius(floorRadius)) {
			return done(Result.err(CourtroomFailure.INVALID_RADIUS));
		}
		Optional<Courtroom> known = find(name);
		if (known.isEmpty()) {
			return done(Result.err(CourtroomFailure.NOT_FOUND));
		}
		Courtroom existing = known.get();
		// Seats carry over unchanged; the radius was validated before the lookup, so a bad radius
		// fails even for an unknown name.
		return replace(new Courtroom(existing.id(), existing.name(), centre, floorRadius, existing.seats()));
	}

	/** The case-insensitive lookup. */
	public Optional<Courtroom> find(String name) {
		Objects.requireNonNull(name, "name");
		// The query is normalised the same way as stored keys, so "  HALL" finds "Hall".
		return Optional.ofNullable(byName.get(key(name)));
	}

	public Optional<Courtroom> findById(long id) {
		return Optional.ofNullable(byId.get(id));
	}

	/** Every courtroom, alphabetised. */
	public List<Courtroom> list() {
		// Works on a snapshot of the map values; sorting by the normalised key makes ordering
		// ignore case, and the returned list is unmodifiable.
		List<Courtroom> all = new ArrayList<>(byName.values());
		all.sort(Comparator.comparing(courtroom -> key(courtroom.name())));
		return List.copyOf(all);
	}

	/**
	 * Is this position in <em>any</em> courtroom's {@link Courtroom#isInEarshot(PlatformLocation)
	 * earshot}.
	 */
	public boolean isInsideACourtroom(PlatformLocation position) {
		Objects.requireNonNull(position, "position");
		// A linear scan that stops at the first match; an empty registry always answers false.
		for (Courtroom courtroom : byId.values()) {
			if (courtroom.isInEarshot(position)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		// Counts the name-keyed map, which cache and forget keep in step with the id map.
		return byName.size();
	}

	private CompletableFuture<Result<Courtroom, CourtroomFailure>> replace(Courtroom desired) {
		return database.transaction(connection -> {
					// The update is followed by a re-read in the same transaction; an empty read
					// means the row no longer exists.
					courtrooms.update(connection, desired);
					return courtrooms.find(connection, desired.id());
				})
				.handle((written, error) -> {
					if (error != null) {
						return storageFailure("updating courtroom " + desired.name(), error);
					}
					return written.map(courtroom -> {
						cache(courtroom);
						return Result.<Courtroom, CourtroomFailure>ok(courtroom);
					}).orElseGet(() -> {
						// Deleted underneath us: drop the stale cache entry.
						forget(desired);
						return Result.err(CourtroomFailure.NOT_FOUND);
					});
				});
	}

	/** A copy of the courtroom's seats with one seat replaced or removed. */
	private static Map<CourtRole, PlatformLocation> withSeat(
			Courtroom courtroom,
			CourtRole role,
			@Nullable PlatformLocation seat
	) {
		// A fresh EnumMap, so put and remove never change the courtroom's own seat map, and
		// iteration follows the CourtRole declaration order.
		Map<CourtRole, PlatformLocation> seats = new EnumMap<>(CourtRole.class);
		seats.putAll(courtroom.seats());
		if (seat == null) {
			seats.remove(role);
		} else {
			seats.put(role, seat);
		}
		return seats;
	}

	private synchronized void replaceCache(List<Courtroom> all) {
		// The loaded set is added before entries missing from it are removed, so a courtroom that
		// storage still holds never disappears from the registry.
		all.forEach(this::cache);
		// Ids from the load decide survival. For example, if the cache held ids 1, 2 and 3 and
		// storage returned 1 and 3, id 2 leaves both maps.
		Set<Long> ids = new HashSet<>();
		for (Courtroom courtroom : all) {
			ids.add(courtroom.id());
		}
		byName.values().removeIf(courtroom -> !ids.contains(courtroom.id()));
		// byId is pruned by key and byName by value, because byName is keyed by name rather than
		// id.
		byId.keySet().retainAll(ids);
	}

	private synchronized void cache(Courtroom courtroom) {
		byName.put(key(courtroom.name()), courtroom);
		byId.put(courtroom.id(), courtroom);
	}

	private synchronized void forget(Courtroom courtroom) {
		byName.remove(key(courtroom.name()));
		byId.remove(courtroom.id());
	}

	private static boolean isUsableRadius(double radius) {
		// NaN fails the greater-than test and infinity fails isFinite, so 0.0, -3 and NaN are
		// rejected while 12.5 passes.
		return radius > 0.0D && Double.isFinite(radius);
	}

	private static String key(String name) {
		// Locale.ROOT keeps case folding the same whatever the default locale of the running JVM
		// is.
		return name.strip().toLowerCase(Locale.ROOT);
	}

	private <T> Result<T, CourtroomFailure> storageFailure(String what, Throwable error) {
		// The unwrapped cause is logged, so the log shows the storage exception rather than its
		// wrapper.
		log.severe("ZendaLor could not finish " + what, unwrap(error));
		return Result.err(CourtroomFailure.STORAGE_ERROR);
	}

	private static Throwable unwrap(Throwable error) {
		// A handle callback may receive a CompletionException wrapping the real error; exactly one
		// level is peeled when a cause exists.
		if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
			return wrapper.getCause();
		}
		return error;
	}

	private static <T> CompletableFuture<Result<T, CourtroomFailure>> done(Result<T, CourtroomFailure> result) {
		// Validation failures return an already-completed future, giving callers the same
		// asynchronous shape without touching storage.
		return CompletableFuture.completedFuture(result);
	}
}
