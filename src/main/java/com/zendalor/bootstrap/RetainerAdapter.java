package com.zendalor.bootstrap;

import com.zendalor.command.RetainerPort;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.rules.Result;
import com.zendalor.service.CaseService;
import com.zendalor.service.LawyerRegistry;
import com.zendalor.service.RetainerFailure;
import com.zendalor.service.RetainerService;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.util.Money;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Adapts the case, lawyer and retainer services to the command layer's {@link RetainerPort}: it finds the
 * party's live case, reads the lawyer's fee from the registry, and reports the outcome as a {@link Retained},
 * an {@link ActingInPerson} or a {@link RetainerFailure}. When the party has no live case, every path answers
 * {@link RetainerFailure#CASE_NOT_FOUND}.
 */
public final class RetainerAdapter implements RetainerPort {

  private final CaseService cases;
  private final LawyerRegistry lawyers;
  private final RetainerService retainers;

  public RetainerAdapter(CaseService cases, LawyerRegistry lawyers, RetainerService retainers) {
    this.cases = Objects.requireNonNull(cases, "cases");
    this.lawyers = Objects.requireNonNull(lawyers, "lawyers");
    this.retainers = Objects.requireNonNull(retainers, "retainers");
  }

  @Override
  public CompletableFuture<Result<Retained, RetainerFailure>> retain(UUID client, UUID lawyer) {
    Objects.requireNonNull(client, "client");
    Objects.requireNonNull(lawyer, "lawyer");
    // With no live case the lawyer registry and retainer service are never called, and the result
    // is CASE_NOT_FOUND.
    return cases.findByParty(client).thenCompose(theirs -> liveCase(theirs)
      .map(live -> instruct(live, client, lawyer))
      .orElseGet(() -> refused(RetainerFailure.CASE_NOT_FOUND)));
  }

  @Override
  public CompletableFuture<Result<Retained, RetainerFailure>> dismiss(UUID client, UUID lawyer) {
    Objects.requireNonNull(client, "client");
    Objects.requireNonNull(lawyer, "lawyer");
    // A dismissal reports a fee of 0.0; the lawyer's fee is not looked up on this path.
    return cases.findByParty(client).thenCompose(theirs -> liveCase(theirs)
      .map(
        live -> retainers.dismiss(live.id(), client, lawyer)
          .thenApply(outcome -> outcome.map(revoked -> new Retained(revoked.caseId(), revoked.lawyer(), 0.0))))
      .orElseGet(() -> refused(RetainerFailure.CASE_NOT_FOUND)));
  }

  @Override
  public CompletableFuture<List<CaseLawyerDao.Retainer>> forCase(CaseId caseId) {
    return retainers.forCase(caseId);
  }

  @Override
  public CompletableFuture<Result<ActingInPerson, RetainerFailure>> actInPerson(UUID party) {
    Objects.requireNonNull(party, "party");
    // The reply names the case and the other party, so the caller needs no second lookup.
    return cases.findByParty(party).thenCompose(theirs -> liveCase(theirs)
      .map(
        live -> retainers.actInPerson(live.id(), party)
          .thenApply(
            outcome -> outcome.map(declared -> new ActingInPerson(declared.id(), opponentOf(declared, party)))))
      .orElseGet(() -> refused(RetainerFailure.CASE_NOT_FOUND)));
  }

  /** The other party in the case. */
  private static UUID opponentOf(CourtCase declared, UUID party) {
    // Any party who is not the plaintiff gets the plaintiff back.
    return declared.plaintiff().equals(party) ? declared.defendant() : declared.plaintiff();
  }

  /** Looks up the lawyer's fee, then lets the domain service accept or refuse the retainer. */
  private CompletableFuture<Result<Retained, RetainerFailure>> instruct(
    CourtCase live, UUID client, UUID lawyer) {
    // A missing lawyer profile does not refuse the retainer. Only the domain service accepts or
    // refuses, and the fee only affects what is reported.
    return lawyers.find(lawyer).thenCompose(found -> retainers.retain(live.id(), client, lawyer)
      .thenApply(outcome -> translate(outcome, feeOf(found))));
  }

  /**
   * The party's live case: among the cases they are in that are not terminal, the most recently opened one.
   * Empty when every case they are in is already terminal.
   */
  private static Optional<CourtCase> liveCase(List<CourtCase> theirs) {
    // On equal openedAt, Stream.max keeps the case that comes earlier in the list. An empty list
    // gives an empty result.
    return theirs.stream().filter(c -> !c.state().isTerminal()).max(Comparator.comparing(CourtCase::openedAt));
  }

  /** Rounded, non-negative hourly fee, or {@code 0} when the lawyer’s profile is missing. */
  private static double feeOf(Optional<Lawyer> found) {
    // A negative fee after rounding is reported as 0; for example, -5.0 becomes 0.0.
    return found.map(
      advocate -> Math.max(0.0, Money.round(advocate.hourlyFee())))
      .orElse(0.0d);
  }

  /** Carries an acceptance across, naming the case it attached the lawyer to; errors pass through whole. */
  private static Result<Retained, RetainerFailure> translate(
    Result<CaseLawyerDao.Retainer, RetainerFailure> outcome, double fee) {
    // Only the success side is rebuilt; the failure value is carried across unchanged.
    return outcome.fold(
      retainer -> Result.ok(new Retained(retainer.caseId(), retainer.lawyer(), fee)),
      Result::err);
  }

  /**
   * Generic so both the Retained and ActingInPerson paths can share it; the future is already
   * complete, so no asynchronous step runs.
   */
  private static <T> CompletableFuture<Result<T, RetainerFailure>> refused(
    RetainerFailure failure) {
    return CompletableFuture.completedFuture(Result.err(failure));
  }
}
