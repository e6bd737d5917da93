/*
 * Records and queries votes cast on suspension appeals, one suspension_vote row per vote. insert
 * writes a row without checking for an earlier vote; hasVoted is the existence check for one
 * voter. count totals an appeal's votes, and voters lists them oldest first.
 */
package com.zendalor.storage.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class SuspensionVoteDao {

    private static final String INSERT =
            "INSERT INTO suspension_vote (appeal_id, voter_uuid, cast_at) VALUES (?, ?, ?)";

    public void insert(final Connection connection, final long appealId,
                       final UUID voter, final Instant when) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(voter, "voter");
        Objects.requireNonNull(when, "when");
        try (var statement = connection.prepareStatement(INSERT)) {
            // Binds appeal id, voter and cast time in the INSERT's column order; the update count
            // is discarded.
            new StatementBinder(statement).integer(appealId).uuid(voter).instant(when).update();
        }
    }

    /** True if this player has already voted in this appeal. */
    public boolean hasVoted(final Connection connection, final long appealId,
                            final UUID voter) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(voter, "voter");
        try (var statement = connection.prepareStatement(
                "SELECT 1 FROM suspension_vote WHERE appeal_id = ? AND voter_uuid = ?")) {
            new StatementBinder(statement).integer(appealId).uuid(voter);
            try (var rows = statement.executeQuery()) {
                // Any matching row means the voter has voted, and duplicate rows make no
                // difference to the result.
                return rows.next();
            }
        }
    }

    public int count(final Connection connection, final long appealId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (var statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM suspension_vote WHERE appeal_id = ?")) {
            new StatementBinder(statement).integer(appealId);
            try (var rows = statement.executeQuery()) {
                // COUNT(*) always returns one row, with 0 for an appeal that has no votes.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    /** Who voted, in the order the votes were cast. */
    public List<UUID> voters(final Connection connection, final long appealId) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (var statement = connection.prepareStatement(
                "SELECT voter_uuid FROM suspension_vote WHERE appeal_id = ? "
                        + "ORDER BY cast_at ASC, voter_uuid ASC")) {
            new StatementBinder(statement).integer(appealId);
            List<UUID> voters = new ArrayList<>();
            try (var rows = statement.executeQuery()) {
                // One reader wraps the result set and is reused as next() advances it row by row.
                ResultSetReader reader = new ResultSetReader(rows);
                while (rows.next()) {
                    voters.add(reader.uuid("voter_uuid"));
                }
            }
            return voters;
        }
    }
}
