package com.zendalor.gui;

import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons that turn a page, along the foot of any inventory that has one.
 *
 * <p>The buttons sit on the same three slots of the last row whatever the
 * inventory's size. The indicator in the middle is inert.
 */
public final class PageControls {

    /** How many slots one inventory row holds. */
    public static final int ROW = 9;

    private PageControls() {
    }

    /** Where the prior-page button lives, whatever the inventory's size. */
    public static int previousSlot(int inventorySize) {
        // For a 54-slot inventory this is 45, the first cell of the last row.
        return inventorySize - ROW;
    }

    /** Where the page indicator lives, whatever the inventory's size. */
    public static int indicatorSlot(int inventorySize) {
        // For 54 this is 49, the middle of the last row, five cells from the end.
        return inventorySize - 5;
    }

    /** Where the next-page button lives, whatever the inventory's size. */
    public static int nextSlot(int inventorySize) {
        // For 54 this is 53, the last cell.
        return inventorySize - 1;
    }

    /**
     * The controls one page needs: the indicator always, and a button for each
     * direction that has somewhere to go.
     *
     * @param inventorySize the inventory being filled
     * @param page          the page shown, one-based
     * @param totalItems    how many items the source holds
     * @param pageSize      how many items one page holds
     * @return the controls to place
     */
    public static List<GuiEntry> forPage(int inventorySize, int page, int totalItems, int pageSize) {
        // There are at most three controls: previous, indicator and next.
        List<GuiEntry> entries = new ArrayList<>(3);

        // Pagination decides the edge, so on the first page no previous arrow is drawn and its
        // slot stays free.
        if (Pagination.hasPrevious(page, totalItems, pageSize)) {
            entries.add(GuiEntry.of(previousSlot(inventorySize), "ARROW", GuiText.of("gui.item.previous-page")));
        }

        int pages = Pagination.pageCount(totalItems, pageSize);
        // The indicator is always drawn, even on a single page. It shows the one-based page
        // against the total from pageCount.
        entries.add(GuiEntry.of(indicatorSlot(inventorySize), "ARROW",
                GuiText.of("gui.page-indicator", Placeholders.of("page", page).with("pages", pages))));

        if (Pagination.hasNext(page, totalItems, pageSize)) {
            entries.add(GuiEntry.of(nextSlot(inventorySize), "ARROW", GuiText.of("gui.item.next-page")));
        }

        return List.copyOf(entries);
    }
}
