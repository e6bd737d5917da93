package com.zendalor.service;

import com.zendalor.config.DisciplineSettings;
import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.AppealOutcome;
import com.zendalor.domain.model.AppealTally;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerStatus;
import com.zendalor.domain.model.LawyerSuspension;
import com.zendalor.domain.model.SuspensionAppeal;
import com.zendalor.domain.model.SuspensionLift;
import com.zendalor.domain.rules.DisciplinePolicy;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.LawyerDao;
import com.zendalor.storage.dao.LawyerSuspensionDao;
import com.zendalor.storage.dao.SuspensionAppealDao;
import com.zendalor.storage.dao.SuspensionVoteDao;
import com.zendalor.util.Durations;
import com.zendalor.util.Futures;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Issues lawyer suspensions and runs the appeal vote.
 *
 * @see DisciplinePolicy for the numbers this runs on
 */
public final class DisciplineService {

	private final Database database;
	private final LawyerSuspensionDao suspensions;
	private final SuspensionAppealDao appeals;
	private final SuspensionVoteDao votes;
	private final LawyerDao lawyers;
	private final PlatformScheduler scheduler;
	private final Supplier<PluginSettings> settings;
	private final PluginLog log;
	private final Clock clock;
	private final CourtNotices notices;

	/** The interval the sweep was started with, or null when nothing is scheduled. */
	private @Nullable Duration armedFor;

	/** The running sweep task, or null when stopped. */
	private volatile @Nullable TaskHandle sweeper;

	public DisciplineService(
			Database database,
			LawyerSuspensionDao suspensions,
			SuspensionAppealDao appeals,
			SuspensionVoteDao votes,
			LawyerDao lawyers,
			PlatformScheduler scheduler,
			Supplier<PluginSettings> settings,
			PluginLog log,
			Clock clock,
			CourtNotices notices
	) {
		this.database = Objects.requireNonNull(database, "database");
		this.suspensions = Objects.requireNonNull(suspensions, "suspensions");
		this.appeals = Objects.requireNonNull(appeals, "appeals");
		this.votes = Objects.requireNonNull(votes, "votes");
		this.lawyers = Objects.requireNonNull(lawyers, "lawyers");
		this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
		this.settings = Objects.requireNonNull(settings, "settings");
		this.log = Objects.requireNonNull(log, "log");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.notices = Objects.requireNonNull(notices, "notices");
	}

	/** Start the periodic sweep at the configured interval, unless it is already running. */
	public void start() {
		// A running sweep keeps its interval even if the settings changed. Use reschedule to pick
		// up a new interval.
		if (sweeper != null) {
			return;
		}
		Duration interval = settings.get().discipline().sweepInterval();
		armedFor = interval;
		// The first sweep runs one interval after start, not immediately.
		sweeper = scheduler.repeatGlobal(this::sweepQuietly, interval, interval);
	}

	/** Cancel the sweep. */
	public void stop() {
		// The volatile field is read once, so the handle that is cancelled is the same one that
		// was checked.
		TaskHandle running = sweeper;
		if (running != null) {
			running.cancel();
			sweeper = null;
		}
		armedFor = null;
	}

	/**
	 * Restart the sweep from a fresh settings snapshot, unless it is already running at the
	 * configured interval.
	 */
	public void reschedule() {
		Duration wanted = settings.get().discipline().sweepInterval();
		// An unchanged interval leaves the running task and its timing alone.
		if (armedFor != null && armedFor.equals(wanted)) {
			return;
		}
		stop();
		start();
	}

	/**
	 * A lawyer has been jailed for this term. Suspend them from practice for a period derived from
	 * it, if they are an active lawyer.
	 *
	 * @return the suspension if one was issued
	 */
	public CompletableFuture<Result<Optional<LawyerSuspension>, DisciplineFailure>> onJailed(
			UUID lawyer,
			Duration term,
			@Nullable CaseId caseId
	) {
		Objects.requireNonNull(lawyer, "lawyer");
		Objects.requireNonNull(term, "term");
		// One settings snapshot is used for the whole call.
		DisciplineSettings rules = settings.get().discipline();
		if (!rules.enabled()) {
			return nothing();
		}

		// The start time is taken at the call, not when the transaction later runs, so the term is
		// counted from the jailing.
		Instant now = clock.instant();
		Duration length = DisciplinePolicy.suspensionFor(
				term,
				rules.suspensionMultiplier(),
				rules.maxSuspension()
		);
		// A zero-length suspension issues nothing and never touches storage.
		if (length.isZero()) {
			return nothing();
		}

		return guarded("suspend " + lawyer + " from practice", connection -> {
			Optional<Lawyer> found = lawyers.find(connection, lawyer);
			// Only an active lawyer is suspended; an already-suspended one is left as is.
			if (found.isEmpty() || found.get().status() != LawyerStatus.ACTIVE) {
				return Result.ok(Optional.empty());
			}
			Instant endsAt = now.plus(length);
			long id = suspensions.insert(connection, lawyer, caseId, now, endsAt);
			lawyers.update(connection, found.get().suspended());
			notices.tell(lawyer, "lawyer.suspension.imposed-notice", Placeholders.of(
					"duration", Durations.formatCompact(length)
			));
			// The returned suspension is built from the inserted values. It has not been lifted,
			// so both lift fields are null.
			return Result.ok(Optional.of(new LawyerSuspension(id, lawyer, caseId, now, endsAt, null, null)));
		});
	}

