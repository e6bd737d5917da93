package com.zendalor.gui;

import com.zendalor.domain.model.JudgeStatus;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The roll of judges, each with their status, shown page by page.
 *
 * @param judges the roll, never {@code null}
 * @param pageSize entries shown per page, never less than one
 */
public record JudgeRollViewModel(List<JudgeRow> judges, int pageSize) {

  /** The inventory size this screen draws into. */
  public static final int SIZE = 54;

  /** The page size used by {@link #of}. */
  public static final int DEFAULT_PAGE_SIZE = 45;

  /** Where the notice for an empty roll sits. */
  private static final int EMPTY_SLOT = 22;

  /**
   * One judge as the roll shows them.
   *
   * @param playerId the judge's player id, never {@code null}
   * @param name the judge's name, never {@code null}
   * @param status the judge's status, never {@code null}
   */
  public record JudgeRow(UUID playerId, String name, JudgeStatus status) {
    public JudgeRow {
      Objects.requireNonNull(playerId, "playerId");
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(status, "status");
    }
  }

  public JudgeRollViewModel {
    Objects.requireNonNull(judges, "judges");
    // A page size below one would make pages that hold nothing, so it is rejected here rather than
    // at paging time.
    if (pageSize < 1) {
      throw new IllegalArgumentException(
          "a page must hold at least one judge, was " + pageSize);
    }
    // Makes an unmodifiable copy; List.copyOf also rejects a null row.
    judges = List.copyOf(judges);
  }

  /**
   * A roll at the default page size.
   *
   * @param judges the roll, never {@code null}
   * @return the view-model, never {@code null}
   */
  public static JudgeRollViewModel of(List<JudgeRow> judges) {
    return new JudgeRollViewModel(judges, DEFAULT_PAGE_SIZE);
  }

  /** @return the inventory size this screen draws into: always 54 */
  public int size() {
    return SIZE;
  }

  /** @return the screen title */
  public GuiText title() {
    return GuiText.of("gui.title.judge-roll");
  }

  /** @return the page size this screen scrolls by */
  public int pageSizeOnScreen() {
    return pageSize;
  }

  /** @return how many judges the roll holds */
  public int totalItems() {
    return judges.size();
  }

  /**
   * The roll page for {@code page}, plus the page controls.
   *
   * @param page the zero-based page requested
   * @return the entries for {@code page}, never {@code null}
   */
  public List<GuiEntry> entries(int page) {
    List<GuiEntry> entries = new ArrayList<>();
    List<JudgeRow> visible = Pagination.page(judges, page, pageSize);
    // An empty roll, or a page past the end, shows a single notice at slot 22. That is the centre
    // of the first five rows of the 54-slot grid (row 2, column 4).
    if (visible.isEmpty()) {
      entries.add(GuiEntry.of(EMPTY_SLOT, GuiMaterials.EMPTY, GuiText.of("judge.roll.empty")));
    }
    for (int index = 0; index < visible.size(); index++) {
      // A judge's slot is its index on the page, so slots 0 to pageSize-1 hold judges; at() relies
      // on the same mapping.
      entries.add(itemFor(index, visible.get(index)));
    }
    // Controls are added whatever the page holds, including a page that shows only the empty
    // notice.
    entries.addAll(PageControls.forPage(size(), page, judges.size(), pageSize));
    return List.copyOf(entries);
  }

  /**
   * The judge in {@code slot} while {@code page} is shown — an empty optional when the slot is a
   * control or carries nothing.
   *
   * @param slot the clicked slot
   * @param page the page it is shown on
   * @return the judge on screen there, or empty for a control or an empty slot
   */
  public Optional<JudgeRow> at(int slot, int page) {
    // Slots at or beyond pageSize hold controls or nothing. For example, with 45 per page, slot 45
    // and up return empty.
    if (slot < 0 || slot >= pageSize) {
      return Optional.empty();
    }
    List<JudgeRow> visible = Pagination.page(judges, page, pageSize);
    // A short last page leaves trailing slots empty. With 50 judges at 45 per page, page 1 holds
    // five judges, so slots 5 to 44 return empty.
    return slot < visible.size() ? Optional.of(visible.get(slot)) : Optional.empty();
  }

  private static GuiEntry itemFor(int slot, JudgeRow row) {
    // The name is passed literally, while the status goes in as a nested key so it is rendered in
    // the viewer's locale.
    return GuiEntry.of(
        slot,
        GuiMaterials.JUDGE,
        GuiText.of("gui.item.judge", Placeholders.none())
            .with("judge", row.name())
            .withNested("status", GuiLabels.nameOf(row.status())));
  }
}
