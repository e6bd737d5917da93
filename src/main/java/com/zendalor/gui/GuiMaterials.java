package com.zendalor.gui;

/**
 * The material names each canvas paints with, named by the glyph they produce rather than the
 * block they are.
 *
 * <p>These are plain strings resolved through {@code Material.matchMaterial}, kept in one class
 * rather than scattered through the screens.
 */
public final class GuiMaterials {

  /**
   * Not instantiable. A name Material.matchMaterial cannot resolve is drawn as
   * ItemBuilder.FALLBACK instead of throwing, so a misspelling here shows up only on screen. PAGE
   * and BACK share ARROW and are told apart only by slot and label.
   */
  private GuiMaterials() {}

  // Subjects — the things a screen is about.
  /** A case. */
  public static final String CASE = "WRITTEN_BOOK";

  /** A piece of evidence. */
  public static final String EVIDENCE = "PAPER";

  /** A person. */
  public static final String PLAYER = "PLAYER_HEAD";

  /** A judge. */
  public static final String JUDGE = "GOLDEN_HELMET";

  /** A charge. */
  public static final String CHARGE = "IRON_SWORD";

  /** A sum of money. */
  public static final String MONEY = "GOLD_INGOT";

  /** Counsel. */
  public static final String COUNSEL = "BOOK";

  /** A stack of evidence. */
  public static final String EVIDENCE_STACK = "BOOKSHELF";

  // Status.
  /** An affirmative state. */
  public static final String YES = "LIME_DYE";

  /** A refused or negative state. */
  public static final String NO = "RED_DYE";

  /** A pending state. */
  public static final String PENDING = "YELLOW_DYE";

  // Verdicts.
  public static final String GUILTY = "REDSTONE_BLOCK";
  /**
   * GUILTY, INNOCENT and MISTRIAL back the verdict buttons through GuiLabels.materialFor(Verdict).
   */
  public static final String INNOCENT = "EMERALD_BLOCK";
  /**
   * MISTRIAL is a dye, unlike the two block verdicts, and differs from EMPTY's gray glass pane.
   */
  public static final String MISTRIAL = "GRAY_DYE";

  // Structural.
  /** An assessment. */
  public static final String ASSESSMENT = "ENCHANTED_BOOK";

  /** A page control (previous/next). */
  public static final String PAGE = "ARROW";

  /** Closes the canvas. */
  public static final String CLOSE = "BARRIER";

  /** Marks an empty slot. */
  public static final String EMPTY = "GRAY_STAINED_GLASS_PANE";

  /** An escrow. */
  public static final String ESCROW = "CHEST";

  /** A state. */
  public static final String STATE = "CLOCK";

  /** A command. */
  public static final String COMMAND = "OAK_SIGN";

  /** A courtroom. */
  public static final String COURTROOM = "LECTERN";

  /** A seat. */
  public static final String SEAT = "OAK_STAIRS";

  /** A hearing. */
  public static final String HEARING = "BELL";

  /** A jail cell. */
  public static final String CELL = "IRON_BARS";

  /** Work. */
  public static final String WORK = "IRON_PICKAXE";

  /** A teleport. */
  public static final String TELEPORT = "ENDER_PEARL";

  /** A reload. */
  public static final String RELOAD = "COMPARATOR";

  /** The glyph that opens a text-entry prompt. */
  public static final String TEXT_PROMPT = "WRITABLE_BOOK";

  /** A return to the previous view. */
  public static final String BACK = "ARROW";
}
