/*
 * Serves the public API by passing each call to the case, lawyer, reputation or jail service, or
 * to a direct sentence query, and then turning the domain objects into API view records. Service
 * failures are mapped onto the smaller ApiFailure set, so several domain reasons can fold into one
 * contract value. Every method returns a future. isJailed answers at once and wraps its answer in
 * a future that is already complete. The only state held is the injected collaborators.
 */
package com.zendalor.service;

import com.zendalor.api.ApiFailure;
import com.zendalor.api.ApiResult;
import com.zendalor.api.ZendaLorApi;
import com.zendalor.api.CaseOpenRequest;
import com.zendalor.api.CaseView;
import com.zendalor.api.LawyerView;
import com.zendalor.api.SentenceView;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.JailSentence;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.rules.Result;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.JailSentenceDao;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The {@link ZendaLorApi} implementation.
 *
 * <p>Every method here is a call into a service that already enforces the rules; the API asks
 * {@link CaseService} and the other services rather than inspecting or changing state itself.
 */
public final class ZendaLorApiImpl implements ZendaLorApi {

  private final CaseService cases;
  private final LawyerRegistry bar;
  private final ReputationService reputation;
  private final JailService jail;
  private final Database database;
  private final JailSentenceDao sentences;

  public ZendaLorApiImpl(
      CaseService cases,
      LawyerRegistry bar,
      ReputationService reputation,
      JailService jail,
      Database database,
      JailSentenceDao sentences) {
    this.cases = Objects.requireNonNull(cases, "cases");
    this.bar = Objects.requireNonNull(bar, "bar");
    this.reputation = Objects.requireNonNull(reputation, "reputation");
    this.jail = Objects.requireNonNull(jail, "jail");
    this.database = Objects.requireNonNull(database, "database");
    this.sentences = Objects.requireNonNull(sentences, "sentences");
  }

  @Override
  public CompletableFuture<ApiResult<CaseView>> openCase(CaseOpenRequest request) {
    Objects.requireNonNull(request, "request");

    // Any type other than PENAL is filed as civil. A penal request with no charge makes
    // orElseThrow throw NoSuchElementException here, before any future exists, so the caller gets
    // an exception rather than a failed result.
    CompletableFuture<Result<CourtCase, CaseFailure>> filing =
        request.type() == CaseType.PENAL
            ? cases.openPenalCase(
                request.plaintiff(),
                request.defendant(),
                request.charge().orElseThrow(),
                request.reason())
            : cases.openCivilCase(
                request.plaintiff(), request.defendant(), request.claimAmount(), request.reason());

    // The mapped failure travels with the service constant's own name. For example, INVALID_AMOUNT
    // and BLANK_REASON both become INVALID_CLAIM, but the name still tells them apart.
    return filing.thenApply(
        result ->
            result.fold(
                filed -> ApiResult.ok(viewOf(filed)),
                failure -> ApiResult.err(map(failure), failure.name())));
  }

  @Override
  public CompletableFuture<Optional<CaseView>> findCase(long id) {
    // No case can have an id of zero or below, so these ids answer empty without asking the
    // service.
    if (id <= 0) {
      return CompletableFuture.completedFuture(Optional.empty());
    }
    return cases.find(new CaseId(id)).thenApply(found -> found.map(ZendaLorApiImpl::viewOf));
  }

