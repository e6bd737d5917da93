package com.zendalor.platform;

import java.util.Optional;
import java.util.UUID;

/**
 * Work tools, as the work feature needs them: issued for a block-breaking task and taken back
 * again.
 *
 * <p>Every method takes the player's <em>id</em>, so no caller needs a live player object.
 */
public interface WorkToolPort {

    /**
     * Issue the player a tool for {@code request}.
     *
     * <p>Takes back whatever the same jail has already issued them first.
     *
     * @return {@code false} when no tool was given: the player is not online, their inventory is
     *     full, or the request named no usable tool
     */
    boolean give(UUID player, WorkToolRequest request);

    /**
     * Take back everything this jail issued {@code player}, whatever task it was for.
     *
     * @return how many were removed; {@code 0} also when the player is not online
     */
    int takeBack(UUID player);

    /**
     * Which task the tool in the player's main hand was issued for, if any —
     * {@code Optional.empty()} for an offline player, a tool they crafted, and no tool at all
     * alike.
     */
    Optional<String> heldTask(UUID player);
}
