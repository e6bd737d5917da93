package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;

/**
 * A block owed a restoration at a given time.
 *
 * <p>The state to restore is kept as plain text, opaque to the domain, until the layer that
 * owns the server API parses it back.
 */
public record WorkBlock(long id, BlockPosition position, String blockData, Instant restoreAt) {

    /**
     * Only presence is checked here; blockData is not parsed at this layer.
     */
    public WorkBlock {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(blockData, "blockData");
        Objects.requireNonNull(restoreAt, "restoreAt");
    }

    /** True once the restoration time has been reached. */
    public boolean isDue(final Instant now) {
        Objects.requireNonNull(now, "now");
        // A block is due at exactly restoreAt as well as after it.
        return !this.restoreAt.isAfter(now);
    }
}
