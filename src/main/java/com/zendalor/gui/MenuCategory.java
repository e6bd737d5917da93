package com.zendalor.gui;

/**
 * A door on the menu: a part of the plugin, shown with the material it wears
 * and the catalogue key naming it.
 */
public enum MenuCategory {

    /** The player's own cases. */
    MY_CASES("WRITTEN_BOOK", "gui.menu.category.my-cases"),

    /** The cases this player can act in. */
    ACTION("IRON_SWORD", "gui.menu.category.action"),

    /** The exhibits on this player's cases. */
    EVIDENCE("BOOKSHELF", "gui.menu.category.evidence"),

    /** Settlement offers. */
    SETTLEMENT("GOLD_INGOT", "gui.menu.category.settlement"),

    /** The advocates at the bar. */
    BAR("BOOK", "gui.menu.category.bar"),

    /** The bench. */
    BENCH("GOLDEN_HELMET", "gui.menu.category.bench"),

    /** Scheduled hearings. */
    HEARINGS("BELL", "gui.menu.category.hearings"),

    /** The courtrooms. */
    COURTROOMS("LECTERN", "gui.menu.category.courtrooms"),

    /** The prison. */
    PRISON("IRON_BARS", "gui.menu.category.prison"),

    /** Administration. */
    ADMINISTRATION("CHEST", "gui.menu.category.administration");

    /**
     * MY_CASES and BAR wear the same materials as the MenuScreen tiles of those names, but their
     * keys come from gui.menu.category.* rather than gui.menu.screen.*.
     */
    private final String material;
    private final String nameKey;

    /**
     * The material is kept as a name string. Nothing here checks it against the platform's
     * materials.
     */
    MenuCategory(String material, String nameKey) {
        this.material = material;
        this.nameKey = nameKey;
    }

    /** The material the door wears. */
    public String material() {
        return material;
    }

    /** The catalogue key naming the door. */
    public String nameKey() {
        return nameKey;
    }
}
