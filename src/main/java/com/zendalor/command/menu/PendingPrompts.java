package com.zendalor.command.menu;

import com.zendalor.gui.TextShape;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The in-memory store of pending text prompts: questions asked of a player in chat, held until the player answers or the
 * question lapses.
 *
 * <p>The store holds at most one question per player; asking again replaces the earlier question. {@link #answer} takes the
 * player's reply, removes their question and reports what the reply was as an {@link Outcome}. A reply is checked against the
 * question's {@link TextShape} and length bound by {@link TextValues#sanitise} before it counts as an answer.
 *
 * <p>Answers are matched to the asker only: {@link #answer} looks up the question held for the given player.
 *
 * <p>Every expiry is judged against the injected {@link Clock}. {@link #sweep()} removes lapsed questions and returns them so
 * the caller can tell the askers.
 */
public final class PendingPrompts {

  /** The word that, typed alone, cancels the pending question. */
  private static final String CANCEL = "cancel";

  /** An alternative spelling that also cancels the pending question. */
  private static final String CANCEL_SIGIL = "#cancel";

  /**
   * Keyed by player, so one question per player: a second ask overwrites the first, and its
   * continuation is then never run or reported by sweep.
   */
  private final Map<UUID, Prompt> waiting = new ConcurrentHashMap<>();
  private final Clock clock;
  private final Duration timeout;

  /**
   * Build a store that lapses questions after {@code timeout}.
   *
   * @param clock the time source expiry is judged against
   * @param timeout how long a question is held
   * @throws IllegalArgumentException when {@code timeout} is not strictly positive
   */
  @SuppressWarnings("nullness")
  public PendingPrompts(Clock clock, Duration timeout) {
    this.clock = Objects.requireNonNull(clock, "clock");
    this.timeout = Objects.requireNonNull(timeout, "timeout");
    // Zero is refused along with negatives, so every deadline lies strictly after the instant it
    // was set.
    if (timeout.isNegative() || timeout.isZero()) {
      throw new IllegalArgumentException("a prompt that has already expired is not a question");
    }
  }

  /**
   * The question held for one player.
   *
   * @param labelKey the message key of the question
   * @param shape how the answer is validated before anyone acts on it
   * @param maxLength the inclusive bound on an acceptable answer
   * @param expiresAt the instant the question lapses
   * @param onFilled the continuation, handed the sanitised answer
   */
  public record Prompt(String labelKey, TextShape shape, int maxLength, Instant expiresAt, Consumer<String> onFilled) {

    @SuppressWarnings("nullness")
    public Prompt {
      Objects.requireNonNull(labelKey, "labelKey");
      Objects.requireNonNull(shape, "shape");
      Objects.requireNonNull(expiresAt, "expiresAt");
      Objects.requireNonNull(onFilled, "onFilled");
    }
  }

  /** What {@link #answer} found. */
  public sealed interface Outcome
      permits Outcome.Filled, Outcome.Cancelled, Outcome.Rejected, Outcome.Expired, Outcome.NotWaiting {

    /**
     * The asker answered and the answer passed validation.
     *
     * @param prompt the question
     * @param value the sanitised answer
     */
    record Filled(Prompt prompt, String value) implements Outcome {}

    /**
     * The asker cancelled the question.
     *
     * @param prompt the question that was abandoned
     */
    record Cancelled(Prompt prompt) implements Outcome {}

    /**
     * The asker answered, but the answer failed validation. The question has been removed.
     *
     * @param prompt the question
     * @param reason which of the shape rules stopped this
     */
    record Rejected(Prompt prompt, TextRejection reason) implements Outcome {}

    /**
     * The question had already lapsed. It is removed and no longer answerable.
     *
     * @param prompt the question that lapsed
     */
    record Expired(Prompt prompt) implements Outcome {}

    /** There was no question held for this player. */
    record NotWaiting() implements Outcome {}
  }

  /**
   * A question that {@link #sweep lapsed}.
   *
   * @param player the asker
   * @param prompt the question that expired
   */
  public record Lapsed(UUID player, Prompt prompt) {}

  /**
   * Hold a question for {@code player}, replacing any question already held.
   *
   * @param player the asker
   * @param labelKey the message key of the question
   * @param shape how the answer is validated
   * @param maxLength the inclusive bound on an acceptable answer
   * @param onFilled the continuation, handed the sanitised answer
   */
  public void ask(UUID player, String labelKey, TextShape shape, int maxLength, Consumer<String> onFilled) {
    Objects.requireNonNull(player, "player");
    // The deadline is fixed at ask time from the injected clock. Asking again restarts it, because
    // the whole prompt is replaced.
    waiting.put(player, new Prompt(labelKey, shape, maxLength, clock.instant().plus(timeout), onFilled));
  }

  /**
   * Does {@code player} have a question held?
   */
  public boolean isWaiting(UUID player) {
    Objects.requireNonNull(player, "player");
    return waiting.containsKey(player);
  }

  /**
   * Take {@code player}'s typed reply and decide what it is.
   *
   * <p>The question is removed before anything else is decided, so every outcome but {@link Outcome.NotWaiting} ends it. A reply
   * of {@code cancel} or {@code #cancel}, in any case, cancels the question; anything else is sanitised against the question's
   * shape and length bound.
   *
   * @param player the asker
   * @param typed whatever they said in chat
   * @return what the reply was
   */
  public Outcome answer(UUID player, String typed) {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(typed, "typed");
    // Removing first means ConcurrentHashMap hands a prompt to exactly one caller, so two racing
    // replies cannot both fill it. It also means every outcome below has already ended the
    // question.
    Prompt prompt = waiting.remove(player);
    if (prompt == null) {
      return new Outcome.NotWaiting();
    }
    // Strictly after: a reply at exactly expiresAt still counts, matching sweep. An expired prompt
    // is gone once this returns, so a later sweep will not report it again.
    if (clock.instant().isAfter(prompt.expiresAt())) {
      return new Outcome.Expired(prompt);
    }
    // The trimmed form only serves the cancel check; " Cancel " cancels. A question can therefore
    // never be filled with the bare word cancel or #cancel.
    var trimmed = typed.trim();
    var plain = CANCEL.equalsIgnoreCase(trimmed);
    var asked = CANCEL_SIGIL.equalsIgnoreCase(trimmed);
    if (plain || asked) {
      return new Outcome.Cancelled(prompt);
    }
    // The raw text is passed on, because sanitise does its own control-character and whitespace
    // cleanup.
    var cleaned = TextValues.sanitise(prompt.shape(), typed, prompt.maxLength());
    return cleaned.fold(value -> new Outcome.Filled(prompt, value),
        reason -> new Outcome.Rejected(prompt, reason));
  }

  /** Drop {@code player}'s question without answering it. */
  public void forget(UUID player) {
    Objects.requireNonNull(player, "player");
    waiting.remove(player);
  }

  /**
   * Lapse every question past its deadline, returning what lapsed.
   */
  public List<Lapsed> sweep() {
    var now = clock.instant();
    List<Lapsed> lapsed = new ArrayList<>();
    var it = waiting.entrySet().iterator();
    while (it.hasNext()) {
      var entry = it.next();
      // The same strict isAfter rule as answer, so both agree on the boundary instant. Removing
      // only while the key still maps to this prompt leaves a question asked meanwhile in place.
      if (now.isAfter(entry.getValue().expiresAt())
          && waiting.remove(entry.getKey(), entry.getValue())) {
        lapsed.add(new Lapsed(entry.getKey(), entry.getValue()));
      }
    }
    // Callers get an unmodifiable list, empty when nothing lapsed.
    return List.copyOf(lapsed);
  }

  /** Drop every question. */
  public void clear() {
    waiting.clear();
  }

  /**
   * How many questions are held.
   */
  public int size() {
    return waiting.size();
  }

  /**
   * The word that cancels whatever is being asked, lower-cased.
   */
  public static String cancelWord() {
    return CANCEL.toLowerCase(Locale.ROOT);
  }
}
