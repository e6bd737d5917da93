package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * The removal of a sitting judge from the bench.
 *
 * @param by     who removed them
 * @param reason the stated grounds
 * @param at     when they were removed
 */
public record BenchRemoval(
        UUID by,
        String reason,
        Instant at
) {
    public BenchRemoval {
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(at, "at");
        // A whitespace-only reason is rejected as well as an empty one. A valid reason is stored
        // as given, untrimmed.
        if (reason.isBlank()) {
            throw new IllegalArgumentException("a removal from the bench needs a reason");
        }
    }
}
