/*
 * Immutable description of a case-listing chest: for each page, one written-book item per case in
 * slots 0 onward, a placeholder when the page is empty, and page controls. causeList and docket
 * differ only in their title key and in whether each row carries an action line in its lore. The
 * constructor copies the rows, and entries and at both slice that copy with the same pageSize, so
 * the k-th visible row is the one drawn in slot k and returned for a click on slot k.
 */
package com.zendalor.gui;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Qué se pinta en un listado de causas. Si hay {@code actionKey}, cada fila lleva además esa línea
 * de acción.
 */
public record CaseListViewModel(
        String titleKey, List<CaseListViewModel.CaseRow> cases, Optional<String> actionKey, int pageSize) {

    public static final int SIZE = 54;

    /** Slots de causa: 45, las cinco primeras hileras. */
    public static final int DEFAULT_PAGE_SIZE = 45;

    /**
     * Row 2, column 4 of the nine-wide chest (22 = 2 × 9 + 4); filled only when the page shows no
     * cases.
     */
    private static final int EMPTY_SLOT = 22;

    /** Una línea del listado. */
    public record CaseRow(CaseId id, String plaintiff, String defendant, CaseState state) {
        public CaseRow {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(plaintiff, "plaintiff");
            Objects.requireNonNull(defendant, "defendant");
            Objects.requireNonNull(state, "state");
        }
    }

    public CaseListViewModel {
        Objects.requireNonNull(titleKey, "titleKey");
        Objects.requireNonNull(cases, "cases");
        // actionKey must be an Optional, never null; an empty Optional means rows get no lore.
        Objects.requireNonNull(actionKey, "actionKey");
        if (pageSize < 1) {
            throw new IllegalArgumentException("a page must hold at least one case, was " + pageSize);
        }
        // List.copyOf also throws NullPointerException if any row is null.
        cases = List.copyOf(cases);
    }

    /** La cause list: las causas dadas, sin acción en las filas. */
    public static CaseListViewModel causeList(List<CaseRow> cases) {
        return new CaseListViewModel("gui.title.case-list", cases, Optional.empty(), DEFAULT_PAGE_SIZE);
    }

    /** El docket: las causas dadas, cada fila con la acción de tomar la causa. */
    public static CaseListViewModel docket(List<CaseRow> cases) {
        return new CaseListViewModel("gui.title.docket", cases, Optional.of("gui.item.take-case"), DEFAULT_PAGE_SIZE);
    }

    public int size() {
        return SIZE;
    }

    public GuiText title() {
        return GuiText.of(titleKey);
    }

    public int pageSizeOnScreen() {
        return pageSize;
    }

    public int totalItems() {
        return cases.size();
    }

    public List<GuiEntry> entries(int page) {
        List<GuiEntry> entries = new ArrayList<>();
        List<CaseRow> visible = Pagination.page(cases, page, pageSize);

        if (visible.isEmpty()) {
            entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("gui.empty")));
        }
        for (int index = 0; index < visible.size(); index++) {
            entries.add(itemFor(index, visible.get(index)));
        }

        entries.addAll(PageControls.forPage(SIZE, page, cases.size(), pageSize));
        return List.copyOf(entries);
    }

    /** La causa del slot pulsado, si en esa página hay una. */
    public Optional<CaseRow> at(int slot, int page) {
        // Slots outside 0 to pageSize − 1 never map to a case; with the default size, that is
        // every slot from 45 up, the bottom row.
        if (slot < 0 || slot >= pageSize) {
            return Optional.empty();
        }
        List<CaseRow> visible = Pagination.page(cases, page, pageSize);
        return slot < visible.size() ? Optional.of(visible.get(slot)) : Optional.empty();
    }

    private GuiEntry itemFor(int slot, CaseRow row) {
        GuiText name = GuiText.of("gui.item.case", Placeholders.of("case", row.id().display()))
                .with("plaintiff", row.plaintiff())
                .with("defendant", row.defendant())
                .withNested("state", GuiLabels.nameOf(row.state()));

        // With an action key, the row gets that single lore line; without one, GuiEntry.of builds
        // the item from slot, material and name only.
        return actionKey
                .map(key -> new GuiEntry(slot, "WRITTEN_BOOK", name, List.of(GuiText.of(key))))
                .orElseGet(() -> GuiEntry.of(slot, "WRITTEN_BOOK", name));
    }
}
