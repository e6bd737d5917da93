package com.zendalor.listener;

import com.zendalor.config.JailSettings;

import java.util.Objects;

/**
 * A thing a jailed player may try that the jail settings can forbid.
 *
 * <p>Each action carries the message key spoken when it is refused, and is
 * blocked or allowed by its own jail setting.
 */
public enum JailAction
{
    /** Placing or breaking a block. */
    BUILD("jail.blocked.build"),

    /** Interacting with blocks such as chests, buttons or levers. */
    INTERACT("jail.blocked.interact"),

    /** Dropping an item. */
    DROP("jail.blocked.drop"),

    /** Picking up an item. */
    PICKUP("jail.blocked.pickup"),

    /** Attacking something. */
    ATTACK("jail.blocked.attack");

    /**
     * Every constant names a key, so this is never null.
     */
    private final String refusalKey;

    JailAction(final String refusalKey)
    {
        this.refusalKey = refusalKey;
    }

    /**
     * The translation key spoken to a player refused this action.
     *
     * @return the dotted message key
     */
    public String refusalKey()
    {
        return refusalKey;
    }

    /**
     * Tells whether the settings prohibit this action to a jailed player.
     *
     * @param settings the settings to read
     * @return {@code true} if the action must be refused
     * @throws NullPointerException if {@code settings} is {@code null}
     */
    public boolean isBlockedBy(final JailSettings settings)
    {
        Objects.requireNonNull(settings, "settings");
        // The switch has no default, so a new action will not compile until it is mapped to its
        // setting.
        return switch (this)
        {
            case BUILD -> settings.blockBuild();
            case INTERACT -> settings.blockInteract();
            case DROP -> settings.blockDrop();
            case PICKUP -> settings.blockPickup();
            case ATTACK -> settings.blockAttack();
        };
    }
}
