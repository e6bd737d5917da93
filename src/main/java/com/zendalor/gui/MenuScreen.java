package com.zendalor.gui;

/**
 * One tile of the front menu: a screen, shown with the material it wears and
 * the catalogue key naming it.
 */
public enum MenuScreen {

    /** The player's cases. */
    MY_CASES("WRITTEN_BOOK", "gui.menu.screen.cases"),

    /** The advocates at the bar. */
    BAR("BOOK", "gui.menu.screen.bar"),

    /** The judging roll. */
    JUDGE_ROLL("GOLDEN_HELMET", "gui.menu.screen.roll"),

    /** The escrow review. */
    ESCROW_REVIEW("CHEST", "gui.menu.screen.escrow");

    /**
     * BAR and MY_CASES share materials with MenuCategory but name themselves through
     * gui.menu.screen.* keys.
     */
    private final String material;
    private final String nameKey;

    /**
     * The material is a name string and is not checked against the platform here.
     */
    MenuScreen(String material, String nameKey) {
        this.material = material;
        this.nameKey = nameKey;
    }

    /** The material the tile wears. */
    public String material() {
        return material;
    }

    /** The catalogue key naming the tile. */
    public String nameKey() {
        return nameKey;
    }
}
