package com.zendalor.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The public contract of the justice system, for other plugins to
 * integrate against. A narrow, async, value-only surface: no entities
 * are exposed, only immutable views.
 *
 * <p>Every method returns a {@link CompletableFuture}.
 */
public interface ZendaLorApi {

    /**
     * Opens a new case. Every rejection surfaces as a failed
     * {@link ApiResult}.
     *
     * @param request the fully-specified filing
     * @return the new case, or the reason it was refused
     */
    CompletableFuture<ApiResult<CaseView>> openCase(CaseOpenRequest request);

    /**
     * Looks a case up by its id.
     *
     * @param id the case id
     * @return the case, or empty when it does not exist
     */
    CompletableFuture<Optional<CaseView>> findCase(long id);

    /**
     * Looks a lawyer up; empty when the player has no lawyer record.
     *
     * @param playerId the lawyer
     * @return their record, or empty
     */
    CompletableFuture<Optional<LawyerView>> lawyer(UUID playerId);

    /**
     * Whether the player is currently serving a sentence.
     *
     * @param playerId the player to check
     * @return true when jailed
     */
    CompletableFuture<Boolean> isJailed(UUID playerId);

    /**
     * The player's current jail sentence, if any.
     *
     * @param playerId the player to look up
     * @return the active sentence, or empty when not jailed
     */
    CompletableFuture<Optional<SentenceView>> activeSentence(UUID playerId);
}
