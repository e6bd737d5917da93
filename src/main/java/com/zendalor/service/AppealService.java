package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.EscrowPurpose;
import com.zendalor.domain.rules.AppealDenial;
import com.zendalor.domain.rules.AppealPolicy;
import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseDao;
import com.zendalor.storage.dao.PenaltyDao;
import com.zendalor.util.Money;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * Opens an appeal against a closed case.
 *
 * <p>{@link AppealPolicy} decides whether an appeal <em>may</em> be lodged at all. This service
 * picks an online judge other than the one who decided the case, takes the appeal fee, marks the
 * original case appealed and files the appeal case.
 *
 * <p>The fee is held before the appeal case exists; when the appeal cannot be filed, the fee is
 * refunded.
 */
public final class AppealService {

  /** The permission a player needs to hear an appeal. */
  private static final String JUDGE_PERMISSION = "zendalor.judge";

  private final Database database;
  private final CaseDao caseRows;
  private final PenaltyDao penaltyRows;
  private final CaseService cases;
  private final EscrowService escrows;
  private final PlayerDirectory players;
  private final Supplier<PluginSettings> settings;
  private final PluginLog log;
  private final Clock clock;
  private final CourtNotices notices;

  public AppealService(
      Database database,
      CaseDao caseRows,
      PenaltyDao penaltyRows,
      CaseService cases,
      EscrowService escrows,
      PlayerDirectory players,
      Supplier<PluginSettings> settings,
      PluginLog log,
      Clock clock,
      CourtNotices notices) {
    this.database = Objects.requireNonNull(database, "database");
    this.caseRows = Objects.requireNonNull(caseRows, "caseRows");
    this.penaltyRows = Objects.requireNonNull(penaltyRows, "penaltyRows");
    this.cases = Objects.requireNonNull(cases, "cases");
    this.escrows = Objects.requireNonNull(escrows, "escrows");
    this.players = Objects.requireNonNull(players, "players");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.log = Objects.requireNonNull(log, "log");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.notices = Objects.requireNonNull(notices, "notices");
  }

  /** Lodges an appeal against the case from {@code requester}'s side. */
  public CompletableFuture<Result<CourtCase, AppealFailure>> appeal(CaseId caseId, UUID requester) {
    Objects.requireNonNull(caseId, "caseId");
    Objects.requireNonNull(requester, "requester");
    return cases
        .find(caseId)
        .thenCompose(
            found ->
                found
                    .map(source -> lodge(source, requester))
                    .orElseGet(() -> refuse(AppealFailure.CASE_NOT_FOUND)));
  }

  /** Checks the policy and finds another judge, then charges the fee and files the appeal. */
  private CompletableFuture<Result<CourtCase, AppealFailure>> lodge(
      CourtCase source, UUID requester) {
    // The appeal window comes from the settings supplier on every call, so a reload applies to the
    // next appeal. The policy judges the case against the clock's current instant.
    var permitted =
        AppealPolicy.canAppeal(
            source, requester, clock.instant(), settings.get().appeal().window());
    if (permitted.isErr()) {
      return refuse(translate(permitted.failure().orElseThrow()));
    }

    // The judge is found before any money moves, so a refusal for want of a judge never needs a
    // refund.
    var judge = alternativeJudge(source);
    if (judge.isEmpty()) {
      log.warn(
          "case "
              + source.id().display()
              + " cannot be appealed: nobody other than the judge who decided it is available"
              + " to hear it");
      return refuse(AppealFailure.NO_ALTERNATIVE_JUDGE);
    }
    var chosen = judge.get();

    // The fee is held before the original is marked appealed. From here on, every failure goes
    // through refundAnd.
    return payFor(source, requester)
        .thenCompose(paid -> paid.fold(escrowId -> claim(source, chosen, escrowId), AppealService::refuse));
  }

  /** Finds an online judge who neither decided the case nor is a party to it. */
  private java.util.Optional<UUID> alternativeJudge(CourtCase source) {
    UUID original = source.judge();
    // The first online player who passes all three tests is chosen, so the order of onlinePlayers
    // decides who hears the appeal. With nobody online, the result is empty.
    for (UUID candidate : players.onlinePlayers()) {
      if (candidate.equals(original)) {
        continue;
      }
      if (source.isParty(candidate)) {
        continue;
      }
      if (players.hasPermission(candidate, JUDGE_PERMISSION)) {
        return java.util.Optional.of(candidate);
      }
    }
    return java.util.Optional.empty();
  }

