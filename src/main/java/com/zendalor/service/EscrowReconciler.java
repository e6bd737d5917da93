package com.zendalor.service;

import com.zendalor.audit.AuditEntry;
import com.zendalor.audit.AuditEntryType;
import com.zendalor.audit.AuditLog;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.EscrowState;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.EscrowDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Finds escrow rows left in a non-terminal state by the last shutdown and flags them for human
 * review. Nothing is repaid automatically.
 */
public final class EscrowReconciler {

	/**
	 * How long a {@link EscrowState#RESERVED} row is allowed to sit before it is presumed
	 * abandoned and flagged.
	 */
	public static final Duration RESERVATION_GRACE = Duration.ofSeconds(60);

	private final Database database;
	private final EscrowDao escrows;
	private final AuditLog audit;
	private final PluginLog log;
	private final Clock clock;

	public EscrowReconciler(Database database, EscrowDao escrows, AuditLog audit, PluginLog log, Clock clock) {
		this.database = Objects.requireNonNull(database, "database");
		this.escrows = Objects.requireNonNull(escrows, "escrows");
		this.audit = Objects.requireNonNull(audit, "audit");
		this.log = Objects.requireNonNull(log, "log");
		this.clock = Objects.requireNonNull(clock, "clock");
	}

	/**
	 * Flag leftover rows and log a summary.
	 *
	 * <p>Moves no money: it only changes row states and writes audit entries.
	 */
	public CompletableFuture<Summary> reconcile() {
		// The summary is logged only if the transaction completes. A storage failure completes the
		// returned future exceptionally.
		return database.transaction(this::sweep)
				.thenApply(this::report);
	}

	private Summary sweep(Connection connection) throws SQLException {
		// With a 60-second grace period, a reservation created 30 seconds ago is left alone, while
		// one created 90 seconds ago is flagged.
		Instant cutoff = clock.instant().minus(RESERVATION_GRACE);

		int abandoned = 0;
		int young = 0;
		for (Escrow reserved : escrows.findByState(connection, EscrowState.RESERVED)) {
			// The comparison is strict, so a row created exactly at the cutoff is treated as
			// abandoned.
			if (reserved.createdAt().isAfter(cutoff)) {
				young++;
				continue;
			}
			abandoned += flag(connection, reserved, "abandoned reservation, older than " + RESERVATION_GRACE);
		}

		int interrupted = 0;
		// In-flight rows are flagged whatever their age.
		for (Escrow inFlight : escrows.findInFlight(connection)) {
			interrupted += flag(connection, inFlight, "interrupted while " + inFlight.state() + "; never auto-repaid");
		}

		// The count runs after flagging in the same transaction, so it includes rows flagged just
		// now and rows left from earlier sweeps.
		int waiting = escrows.findNeedingReview(connection).size();

		return new Summary(abandoned, interrupted, young, waiting);
	}

	private int flag(Connection connection, Escrow escrow, String why) throws SQLException {
		// The update only applies while the row is still in the state it was read in, so a
		// transition that happened after our read is not overwritten.
		int rows = escrows.updateState(
				connection,
				escrow.id(),
				escrow.state(),
				EscrowState.NEEDS_REVIEW,
				null,
				null,
				why
		);
		// Zero rows means the state changed after it was read. That row gets no audit entry and
		// adds nothing to the counts.
		if (rows == 1) {
			audit.record(new AuditEntry(
					clock.instant(),
					escrow.correlationId(),
					AuditEntryType.ESCROW_ORPHANED,
					escrow.caseId(),
					null,
					escrow.payer(),
					escrow.payee(),
					escrow.amount(),
					EscrowState.NEEDS_REVIEW.name(),
					why
			));
		}
		return rows;
	}

	private Summary report(Summary summary) {
		// Only rows flagged by this sweep count here. Rows already awaiting review do not affect
		// this message.
		if (summary.flagged() == 0) {
			log.info("escrow reconciliation found nothing left over from the last shutdown");
			return summary;
		}
		log.warn(
				"escrow reconciliation flagged " + summary.flagged() + " row(s) for review: "
						+ summary.abandonedReservations() + " abandoned reservation(s) and "
						+ summary.interruptedPayouts() + " interrupted payout(s); "
						+ "none of them were repaid automatically"
		);
		return summary;
	}

	/**
	 * What one sweep found.
	 *
	 * @param abandonedReservations {@code RESERVED} rows past {@link #RESERVATION_GRACE} that were flagged
	 * @param interruptedPayouts in-flight rows that were flagged
	 * @param liveReservations {@code RESERVED} rows still within the grace period
	 * @param awaitingReview rows waiting for review after this sweep
	 */
	public record Summary(
			int abandonedReservations,
			int interruptedPayouts,
			int liveReservations,
			int awaitingReview
	) {

		/** How many rows this sweep moved into {@link EscrowState#NEEDS_REVIEW}. */
		public int flagged() {
			// Live reservations are not included, because they were left unchanged.
			return abandonedReservations + interruptedPayouts;
		}

		public boolean isClean() {
			return flagged() == 0;
		}
	}
}
