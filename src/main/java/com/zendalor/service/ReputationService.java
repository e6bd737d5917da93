/*
 * Serves lawyer reputation records derived from win, loss and settled counts, caching each
 * lawyer's record until an expiry fixed when it was requested. A call to recordFor returns the
 * cached record while the current instant is before its expiry. Otherwise it reads the current
 * reputation tuning, runs the stats query on the database, derives the record with the calculator
 * and stores it with expiry now plus ttl. invalidate and forgetAll drop entries so the next call
 * queries again; concurrent misses for one lawyer each run the query, and the last to finish is
 * what stays cached.
 */
package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.config.ReputationSettings;
import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.domain.rules.ReputationCalculator;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.StatsDao;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Derives, caches and invalidates lawyer reputation records. The math lives in
 * {@link ReputationCalculator}; this service owns the read path (one aggregation query per lawyer)
 * and the cache.
 */
public final class ReputationService {

    /** Default freshness window for cached records. */
    public static final Duration DEFAULT_TTL = Duration.ofSeconds(30);

    private final Database database;
    private final StatsDao stats;
    private final Clock clock;
    /**
     * Read on every cache miss, so changed tuning affects the next derivation but not records
     * already cached.
     */
    private final Supplier<PluginSettings> settings;
    /**
     * Zero is allowed: with ttl zero, expiresAt equals the request instant, the isBefore check
     * fails, and every call queries.
     */
    private final Duration ttl;
    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    public ReputationService(
            Database database,
            StatsDao stats,
            Clock clock,
            Supplier<PluginSettings> settings,
            Duration ttl) {
        this.database = Objects.requireNonNull(database, "database");
        this.stats = Objects.requireNonNull(stats, "stats");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        // Only negative durations are rejected; zero passes.
        if (ttl.isNegative()) {
            throw new IllegalArgumentException("ttl cannot be negative, was " + ttl);
        }
    }

    /**
     * Returns the lawyer's record, serving from cache while fresh. A fresh derivation runs
     * exactly one aggregation query.
     */
    public CompletableFuture<LawyerRecord> recordFor(UUID lawyer) {
        Objects.requireNonNull(lawyer, "lawyer");
        // Expiry is measured from the request, not from when the query finishes: with ttl 30s, a
        // request at t=0 whose query ends at t=2 expires at t=30.
        Instant now = clock.instant();
        @Nullable Cached hit = cache.get(lawyer);
        // Strictly before: a call at exactly expiresAt refetches.
        if (hit != null && now.isBefore(hit.expiresAt())) {
            return CompletableFuture.completedFuture(hit.record());
        }
        // Tuning is captured before the query, so a settings change during the query does not
        // apply to this result.
        ReputationSettings tuning = settings.get().reputation();
        return database
                .query(connection -> stats.lawyerRecord(connection, lawyer))
                .thenApply(counted -> {
                    LawyerRecord derived = ReputationCalculator.toRecord(
                            counted.wins(), counted.losses(), counted.settled(),
                            tuning.smoothing(), tuning.confidenceScale());
                    // Stored only on success; if the query fails nothing is cached and the
                    // returned future fails.
                    cache.put(lawyer, new Cached(derived, now.plus(ttl)));
                    return derived;
                });
    }

    /** Drops one lawyer's cached record. */
    public void invalidate(UUID lawyer) {
        Objects.requireNonNull(lawyer, "lawyer");
        cache.remove(lawyer);
    }

    /** Drops every cached record. */
    public void forgetAll() {
        cache.clear();
    }

    /**
     * Pairs a record with the instant after which recordFor stops serving it.
     */
    private record Cached(LawyerRecord record, Instant expiresAt) {
    }
}
