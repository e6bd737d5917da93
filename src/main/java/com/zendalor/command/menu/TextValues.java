package com.zendalor.command.menu;

import com.zendalor.domain.rules.Result;
import com.zendalor.gui.TextShape;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Cleans what a player typed and decides whether it may be acted on.
 *
 * <p>A {@link TextShape#WORD} answer must be a single token of letters, digits and {@code _ . + -}, so a typed sentence cannot be
 * passed on where a name is expected.
 */
public final class TextValues {

  /** The token rule: letters, digits and {@code _ . + -}. */
  private static final Pattern WORD = Pattern.compile("[0-9A-Za-z_.+\\-]+");

  /** Control characters, replaced by spaces. */
  private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");

  /** Runs of whitespace, collapsed to a single space. */
  private static final Pattern RUNS = Pattern.compile("\\s{2,}");

  private TextValues() {}

  /**
   * Clean {@code typed} and decide whether it may be acted on.
   *
   * <p>Control characters become spaces, whitespace runs collapse and the ends are trimmed before the value is checked.
   *
   * @param shape the shape the answer must have
   * @param typed what they sent in chat, untouched
   * @param maxLength the inclusive bound on an acceptable answer
   * @return the cleaned value, or why it was refused
   */
  @SuppressWarnings("nullness")
  public static Result<String, TextRejection> sanitise(TextShape shape, String typed, int maxLength) {
    Objects.requireNonNull(shape, "shape");
    Objects.requireNonNull(typed, "typed");
    var cleaned = RUNS.matcher(CONTROL.matcher(typed).replaceAll(" ")).replaceAll(" ").trim();
    if (cleaned.isEmpty()) {
      return Result.err(TextRejection.EMPTY);
    }
    // The bound is inclusive and counted in UTF-16 chars after cleaning. A maxLength of zero or
    // below refuses every non-empty answer as TOO_LONG.
    if (cleaned.length() > maxLength) {
      return Result.err(TextRejection.TOO_LONG);
    }
    // The checks run in order: empty, then length, then shape. An overlong sentence is therefore
    // reported as TOO_LONG, not NOT_A_WORD.
    if (shape == TextShape.WORD && !WORD.matcher(cleaned).matches()) {
      return Result.err(TextRejection.NOT_A_WORD);
    }
    return Result.ok(cleaned);
  }

  /**
   * Whether {@code token} matches the token rule in full.
   *
   * @param token the value to test
   * @return whether it is one word
   */
  @SuppressWarnings("nullness")
  public static boolean isWord(String token) {
    Objects.requireNonNull(token, "token");
    // This requires a full match, so the empty string is never a word.
    return WORD.matcher(token).matches();
  }
}