	/**
	 * Open an appeal against this lawyer's suspension, putting it before the other lawyers.
	 *
	 * <p>One appeal per suspension.
	 */
	public CompletableFuture<Result<AppealTally, DisciplineFailure>> appeal(UUID lawyer) {
		Objects.requireNonNull(lawyer, "lawyer");
		Instant now = clock.instant();

		return guarded("open an appeal against the suspension of " + lawyer, connection -> {
			Optional<LawyerSuspension> active = suspensions.findActive(connection, lawyer);
			if (active.isEmpty()) {
				return Result.err(DisciplineFailure.NOT_SUSPENDED);
			}
			LawyerSuspension suspension = active.get();
			if (appeals.findBySuspension(connection, suspension.id()).isPresent()) {
				return Result.err(DisciplineFailure.ALREADY_APPEALED);
			}

			// The appellant is never counted. With nobody else able to vote, no appeal is opened.
			int electorate = electorateSize(connection, lawyer);
			if (electorate == 0) {
				return Result.err(DisciplineFailure.NO_ELECTORATE);
			}

			Instant closesAt = settings.get().discipline().closesAfter(now);
			appeals.insert(connection, suspension.id(), now, closesAt);
			// The opening tally has no votes. Its threshold reflects the electorate at opening and
			// is recomputed on each vote.
			return Result.ok(new AppealTally(
					0,
					DisciplinePolicy.votesNeeded(electorate),
					Duration.between(now, closesAt)
			));
		});
	}

	/**
	 * Record one lawyer's vote on a suspended lawyer's appeal. When the vote carries, the
	 * suspension is lifted on the spot.
	 */
	public CompletableFuture<Result<AppealTally, DisciplineFailure>> vote(UUID voter, UUID appellant) {
		Objects.requireNonNull(voter, "voter");
		Objects.requireNonNull(appellant, "appellant");
		Instant now = clock.instant();

		return guarded("record " + voter + "'s vote on the suspension of " + appellant, connection -> {
			// A self-vote is rejected before any storage read.
			if (voter.equals(appellant)) {
				return Result.err(DisciplineFailure.CANNOT_VOTE_FOR_SELF);
			}
			Optional<Lawyer> elector = lawyers.find(connection, voter);
			// The voter must be able to practise, so an unknown or suspended voter is turned away.
			if (elector.isEmpty() || !elector.get().canPractise()) {
				return Result.err(DisciplineFailure.NOT_ENTITLED_TO_VOTE);
			}

			Optional<LawyerSuspension> active = suspensions.findActive(connection, appellant);
			if (active.isEmpty()) {
				return Result.err(DisciplineFailure.NOT_SUSPENDED);
			}
			LawyerSuspension suspension = active.get();

			Optional<SuspensionAppeal> found = appeals.findBySuspension(connection, suspension.id());
			if (found.isEmpty()) {
				return Result.err(DisciplineFailure.NO_APPEAL);
			}
			SuspensionAppeal appeal = found.get();
			// Both checks are needed: isOpen catches an appeal that was already decided, and
			// hasClosed catches one past its window that no sweep has decided yet.
			if (!appeal.isOpen() || appeal.hasClosed(now)) {
				return Result.err(DisciplineFailure.APPEAL_CLOSED);
			}
			if (votes.hasVoted(connection, appeal.id(), voter)) {
				return Result.err(DisciplineFailure.ALREADY_VOTED);
			}

			// The vote is inserted before counting, so the count below includes it.
			votes.insert(connection, appeal.id(), voter, now);
			// The threshold is recomputed against the electorate as it stands now.
			int needed = DisciplinePolicy.votesNeeded(electorateSize(connection, appellant));
			AppealTally tally = new AppealTally(
					votes.count(connection, appeal.id()),
					needed,
					Duration.between(now, appeal.closesAt())
			);
			// Lifting, deciding and reinstating run in the same transaction as the vote.
			if (tally.carried()) {
				carry(connection, suspension, appeal, now);
			}
			return Result.ok(tally);
		});
	}

