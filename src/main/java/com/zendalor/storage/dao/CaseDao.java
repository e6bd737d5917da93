package com.zendalor.storage.dao;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Verdict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Database access for the {@code court_case} table.
 */
public final class CaseDao {

    /** Columns in the order {@link #read} expects. */
    private static final String COLUMNS = """
            id, type, state, plaintiff_uuid, defendant_uuid, charge_key, claim_amount, reason, judge_uuid,
            courtroom_id, opened_at, hearing_started_at, closed_at, verdict, verdict_by, archived_at,
            archive_reason, appeal_of_case_id, appealed, plaintiff_in_person, defendant_in_person
            """;

    /**
     * Columns left out here (judge, courtroom, verdict, archive fields and the flags) take their
     * table defaults; insert always binds state as OPEN.
     */
    private static final String INSERT = """
            INSERT INTO court_case (type, state, plaintiff_uuid, defendant_uuid, charge_key, claim_amount,
                reason, opened_at, appeal_of_case_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

    /**
     * Placeholder order is the binding order in update: the fifteen SET values, then id for the
     * WHERE clause.
     */
    private static final String UPDATE = """
            UPDATE court_case
               SET state = ?, charge_key = ?, claim_amount = ?, reason = ?, judge_uuid = ?, courtroom_id = ?,
                   hearing_started_at = ?, closed_at = ?, verdict = ?, verdict_by = ?, archived_at = ?,
                   archive_reason = ?, appealed = ?, plaintiff_in_person = ?, defendant_in_person = ?
             WHERE id = ?
            """;

    /**
     * Everything needed to open a case — the rest is filled in as the trial progresses.
     *
     * @param type civil vs penal
     * @param plaintiff prosecutor, or claimant in a civil case
     * @param defendant the accused
     * @param chargeKey penal charge id; {@code null} for civil
     * @param claimAmount civil claim size; {@code 0} for penal
     * @param reason free text
     * @param openedAt when the case opens
     * @param appealOf the case being appealed, or {@code null}
     */
    public record NewCase(
            CaseType type,
            java.util.UUID plaintiff,
            java.util.UUID defendant,
            @Nullable String chargeKey,
            double claimAmount,
            String reason,
            Instant openedAt,
            @Nullable CaseId appealOf) {

        /**
         * Only chargeKey and appealOf may be null. A penal draft built directly with this
         * constructor is not checked for a charge key; only penal() enforces it.
         */
        public NewCase {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(plaintiff, "plaintiff");
            Objects.requireNonNull(defendant, "defendant");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(openedAt, "openedAt");
        }

        /**
         * Builds a penal case draft.
         *
         * @param prosecutor the prosecutor
         * @param defendant the accused
         * @param chargeKey the charge id
         * @param reason free text
         * @param when when the case opens
         * @return the draft
         */
        public static NewCase penal(
                java.util.UUID prosecutor,
                java.util.UUID defendant,
                String chargeKey,
                String reason,
                Instant when) {
            Objects.requireNonNull(chargeKey, "chargeKey");
            // The 0.0 is never stored: claimColumn writes NULL for penal cases.
            return new NewCase(CaseType.PENAL, prosecutor, defendant, chargeKey, 0.0, reason, when, null);
        }

        /**
         * Builds a civil case draft.
         *
         * @param claimant the claimant
         * @param defendant the defendant
         * @param amount the monetary claim
         * @param reason free text
         * @param when when the case opens
         * @return the draft
         */
        public static NewCase civil(
                java.util.UUID claimant,
                java.util.UUID defendant,
                double amount,
                String reason,
                Instant when) {
            return new NewCase(CaseType.CIVIL, claimant, defendant, null, amount, reason, when, null);
        }

        /**
         * Marks this draft as an appeal of {@code source}.
         *
         * @param source the case being appealed
         * @return a copy flagged as an appeal
         */
        public NewCase appealing(CaseId source) {
            Objects.requireNonNull(source, "source");
            // Every other field is carried over unchanged, so an appeal keeps the parties, charge
            // and openedAt of the draft it was made from.
            return new NewCase(
                    type, plaintiff, defendant, chargeKey, claimAmount, reason, openedAt, source);
        }
    }

    /**
     * Opens a new case.
     *
     * @param connection open connection
     * @param draft what is known up front
     * @return the generated id
     * @throws SQLException on failure
     */
    public CaseId insert(Connection connection, NewCase draft) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(draft, "draft");
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            // Binding order must match the INSERT column list: nine values, with state fixed to
            // OPEN.
            long id = new StatementBinder(statement)
                    .enumName(draft.type())
                    .enumName(CaseState.OPEN)
                    .uuid(draft.plaintiff())
                    .uuid(draft.defendant())
                    .nullableText(draft.chargeKey())
                    .nullableNumber(claimColumn(draft.type(), draft.claimAmount()))
                    .text(draft.reason())
                    .instant(draft.openedAt())
                    .nullableCaseId(draft.appealOf())
                    .insertReturningId();
            return new CaseId(id);
        }
    }

    /**
     * Finds a case by id.
     *
     * @param connection open connection
     * @param id the case id
     * @return the case, if it exists
     * @throws SQLException on failure
     */
    public Optional<CourtCase> find(Connection connection, CaseId id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(id, "id");
        try (PreparedStatement statement =
                connection.prepareStatement("SELECT " + COLUMNS + " FROM court_case WHERE id = ?")) {
            new StatementBinder(statement).caseId(id);
            // Returns empty when no row has this id.
            return readOne(statement);
        }
    }

    /**
     * Persists the mutable columns of {@code courtCase}. {@code id}, {@code type}, the parties,
     * {@code opened_at} and {@code appeal_of_case_id} are fixed at insert time.
     *
     * @param connection open connection
     * @param courtCase the case with its new state
     * @return {@code true} if a row was updated
     * @throws SQLException on failure
     */
    public boolean update(Connection connection, CourtCase courtCase) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(courtCase, "courtCase");
        try (PreparedStatement statement = connection.prepareStatement(UPDATE)) {
            // Binding order must match UPDATE: state through defendant_in_person, then id last for
            // the WHERE clause.
            return new StatementBinder(statement)
                    .enumName(courtCase.state())
                    .nullableText(courtCase.chargeKey())
                    .nullableNumber(claimColumn(courtCase.type(), courtCase.claimAmount()))
                    .text(courtCase.reason())
                    .nullableUuid(courtCase.judge())
                    .nullableInteger(courtCase.courtroomId())
                    .nullableInstant(courtCase.hearingStartedAt())
                    .nullableInstant(courtCase.closedAt())
                    .nullableEnumName(courtCase.verdict())
                    .nullableUuid(courtCase.verdictBy())
                    .nullableInstant(courtCase.archivedAt())
                    .nullableText(courtCase.archiveReason())
                    .flag(courtCase.appealed())
                    .flag(courtCase.plaintiffInPerson())
                    .flag(courtCase.defendantInPerson())
                    .caseId(courtCase.id())
                    .update()
                    > 0;
        }
    }

    /**
     * Lists every case a player is party to — as prosecutor/claimant or as defendant.
     *
     * @param connection open connection
     * @param player the player
     * @return their cases, newest first
     * @throws SQLException on failure
     */
    public List<CourtCase> findByParty(Connection connection, java.util.UUID player) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(player, "player");
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS
                + " FROM court_case WHERE plaintiff_uuid = ? OR defendant_uuid = ? ORDER BY opened_at DESC, id DESC")) {
            // Bound twice, once for each placeholder in the OR.
            new StatementBinder(statement).uuid(player).uuid(player);
            return readAll(statement);
        }
    }

    /**
     * Lists every case a lawyer has been retained on, newest first.
     *
     * @param connection open connection
     * @param lawyer the lawyer
     * @return their retained cases, newest first
     * @throws SQLException on failure
     */
    public List<CourtCase> findByCounsel(Connection connection, java.util.UUID lawyer) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(lawyer, "lawyer");
        // Columns are qualified because the joined table could share a name such as id. A case
        // appears once for every case_lawyer row that links it to this lawyer.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + prefixed("c") + " FROM court_case c "
                + "JOIN case_lawyer cl ON cl.case_id = c.id "
                + "WHERE cl.lawyer_uuid = ? "
                + "ORDER BY c.opened_at DESC, c.id DESC")) {
            new StatementBinder(statement).uuid(lawyer);
            return readAll(statement);
        }
    }

    /** {@link #COLUMNS} qualified with a table alias, for joins that would otherwise be ambiguous. */
    private static String prefixed(String alias) {
        StringBuilder qualified = new StringBuilder();
        // Splitting on a comma plus any whitespace also consumes the text block's line breaks;
        // trim strips the trailing newline from the last column. For example, "id, type,\n state"
        // with alias c becomes "c.id, c.type, c.state".
        for (String column : COLUMNS.split(",\\s*")) {
            if (!qualified.isEmpty()) {
                qualified.append(", ");
            }
            qualified.append(alias).append('.').append(column.trim());
        }
        return qualified.toString();
    }

    /**
     * Lists every case a judge was assigned to, newest first.
     *
     * @param connection open connection
     * @param judge the judge
     * @return their cases
     * @throws SQLException on failure
     */
    public List<CourtCase> findByJudge(Connection connection, java.util.UUID judge) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(judge, "judge");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM court_case WHERE judge_uuid = ? ORDER BY opened_at DESC, id DESC")) {
            new StatementBinder(statement).uuid(judge);
            return readAll(statement);
        }
    }

    /**
     * Lists every case in a state, oldest first.
     *
     * @param connection open connection
     * @param state the state to filter on
     * @return the matching cases
     * @throws SQLException on failure
     */
    public List<CourtCase> findByState(Connection connection, CaseState state) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(state, "state");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT " + COLUMNS + " FROM court_case WHERE state = ? ORDER BY opened_at ASC, id ASC")) {
            new StatementBinder(statement).enumName(state);
            return readAll(statement);
        }
    }

    /**
     * Returns every case in the database — the open ones and the history alike.
     *
     * @param connection open connection
     * @return every case, oldest first
     * @throws SQLException on failure
     */
    public List<CourtCase> findAll(Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        try (PreparedStatement statement =
                connection.prepareStatement("SELECT " + COLUMNS + " FROM court_case ORDER BY opened_at ASC, id ASC")) {
            return readAll(statement);
        }
    }

    /**
     * Finds cases that are neither closed nor archived and were opened before {@code threshold}.
     *
     * @param connection open connection
     * @param threshold cases opened before this instant
     * @return stale open cases
     * @throws SQLException on failure
     */
    public List<CourtCase> findStaleOpenCases(Connection connection, Instant threshold) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(threshold, "threshold");
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS
                + " FROM court_case WHERE state NOT IN ('CLOSED', 'ARCHIVED') AND opened_at < ? ORDER BY opened_at ASC, id ASC")) {
            new StatementBinder(statement).instant(threshold);
            return readAll(statement);
        }
    }

    /**
     * Flags a case as appealed, only if it is not flagged already.
     *
     * @param connection open connection
     * @param id the appealed case
     * @return {@code true} if the flag was set now, {@code false} if it already was
     * @throws SQLException on failure
     */
    public boolean markAppealed(Connection connection, CaseId id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(id, "id");
        try (PreparedStatement statement =
                connection.prepareStatement("UPDATE court_case SET appealed = 1 WHERE id = ? AND appealed = 0")) {
            return new StatementBinder(statement).caseId(id).update() > 0;
        }
    }

    /**
     * Deletes a case row.
     *
     * @param connection open connection
     * @param id the case to remove
     * @return {@code true} if a row was deleted
     * @throws SQLException on failure
     */
    public boolean delete(Connection connection, CaseId id) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(id, "id");
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM court_case WHERE id = ?")) {
            return new StatementBinder(statement).caseId(id).update() > 0;
        }
    }

    /** The {@code claim_amount} column is meaningless for a penal case, so persist it as NULL. */
    private static @Nullable Double claimColumn(CaseType type, double amount) {
        // Boxes the amount for civil cases; null tells the binder to write SQL NULL.
        return type == CaseType.CIVIL ? amount : null;
    }

    private static Optional<CourtCase> readOne(PreparedStatement statement) throws SQLException {
        try (ResultSet rows = statement.executeQuery()) {
            // Only the first row is read; any further rows are ignored.
            return rows.next() ? Optional.of(read(rows)) : Optional.empty();
        }
    }

    private static List<CourtCase> readAll(PreparedStatement statement) throws SQLException {
        List<CourtCase> cases = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                cases.add(read(rows));
            }
        }
        // An empty result gives an empty list, never null.
        return cases;
    }

    private static CourtCase read(ResultSet rows) throws SQLException {
        ResultSetReader reader = new ResultSetReader(rows);
        // Columns are looked up by name, so every SELECT that feeds this must include each name
        // below; their order in the SELECT does not matter.
        return new CourtCase(
                reader.caseId("id"),
                reader.enumOf("type", CaseType.class),
                reader.enumOf("state", CaseState.class),
                reader.uuid("plaintiff_uuid"),
                reader.uuid("defendant_uuid"),
                reader.nullableText("charge_key"),
                reader.number("claim_amount"),
                reader.text("reason"),
                reader.nullableUuid("judge_uuid"),
                reader.nullableInteger("courtroom_id"),
                reader.instant("opened_at"),
                reader.nullableInstant("hearing_started_at"),
                reader.nullableInstant("closed_at"),
                reader.nullableEnum("verdict", Verdict.class),
                reader.nullableUuid("verdict_by"),
                reader.nullableInstant("archived_at"),
                reader.nullableText("archive_reason"),
                reader.nullableCaseId("appeal_of_case_id"),
                reader.flag("appealed"),
                reader.flag("plaintiff_in_person"),
                reader.flag("defendant_in_person"));
    }
}
