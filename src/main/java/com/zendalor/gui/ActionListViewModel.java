/*
 * Immutable description of the action-list chest: which item goes in which slot for a given page,
 * and which slot maps back to which action. The constructor copies the action list, so later
 * changes to the caller's list don't reach the screen, and every page computation slices that copy
 * with Pagination.page using pageSize. Both entries and actionAt put the k-th visible action in
 * slot k, so they agree only while both are given the same page number.
 */
package com.zendalor.gui;

import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Qué se pinta en la lista de acciones. */
public record ActionListViewModel(String titleKey, List<ActionListViewModel.Action> actions, int pageSize) {

    /**
     * Six rows of nine slots; also passed to PageControls so the page buttons are laid out for
     * this chest size.
     */
    public static final int SIZE = 54;

    /** Slots de acción: 45, las cinco primeras hileras. */
    public static final int DEFAULT_PAGE_SIZE = 45;

    /**
     * Slot 22 is row 2, column 4 (22 = 2 × 9 + 4), the middle of the chest, and it is used only
     * for the placeholder when a page has no actions.
     */
    private static final int EMPTY_SLOT = 22;
    private static final int BACK_SLOT = 46;

    public ActionListViewModel {
        Objects.requireNonNull(titleKey, "titleKey");
        Objects.requireNonNull(actions, "actions");
        if (pageSize < 1) {
            throw new IllegalArgumentException("a page must hold at least one action, was " + pageSize);
        }
        // List.copyOf also throws NullPointerException on a null element, so a list containing a
        // null action is rejected here.
        actions = List.copyOf(actions);
    }

    public static ActionListViewModel of(String titleKey, List<Action> actions) {
        return new ActionListViewModel(titleKey, actions, DEFAULT_PAGE_SIZE);
    }

    /**
     * Una acción tal como se muestra: etiqueta, descripción, material del ítem y cuántas preguntas
     * hace.
     */
    public record Action(String labelKey, String descriptionKey, String material, int questions) {
        public Action {
            Objects.requireNonNull(labelKey, "labelKey");
            Objects.requireNonNull(descriptionKey, "descriptionKey");
            Objects.requireNonNull(material, "material");
            if (questions < 0) {
                throw new IllegalArgumentException("an action cannot ask " + questions + " questions");
            }
        }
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
        return actions.size();
    }

    public List<GuiEntry> entries(int page) {
        List<GuiEntry> entries = new ArrayList<>();
        List<Action> visible = Pagination.page(actions, page, pageSize);

        if (visible.isEmpty()) {
            entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("gui.empty")));
        }
        for (int index = 0; index < visible.size(); index++) {
            entries.add(itemFor(index, visible.get(index)));
        }

        // The back arrow and the page controls are added on every page, including an empty one.
        entries.add(GuiEntry.of(BACK_SLOT, "ARROW", GuiText.of("gui.item.back")));
        entries.addAll(PageControls.forPage(SIZE, page, actions.size(), pageSize));
        return List.copyOf(entries);
    }

    /** Índice de la acción del slot pulsado; vacío si en esa página el slot no tiene acción. */
    public Optional<Integer> actionAt(int slot, int page) {
        if (slot < 0 || slot >= pageSize) {
            return Optional.empty();
        }

        // El slot se comprueba contra lo visible en esa página, no sólo contra el total.
        int onPage = Pagination.page(actions, page, pageSize).size();
        // Page numbers are taken as starting at 1: page 2 with pageSize 45 and slot 3 gives index
        // 48.
        int index = (page - 1) * pageSize + slot;
        return slot < onPage && index < actions.size() ? Optional.of(index) : Optional.empty();
    }

    public boolean isBack(int slot) {
        return slot == BACK_SLOT;
    }

    private GuiEntry itemFor(int slot, Action action) {
        List<GuiText> lore = List.of(
                GuiText.of(action.descriptionKey()),
                action.questions() == 0
                        ? GuiText.of("gui.action.no-arguments")
                        : GuiText.of("gui.action.arguments", Placeholders.of("count", action.questions())));
        return new GuiEntry(slot, action.material(), GuiText.of(action.labelKey()), lore);
    }
}
