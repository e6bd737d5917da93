package com.zendalor.gui;

/** The two shapes a typed text reply can take. */
public enum TextShape {
  /** A single word. */
  WORD,
  /** A whole line. */
  LINE
}
