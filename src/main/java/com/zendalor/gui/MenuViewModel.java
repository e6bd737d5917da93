package com.zendalor.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * What the front menu looks like: a row of screens, the categories beneath
 * them and a close button.
 *
 * @param screens    the tiles shown along the second row
 * @param categories the doors shown in the two rows beneath the screens
 */
public record MenuViewModel(List<MenuScreen> screens, List<MenuCategory> categories) {

    /**
     * 54 slots, the same height as the directory and the picker.
     */
    public static final int SIZE = 6 * 9;

    /** Where each screen is laid out: the middle of the second row. */
    private static final List<Integer> SCREEN_SLOTS = List.of(11, 12, 13, 14, 15);

    /**
     * Where each category is laid out: the inner seven cells of the fourth and
     * fifth rows.
     */
    private static final List<Integer> CATEGORY_SLOTS =
            List.of(28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43);

    /**
     * 49 is the middle of the bottom row, 45 plus 4.
     */
    private static final int CLOSE_SLOT = 49;

    public MenuViewModel {
        Objects.requireNonNull(screens, "screens");
        Objects.requireNonNull(categories, "categories");
        // Each screen and category needs its own fixed slot, so more than 5 screens or 14
        // categories is refused. Shorter lists simply leave the trailing slots empty.
        if (screens.size() > SCREEN_SLOTS.size()) {
            throw new IllegalArgumentException("the menu has room for " + SCREEN_SLOTS.size()
                    + " screens, was given " + screens.size());
        }
        if (categories.size() > CATEGORY_SLOTS.size()) {
            throw new IllegalArgumentException("the menu has room for " + CATEGORY_SLOTS.size()
                    + " doors, was given " + categories.size());
        }
        screens = List.copyOf(screens);
        categories = List.copyOf(categories);
    }

    public int size() {
        return SIZE;
    }

    public GuiText title() {
        return GuiText.of("gui.title.menu");
    }

    public List<GuiEntry> entries() {
        // Room for every screen and category, plus the close button.
        List<GuiEntry> items = new ArrayList<>(screens.size() + categories.size() + 1);

        for (int index = 0; index < screens.size(); index++) {
            MenuScreen screen = screens.get(index);
            items.add(new GuiEntry(SCREEN_SLOTS.get(index), screen.material(),
                    GuiText.of(screen.nameKey()),
                    List.of(GuiText.of("gui.menu.open-hint"))));
        }

        for (int index = 0; index < categories.size(); index++) {
            MenuCategory category = categories.get(index);
            items.add(new GuiEntry(CATEGORY_SLOTS.get(index), category.material(),
                    GuiText.of(category.nameKey()),
                    List.of(GuiText.of("gui.menu.category-hint"))));
        }

        // The close button is always there, even when both lists are empty.
        items.add(GuiEntry.of(CLOSE_SLOT, "BARRIER", GuiText.of("gui.menu.close")));
        return List.copyOf(items);
    }

    /** What lives at {@code slot} — a screen, a category or closing —, when anything does. */
    public Optional<MenuChoice> choiceAt(int slot) {
        if (slot == CLOSE_SLOT) {
            return Optional.of(new MenuChoice.Dismiss());
        }
        // The slot is boxed to an Integer, so indexOf matches by value. A slot that isn't listed
        // gives -1.
        int screen = SCREEN_SLOTS.indexOf(slot);
        // The bound skips slots in the layout that hold no screen for a shorter list.
        if (screen >= 0 && screen < screens.size()) {
            return Optional.of(new MenuChoice.OpenScreen(screens.get(screen)));
        }
        int category = CATEGORY_SLOTS.indexOf(slot);
        if (category >= 0 && category < categories.size()) {
            return Optional.of(new MenuChoice.OpenCategory(categories.get(category)));
        }
        return Optional.empty();
    }
}
