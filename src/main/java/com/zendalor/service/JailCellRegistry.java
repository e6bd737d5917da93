package com.zendalor.service;

import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.JailCellDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Owns the jail-cell registry: admin CRUD around the cells. Writes go through {@link Database#transaction} so the
 * existence-check-then-insert cannot interleave, and {@link #allocateFree} runs on a connection supplied by the caller.
 *
 * <p>Mutations resolve to an empty {@link Optional} or {@code false} rather than faulting the caller's future.
 */
public final class JailCellRegistry {

    private final Database database;
    private final JailCellDao cells;
    private final PluginLog log;

    public JailCellRegistry(Database database, JailCellDao cells, PluginLog log) {
        this.database = Objects.requireNonNull(database, "database");
        this.cells = Objects.requireNonNull(cells, "cells");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Inserts a cell in one transaction. A name already in use, or a storage error, resolves to empty.
     *
     * @param name     the unique cell name
     * @param location the cell's seat
     * @param radius   the free-roam radius in blocks
     * @param enabled  whether the cell accepts new inmates
     */
    public CompletableFuture<Optional<JailCell>> create(
            String name, PlatformLocation location, double radius, boolean enabled) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(location, "location");
        // The name check and the insert share one transaction, so two creates with the same name
        // cannot both pass the check.
        return database
                .transaction(connection -> {
                    if (cells.findByName(connection, name).isPresent()) {
                        // A duplicate name yields empty without inserting; callers cannot tell
                        // this apart from a storage error.
                        return Optional.<JailCell>empty();
                    }
                    long id = cells.insert(connection, name, location, radius, enabled);
                    // Reads the row back so the returned cell is what storage holds.
                    return cells.find(connection, id);
                })
                .handle((created, error) -> {
                    if (error != null) {
                        log.severe("could not create the jail cell '" + name + "'", unwrap(error));
                        return Optional.<JailCell>empty();
                    }
                    // A null from the transaction would throw here and fault the returned future.
                    return Objects.requireNonNull(created, "created");
                });
    }

    /** Returns the cell with {@code id}, or empty if it does not exist. */
    public CompletableFuture<Optional<JailCell>> find(long id) {
        // Reads do not catch errors; a failed query faults the returned future, unlike the
        // mutations.
        return database.query(connection -> cells.find(connection, id));
    }

    /** Returns the cell called {@code name}, or empty if no such cell exists. */
    public CompletableFuture<Optional<JailCell>> findByName(String name) {
        Objects.requireNonNull(name, "name");
        return database.query(connection -> cells.findByName(connection, name));
    }

    /** Lists every cell. */
    public CompletableFuture<List<JailCell>> all() {
        return database.query(cells::findAll);
    }

    /**
     * Writes a cell's configuration back. Yields the DAO's result, or {@code false} on a storage error.
     */
    public CompletableFuture<Boolean> update(JailCell cell) {
        Objects.requireNonNull(cell, "cell");
        return database
                .transaction(connection -> cells.update(connection, cell))
                .handle((changed, error) -> {
                    if (error != null) {
                        log.severe("could not update the jail cell '" + cell.name() + "'", unwrap(error));
                        return Boolean.FALSE;
                    }
                    // A null from the DAO throws here and faults the future rather than resolving
                    // false.
                    return Objects.requireNonNull(changed, "changed");
                });
    }

    /**
     * Deletes a cell. If the delete fails (most likely because the cell still holds an inmate) this resolves {@code false}.
     */
    public CompletableFuture<Boolean> delete(long id) {
        return database
                .transaction(connection -> cells.delete(connection, id))
                .handle((removed, error) -> {
                    if (error != null) {
                        // Every delete error is treated the same way; the exception is logged with
                        // the message.
                        log.warn("jail cell " + id + " could not be removed (it may still hold an inmate): "
                                + unwrap(error));
                        return Boolean.FALSE;
                    }
                    return Objects.requireNonNull(removed, "removed");
                });
    }

    /**
     * Finds the first free cell on the caller's connection, so it can share the caller's transaction.
     */
    public Optional<JailCell> allocateFree(Connection connection) throws SQLException {
        // The caller owns the connection and its transaction; SQLException reaches the caller
        // unchanged.
        Objects.requireNonNull(connection, "connection");
        return cells.findFirstFree(connection);
    }

    /** Convenience form that looks up a free cell in its own query, for callers without a connection of their own. */
    public CompletableFuture<Optional<JailCell>> freeCell() {
        // Runs the same lookup as allocateFree in a query of its own, outside any caller
        // transaction.
        return database.query(this::allocateFree);
    }

    private static Throwable unwrap(Throwable error) {
        // Only one CompletionException layer is removed, and only when it carries a cause.
        if (error instanceof CompletionException wrapper) {
            Throwable cause = wrapper.getCause();
            if (cause != null) {
                return cause;
            }
        }
        return error;
    }
}
