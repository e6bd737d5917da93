package com.zendalor.platform;

import com.zendalor.domain.model.BlockPosition;

/**
 * Puts a broken block back where it stood, and says whether that is what
 * happened.
 *
 * <p>Kept an interface so the code that decides what to restore needs no
 * server behind it.
 */
@FunctionalInterface
public interface BlockRestorePort {

    /**
     * Sets the block back.
     *
     * @param position where it stood
     * @param blockKey the block's material key
     * @return {@code true} when the block was restored
     */
    boolean restore(BlockPosition position, String blockKey);
}
