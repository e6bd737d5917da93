package com.zendalor.service;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.AuditLog;
import com.zendalor.config.BillingSettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.i18n.Placeholders;
import com.zendalor.integration.economy.EconomyPort;
import com.zendalor.integration.economy.TxResult;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.util.Futures;
import com.zendalor.util.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Charges a retainer's daily fee and debt every billing interval, and settles it once the case
 * closes.
 *
 * <p>A sweep runs on an interval, finds the retainers whose {@code nextCharge} has arrived, and
 * charges them.
 *
 * <h2>Moving the money</h2>
 *
 * <ol>
 *   <li>Take no more than the client&rsquo;s balance holds. What the client cannot cover becomes
 *       debt.</li>
 *   <li>Withdraw. If the withdrawal is refused, stop.</li>
 *   <li>Pay the lawyer, and write the outcome down before anyone is told about it.</li>
 *   <li>If paying the lawyer is refused, give the money back. If that is refused as well, write
 *       the amount to the error log.</li>
 * </ol>
 *
 * <p>{@code nextCharge} is advanced by a whole interval from its old value, not from the time the
 * sweep ran, so days missed while the server was down are still billed and the billing date does
 * not drift.
 */
public final class BillingService implements CaseClosure {

    private final Database database;
    private final CaseLawyerDao retainers;
    private final CaseDao cases;
    private final EconomyPort economy;
    private final AuditLog audit;
    private final PlatformScheduler scheduler;
    private final Executor mainThread;
    private final PluginLog log;
    private final Clock clock;
    private final Supplier<PluginSettings> settings;
    private final CourtNotices notices;

    private volatile @Nullable TaskHandle sweeper;
    /** The interval the sweeper was armed on, so {@link #reschedule} can tell a change from a no-op. */
    private @Nullable Duration armedFor;

    /**
     * Constructs the service. Nothing runs until {@link #start()}.
     */
    public BillingService(
            final Database database,
            final CaseLawyerDao retainers,
            final CaseDao cases,
            final EconomyPort economy,
            final AuditLog audit,
            final PlatformScheduler scheduler,
            final Executor mainThread,
            final PluginLog log,
            final Clock clock,
            final Supplier<PluginSettings> settings,
            final CourtNotices notices) {
        this.database = Objects.requireNonNull(database, "database");
        this.retainers = Objects.requireNonNull(retainers, "retainers");
        this.cases = Objects.requireNonNull(cases, "cases");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.audit = Objects.requireNonNull(audit, "audit");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.notices = Objects.requireNonNull(notices, "notices");
    }

    /**
     * Arms the sweeper, and does nothing when billing is switched off or the sweeper is already
     * armed.
     */
    public void start() {
        if (!settings.get().billing().enabled() || sweeper != null) {
            return;
        }
        final Duration interval = settings.get().billing().sweepInterval();
        armedFor = interval;
        // The first run comes one interval after arming, not at once.
        sweeper = scheduler.repeatGlobal(this::sweepQuietly, interval, interval);
    }

    /** Cancels the sweeper, so no runs land after the plugin is gone. */
    public void stop() {
        final TaskHandle running = sweeper;
        if (running != null) {
            running.cancel();
            sweeper = null;
        }
        armedFor = null;
    }

    /**
     * Arms, moves or cancels the sweeper to match the settings now, without a restart.
     */
    public void reschedule() {
        final BillingSettings now = settings.get().billing();

        if (!now.enabled()) {
            stop();
            return;
        }
        // The same interval keeps the running sweeper, so its timing is not reset. After stop(),
        // armedFor is null and this falls through to start().
        if (armedFor != null && armedFor.equals(now.sweepInterval())) {
            return;
        }
        stop();
        start();
    }

    private void sweepQuietly() {
        // A failed sweep is logged here and goes no further, so the next run still happens.
        Futures.fireAndForget(sweep(), this.log, "the billing sweep failed");
    }

    /**
     * Charges every retainer whose billing date has arrived.
     *
     * @return how many retainers had their billing written down
     */
    public CompletableFuture<Integer> sweep() {
        final Instant now = this.clock.instant();

        // The charges continue on mainThread because collect calls the economy.
        return this.database.query(connection -> billable(connection, now))
                .thenComposeAsync(this::chargeAll, this.mainThread);
    }

    /* The query runs in the database; the charges touch the economy and are made on the main
     * thread. */

