package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * The removal of a lawyer from the register.
 *
 * @param by     who disbarred them
 * @param reason the stated grounds
 * @param at     when the licence was revoked
 */
public record Disbarment(
        UUID by,
        String reason,
        Instant at
) {
    public Disbarment {
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(at, "at");
        // A whitespace-only reason counts as blank and is rejected.
        if (reason.isBlank()) {
            throw new IllegalArgumentException("a disbarment needs a reason");
        }
    }
}
