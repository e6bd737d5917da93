/*
 * Creates gamemode_hold and an index on held_since; apply executes the two statements in list
 * order on one Statement and lets the first SQLException propagate.
 */
package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 5 adds a ledger of game modes the plugin overrode: per player, the
 * mode held before and since when it has been held.
 */
public final class V5GameModeHold implements Migration {

    /**
     * player_uuid is the primary key, so a second insert for the same player fails instead of
     * stacking holds. The CHECK compares exactly, so prior must be one of the four upper-case
     * names; 'survival' is rejected.
     */
    private static final List<String> STATEMENTS = List.of(

              "CREATE TABLE gamemode_hold (\n"
                    + "    player_uuid TEXT    PRIMARY KEY,\n"
                    + "    prior       TEXT    NOT NULL CHECK (prior IN\n"
                    + "                    ('SURVIVAL', 'CREATIVE', 'ADVENTURE', 'SPECTATOR')),\n"
                    + "    held_since  INTEGER NOT NULL\n"
                    + ")\n",

              "CREATE INDEX ix_gamemode_hold_since ON gamemode_hold (held_since)");

    @Override
    public int version() {
        return 5;
    }

    @Override
    public String description() {
        return "held game modes";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}