    private List<Due> billable(final Connection connection, final Instant now) throws SQLException {
        final List<Due> due = new ArrayList<>();
        for (final CaseLawyerDao.Retainer retainer : this.retainers.findBillable(connection, now)) {
            // A retainer whose case row is missing is skipped. It is not charged and its date is
            // not moved.
            this.clientOf(connection, retainer).ifPresent(client -> due.add(new Due(retainer, client)));
        }
        return due;
    }

    private Optional<UUID> clientOf(final Connection connection, final CaseLawyerDao.Retainer retainer)
            throws SQLException {
        // The prosecution's client is the plaintiff. Any other side bills the defendant.
        return this.cases.find(connection, retainer.caseId()).map(courtCase ->
                retainer.side() == CaseSide.PROSECUTION ? courtCase.plaintiff() : courtCase.defendant());
    }

    /**
     * Charges each retainer in turn and writes the outcomes down one after another.
     */
    private CompletableFuture<Integer> chargeAll(final List<Due> due) {
        // One instant is used for the whole batch, so every retainer in a sweep is judged against
        // the same moment.
        final Instant now = this.clock.instant();
        // The date advances by dayLength. sweepInterval only sets how often the sweep looks.
        final Duration interval = this.settings.get().billing().dayLength();

        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
        for (final Due each : due) {
            // collect runs for every retainer during the loop, on the main thread, before any
            // write has finished. Only the writes and notices are chained one after another.
            final Settlement settlement = this.collect(each, now);
            chain = chain.thenCompose(billed -> this.write(each, settlement, now, interval)
                    .thenApply(written -> {
                        this.announce(each, settlement);
                        // A retainer is counted only when advanceBilling reports the row written.
                        // The notice is still sent when it is not.
                        return written ? billed + 1 : billed;
                    }));
        }
        return chain;
    }

    /**
     * Moves the money for one retainer and reports what moved.
     *
     * <p>The day's fee is added only when its date has <em>arrived</em>; whatever cannot be taken
     * becomes debt.
     */
    private Settlement collect(final Due each, final Instant now) {
        final CaseLawyerDao.Retainer retainer = each.retainer();

        // With no billing date stored, the day's fee is never added and only the debt is charged.
        // For example, owed 3.5, a daily fee of 10 and a date that has passed give wanted = 13.5.
        final boolean dayIsDue = retainer.nextCharge().map(date -> !date.isAfter(now)).orElse(false);
        final double wanted = Money.round(retainer.owed() + (dayIsDue ? retainer.dailyFee() : 0.0D));

        // Nothing moves, but a due day still advances the date through dayCharged.
        if (wanted <= 0.0D) {
            return new Settlement(0.0D, 0.0D, dayIsDue);
        }

        // A client short of the full amount is charged the rounded balance, capped at wanted and
        // floored at zero. A balance of 8 against 13.5 takes 8 and leaves 5.5 as debt. A negative
        // balance takes nothing.
        final double affordable = this.economy.has(each.client(), wanted)
                ? wanted
                : Math.max(0.0D, Money.round(Math.min(wanted, this.economy.balance(each.client()))));

        // has() is asked again for the reduced amount, so nothing is withdrawn unless the economy
        // confirms it is held.
        if (affordable <= 0.0D || !this.economy.has(each.client(), affordable)) {
            // Nothing can be taken, and nothing is: the whole of what is owed becomes debt.
            return new Settlement(0.0D, wanted, dayIsDue);
        }

        final TxResult withdrawal = this.economy.withdraw(each.client(), affordable);
        if (!withdrawal.success()) {
            // A refused withdrawal moves no money, so everything wanted becomes debt.
            this.note(each, affordable, REFUSED, withdrawal.message());
            return new Settlement(0.0D, wanted, dayIsDue);
        }

        final TxResult payment = this.economy.deposit(retainer.lawyer(), affordable);
        if (!payment.success()) {
            this.note(each, affordable, REFUSED, payment.message());

            // The lawyer was not paid, so the client gets the money back. If that fails too, the
            // amount is logged so it can be put right by hand.
            final TxResult refund = this.economy.deposit(each.client(), affordable);
            if (!refund.success()) {
                this.log.severe("BILLING ORPHANED: " + affordable + " was taken from " + each.client()
                        + " for " + retainer.lawyer() + " on " + retainer.caseId().display()
                        + ", could not be paid over, and could not be returned: " + refund.message());
            }
            return new Settlement(0.0D, wanted, dayIsDue);
        }

        this.note(each, affordable, OK, "billed by the day");
        // Only a withdrawal and payment that both succeed reduce the debt.
        return new Settlement(affordable, Money.round(wanted - affordable), dayIsDue);
    }

