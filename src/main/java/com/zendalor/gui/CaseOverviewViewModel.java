package com.zendalor.gui;

import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Money;
import com.zendalor.util.MoneyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A single case drawn once: who is suing whom, who is deciding it, what it is about
 * and the size of its record.
 *
 * @param courtCase the case being shown.
 * @param plaintiffName who opened the case, already a username.
 * @param defendantName who it is opened against, already a username.
 * @param judgeName the judge, when one sits.
 * @param prosecutionCounsel the lawyers on the prosecution's side.
 * @param defenseCounsel the lawyers on the defense's side.
 * @param evidenceCount how many exhibits are on the record.
 * @param objectionCount how many objections were raised.
 * @param money formatting for amounts drawn in the menu.
 */
public record CaseOverviewViewModel(
    CourtCase courtCase,
    String plaintiffName,
    String defendantName,
    Optional<String> judgeName,
    List<String> prosecutionCounsel,
    List<String> defenseCounsel,
    int evidenceCount,
    int objectionCount,
    MoneyFormat money
) {

  /** Three rows. */
  public static final int SIZE = 27;

  /**
   * Slots 10 to 16 are the middle row of the three-row window of nine slots each. Slot 22 is the
   * centre of the bottom row.
   */
  private static final int SUMMARY_SLOT = 10;
  private static final int PLAINTIFF_SLOT = 11;
  private static final int DEFENDANT_SLOT = 12;
  private static final int SUBJECT_SLOT = 13;
  private static final int JUDGE_SLOT = 14;
  private static final int PROSECUTION_COUNSEL_SLOT = 15;
  private static final int DEFENSE_COUNSEL_SLOT = 16;
  private static final int EVIDENCE_SLOT = 22;

  /** Bottom right. */
  private static final int CLOSE_SLOT = 26;

  /**
   * Every field but money must be non-null. An empty judge is passed as Optional.empty(), not
   * null.
   */
  public CaseOverviewViewModel {
    Objects.requireNonNull(courtCase, "courtCase");
    Objects.requireNonNull(plaintiffName, "plaintiffName");
    Objects.requireNonNull(defendantName, "defendantName");
    Objects.requireNonNull(judgeName, "judgeName");
    Objects.requireNonNull(prosecutionCounsel, "prosecutionCounsel");
    Objects.requireNonNull(defenseCounsel, "defenseCounsel");

    // Zero exhibits or objections is allowed. Only a negative count is rejected.
    if (evidenceCount < 0 || objectionCount < 0) {
      throw new IllegalArgumentException("a case cannot hold a negative number of filings");
    }

    // These are copies, so later changes to the caller's lists do not change what is drawn.
    // List.copyOf also throws on a null lawyer name.
    prosecutionCounsel = List.copyOf(prosecutionCounsel);
    defenseCounsel = List.copyOf(defenseCounsel);
  }

  /** Always {@value #SIZE}. */
  public int size() {
    return SIZE;
  }

  public GuiText title() {
    return GuiText.of("gui.title.case-file", Placeholders.of("case", courtCase.id().display()));
  }

  /** The item that opens the full exhibit index for this case. */
  public int evidenceSlot() {
    return EVIDENCE_SLOT;
  }

  public int closeSlot() {
    return CLOSE_SLOT;
  }

  /**
   * Every entry has its own fixed slot. Slot 22 is also what evidenceSlot() reports, so a click
   * there can open the exhibit index.
   */
  public List<GuiEntry> entries() {
    var entries = new ArrayList<GuiEntry>();

    entries.add(summary());
    entries.add(party(PLAINTIFF_SLOT, "case.view.plaintiff", plaintiffName));
    entries.add(party(DEFENDANT_SLOT, "case.view.defendant", defendantName));
    entries.add(subject());
    entries.add(bench());

    entries.add(counsel(PROSECUTION_COUNSEL_SLOT, CaseSide.PROSECUTION, prosecutionCounsel));
    entries.add(counsel(DEFENSE_COUNSEL_SLOT, CaseSide.DEFENSE, defenseCounsel));

    entries.add(filings());

    entries.add(GuiEntry.of(CLOSE_SLOT, "BARRIER", GuiText.of("gui.item.close")));

    return List.copyOf(entries);
  }

  private GuiEntry summary() {
    // The state appears both in the name and in the first lore block. It is nested, so its label
    // is translated rather than printed as a raw value.
    var name = GuiText.of("gui.item.case", Placeholders.of("case", courtCase.id().display())
        .with("plaintiff", plaintiffName)
        .with("defendant", defendantName))
        .withNested("state", GuiLabels.nameOf(courtCase.state()));

    var lore = List.of(
        GuiText.of("case.view.type").withNested("type", GuiLabels.nameOf(courtCase.type())),
        GuiText.of("case.view.state").withNested("state", GuiLabels.nameOf(courtCase.state())),
        GuiText.of("case.view.reason", Placeholders.of("reason", courtCase.reason()))
    );

    return new GuiEntry(SUMMARY_SLOT, "WRITTEN_BOOK", name, lore);
  }

  private static GuiEntry party(int slot, String key, String who) {
    return GuiEntry.of(slot, "PLAYER_HEAD", GuiText.of(key, Placeholders.of("player", who)));
  }

  private GuiEntry subject() {
    // A civil case shows the amount claimed. Every other type must carry a charge, and orElseThrow
    // fails with NoSuchElementException when it has none.
    if (courtCase.type() == CaseType.CIVIL) {
      return GuiEntry.of(SUBJECT_SLOT, "GOLD_INGOT",
          GuiText.of("case.view.claim", Placeholders.of("amount",
              money != null ? money.format(courtCase.claimAmount()) : Money.format(courtCase.claimAmount()))));
    }

    var charge = courtCase.charge().orElseThrow();

    return GuiEntry.of(SUBJECT_SLOT, "IRON_SWORD", GuiText.of("case.view.charge", Placeholders.of("charge", charge)));
  }

  private GuiEntry bench() {
    // Without a judge, the same key is filled with the "none" message key. It is nested so that it
    // is translated.
    var name = judgeName
        .map(judge -> GuiText.of("case.view.judge", Placeholders.of("judge", judge)))
        .orElseGet(() -> GuiText.of("case.view.judge").withNested("judge", "case.view.none"));

    return GuiEntry.of(JUDGE_SLOT, "GOLDEN_HELMET", name);
  }

  private GuiEntry counsel(int slot, CaseSide side, List<String> advocates) {
    var sideKey = GuiLabels.nameOf(side);

    // With no lawyers, the side reads "in person" if it acts for itself and "none" otherwise.
    if (advocates.isEmpty()) {
      var none = GuiText.of("case.view.counsel")
          .withNested("side", sideKey)
          .withNested("lawyer", courtCase.actsInPerson(side) ? "case.view.in-person" : "case.view.none");

      return GuiEntry.of(slot, "BOOK", none);
    }

    // The first lawyer names the item, and each further one adds a lore line in the same form.
    // With three lawyers that is the name plus two lines; with one, subList(1, 1) is empty and
    // there is no lore.
    var name = GuiText.of("case.view.counsel", Placeholders.of("lawyer", advocates.get(0)))
        .withNested("side", sideKey);

    var lore = advocates.subList(1, advocates.size()).stream()
        .map(extra -> GuiText.of("case.view.counsel", Placeholders.of("lawyer", extra)).withNested("side", sideKey))
        .toList();

    return new GuiEntry(slot, "BOOK", name, lore);
  }

  /**
   * The item sits on EVIDENCE_SLOT, so the count drawn and the slot that opens the index stay
   * together.
   */
  private GuiEntry filings() {
    var name = GuiText.of("evidence.list.header", Placeholders.of("case", courtCase.id().display())
        .with("count", evidenceCount));

    var lore = GuiText.of("case.view.footer", Placeholders.of("evidence", evidenceCount)
        .with("objections", objectionCount));

    return new GuiEntry(EVIDENCE_SLOT, "BOOKSHELF", name, List.of(lore));
  }
}
