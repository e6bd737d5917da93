package com.zendalor.domain.model;

/**
 * The mode a player is in when we look at them.
 *
 * <p>Creative and spectator players are exempt from the court; the exemption is defined once, here,
 * where the modes are named.
 */
public enum PlayMode {

    /**
     * Survival: not exempt.
     */
    SURVIVAL(false),

    /**
     * Creative: exempt.
     */
    CREATIVE(true),

    /**
     * Adventure plays like survival: not exempt.
     */
    ADVENTURE(false),

    /**
     * Spectator: exempt.
     */
    SPECTATOR(true);

    /**
     * Fixed per constant, so each new mode must state its exemption in its constructor argument.
     */
    private final boolean exempt;

    /**
     * Creates a mode, stating whether it is exempt from the court.
     */
    PlayMode(final boolean exempt) {
        this.exempt = exempt;
    }

    /**
     * True when the court must leave a player in this mode entirely alone.
     *
     * @return {@code true} if is never touched
     */
    public boolean isNeverTouched() {
        // True only for CREATIVE and SPECTATOR.
        return exempt;
    }
}
