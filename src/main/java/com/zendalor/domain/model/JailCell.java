package com.zendalor.domain.model;

import java.util.Objects;

/**
 * A detention cell: an area players can be sent to and held in.
 *
 * <p>Defined by a name and a location. Containment is the given radius around that location.
 * Cells can be disabled through the {@code enabled} flag.
 *
 * @see JailSentence the sentence that names where the prisoner is held
 */
public record JailCell(long id, String name, PlatformLocation location, double radius, boolean enabled) {

    public JailCell {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(location, "location");
        if (name.isBlank()) {
            throw new IllegalArgumentException("a cell needs a name");
        }
        // Zero is rejected along with negatives, NaN and infinities, so every cell has some area.
        if (radius <= 0d || !Double.isFinite(radius)) {
            throw new IllegalArgumentException("cell radius must be finite and positive, was " + radius);
        }
    }

    /**
     * True when {@code position} is inside the cell's containment radius.
     */
    public boolean contains(final PlatformLocation position) {
        // The cell's own location is the centre of the containment check.
        return location.isWithin(position, radius);
    }
}