  @Override
  public CompletableFuture<Optional<LawyerView>> lawyer(UUID playerId) {
    Objects.requireNonNull(playerId, "playerId");
    // A player with no lawyer record gives an empty view with no reputation lookup. Only a found
    // lawyer goes on to withStanding. The explicit type on map is needed because its result is
    // itself a future.
    return bar.find(playerId).thenCompose(found -> found
        .<CompletableFuture<Optional<LawyerView>>>map(this::withStanding)
        .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty())));
  }

  @Override
  public CompletableFuture<Boolean> isJailed(UUID playerId) {
    Objects.requireNonNull(playerId, "playerId");
    // isJailed is answered on the caller's thread from jail state, with no database query.
    return CompletableFuture.completedFuture(jail.isJailed(playerId));
  }

  @Override
  public CompletableFuture<Optional<SentenceView>> activeSentence(UUID playerId) {
    Objects.requireNonNull(playerId, "playerId");
    // Unlike the other reads, this one queries the sentence table directly through the database
    // rather than through a service.
    return database
        .query(connection -> sentences.findActiveByInmate(connection, playerId))
        .thenApply(found -> found.map(ZendaLorApiImpl::viewOf));
  }

  // -------------------------------------------------------------------- mapping to contract

  /** Maps the service's vocabulary onto the stable contract. */
  static ApiFailure map(CaseFailure failure) {
    // The switch has no default, so adding a CaseFailure constant fails to compile until it is
    // mapped here. The same holds for the three maps below.
    return switch (failure) {
      case UNKNOWN_CHARGE -> ApiFailure.UNKNOWN_CHARGE;
      case INVALID_AMOUNT -> ApiFailure.INVALID_CLAIM;
      case BLANK_REASON -> ApiFailure.INVALID_CLAIM;
      case CANNOT_SUE_SELF -> ApiFailure.SELF_LITIGATION;
      case NOT_THE_JUDGE, JUDGE_IS_A_PARTY, NOT_A_PARTY, NOT_THE_OPENER -> ApiFailure.NOT_PERMITTED;
      case NOT_FOUND, ILLEGAL_TRANSITION, ALREADY_CLOSED, HEARING_UNDER_WAY ->
          ApiFailure.ILLEGAL_STATE;
      case VETOED -> ApiFailure.CANCELLED;
      case STORAGE_ERROR -> ApiFailure.STORAGE_FAILURE;
    };
  }

  static ApiFailure map(LawyerFailure failure) {
    return switch (failure) {
      case NOT_FOUND -> ApiFailure.UNKNOWN_PLAYER;
      // An unknown lawyer specialization is reported with the charge code, so the contract has one
      // value for both kinds of unknown key.
      case UNKNOWN_SPECIALIZATION -> ApiFailure.UNKNOWN_CHARGE;
      case ALREADY_APPLIED, ALREADY_LICENSED, NOT_PENDING, ALREADY_DISBARRED ->
          ApiFailure.ILLEGAL_STATE;
      case INVALID_FEE -> ApiFailure.INVALID_CLAIM;
      case BLANK_REASON -> ApiFailure.NOT_PERMITTED;
      case ESCROW_FAILED -> ApiFailure.INSUFFICIENT_FUNDS;
      case STORAGE_ERROR -> ApiFailure.STORAGE_FAILURE;
    };
  }

  static ApiFailure map(JailFailure failure) {
    return switch (failure) {
      case INVALID_TERM -> ApiFailure.INVALID_CLAIM;
      case NO_FREE_CELL, ALREADY_JAILED, NOT_JAILED -> ApiFailure.ILLEGAL_STATE;
      case TELEPORT_FAILED -> ApiFailure.INTERNAL_ERROR;
      case VETOED -> ApiFailure.CANCELLED;
      case STORAGE_ERROR -> ApiFailure.STORAGE_FAILURE;
    };
  }

  static ApiFailure map(RetainerFailure failure) {
    return switch (failure) {
      // A missing case and a missing lawyer both report UNKNOWN_PLAYER, so a caller cannot tell
      // which lookup failed.
      case CASE_NOT_FOUND, LAWYER_NOT_FOUND -> ApiFailure.UNKNOWN_PLAYER;
      case NOT_A_PARTY, CANNOT_RETAIN_SELF -> ApiFailure.NOT_PERMITTED;
      case CASE_CLOSED, ALREADY_RETAINED, SIDE_FULL, LAWYER_NOT_ACTIVE, COUNSEL_INSTRUCTED ->
          ApiFailure.ILLEGAL_STATE;
      case ESCROW_FAILED -> ApiFailure.INSUFFICIENT_FUNDS;
      case STORAGE_ERROR -> ApiFailure.STORAGE_FAILURE;
    };
  }

  /**
   * Copies the case field by field in CaseView's constructor order. The only derived value is the
   * closing time.
   */
  static CaseView viewOf(CourtCase courtCase) {
    return new CaseView(
        courtCase.id().value(),
        courtCase.id().display(),
        courtCase.type(),
        courtCase.state(),
        courtCase.plaintiff(),
        courtCase.defendant(),
        courtCase.chargeKey(),
        courtCase.claimAmount(),
        courtCase.reason(),
        courtCase.judge(),
        courtCase.openedAt(),
        // The closing time, falling back to the archive time when the case has none.
        courtCase.closedAt() == null ? courtCase.archivedAt() : courtCase.closedAt(),
        courtCase.verdict(),
        courtCase.appealed());
  }

  static SentenceView viewOf(JailSentence sentence) {
    // The optional related case becomes a nullable Long holding the case's numeric value, not its
    // display form.
    Long relatedCase = sentence.relatedCase().map(CaseId::value).orElse(null);
    return new SentenceView(
        sentence.id(),
        sentence.inmate(),
        relatedCase,
        sentence.cellId(),
        sentence.startAt(),
        sentence.endAt(),
        sentence.releasedAt(),
        sentence.releaseReason());
  }

  static LawyerView viewOf(Lawyer member, int wins, int losses, int settled, double standing) {
    return new LawyerView(
        member.playerId(),
        member.specialization(),
        member.hourlyFee(),
        member.status(),
        member.licensedAt(),
        wins,
        losses,
        settled,
        standing);
  }

  /**
   * Joins the lawyer row with its reputation record. When the record future completes, the result
   * is always present, carrying wins, losses, settled count and reputation score.
   */
  private CompletableFuture<Optional<LawyerView>> withStanding(Lawyer member) {
    return reputation
        .recordFor(member.playerId())
        .thenApply(
            record ->
                Optional.of(
                    viewOf(
                        member,
                        record.wins(),
                        record.losses(),
                        record.settled(),
                        record.reputation())));
  }
}
