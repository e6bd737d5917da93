package com.zendalor.gui;

import com.zendalor.domain.model.Escrow;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.MoneyFormat;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A paged list of escrows awaiting review.
 *
 * @param rows what is awaiting review.
 * @param pageSize how many fit above the controls.
 * @param money formatting for amounts drawn in the menu.
 */
public record EscrowReviewViewModel(List<EscrowRow> rows, int pageSize, MoneyFormat money) {

  public static final int SIZE = 54;
  /**
   * 45 is five rows of nine, leaving the last of the six rows free.
   */
  public static final int DEFAULT_PAGE_SIZE = 45;

  /** Drawn on its own when there is nothing to review. */
  public static final int EMPTY_SLOT = 22;

  /**
   * What one row needs: the escrow itself, and who put the money up.
   *
   * @param escrow the held stake.
   * @param payerName who placed it.
   */
  public record EscrowRow(Escrow escrow, String payerName) {
    public EscrowRow {
      Objects.requireNonNull(escrow, "escrow");
      Objects.requireNonNull(payerName, "payerName");
    }
  }

  public EscrowReviewViewModel {
    Objects.requireNonNull(rows, "rows");

    // A page size below one is rejected. No upper bound is checked here.
    if (pageSize < 1) {
      throw new IllegalArgumentException("a page must hold at least one entry, was " + pageSize);
    }

    // The rows are a copy, so later changes to the caller's list do not shift what a slot maps to.
    rows = List.copyOf(rows);
  }

  public static EscrowReviewViewModel of(List<EscrowRow> rows, MoneyFormat money) {
    return new EscrowReviewViewModel(rows, DEFAULT_PAGE_SIZE, money);
  }

  public int size() {
    return SIZE;
  }

  public int totalItems() {
    return rows.size();
  }

  public GuiText title() {
    return GuiText.of("gui.title.escrow-review");
  }

  /** The visible entries for one page, with the navigation controls appended. */
  public List<GuiEntry> entries(int page) {
    var entries = new ArrayList<GuiEntry>();

    var visible = Pagination.page(rows, page, pageSize);

    // This is drawn when the requested page holds no rows, in place of any entries.
    if (visible.isEmpty()) {
      entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("escrow.review.empty")));
    }

    // A row's index within its page is its slot, so rows fill from slot 0.
    for (int index = 0; index < visible.size(); index++) {
      entries.add(itemFor(index, visible.get(index)));
    }

    entries.addAll(PageControls.forPage(SIZE, page, rows.size(), pageSize));

    return List.copyOf(entries);
  }

  /** The escrow under a slot on the given page. */
  public Optional<EscrowRow> at(int slot, int page) {
    // Slots outside 0 to pageSize - 1 never map to a row. With the default size that is slots 0 to
    // 44.
    if (slot < 0 || slot >= pageSize) {
      return Optional.empty();
    }

    var visible = Pagination.page(rows, page, pageSize);

    // On a short last page, a slot past the final row maps to nothing.
    return slot < visible.size() ? Optional.of(visible.get(slot)) : Optional.empty();
  }

  private GuiEntry itemFor(int slot, EscrowRow row) {
    var escrow = row.escrow();

    var name = GuiText.of("escrow.review.entry", Placeholders.of("escrow", escrow.id())
        .with("amount", money.format(escrow.amount()))
        .with("payer", row.payerName()))
        .withNested("purpose", GuiLabels.nameOf(escrow.purpose()));

    var lore = List.of(
        GuiText.of("escrow.needs-review", Placeholders.of("escrow", escrow.id())),
        GuiText.of("case.view.state").withNested("state", GuiLabels.nameOf(escrow.state())),
        GuiText.of("case.view.reason", Placeholders.of("reason", escrow.correlationId().toString()))
    );

    return new GuiEntry(slot, "CHEST", name, lore);
  }
}
