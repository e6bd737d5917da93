package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Version 3 adds flags recording whether the plaintiff or the defendant acts
 * in person. Both default to zero, so existing cases read as not acting in
 * person.
 */
public final class V3ActingInPerson implements Migration {

    /**
     * SQLite refuses to add a NOT NULL column without a non-null default; DEFAULT 0 satisfies that
     * and fills the column for every existing case.
     */
    private static final List<String> STATEMENTS = List.of(

              "ALTER TABLE court_case ADD COLUMN plaintiff_in_person INTEGER NOT NULL DEFAULT 0",
              "ALTER TABLE court_case ADD COLUMN defendant_in_person INTEGER NOT NULL DEFAULT 0");

    @Override
    public int version() {
        return 3;
    }

    @Override
    public String description() {
        return "acting in person";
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
