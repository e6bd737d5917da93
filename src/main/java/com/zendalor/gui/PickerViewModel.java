package com.zendalor.gui;

import com.zendalor.util.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * What a slot looks like instead of a typed token: one page of candidates, a way
 * back, and — only when the slot does not have to be filled — a way to leave it
 * blank.
 *
 * @param titleKey     the catalogue key naming the slot
 * @param candidates   every value worth offering, in the order shown
 * @param optional     whether the slot may be left blank
 * @param pageSize     how many candidates one page shows
 */
public record PickerViewModel(String titleKey, List<Candidate> candidates, boolean optional, int pageSize) {

    /**
     * Six rows of nine.
     */
    public static final int SIZE = 6 * 9;

    /**
     * Candidates fill slots 0 to 44, leaving the bottom row free.
     */
    public static final int DEFAULT_PAGE_SIZE = 5 * 9;

    /**
     * Row three, column five: the middle of the candidate area.
     */
    private static final int EMPTY_SLOT = 22;
    /**
     * Back and clear sit beside the previous button at 45, clear of the indicator at 49 and next
     * at 53.
     */
    private static final int BACK_SLOT = 46;
    private static final int CLEAR_SLOT = 47;

    /**
     * One value worth offering.
     *
     * @param token    what the command line would have named
     * @param label    how the value is shown
     * @param material what the item wears
     */
    public record Candidate(String token, GuiText label, String material) {
        public Candidate {
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(material, "material");
            if (token.isBlank()) {
                throw new IllegalArgumentException("a candidate must carry the value the command line takes");
            }
        }
    }

    public PickerViewModel {
        Objects.requireNonNull(titleKey, "titleKey");
        Objects.requireNonNull(candidates, "candidates");
        // A page size below one is rejected. The candidates are copied, and List.copyOf throws on
        // null elements.
        if (pageSize < 1) {
            throw new IllegalArgumentException("a page must hold at least one candidate, was " + pageSize);
        }
        candidates = List.copyOf(candidates);
    }

    /** {@code pageSize} leaves the bottom row for going back, clearing and turning pages. */
    public static PickerViewModel of(String titleKey, List<Candidate> candidates, boolean optional) {
        return new PickerViewModel(titleKey, candidates, optional, DEFAULT_PAGE_SIZE);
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
        return candidates.size();
    }

    /** One page of candidates with back, clear and the pager beneath them. */
    public List<GuiEntry> entries(int page) {
        List<GuiEntry> entries = new ArrayList<>();

        List<Candidate> visible = Pagination.page(candidates, page, pageSize);
        if (visible.isEmpty()) {
            entries.add(GuiEntry.of(EMPTY_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("gui.picker.empty")));
        }
        for (int index = 0; index < visible.size(); index++) {
            Candidate candidate = visible.get(index);
            // A candidate's slot is its index on the page. choiceAt reads it back the same way.
            entries.add(GuiEntry.of(index, candidate.material(), candidate.label()));
        }

        entries.add(GuiEntry.of(BACK_SLOT, "ARROW", GuiText.of("gui.item.back")));
        // Clear is drawn only for an optional slot. choiceAt checks the same flag, so a hidden
        // slot 47 does nothing.
        if (optional) {
            entries.add(GuiEntry.of(CLEAR_SLOT, "GRAY_STAINED_GLASS_PANE", GuiText.of("gui.item.clear")));
        }

        entries.addAll(PageControls.forPage(SIZE, page, candidates.size(), pageSize));
        return List.copyOf(entries);
    }

    /** What {@code slot} does on {@code page}, when it does anything. */
    public Optional<PickerChoice> choiceAt(int slot, int page) {
        // Back and clear are checked before the candidate range. A page size above 46 would let
        // them shadow candidates.
        if (slot == BACK_SLOT) {
            return Optional.of(new PickerChoice.GoBack());
        }
        if (slot == CLEAR_SLOT && optional) {
            return Optional.of(new PickerChoice.Clear());
        }
        // Negative slots and slots past the page size name no candidate.
        if (slot < 0 || slot >= pageSize) {
            return Optional.empty();
        }
        List<Candidate> visible = Pagination.page(candidates, page, pageSize);
        // A short last page leaves trailing slots empty; clicks there give nothing.
        return slot < visible.size()
                ? Optional.of(new PickerChoice.Pick(visible.get(slot).token()))
                : Optional.empty();
    }
}
