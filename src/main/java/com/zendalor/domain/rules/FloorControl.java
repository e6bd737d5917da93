package com.zendalor.domain.rules;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Who holds the floor in a hearing.
 *
 * <p>Only the party granted the floor may speak; the judge may always speak. Nothing here
 * decides who is right.
 */
public final class FloorControl {

    /**
     * At most one party holds the floor at a time; null means nobody does.
     */
    private @Nullable UUID holder;

    /** Grants the floor to {@code speaker}. */
    public void grant(final UUID speaker) {
        // Granting replaces any current holder, with no revoke needed first.
        this.holder = Objects.requireNonNull(speaker, "speaker");
    }

    /** Takes the floor back, leaving nobody licensed to speak. */
    public void revoke() {
        this.holder = null;
    }

    /** The party who holds the floor, or empty while no one does. */
    public Optional<UUID> holder() {
        return Optional.ofNullable(this.holder);
    }

    /**
     * May {@code speaker} be heard?
     *
     * @param speaker the party proposing to speak
     * @param isJudge whether the speaker is the presiding judge
     * @return {@code true} for the judge, and otherwise the party holding the floor
     */
    public boolean maySpeak(final UUID speaker, final boolean isJudge) {
        Objects.requireNonNull(speaker, "speaker");
        // With no holder, equals against null is false, so only the judge may speak.
        return isJudge || speaker.equals(this.holder);
    }
}