	/** The suspension standing against this lawyer, when one does. */
	public CompletableFuture<Result<Optional<LawyerSuspension>, DisciplineFailure>> activeFor(UUID lawyer) {
		Objects.requireNonNull(lawyer, "lawyer");
		return guarded(
				"read the suspension against " + lawyer,
				connection -> Result.ok(suspensions.findActive(connection, lawyer))
		);
	}

	/**
	 * Run one sweep: lift the suspensions that have served their term, and uphold the appeals
	 * that timed out.
	 *
	 * @return how many decisions were taken
	 */
	public CompletableFuture<Result<Integer, DisciplineFailure>> sweep() {
		Instant now = clock.instant();

		return guarded("sweep expired suspensions and lapsed appeals", connection -> {
			int decisions = 0;

			// Term served: lift the suspension and reinstate the lawyer.
			for (LawyerSuspension expired : suspensions.findExpired(connection, now)) {
				suspensions.markLifted(connection, expired.id(), SuspensionLift.EXPIRED, now);
				// Only a lawyer whose record is still SUSPENDED is moved back.
				reinstate(connection, expired.lawyerId());
				notices.tell(expired.lawyerId(), "lawyer.suspension.expired-notice");
				decisions++;
			}

			// Vote window closed without carrying: the suspension is upheld.
			for (SuspensionAppeal lapsed : appeals.findLapsed(connection, now)) {
				appeals.decide(connection, lapsed.id(), AppealOutcome.UPHELD, now);
				// The upheld notice is sent only when the suspension row is found.
				suspensions.find(connection, lapsed.suspensionId()).ifPresent(suspension ->
						notices.tell(suspension.lawyerId(), "lawyer.suspension.appeal-upheld-notice")
				);
				decisions++;
			}

			return Result.ok(decisions);
		});
	}

	/**
	 * How many active lawyers may vote on this appeal.
	 *
	 * @param appellant whose suspension is on the table; never counted
	 */
	private int electorateSize(Connection connection, UUID appellant) throws SQLException {
		List<Lawyer> eligible = lawyers.findByStatus(connection, LawyerStatus.ACTIVE);
		int count = 0;
		for (Lawyer lawyer : eligible) {
			if (!lawyer.playerId().equals(appellant)) {
				count++;
			}
		}
		return count;
	}

	private void carry(Connection connection, LawyerSuspension suspension, SuspensionAppeal appeal, Instant now)
			throws SQLException {
		suspensions.markLifted(connection, suspension.id(), SuspensionLift.OVERTURNED, now);
		appeals.decide(connection, appeal.id(), AppealOutcome.OVERTURNED, now);
		reinstate(connection, suspension.lawyerId());
	}

	private void reinstate(Connection connection, UUID lawyer) throws SQLException {
		Optional<Lawyer> suspended = lawyers.find(connection, lawyer)
				.filter(advocate -> advocate.status() == LawyerStatus.SUSPENDED);
		if (suspended.isPresent()) {
			lawyers.update(connection, suspended.get().reinstated());
		}
	}

	private <T> CompletableFuture<Result<T, DisciplineFailure>> guarded(String what, Work<T> work) {
		// A thrown exception is logged and becomes STORAGE_ERROR. Any Result the work returns is
		// passed through unchanged.
		return database.transaction(work::apply)
				.handle((result, error) -> {
					if (error == null) {
						return result;
					}
					log.severe("could not " + what, error);
					return Result.err(DisciplineFailure.STORAGE_ERROR);
				});
	}

	private static CompletableFuture<Result<Optional<LawyerSuspension>, DisciplineFailure>> nothing() {
		return CompletableFuture.completedFuture(Result.ok(Optional.<LawyerSuspension>empty()));
	}

	private void sweepQuietly() {
		// The scheduled run only logs a failure, so one failed sweep does not stop later runs.
		Futures.fireAndForget(sweep(), log, "the discipline sweep failed");
	}

	/** A unit of work that may throw. */
	@FunctionalInterface
	private interface Work<T> {

		Result<T, DisciplineFailure> apply(Connection connection) throws SQLException;
	}
}
