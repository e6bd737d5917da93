package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One stack of items deposited against a {@linkplain Settlement settlement}, kept at a fixed slot.
 *
 * <p>Records who deposited the stack, who it is owed to, and when it was delivered.
 *
 * @param stakedBy who deposited this stack, empty when nobody did
 * @see Settlement the arrangement this stack belongs to
 */
public record SettlementItem(
        long id,
        long settlementId,
        int position,
        String data,
        @Nullable UUID stakedBy,
        @Nullable UUID owedTo,
        @Nullable Instant deliveredAt) {

    public SettlementItem {
        Objects.requireNonNull(data, "data");
        // Slot zero is valid; only negative slots throw.
        if (position < 0) {
            throw new IllegalArgumentException("a deposited stack cannot sit at slot " + position);
        }
        // Whitespace-only data is rejected as well.
        if (data.isBlank()) {
            throw new IllegalArgumentException("a deposited stack must carry its encoded form");
        }
    }

    /**
     * Who deposited these items, empty when nobody did.
     */
    public Optional<UUID> depositor() {
        return Optional.ofNullable(stakedBy);
    }

    /** Who these items are owed to, empty when nobody is owed them. */
    public Optional<UUID> owner() {
        return Optional.ofNullable(owedTo);
    }

    /** When they were delivered, empty while not yet delivered. */
    public Optional<Instant> delivered() {
        return Optional.ofNullable(deliveredAt);
    }

    /**
     * True while these items are owed to someone and have not yet been delivered.
     *
     * @return {@code true} if is owed
     */
    public boolean isOwed() {
        // Delivery ends the debt while owedTo stays set. A stack with no owner is never owed, and
        // stakedBy plays no part.
        return owedTo != null && deliveredAt == null;
    }
}
