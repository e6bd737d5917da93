package com.zendalor.gui;

import java.util.List;
import java.util.Objects;

/**
 * A standard two-button confirmation: the prompt, a way forward and a way out.
 *
 * <p>The subject being confirmed is drawn by the caller.
 *
 * @param prompt what is being asked.
 * @param promptMaterial what to draw it with.
 */
public record ConfirmViewModel(GuiText prompt, String promptMaterial) {

  /** Three rows. */
  public static final int SIZE = 27;

  /**
   * In the middle row, confirm and cancel sit two slots either side of the prompt in the centre
   * slot 13.
   */
  private static final int CONFIRM_SLOT = 11;
  private static final int PROMPT_SLOT = 13;
  private static final int CANCEL_SLOT = 15;

  public ConfirmViewModel {
    Objects.requireNonNull(prompt, "prompt");
    Objects.requireNonNull(promptMaterial, "promptMaterial");
  }

  /**
   * The prompt defaults to paper.
   */
  public static ConfirmViewModel of(GuiText prompt) {
    return new ConfirmViewModel(prompt, "PAPER");
  }

  public int size() {
    return SIZE;
  }

  public int confirmSlot() {
    return CONFIRM_SLOT;
  }

  public int cancelSlot() {
    return CANCEL_SLOT;
  }

  /**
   * The title is the same for every confirmation; only the prompt tells what is being confirmed.
   */
  public GuiText title() {
    return GuiText.of("gui.title.confirm");
  }

  public List<GuiEntry> entries() {
    return List.of(
        GuiEntry.of(CONFIRM_SLOT, "LIME_DYE", GuiText.of("gui.item.confirm")),
        GuiEntry.of(PROMPT_SLOT, promptMaterial, prompt),
        GuiEntry.of(CANCEL_SLOT, "RED_DYE", GuiText.of("gui.item.cancel"))
    );
  }
}
