/*
 * Checks that the jail containment policy holds an inmate in their cell and sets them back on its
 * seat when they leave. isSameBlock compares floored coordinates within one world, and confine and
 * destinationFor give the seat only for a move that ends outside the cell. applies is false for a
 * free player, a summoned inmate, a switched-off setting or an inmate whose cell is no longer
 * known. Each test builds its own JailFixture in a temporary directory, so every case starts from
 * a fresh database with INMATE in cell "a".
 */
package com.zendalor.listener;

import static com.zendalor.listener.JailFixture.FREE;
import static com.zendalor.listener.JailFixture.INMATE;
import static com.zendalor.listener.JailFixture.SEAT;
import static com.zendalor.listener.JailFixture.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.PlatformLocation;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainmentPolicyTest {

    @TempDir
    Path dir;

    @Test
    void aBlockIsTheFlooredCoordinateInOneWorld() {
        // -0.2 and -0.9 both floor to -1, 64 and 64.5 to 64, and 3.9 and 3.1 to 3, so these are
        // one block. -0.5 floors to -1 but 0.5 floors to 0, so a one-block step across zero is two
        // blocks.
        assertTrue(ContainmentPolicy.isSameBlock(at(-0.2, 64, 3.9), at(-0.9, 64.5, 3.1)));
        assertFalse(ContainmentPolicy.isSameBlock(at(-0.5, 64, 0), at(0.5, 64, 0)));
        // The same coordinates under another world name are never the same block.
        assertFalse(ContainmentPolicy.isSameBlock(at(1, 64, 1), PlatformLocation.of("world_nether", 1, 64, 1)));
    }

    @Test
    void anInmateLeavingTheCellIsSetBackOnTheSeat() {
        try (JailFixture fixture = new JailFixture(dir)) {
            // The last argument says whether a player is summoned; here nobody is, so only the
            // cell decides.
            ContainmentPolicy policy = new ContainmentPolicy(fixture.jail, fixture.cells, fixture.settings::get, id -> false);
            assertTrue(policy.applies(INMATE));
            // Moving to (3, 64, 3) ends about 4.24 from SEAT, inside radius 5, so there is no
            // setback. The next move ends at x 6, past the radius, and is sent back to SEAT.
            assertEquals(Optional.empty(), policy.confine(INMATE, at(0, 64, 0), at(3, 64, 3)));
            assertEquals(Optional.of(SEAT), policy.confine(INMATE, at(4, 64, 0), at(6, 64, 0)));
            // destinationFor judges one location alone: any location in another world counts as
            // outside the cell.
            assertEquals(Optional.of(SEAT), policy.destinationFor(INMATE, PlatformLocation.of("world_nether", 0, 64, 0)));
            // A step inside one block is never judged, even past the edge.
            assertEquals(Optional.empty(), policy.confine(INMATE, at(5.1, 64, 0), at(5.9, 64, 0)));

            // FREE holds no sentence, so even a 50-block move is let stand.
            assertFalse(policy.applies(FREE));
            assertEquals(Optional.empty(), policy.confine(FREE, at(0, 64, 0), at(50, 64, 0)));
        }
    }

    @Test
    void theSwitchAnUnknownCellOrAHearingLeavesTheInmateFree() {
        try (JailFixture fixture = new JailFixture(dir)) {
            Set<UUID> summoned = new HashSet<>();
            ContainmentPolicy policy = new ContainmentPolicy(fixture.jail, fixture.cells, fixture.settings::get,
                    summoned::contains);
            summoned.add(INMATE);
            assertFalse(policy.applies(INMATE));
            assertEquals(Optional.empty(), policy.destinationFor(INMATE, at(50, 64, 0)));
            summoned.clear();

            fixture.settings.set(JailFixture.settings("jail:\n  contain-in-cell: false\n"));
            assertFalse(policy.applies(INMATE));
            assertEquals(Optional.empty(), policy.destinationFor(INMATE, at(50, 64, 0)));

            fixture.settings.set(JailFixture.settings(""));
            fixture.cells.forget(INMATE);
            assertFalse(policy.applies(INMATE));
            assertEquals(Optional.empty(), policy.confine(INMATE, at(0, 64, 0), at(50, 64, 0)));
        }
    }
}
