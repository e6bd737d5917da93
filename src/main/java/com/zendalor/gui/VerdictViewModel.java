/*
 * Describes the verdict panel as plain data: a 27-slot grid with an assessment tile built from a
 * VerdictSuggestion, three verdict buttons and a close tile. The one slot-to-Verdict map from
 * buttons drives both drawing in entries and click lookup in verdictAt, so the two stay in step.
 * The assessment's lore pairs a leaning line with a confidence percentage. The leaning line names
 * the favoured side with both scores, or says the suggestion is inconclusive.
 */
package com.zendalor.gui;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Verdict;
import com.zendalor.domain.model.VerdictSuggestion;
import com.zendalor.i18n.Placeholders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** The verdict panel: the suggested assessment on top and the three verdict buttons beneath it. */
public record VerdictViewModel(CaseId caseId, VerdictSuggestion suggestion) {

  public static final int SIZE = 27;

  private static final int ASSESSMENT_SLOT = 4;
  private static final int GUILTY_SLOT = 11;
  private static final int MISTRIAL_SLOT = 13;
  private static final int INNOCENT_SLOT = 15;
  private static final int CLOSE_SLOT = 26;

  public VerdictViewModel {
    Objects.requireNonNull(caseId, "caseId");
    Objects.requireNonNull(suggestion, "suggestion");
  }

  public int size() {
    return SIZE;
  }

  public GuiText title() {
    return GuiText.of("gui.title.verdict", Placeholders.of("case", caseId.display()));
  }

  public int closeSlot() {
    return CLOSE_SLOT;
  }

  public Map<Integer, Verdict> buttons() {
    Map<Integer, Verdict> buttons = new LinkedHashMap<>();
    buttons.put(GUILTY_SLOT, Verdict.GUILTY);
    buttons.put(MISTRIAL_SLOT, Verdict.MISTRIAL);
    buttons.put(INNOCENT_SLOT, Verdict.INNOCENT);
    // Map.copyOf returns an unmodifiable map with unspecified iteration order, so the buttons are
    // added to entries in no set order; each entry carries its own slot, so the layout is the same
    // either way.
    return Map.copyOf(buttons);
  }

  public Optional<Verdict> verdictAt(int slot) {
    // Any slot other than 11, 13 or 15, such as 4 or 26, gives an empty result.
    return Optional.ofNullable(buttons().get(slot));
  }

  public List<GuiEntry> entries() {
    List<GuiEntry> entries = new ArrayList<>();
    entries.add(assessment());
    buttons()
        .forEach(
            (slot, verdict) ->
                entries.add(
                    GuiEntry.of(
                        slot,
                        GuiLabels.materialFor(verdict),
                        GuiText.of(GuiLabels.buttonFor(verdict)))));
    entries.add(GuiEntry.of(CLOSE_SLOT, "BARRIER", GuiText.of("gui.item.close")));
    return List.copyOf(entries);
  }

  /** The suggestion for this case: which side it favours and how confident it is. */
  private GuiEntry assessment() {
    GuiText name = GuiText.of("verdict.suggestion.header", Placeholders.of("case", caseId.display()));
    List<GuiText> lore = List.of(leaning(), confidence());
    return new GuiEntry(ASSESSMENT_SLOT, "ENCHANTED_BOOK", name, lore);
  }

  private GuiText leaning() {
    Optional<Verdict> favoured = suggestion.asVerdict();
    // With no favoured side the scores are left out entirely.
    if (favoured.isEmpty()) {
      return GuiText.of("verdict.suggestion.inconclusive");
    }
    return GuiText.of(
            "verdict.suggestion.favours",
            Placeholders.of("prosecution", round(suggestion.prosecutionScore()))
                .with("defense", round(suggestion.defenseScore())))
        .withNested("side", GuiLabels.forVerdict(favoured.get()));
  }

  private GuiText confidence() {
    return GuiText.of(
        "verdict.suggestion.confidence",
        Placeholders.of("confidence", Math.round(suggestion.confidence() * 100) + "%"));
  }

  /** A score rounded to one decimal place. */
  private static String round(double score) {
    // Scales by ten, rounds half up to a long, then divides by 10.0: 3.46 becomes 34.6, then 35,
    // then "3.5". A whole score such as 2 still prints as "2.0".
    return String.valueOf(Math.round(score * 10) / 10.0);
  }
}
