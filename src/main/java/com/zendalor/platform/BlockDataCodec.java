package com.zendalor.platform;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

/**
 * Converts between a {@link BlockData} and its string snapshot.
 *
 * <p>The string form is Bukkit's own {@code BlockData#getAsString} output
 * ({@code minecraft:oak_log[axis=y]}), so a block's state, such as an
 * orientation, comes back with it rather than only its material.
 */
public final class BlockDataCodec {

    /**
     * Lays a block state out as its string form.
     *
     * @param data the state to lay out
     * @return its string form
     */
    public String encode(final BlockData data) {
        Objects.requireNonNull(data, "data");
        // The string carries the block's state as well as its material, so decode(encode(x)) gives
        // back the same orientation or other state.
        return data.getAsString();
    }

    /**
     * Reads a block state back from {@link #encode(BlockData)}'s output.
     *
     * <p>A snapshot the server cannot read reduces to an empty result rather
     * than throwing.
     *
     * @param data the snapshot
     * @return the state it names, or empty when it names none
     */
    public Optional<BlockData> decode(final String data) {
        Objects.requireNonNull(data, "data");

        // An unreadable string makes createBlockData throw, and any RuntimeException is turned
        // into an empty result.
        try {
            return Optional.of(Bukkit.createBlockData(data));
        } catch (final RuntimeException unreadable) {
            return Optional.empty();
        }
    }
}
