// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.inventory;

/** How a slot was clicked. */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    MIDDLE,
    NUMBER_KEY,
    DOUBLE_CLICK,
    DROP,
    CONTROL_DROP,
    SWAP_OFFHAND;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
