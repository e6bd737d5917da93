package com.zendalor.gui;

import java.util.Objects;

/**
 * What one click on the front menu means: a click either opens a screen, opens
 * a category or closes the menu.
 */
public sealed interface MenuChoice permits MenuChoice.OpenScreen, MenuChoice.OpenCategory, MenuChoice.Dismiss {

    /**
     * Open one screen.
     *
     * @param screen the screen to open
     */
    record OpenScreen(MenuScreen screen) implements MenuChoice {
        /**
         * A null screen is refused here, so handlers can switch on the screen without a null case.
         */
        public OpenScreen {
            Objects.requireNonNull(screen, "screen");
        }
    }

    /**
     * Open a door's catalogue.
     *
     * @param category the door behind which the catalogue stands
     */
    record OpenCategory(MenuCategory category) implements MenuChoice {
        /**
         * A null category is refused here, just as a null screen is in OpenScreen.
         */
        public OpenCategory {
            Objects.requireNonNull(category, "category");
        }
    }

    /** Close the menu. */
    record Dismiss() implements MenuChoice {

    }
}
