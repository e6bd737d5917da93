package com.zendalor.platform;

import java.util.UUID;

/**
 * Runs a command on behalf of a player.
 */
public interface CommandDispatchPort {

    /**
     * Runs one command line for the given player.
     *
     * @param playerId the player the command is run for
     * @param command  the command line
     * @return {@code true} when the command was dispatched
     */
    boolean run(UUID playerId, String command);
}
