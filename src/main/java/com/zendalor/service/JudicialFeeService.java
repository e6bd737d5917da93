package com.zendalor.service;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.AuditLog;
import com.zendalor.config.BenchSettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.JudgeFee;
import com.zendalor.domain.rules.JudicialFee;
import com.zendalor.i18n.Placeholders;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.economy.TxResult;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.EvidenceDao;
import com.zendalor.storage.dao.JudgeFeeDao;
import com.zendalor.storage.dao.ObjectionDao;
import com.zendalor.util.Futures;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Pays the judge of a case a fee when the case closes. A {@link CaseClosure}: when a case ends in
 * {@link CaseState#CLOSED}, the judge's fee is paid here — and nothing is paid when the case has no
 * judge.
 *
 * <p>The amount comes from {@link JudicialFee} and {@link BenchSettings}, and the payment is
 * recorded through {@link JudgeFeeDao}. The sequence is: compute, {@linkplain
 * JudgeFeeDao#record(java.sql.Connection, JudgeFee) claim} inside a transaction, commit, land on the
 * main thread, deposit once, tell the judge.
 */
public final class JudicialFeeService implements CaseClosure {

    /** The audit outcome for a payment that went through. */
    private static final String OK = "OK";
    /** The audit outcome for a payment the economy refused. */
    private static final String REFUSED = "REFUSED";

    private final Database database;
    private final JudgeFeeDao fees;
    private final CaseDao cases;
    private final EvidenceDao evidence;
    private final ObjectionDao objections;
    private final EconomyPort economy;
    private final AuditLog audit;
    private final Executor mainThread;
    private final PluginLog log;
    private final Clock clock;
    private final Supplier<PluginSettings> settings;
    private final CourtNotices notices;

    /**
     * @param database   the connection source the claim runs in
     * @param fees       the fee DAO
     * @param cases      the case DAO, for the judge named on the case
     * @param evidence   the evidence DAO, for the count of admitted exhibits
     * @param objections the objection DAO, for the count of resolved objections
     * @param economy    the economy
     * @param audit      the audit log
     * @param mainThread the executor a completion must land on before the economy is touched
     * @param log        diagnostics
     * @param clock      "now", for the fee and audit timestamps
     * @param settings   the live settings, read when the fee is computed
     * @param notices    the player-facing text, for the judge's message
     */
    public JudicialFeeService(
            Database database,
            JudgeFeeDao fees,
            CaseDao cases,
            EvidenceDao evidence,
            ObjectionDao objections,
            EconomyPort economy,
            AuditLog audit,
            Executor mainThread,
            PluginLog log,
            Clock clock,
            Supplier<PluginSettings> settings,
            CourtNotices notices
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.fees = Objects.requireNonNull(fees, "fees");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.evidence = Objects.requireNonNull(evidence, "evidence");
        this.objections = Objects.requireNonNull(objections, "objections");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.audit = Objects.requireNonNull(audit, "audit");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    /**
     * A case has closed: its judge is due a fee — unless the scheme is switched off, or the case
     * ended in a state other than {@link CaseState#CLOSED}.
     *
     * <p>Fire and forget: a failed payment is written to the log.
     *
     * @param caseId the case that closed
     * @param state  its terminal state
     */
    @Override
    public void closed(CaseId caseId, CaseState state) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(state, "state");
        // Only CLOSED pays. Any other terminal state, or the bench scheme switched off in the
        // settings read now, returns without touching storage.
        if (state != CaseState.CLOSED || !settings.get().bench().enabled()) {
            return;
        }
        // The returned future is not awaited, so a failure reaches only the log, labelled with
        // this case's display.
        Futures.fireAndForget(pay(caseId), log, "the bench was not paid for " + caseId.display());
    }

    /**
     * Pays, exactly once, the judge of {@code caseId} — the claim inside a transaction, the deposit
     * on the main thread, strictly in that order.
     *
     * <p>Idempotent: the fee record decides whether the case was already paid.
     *
     * @param caseId the case that just closed
     * @return the payment just made, or empty when nothing was owed — no such case, no judge, or one
     *         already paid
     */
    public CompletableFuture<Optional<JudgeFee>> pay(CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        // Disbursing is chained on the transaction's completion, so the deposit runs only after
        // the claim has committed. If the transaction fails, disburse is skipped and the returned
        // future fails.
        return database.transaction(connection -> claim(connection, caseId))
                .thenApplyAsync(claimed -> {
                    // An empty claim (no case, no judge, or already paid) deposits nothing and
                    // tells no one.
                    claimed.ifPresent(this::disburse);
                    return claimed;
                }, mainThread);
    }

    /**
     * Computes the fee and claims the payment, in {@code connection}'s transaction.
     *
     * @param connection the connection the transaction runs on
     * @param caseId     the case just closed
     * @return the payment to make, or empty when none is owed
     */
    private Optional<JudgeFee> claim(Connection connection, CaseId caseId) throws SQLException {
        Optional<CourtCase> found = cases.find(connection, caseId);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        UUID judge = found.get().judge();
        // A case closed without a judge owes nothing and records no fee.
        if (judge == null) {
            return Optional.empty();
        }
        // Settings are read again here, so the rates are those in force when the claim runs, not
        // when closed checked whether the scheme was enabled.
        BenchSettings rates = settings.get().bench();

        // Only ADMITTED exhibits count toward the fee; the list is fetched just for its size.
        int exhibits = evidence.findByCaseAndStatus(
                connection, caseId, EvidenceStatus.ADMITTED).size();
        int resolved = objections.countResolvedByCase(connection, caseId);

        // Rounded before recording, so the deposit pays exactly the recorded amount.
        double amount = Money.round(JudicialFee.forCase(rates, exhibits, resolved));
        JudgeFee fee = new JudgeFee(caseId, judge, amount, exhibits, resolved, clock.instant());

        // A false from record means the fee was already claimed. A second pay for the same case
        // then returns empty and deposits nothing.
        return fees.record(connection, fee) ? Optional.of(fee) : Optional.empty();
    }

    /**
     * Deposits on the main thread, records the outcome in the audit log, then tells the judge.
     */
    private void disburse(JudgeFee fee) {
        TxResult credit = economy.deposit(fee.judge(), fee.amount());
        // The audit entry is written for both outcomes, before the success check, so a refused
        // deposit is still on record.
        note(fee, credit.success() ? OK : REFUSED, credit.message());
        if (!credit.success()) {
            // The claim is recorded but the deposit was refused; the log line keeps the failure.
            log.severe("the bench could not be paid for " + fee.caseId().display()
                    + ": " + credit.message());
            // Nothing retries the deposit. The claim stays committed, so a later pay for this case
            // returns empty.
            return;
        }
        notices.tell(fee.judge(), "bench.fee.paid", Placeholders
                .of("amount", fee.amount())
                .with("case", fee.caseId().display())
                .with("exhibits", fee.exhibits())
                .with("objections", fee.objections()));
    }

    /**
     * Records the payment in the audit log.
     */
    private void note(JudgeFee fee, String outcome, String detail) {
        audit.record(new AuditEntry(
                clock.instant(),
                UUID.randomUUID(),
                AuditEntryType.JUDICIAL_FEE,
                fee.caseId(),
                null,
                null,
                fee.judge(),
                fee.amount(),
                outcome,
                detail
        ));
    }
}
