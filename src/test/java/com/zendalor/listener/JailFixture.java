/*
 * Builds a working JailService over a SQLite file in the given directory. It runs the migrations,
 * inserts cell "a" and a one-hour sentence for INMATE in one transaction, and wires the service
 * with inert proxies for the platform ports. Active sentences are then loaded, and the service
 * reports occupancy to a MapCellLocator that tests pass to policies as the cell lookup. Settings
 * live in an AtomicReference that services and tests read through get, so swapping it changes
 * later answers. Closing the fixture closes the database, so tests hold it in try-with-resources.
 */
package com.zendalor.listener;

import com.zendalor.config.ConfigParser;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.i18n.LocaleManager;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.EventPublisher;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TeleportPort;
import com.zendalor.service.JailCellRegistry;
import com.zendalor.service.JailService;
import com.zendalor.storage.SqliteDatabase;
import com.zendalor.storage.dao.JailCellDao;
import com.zendalor.storage.dao.JailSentenceDao;
import com.zendalor.storage.dao.LocationBookmarkDao;
import com.zendalor.storage.migration.MigrationRegistry;
import com.zendalor.storage.migration.MigrationRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.yaml.snakeyaml.Yaml;

/**
 * A real jail over a migrated SQLite file in which {@link #INMATE} serves an hour in cell "a" (radius 5
 * around {@link #SEAT}), read back by {@link JailService#loadActive} as at start-up.
 */
final class JailFixture implements AutoCloseable {

    /**
     * Name-based UUIDs give the same two players on every run; FREE is never sentenced.
     */
    static final UUID INMATE = UUID.nameUUIDFromBytes("inmate".getBytes(StandardCharsets.UTF_8));
    static final UUID FREE = UUID.nameUUIDFromBytes("free".getBytes(StandardCharsets.UTF_8));
    static final PlatformLocation SEAT = PlatformLocation.of("world", 0, 64, 0);
    /**
     * A do-nothing log shared by the database, the migration runner and the services.
     */
    static final PluginLog LOG = inert(PluginLog.class);

    final SqliteDatabase database;
    final JailService jail;
    final MapCellLocator cells = new MapCellLocator();
    /** The live settings, read on each question; set another to flip a switch. */
    final AtomicReference<PluginSettings> settings = new AtomicReference<>(settings(""));

    JailFixture(Path dir) {
        database = SqliteDatabase.open(dir.resolve("jail.db"), LOG);
        // join blocks until the migrations have finished, so the inserts below find their tables.
        database.query(new MigrationRunner(new MigrationRegistry(), LOG)::migrate).join();
        Instant now = Instant.now();
        // The value returned by the cell insert is passed straight into the sentence insert, and
        // both run in one transaction; the sentence lasts from now until an hour later.
        database.transaction(connection -> new JailSentenceDao().insert(connection, null, INMATE,
                new JailCellDao().insert(connection, "a", SEAT, 5, true), now, now.plus(Duration.ofHours(1)), null))
                .join();
        // One inert directory is given to both the jail service and the notices.
        PlayerDirectory players = inert(PlayerDirectory.class);
        jail = new JailService(database, new JailSentenceDao(), new JailCellRegistry(database, new JailCellDao(), LOG),
                new LocationBookmarkDao(), inert(TeleportPort.class), players, inert(EventPublisher.class),
                inert(PlatformScheduler.class), LOG, Clock.systemUTC(), settings::get,
                new CourtNotices(inert(Messenger.class), new MessageService(new LocaleManager(LOG, List.of())),
                        id -> Optional.empty(), players, Runnable::run, LOG));
        // The locator is registered before loadActive, so it is already in place when the stored
        // sentence is read back.
        jail.observeOccupancy(cells);
        // join waits for the load, so INMATE is jailed before any test asks.
        jail.loadActive().join();
    }

    /** Settings parsed from a YAML text, the defaults for what it leaves out. */
    static PluginSettings settings(String yaml) {
        return new ConfigParser(LOG).parse(new Yaml().load(yaml));
    }

    /**
     * Every fixture location lies in the world named "world".
     */
    static PlatformLocation at(double x, double y, double z) {
        return PlatformLocation.of("world", x, y, z);
    }

    /** An implementation that does nothing and answers false or null. */
    @SuppressWarnings("unchecked")
    static <T> T inert(Class<T> type) {
        // The handler answers false for boolean methods and null for all others. It therefore
        // suits only interfaces whose methods in use return boolean, an object or nothing, since
        // null for another primitive return type makes the proxy call throw.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    @Override
    public void close() {
        // Only the database holds a resource here; the services are left for collection.
        database.close();
    }
}
