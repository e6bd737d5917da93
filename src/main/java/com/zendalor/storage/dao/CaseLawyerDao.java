package com.zendalor.storage.dao;

import static java.util.Objects.requireNonNull;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Persists the retainers that bind a case to its lawyers — one row per {@code (case, lawyer)}, so a
 * case can carry several lawyers and a lawyer can stand on several cases at once. A retainer records
 * which {@code side} the lawyer stands on, the {@code escrow_id} of the hold backing it, and its daily
 * billing.
 *
 * <p>It is pure persistence: it never touches any balance. Callers hand the DAO finished records.
 */
public final class CaseLawyerDao {

    private static final String COLUMNS =
            "case_id, lawyer_uuid, side, retained_at, escrow_id, daily_fee, next_charge_at, owed";

    /**
     * Placeholder order is the column order here, and insert() must bind its values in exactly
     * this sequence.
     */
    private static final String INSERT = """
            INSERT INTO case_lawyer (case_id, lawyer_uuid, side, retained_at, escrow_id, daily_fee,
                next_charge_at, owed)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * One lawyer's retention of a case, and the daily billing account behind it.
     *
     * @param caseId       the case the lawyer stands for
     * @param lawyer       the lawyer's UUID
     * @param side         the side the lawyer stands on
     * @param retainedAt   when the retainer was struck
     * @param escrowId     the hold record backing the retainer, or empty
     * @param dailyFee     the agreed daily fee; {@code 0} means the retainer is not billed daily
     * @param nextChargeAt when this retainer is next charged, or empty once billing has stopped
     * @param owed         the accrued, unpaid debt
     */
    public record Retainer(CaseId caseId,
                           UUID lawyer,
                           CaseSide side,
                           Instant retainedAt,
                           @Nullable Long escrowId,
                           double dailyFee,
                           @Nullable Instant nextChargeAt,
                           double owed) {

        /**
         * Validates on construction — the daily fee and the debt are finite and non-negative.
         *
         * @throws IllegalArgumentException if a money figure is negative or not finite
         */
        public Retainer {
            // Escrow and next charge may be null; the other references are required.
            requireNonNull(caseId, "caseId");
            requireNonNull(lawyer, "lawyer");
            requireNonNull(side, "side");
            requireNonNull(retainedAt, "retainedAt");
            // NaN fails every comparison, so the isFinite check is what rejects it; infinities are
            // rejected too, and -0.0 passes because it is not less than zero.
            if (dailyFee < 0 || !Double.isFinite(dailyFee)) {
                throw new IllegalArgumentException("a daily fee must be finite and non-negative, was " + dailyFee);
            }
            if (owed < 0 || !Double.isFinite(owed)) {
                throw new IllegalArgumentException("a debt must be finite and non-negative, was " + owed);
            }
        }

        /**
         * Builds a fresh retainer with no billing attached — no daily fee, no next charge and no debt.
         *
         * @param caseId     the case
         * @param lawyer     the lawyer's UUID
         * @param side       the side
         * @param retainedAt when the retainer was struck
         * @param escrowId   the backing escrow, or {@code null} for none
         * @return the retainer, unbilled, with no debt
         */
        public static Retainer of(CaseId caseId, UUID lawyer, CaseSide side, Instant retainedAt,
                                  @Nullable Long escrowId) {
            // Fee 0.0 and a null next charge mean billsDaily() is false from the start, and owed
            // 0.0 means isInDebt() is false.
            return new Retainer(caseId, lawyer, side, retainedAt, escrowId, 0.0, null, 0.0);
        }

        /**
         * The hold backing this retainer, or empty.
         *
         * @return the escrow id, if one is held
         */
        public Optional<Long> escrow() {
            return Optional.ofNullable(escrowId);
        }

        /**
         * When this retainer is charged next, or empty once billing has stopped.
         *
         * @return the next-charge instant, if it is being billed
         */
        public Optional<Instant> nextCharge() {
            return Optional.ofNullable(nextChargeAt);
        }

        /**
         * Whether this retainer is billed daily — it has a fee to charge and a next charge scheduled.
         *
         * @return {@code true} if charges can accrue on it
         */
        public boolean billsDaily() {
            // Both conditions are required. A retainer after stopBilling keeps its fee but has no
            // next charge, and one built with of() has a null next charge and a fee of zero.
            return dailyFee > 0 && nextChargeAt != null;
        }

        /**
         * Whether anything is owed and unpaid on this retainer.
         *
         * @return {@code true} if the debt is non-zero
         */
        public boolean isInDebt() {
            // The constructor already rejects a negative or non-finite owed, so any positive value
            // here is a real debt.
            return owed > 0;
        }
    }

    /**
     * Inserts a retainer.
     *
     * @param connection the open connection the caller manages
     * @param retainer   the retainer to insert
     * @throws SQLException a DB error
     */
    public void insert(Connection connection, Retainer retainer) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(retainer, "retainer");
        try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
            // The binding order must follow INSERT's placeholders; the nullable escrow and
            // next-charge values are bound as SQL NULL when absent.
            new StatementBinder(statement)
                    .caseId(retainer.caseId())
                    .uuid(retainer.lawyer())
                    .enumName(retainer.side())
                    .instant(retainer.retainedAt())
                    .nullableInteger(retainer.escrowId())
                    .number(retainer.dailyFee())
                    .nullableInstant(retainer.nextChargeAt())
                    .number(retainer.owed())
                    .update();
        }
    }

    /**
     * Loads {@code lawyer}'s retainer on {@code caseId}.
     *
     * @param connection the open connection the caller manages
     * @param caseId     the case
     * @param lawyer     the lawyer's UUID
     * @return the retainer, if present
     * @throws SQLException a DB error
     */
    public Optional<Retainer> find(Connection connection, CaseId caseId, UUID lawyer) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM case_lawyer WHERE case_id = ? AND lawyer_uuid = ?")) {
            new StatementBinder(statement).caseId(caseId).uuid(lawyer);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first row is read; the class keeps one row per (case, lawyer) pair.
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Loads every lawyer retained on a case, oldest counsel first.
     *
     * @param connection the open connection the caller manages
     * @param caseId     the case
     * @return the case's retainers — empty if none
     * @throws SQLException a DB error
     */
    public List<Retainer> findByCase(Connection connection, CaseId caseId) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM case_lawyer WHERE case_id = ? ORDER BY retained_at ASC")) {
            new StatementBinder(statement).caseId(caseId);
            return readAll(statement);
        }
    }

    /**
     * Loads the lawyer retained on {@code caseId} for {@code side} — the earliest retainer on that side
     * is returned when several stand there.
     *
     * @param connection the open connection the caller manages
     * @param caseId     the case
     * @param side       the side
     * @return the retainer for that side, if a lawyer stands there
     * @throws SQLException a DB error
     */
    public Optional<Retainer> findByCaseAndSide(Connection connection, CaseId caseId, CaseSide side)
            throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        requireNonNull(side, "side");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM case_lawyer WHERE case_id = ? AND side = ?"
                        + " ORDER BY retained_at ASC LIMIT 1")) {
            new StatementBinder(statement).caseId(caseId).enumName(side);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
        }
    }

    /**
     * Loads every case a lawyer is retained on, newest first.
     *
     * @param connection the open connection the caller manages
     * @param lawyer     the lawyer's UUID
     * @return the lawyer's retainers — empty if none
     * @throws SQLException a DB error
     */
    public List<Retainer> findByLawyer(Connection connection, UUID lawyer) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM case_lawyer WHERE lawyer_uuid = ?"
                        + " ORDER BY retained_at DESC")) {
            new StatementBinder(statement).uuid(lawyer);
            return readAll(statement);
        }
    }

    /**
     * Counts the cases a lawyer stands on that are still open (not closed or archived).
     *
     * @param connection the open connection the caller manages
     * @param lawyer     the lawyer's UUID
     * @return the number of live cases the lawyer is retained on
     * @throws SQLException a DB error
     */
    public int countActiveByLawyer(Connection connection, UUID lawyer) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT COUNT(*)
                  FROM case_lawyer cl
                  JOIN court_case cc ON cc.id = cl.case_id
                 WHERE cl.lawyer_uuid = ? AND cc.state NOT IN ('CLOSED', 'ARCHIVED')
                """)) {
            new StatementBinder(statement).uuid(lawyer);
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) without GROUP BY always yields exactly one row, so the result of next()
                // is not checked; with no matches that row holds 0.
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    /**
     * Deletes one retainer.
     *
     * @param connection the open connection the caller manages
     * @param caseId     the case
     * @param lawyer     the lawyer's UUID
     * @return {@code true} if a row was removed
     * @throws SQLException a DB error
     */
    public boolean delete(Connection connection, CaseId caseId, UUID lawyer) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM case_lawyer WHERE case_id = ? AND lawyer_uuid = ?")) {
            return new StatementBinder(statement).caseId(caseId).uuid(lawyer).update() > 0;
        }
    }

    /**
     * The caller binds every parameter first and keeps ownership of the statement; only the
     * ResultSet is closed here.
     */
    private static List<Retainer> readAll(PreparedStatement statement) throws SQLException {
        List<Retainer> retainers = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                retainers.add(read(rows));
            }
        }
        return retainers;
    }

    /**
     * Loads every retainer billing could act on — one whose {@code next_charge_at} has come due or that
     * already carries a debt — across cases that are not closed or archived.
     *
     * @param connection the open connection the caller manages
     * @param now        the reference instant — a charge is due at or before it
     * @return the matching retainers, ordered by next charge, then by case
     * @throws SQLException a DB error
     */
    public List<Retainer> findBillable(Connection connection, Instant now) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(now, "now");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM case_lawyer"
                        + " WHERE ((next_charge_at IS NOT NULL AND next_charge_at <= ?) OR owed > 0)"
                        + " AND case_id IN (SELECT id FROM court_case WHERE state NOT IN ('CLOSED', 'ARCHIVED'))"
                        + " ORDER BY next_charge_at ASC, case_id ASC")) {
            new StatementBinder(statement).instant(now);
            return readAll(statement);
        }
    }

    /**
     * Records the next charge instant and the remaining debt on a retainer.
     *
     * @param connection   the open connection the caller manages
     * @param caseId       the case
     * @param lawyer       the lawyer's UUID
     * @param nextChargeAt when this retainer should be charged next
     * @param owed         the remaining, unpaid debt
     * @return {@code true} if a row was updated
     * @throws SQLException a DB error
     */
    public boolean advanceBilling(Connection connection, CaseId caseId, UUID lawyer, Instant nextChargeAt,
                                  double owed) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        requireNonNull(lawyer, "lawyer");
        requireNonNull(nextChargeAt, "nextChargeAt");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE case_lawyer SET next_charge_at = ?, owed = ? WHERE case_id = ? AND lawyer_uuid = ?")) {
            // Values bind in statement order: the two SET values first, then the two WHERE keys.
            return new StatementBinder(statement).instant(nextChargeAt).number(owed)
                    .caseId(caseId).uuid(lawyer).update() > 0;
        }
    }

    /**
     * Stops billing a retainer while leaving the debt standing.
     *
     * @param connection the open connection the caller manages
     * @param caseId     the case
     * @param lawyer     the lawyer's UUID
     * @param owed       the final recorded debt
     * @return {@code true} if a row was updated
     * @throws SQLException a DB error
     */
    public boolean stopBilling(Connection connection, CaseId caseId, UUID lawyer, double owed) throws SQLException {
        requireNonNull(connection, "connection");
        requireNonNull(caseId, "caseId");
        requireNonNull(lawyer, "lawyer");
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE case_lawyer SET next_charge_at = NULL, owed = ? WHERE case_id = ? AND lawyer_uuid = ?")) {
            // After this, billsDaily() is false for the reloaded row, but findBillable still
            // returns it while owed is above zero.
            return new StatementBinder(statement).number(owed).caseId(caseId).uuid(lawyer).update() > 0;
        }
    }

    /**
     * Columns are read by name, so COLUMNS may list them in any order. The Retainer constructor
     * re-validates each row, so a stored negative or non-finite fee or debt throws
     * IllegalArgumentException here.
     */
    private static Retainer read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        return new Retainer(
                reader.caseId("case_id"),
                reader.uuid("lawyer_uuid"),
                reader.enumOf("side", CaseSide.class),
                reader.instant("retained_at"),
                reader.nullableInteger("escrow_id"),
                reader.number("daily_fee"),
                reader.nullableInstant("next_charge_at"),
                reader.number("owed")
        );
    }
}