  /**
   * Sums the case's fines and holds the appeal fee that follows from them; the escrow id is empty
   * when no fee is due.
   */
  private CompletableFuture<Result<Optional<Long>, AppealFailure>> payFor(
      CourtCase source, UUID requester) {
    return database
        .query(connection -> penaltyRows.findByCase(connection, source.id()))
        .handle(
            (rows, error) -> {
              // A failed read refuses with STORAGE_ERROR before any escrow exists, so nothing
              // needs to be refunded.
              if (error != null) {
                log.severe(
                    "could not read the penalties of " + source.id().display(), unwrap(error));
                return Result.<Double, AppealFailure>err(AppealFailure.STORAGE_ERROR);
              }
              return Result.<Double, AppealFailure>ok(
                  totalFine(Objects.requireNonNull(rows, "rows")));
            })
        .thenCompose(
            fined ->
                fined.fold(
                    amount -> hold(source, requester, amount),
                    failure -> CompletableFuture.completedFuture(Result.err(failure))));
  }

  private CompletableFuture<Result<Optional<Long>, AppealFailure>> hold(
      CourtCase source, UUID requester, double fined) {
    // The fee is derived from the summed fines and then rounded. When the rounded fee is not a
    // valid amount, the appeal goes ahead with no escrow, and a later failure has nothing to
    // refund.
    var fee = Money.round(settings.get().appeal().feeFor(fined));
    if (!Money.isValidAmount(fee)) {
      return CompletableFuture.completedFuture(Result.ok(java.util.Optional.empty()));
    }
    return escrows
        .hold(EscrowPurpose.APPEAL_FEE, source.id(), requester, null, fee)
        .thenApply(
            held ->
                held.fold(
                    escrow -> Result.ok(java.util.Optional.of(escrow.id())),
                    failure -> {
                      log.warn(
                          "case "
                              + source.id().display()
                              + ": the appeal fee could not be taken from "
                              + requester
                              + " ("
                              + failure
                              + ")");
                      return Result.<java.util.Optional<Long>, AppealFailure>err(
                          AppealFailure.FEE_FAILED);
                    }));
  }

  private static double totalFine(List<PenaltyDao.AppliedPenalty> penalties) {
    // An empty penalty list sums to 0.0. For example, fines of 100.0 and 50.5 give 150.5, which is
    // passed to feeFor.
    double total = 0.0;
    for (var applied : penalties) {
      total += applied.penalty().fine();
    }
    return total;
  }

  /**
   * Marks the original case appealed before anything new is written, refunding the fee when that
   * fails.
   */
  private CompletableFuture<Result<CourtCase, AppealFailure>> claim(
      CourtCase source, UUID judge, java.util.Optional<Long> escrowId) {
    // Marking the original appealed comes before the insert. A mark refused as ALREADY_CLOSED or
    // ILLEGAL_TRANSITION is reported as ALREADY_APPEALED, and the held fee is refunded.
    return cases
        .markAppealed(source.id())
        .thenCompose(
            marked ->
                marked.fold(
                    claimed -> open(source, judge, escrowId),
                    failure -> refundAnd(escrowId, translate(failure))));
  }

  /** Files the appeal case and assigns it to the chosen judge. */
  private CompletableFuture<Result<CourtCase, AppealFailure>> open(
      CourtCase source, UUID judge, java.util.Optional<Long> escrowId) {
    var draft = draftFor(source, clock.instant()).appealing(source.id());
    return database
        .transaction(
            connection -> {
              // Insert, re-read, judge assignment and update all run inside one transaction
              // callback. If the inserted row cannot be read back, orElseThrow raises, and that
              // surfaces below as STORAGE_ERROR with a refund. As with any judge assignment, the
              // OPEN case becomes SCHEDULED, so the chosen judge can start its hearing.
              var id = caseRows.insert(connection, draft);
              var opened = caseRows.find(connection, id).orElseThrow();
              var assigned = opened.toBuilder().judge(judge).state(CaseState.SCHEDULED).build();
              caseRows.update(connection, assigned);
              return assigned;
            })
        .handle(
            (opened, error) -> {
              if (error != null) {
                log.severe("the appeal of " + source.id().display() + " could not be filed",
                    unwrap(error));
                return Result.<CourtCase, AppealFailure>err(AppealFailure.STORAGE_ERROR);
              }
              return Result.<CourtCase, AppealFailure>ok(Objects.requireNonNull(opened, "opened"));
            })
        .thenCompose(
            result ->
                result.fold(
                    opened -> {
                      // Notices go out only after the appeal case is stored.
                      announceLodged(source, opened, judge);
                      return CompletableFuture.completedFuture(Result.ok(opened));
                    },
                    failure -> refundAnd(escrowId, failure)));
  }

