package com.zendalor.command.menu;

/**
 * Why {@link TextValues#sanitise} refused what was typed.
 */
public enum TextRejection {
  /** Nothing was left after control characters and surrounding whitespace were removed. */
  EMPTY,
  /** The answer to a word-shaped question is not a single word. */
  NOT_A_WORD,
  /** Longer than the prompt's maximum length. */
  TOO_LONG
}
