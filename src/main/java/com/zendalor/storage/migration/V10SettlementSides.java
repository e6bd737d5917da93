package com.zendalor.storage.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Settlement terms stop assuming which side made them: each deal records who pays, who
 * serves, who staked each item, how many items are demanded and what is owed.
 */
public final class V10SettlementSides implements Migration {

    /**
     * Order matters: the columns must exist before the UPDATEs fill them. Old rows with amount or
     * jail_millis of 0 keep money_from or jail_who NULL. The NOT NULL columns carry DEFAULT 0 so
     * existing rows get a value. The index covers only rows with owed > 0.
     */
    private static final List<String> STATEMENTS = List.of(

            "ALTER TABLE settlement ADD COLUMN money_from TEXT",
            "ALTER TABLE settlement ADD COLUMN jail_who TEXT",
            "ALTER TABLE settlement ADD COLUMN items_demanded INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE settlement ADD COLUMN owed REAL NOT NULL DEFAULT 0",

            "ALTER TABLE settlement_item ADD COLUMN staked_by TEXT",

            // Existing rows get the proposer as the side for each term.
            "UPDATE settlement SET money_from = proposer_uuid WHERE amount > 0",
            "UPDATE settlement SET jail_who = proposer_uuid WHERE jail_millis > 0",
            "UPDATE settlement_item\n"
                    + "   SET staked_by = (SELECT settlement.proposer_uuid FROM settlement\n"
                    + "                     WHERE settlement.id = settlement_item.settlement_id)\n",

            "CREATE INDEX ix_settlement_owed ON settlement (owed) WHERE owed > 0");

    @Override
    public int version() {
        // Must stay unique in MigrationRegistry, which rejects a repeated version.
        return 10;
    }

    @Override
    public String description() {
        return "settlement terms by side";
    }

    @Override
    public void apply(final Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Statements run in list order; the first failure propagates to MigrationRunner, which
            // rolls back the whole migration.
            for (String ddl : STATEMENTS) {
                statement.execute(ddl);
            }
        }
    }
}
