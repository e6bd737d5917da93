package com.zendalor.util;

import java.util.List;
import java.util.Objects;

/**
 * Pagination arithmetic: in-server lists break into fixed-size pages a player steps through.
 * Pages are 1-based. All bounds clamp rather than reject, so a stale page number never raises: a
 * page past the end is an empty slice and a non-positive page or size yields nothing, and
 * {@link #pageCount} is 0 for an empty list so a navigator never advances onto a page that does
 * not exist.
 *
 * <p>This class is pure - no state - so the slicing is testable without a live server.
 */
public final class Pagination {

    /**
     * The number of pages {@code totalItems} occupies at {@code pageSize} per page. {@code 0} for an
     * empty list (or a non-positive size), so a pager over an empty list has no page to land on.
     *
     * @param totalItems the size of the list being paged
     * @param pageSize the fixed items per page
     * @return the page count, {@code 0} when there is nothing to page
     */
    public static int pageCount(int totalItems, int pageSize) {
        // Ceiling division: 25 items at 10 per page give 3 pages, and 20 items give 2.
        if (pageSize <= 0 || totalItems <= 0) return 0;
        return (totalItems + pageSize - 1) / pageSize;
    }

    /**
     * The slice of {@code items} on the 1-based {@code pageNumber} at {@code pageSize} per page. A
     * page past the end yields an empty slice (never an exception); a non-positive page or size yields
     * an empty slice. The result is an unmodifiable copy, so a later mutation of {@code items} cannot
     * alter an already-rendered page.
     *
     * @param items the backing list
     * @param pageNumber the 1-based page to return
     * @param pageSize the fixed items per page
     * @return the items on that page, in their original relative order
     */
    public static <T> List<T> page(List<T> items, int pageNumber, int pageSize) {
        Objects.requireNonNull(items, "items");
        if (pageSize <= 0 || pageNumber < 1) return List.of();
        // Widen before multiplying: (pageNumber - 1) * pageSize overflows int for a huge (mistyped or
        // crafted) page number, and a wrapped-negative offset would dodge the cut-off below.
        long firstIndex = (long) (pageNumber - 1) * pageSize;
        // Page 4 of 25 items at 10 starts at index 30, which is at or past 25, so it yields an
        // empty slice.
        if (firstIndex >= items.size()) return List.of();
        int from = (int) firstIndex;
        // The last page may be short: page 3 of 25 items at 10 covers indexes 20 to 24.
        int to = Math.min(from + pageSize, items.size());
        return List.copyOf(items.subList(from, to));
    }

    /**
     * Whether a page after {@code pageNumber} exists. An empty list (zero pages) has no next page.
     */
    public static boolean hasNext(int pageNumber, int totalItems, int pageSize) {
        // With 25 items at 10, page 2 has a next and page 3 does not. An empty list has 0 pages,
        // so this is false.
        return pageNumber < pageCount(totalItems, pageSize);
    }

    /**
     * Whether a page before {@code pageNumber} exists. Page 1 is the first page, so it has no
     * previous page.
     */
    public static boolean hasPrevious(int pageNumber) {
        return pageNumber > 1;
    }

    /**
     * Whether a page before {@code pageNumber} exists, given the list totals {@code totalItems}
     * at {@code pageSize} per page. This is {@link #hasPrevious(int)} reined in for an empty list,
     * which has no page to go back to. On a non-empty list it agrees with {@link #hasPrevious(int)}.
     */
    public static boolean hasPrevious(int pageNumber, int totalItems, int pageSize) {
        // On an empty list this is false even for page 2, where hasPrevious(int) alone says true.
        return hasPrevious(pageNumber) && pageCount(totalItems, pageSize) > 0;
    }
}