  private void announceLodged(CourtCase source, CourtCase opened, UUID judge) {
    // The appellant is the party the finding went against: the plaintiff after an acquittal.
    UUID appellant = AppealPolicy.partyAgainst(source).orElse(source.defendant());
    var about =
        Placeholders.of("player", notices.nameOf(appellant))
            .with("case", source.id().display())
            .with("appeal", opened.id().display());
    // List.of is immutable, and it throws on a null plaintiff or judge. The copy into an ArrayList
    // is what lets removeIf drop the appellant.
    var audience = new java.util.ArrayList<>(List.of(source.plaintiff(), judge));
    audience.removeIf(appellant::equals);
    notices.tell(audience, "verdict.appeal.filed-notice", about);
  }

  /** Copies the original's parties and charge or claim into a new case. */
  private static CaseDao.NewCase draftFor(CourtCase source, Instant now) {
    String reason = "appeal of " + source.id().display() + ": " + source.reason();
    // Only CIVIL copies the claim amount. Every other type is filed as penal, and for those the
    // charge key must be non-null.
    if (source.type() == CaseType.CIVIL) {
      return CaseDao.NewCase.civil(
          source.plaintiff(), source.defendant(), source.claimAmount(), reason, now);
    }
    return CaseDao.NewCase.penal(
        source.plaintiff(),
        source.defendant(),
        Objects.requireNonNull(source.chargeKey(), "chargeKey"),
        reason,
        now);
  }

  /** Returns the fee to its payer, then refuses with {@code failure}. */
  private CompletableFuture<Result<CourtCase, AppealFailure>> refundAnd(
      Optional<Long> escrowId, AppealFailure failure) {
    // When no fee was held, there is nothing to refund.
    if (escrowId.isEmpty()) {
      return refuse(failure);
    }
    return escrows
        .refund(escrowId.get())
        .thenApply(
            refunded -> {
              // A failed refund is only logged. The caller still receives the original failure,
              // not the refund problem.
              refunded.failure().ifPresent(
                  problem ->
                      log.severe(
                          "the appeal fee held by escrow "
                              + escrowId.get()
                              + " could not be refunded ("
                              + problem
                              + "); it is waiting on a human"));
              return Result.<CourtCase, AppealFailure>err(failure);
            });
  }

  private static AppealFailure translate(AppealDenial denial) {
    // This switch has no default, so a new AppealDenial constant will not compile until it is
    // mapped here.
    return switch (denial) {
      case NOT_A_PARTY -> AppealFailure.NOT_A_PARTY;
      case CASE_NOT_CLOSED -> AppealFailure.CASE_NOT_CLOSED;
      case ALREADY_APPEALED -> AppealFailure.ALREADY_APPEALED;
      case WINDOW_EXPIRED -> AppealFailure.WINDOW_EXPIRED;
      case NOT_THE_CONVICTED_PARTY -> AppealFailure.NOT_THE_CONVICTED_PARTY;
      case NO_ADVERSE_FINDING -> AppealFailure.NO_ADVERSE_FINDING;
    };
  }

  private static AppealFailure translate(CaseFailure failure) {
    return switch (failure) {
      case NOT_FOUND -> AppealFailure.CASE_NOT_FOUND;
      case ALREADY_CLOSED, ILLEGAL_TRANSITION -> AppealFailure.ALREADY_APPEALED;
      // Any other case failure, including ones added later, is reported as STORAGE_ERROR.
      default -> AppealFailure.STORAGE_ERROR;
    };
  }

  private static CompletableFuture<Result<CourtCase, AppealFailure>> refuse(AppealFailure failure) {
    return CompletableFuture.completedFuture(Result.err(failure));
  }

  private static Throwable unwrap(Throwable error) {
    // Futures wrap errors in CompletionException, so the cause is logged instead when one exists.
    if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
      return wrapper.getCause();
    }
    return error;
  }
}
