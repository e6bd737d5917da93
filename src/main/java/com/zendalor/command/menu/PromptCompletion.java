package com.zendalor.command.menu;

import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Placeholders;
import com.zendalor.i18n.Recipient;

import java.util.Objects;

/**
 * Acts on a {@link PendingPrompts.Outcome}: runs the continuation of a filled prompt, or tells the player why nothing happened.
 *
 * <p>{@link PendingPrompts.Outcome.NotWaiting} is said nothing — that line was never a prompt answer.
 */
public final class PromptCompletion {
  private final Messenger messenger;

  /**
   * Build a completion that reports through {@code messenger}.
   */
  public PromptCompletion(Messenger messenger) {
    this.messenger = Objects.requireNonNull(messenger, "messenger");
  }

  /**
   * Act on {@code outcome} for {@code to}.
   *
   * @param to the asker
   * @param outcome what {@link PendingPrompts#answer} decided
   */
  public void apply(Recipient to, PendingPrompts.Outcome outcome) {
    Objects.requireNonNull(to, "to");
    Objects.requireNonNull(outcome, "outcome");
    // Outcome is sealed, so this switch has no default and a new outcome fails to compile until it
    // is handled here.
    switch (outcome) {
      // The continuation runs on the caller's thread and only for Filled. Anything it throws
      // reaches the caller.
      case PendingPrompts.Outcome.Filled filled -> filled.prompt().onFilled().accept(filled.value());
      case PendingPrompts.Outcome.Cancelled ignored -> messenger.send(to, "menu.prompt.cancelled");
      case PendingPrompts.Outcome.Expired ignored -> messenger.send(to, "menu.prompt.expired");
      case PendingPrompts.Outcome.Rejected rejected -> refuse(to, rejected);
      case PendingPrompts.Outcome.NotWaiting ignored -> { /* nothing was waiting; the line is ordinary chat */ }
    }
  }

  private void refuse(Recipient to, PendingPrompts.Outcome.Rejected rejected) {
    switch (rejected.reason()) {
      case EMPTY -> messenger.send(to, "menu.prompt.rejected-empty");
      case NOT_A_WORD -> messenger.send(to, "menu.prompt.rejected-word");
      // The message quotes the prompt's own bound, so a limit of 16 reads as max 16.
      case TOO_LONG -> messenger.send(to, "menu.prompt.rejected-long", Placeholders.of("max", rejected.prompt().maxLength()));
    }
  }
}
