package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One stack of items lodged against an {@link Evidence}, kept at a fixed slot.
 *
 * <p>The {@code data} column holds the stack's encoded form; this record never sees the live item
 * itself.
 *
 * <p>Each stack records who it is owed to, if anyone, and when it was delivered back, if it was.
 *
 * <p>Immutable: every change is a new image.
 *
 * @see Evidence the piece of testimony this stack belongs to
 */
public record EvidenceItem(
        long id,
        long evidenceId,
        int position,
        String data,
        @Nullable UUID owedTo,
        @Nullable Instant deliveredAt) {

    public EvidenceItem {
        Objects.requireNonNull(data, "data");
        // Slot zero is valid; only negative slots throw.
        if (position < 0) {
            throw new IllegalArgumentException("a lodged stack cannot sit at slot " + position);
        }
        // Whitespace-only data is rejected as well.
        if (data.isBlank()) {
            throw new IllegalArgumentException("a lodged stack must carry its encoded form");
        }
    }

    /**
     * Who these items have to go back to, empty when nobody is owed them.
     */
    public Optional<UUID> owner() {
        return Optional.ofNullable(owedTo);
    }

    /**
     * When they were handed back, empty while not yet delivered.
     */
    public Optional<Instant> delivered() {
        return Optional.ofNullable(deliveredAt);
    }

    /**
     * True while these items are owed to someone and have not yet been delivered.
     *
     * @return {@code true} if is owed
     */
    public boolean isOwed() {
        // Delivery ends the debt while owedTo stays set. A stack with no owner is never owed,
        // whatever deliveredAt holds.
        return owedTo != null && deliveredAt == null;
    }

    /**
     * True when nobody is owed these items.
     *
     * @return {@code true} if is held
     */
    public boolean isHeld() {
        // Looks only at owedTo, so a delivered stack with an owner is neither held nor owed.
        return owedTo == null;
    }
}
