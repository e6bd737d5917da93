package com.zendalor.listener;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.model.PlayMode;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.service.GameModeService;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Settles a single player's game mode and keeps the book of what is to be put
 * back on his release, with no Bukkit access of its own.
 *
 * <p>The ruling itself is {@link GameModePolicy}'s; this class gathers what
 * the ruling needs and performs what it says.
 */
public final class GameModeGuard
{
    private final GameModePolicy policy;
    private final GameModeService modes;
    private final PlayerDirectory players;

    /**
     * Builds the guard over a policy, a service and a roster.
     *
     * @param policy  the pure ruling on a position
     * @param modes   the book of modes held and to be restored
     * @param players the online roster
     */
    public GameModeGuard(
            final GameModePolicy policy, final GameModeService modes, final PlayerDirectory players)
    {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.modes = Objects.requireNonNull(modes, "modes");
        this.players = Objects.requireNonNull(players, "players");
    }

    /**
     * Rules on a player standing at a position and applies what that ruling says.
     *
     * <p>Nothing is done for a player with no held mode whose position warrants
     * no adventure mode, nor for a player whose current mode is unknown.
     *
     * @param player the player being settled
     * @param at     that player's position
     * @throws NullPointerException if any argument is {@code null}
     */
    public void evaluate(final UUID player, final PlatformLocation at)
    {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(at, "at");

        // The held mode is read first because it alone can make an otherwise unwarranted position
        // still worth a ruling.
        final @Nullable PlayMode held = modes.heldPrior(player).orElse(null);
        final boolean warrants = policy.warrantsAdventure(player, at);
        // Players with nothing held and nothing warranted, the usual case, leave before the
        // current mode is fetched.
        if (held == null && !warrants)
        {
            return;
        }

        final @Nullable PlayMode current = modes.currentModeOf(player).orElse(null);
        // With the current mode unknown, any held mode stays in the book for a later call.
        if (current == null)
        {
            return;
        }

        // Bypass is asked only once a ruling is certain to be needed.
        apply(player, current, held, policy.rule(warrants, current, held, bypasses(player)));
    }

    /**
     * Settles every player whose mode is held, from wherever each one stands.
     *
     * <p>Catches releases that fire no movement event, which would otherwise
     * leave the book untouched until that player moves.
     *
     * @return the number of held players checked, including those with no
     *     known location
     */
    public int reconcile()
    {
        var seen = 0;
        for (final UUID held : modes.heldSnapshot())
        {
            // A player with no known location is counted but not evaluated; his held mode stays
            // for a later pass.
            players.locationOf(held).ifPresent(at -> evaluate(held, at));
            seen++;
        }
        return seen;
    }

    /** Tells whether a player has leave to keep his mode. */
    private boolean bypasses(final UUID player)
    {
        return players.hasPermission(player, "zendalor.gamemode.bypass");
    }

    /** Performs what the ruling asked for — nothing at all, usually. */
    private void apply(
            final UUID player, final PlayMode current, final @Nullable PlayMode held, final GameModePolicy.Ruling ruling)
    {
        switch (ruling)
        {
            case TAKE ->
                modes.take(player, current);

            // rule returns RESTORE only when a mode is held, so this check never fires for its
            // rulings.
            case RESTORE ->
                modes.restore(player, Objects.requireNonNull(held, "held"));

            // The player's current mode is one never touched, so the held
            // mode is dropped without being restored.
            case FORGET ->
                modes.forget(player);

            case UNAFFECTED ->
            {
                // Nothing to change.
            }
        }
    }
}
