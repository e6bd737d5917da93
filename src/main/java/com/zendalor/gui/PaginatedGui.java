package com.zendalor.gui;

import com.zendalor.util.Pagination;

import java.util.Locale;

/**
 * An inventory that shows a window onto a list too long to fit, and remembers
 * which window.
 *
 * <p>The subclass owns the source, the page size and however it chooses to
 * render one window. This class owns the paging: a next press on the last page
 * and a previous press on the first page do nothing. {@link Pagination} decides
 * those edges.
 */
public abstract class PaginatedGui extends BccGui {

    /**
     * Pages are one-based; a new inventory opens on page 1.
     */
    private int page = 1;

    protected PaginatedGui(GuiRenderer renderer, Locale locale) {
        super(renderer, locale);
    }

    /** How many items one page shows. */
    public abstract int pageSize();

    /** How many items the source holds, whether they are on screen or not. */
    public abstract int totalItems();

    /** The page shown, one-based. */
    public final int page() {
        return page;
    }

    /** How many pages there are. */
    public final int pageCount() {
        return Pagination.pageCount(totalItems(), pageSize());
    }

    /**
     * Show the next page — unless this is the last one, where the press does
     * nothing and reports that it did not.
     *
     * @return whether the page moved
     */
    public final boolean nextPage() {
        // The edge is checked before the counter moves, so page never goes past what Pagination
        // allows.
        if (!Pagination.hasNext(page, totalItems(), pageSize())) {
            return false;
        }
        // The counter moves before refresh, so the redraw reads the new page.
        page++;
        refresh();
        return true;
    }

    /**
     * Show the previous page — unless this is the first one, where the press
     * does nothing and reports that it did not.
     *
     * @return whether the page moved
     */
    public final boolean previousPage() {
        // The same guard on the other side keeps page from dropping below the first.
        if (!Pagination.hasPrevious(page, totalItems(), pageSize())) {
            return false;
        }
        page--;
        refresh();
        return true;
    }

    /**
     * Turn the page if {@code slot} holds one of the controls, and say whether it
     * did.
     *
     * <p>The indicator is inert and reports itself {@code true}: the click was a
     * page control whether or not it had anywhere to go, so it is not reported to
     * the subclass as the item the control was drawn over.
     */
    protected final boolean handlePageClick(int slot) {
        // The control slots are worked out from size(), so they follow whatever height the
        // subclass reports.
        if (slot == PageControls.previousSlot(size())) {
            // The press counts as handled even when there is nowhere to go, so it never reaches
            // the item under the control.
            previousPage();
            return true;
        }
        if (slot == PageControls.nextSlot(size())) {
            nextPage();
            return true;
        }
        // The indicator swallows the click and does nothing.
        return slot == PageControls.indicatorSlot(size());
    }
}