    /** Writes the outcome and reports whether it actually happened. */
    private CompletableFuture<Boolean> write(
            final Due each, final Settlement settlement, final Instant now, final Duration interval) {

        final CaseLawyerDao.Retainer retainer = each.retainer();

        // A charged day moves the date forward one interval from its old value. An uncharged day
        // keeps the old date, or starts one interval from now if none is stored. For example, a
        // date of 10:00, a one-day interval and a sweep at 10:05 give 10:00 the next day. One
        // interval is added per charge, so a date that was several intervals behind is still due
        // after this write.
        final Instant nextDay = settlement.dayCharged()
                ? retainer.nextCharge().orElse(now).plus(interval)
                : retainer.nextCharge().orElse(now.plus(interval));

        return this.database.transaction(connection -> this.retainers.advanceBilling(
                connection, retainer.caseId(), retainer.lawyer(), nextDay, settlement.stillOwed()))

                .handle((written, error) -> {
                    if (error != null) {
                        // The money has moved and the date has not: it will be charged again on the
                        // next sweep.
                        this.log.severe("the billing of " + retainer.lawyer() + " on "
                                + retainer.caseId() + " was not written down", error);
                        return false;
                    }
                    return Objects.requireNonNull(written, "written");
                });
    }

    private void announce(final Due each, final Settlement settlement) {
        final CaseLawyerDao.Retainer retainer = each.retainer();

        if (settlement.paid() > 0.0D) {
            this.notices.tell(retainer.lawyer(), "lawyer.daily.paid",
                    Placeholders.of("amount", settlement.paid()).with("case", retainer.caseId().display()));
            this.notices.tell(each.client(), "lawyer.daily.charged",
                    Placeholders.of("amount", settlement.paid()).with("case", retainer.caseId().display()));
        }
        if (settlement.stillOwed() > 0.0D) {
            this.notices.tell(each.client(), "lawyer.daily.owed",
                    Placeholders.of("amount", settlement.stillOwed()).with("case", retainer.caseId().display()));
        }
    }

    /**
     * Collects what is owed on a closed case and stops its daily billing.
     */
    @Override
    public void closed(final CaseId caseId, final CaseState state) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(state, "state");

        Futures.fireAndForget(
                this.database.query(connection -> this.outstanding(connection, caseId))
                        .thenComposeAsync(this::settleAll, this.mainThread),
                this.log,
                "the daily fees on " + caseId.display() + " were not settled");
    }

    private List<Due> outstanding(final Connection connection, final CaseId caseId) throws SQLException {
        final List<Due> due = new ArrayList<>();
        for (final CaseLawyerDao.Retainer retainer : this.retainers.findByCase(connection, caseId)) {
            // On closure, only retainers that bill daily or carry debt are settled.
            if (!(retainer.billsDaily() || retainer.isInDebt())) {
                continue;
            }
            this.clientOf(connection, retainer).ifPresent(client -> due.add(new Due(retainer, client)));
        }
        return due;
    }

    private CompletableFuture<Integer> settleAll(final List<Due> due) {
        final Instant now = this.clock.instant();

        CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
        for (final Due each : due) {
            // A billing date that has arrived adds the day's fee to the final charge as well.
            final Settlement settlement = this.collect(each, now);
            chain = chain.thenCompose(stopped -> this.database.transaction(connection -> this.retainers.stopBilling(
                            connection, each.retainer().caseId(), each.retainer().lawyer(), settlement.stillOwed()))
                    .handle((wasOut, error) -> {
                        if (error != null) {
                            this.log.severe("the final billing of " + each.retainer().lawyer()
                                    + " was not written", error);
                            // When the final write fails, the count is unchanged and nobody is
                            // told, although the money has already moved.
                            return stopped;
                        }
                        this.announce(each, settlement);
                        // Only a row that stopBilling reports as stopped is counted.
                        return Boolean.TRUE.equals(wasOut) ? stopped + 1 : stopped;
                    }));
        }
        return chain;
    }

    private void note(final Due each, final double amount, final String outcome, @Nullable final String detail) {
        // The audit entry is written as each money step happens, before the database write.
        this.audit.record(new AuditEntry(
                this.clock.instant(),
                UUID.randomUUID(),
                AuditEntryType.DAILY_FEE,
                each.retainer().caseId(),
                null,
                each.client(),
                each.retainer().lawyer(),
                amount,
                outcome,
                detail));
    }

    private static final String OK = "OK";
    private static final String REFUSED = "REFUSED";

    private record Due(CaseLawyerDao.Retainer retainer, UUID client) {
    }

    private record Settlement(double paid, double stillOwed, boolean dayCharged) {
    }
}
