package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One schema change. Implementations are ordered by {@link #version()} and applied exactly
 * once, inside their own transaction.
 */
public interface Migration {

    /** The ordering key; no two migrations may share one. */
    int version();

    /** One line, recorded in {@code schema_version} so an operator can read the history. */
    String description();

    /** Applies the change. Throwing rolls this migration back and nothing after it runs. */
    void apply(Connection connection) throws SQLException;
}
