package com.zendalor.listener;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.service.FloorControlService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Pure rules behind the rule that a courtroom keeps its parties, just as the
 * jail confines its captives.
 *
 * <p>Anyone holding standing in a hearing is held within the room it covers:
 * step across its edge, teleport out, or die, and you are set down at the
 * room's centre. The whole rule can be switched off in the court settings.
 */
public final class CourtroomContainmentPolicy
{
    private final FloorControlService floor;
    private final Supplier<PluginSettings> settings;

    /**
     * Builds the policy over the standings that hold the hearing and the
     * settings read at the moment of each question.
     *
     * @param floor    the floor-control service
     * @param settings the settings supplier
     */
    public CourtroomContainmentPolicy(
            final FloorControlService floor,
            final Supplier<PluginSettings> settings)
    {
        this.floor = Objects.requireNonNull(floor, "floor");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /**
     * Tells whether this player is party to a hearing and held within it at the
     * moment — the one question that decides whether the event hooks consider
     * him at all.
     *
     * @param player the player asked about
     * @return {@code true} if the player may not leave the hearing
     * @throws NullPointerException if {@code player} is {@code null}
     */
    public boolean applies(final UUID player)
    {
        Objects.requireNonNull(player, "player");
        return heldBy(player).isPresent();
    }

    /**
     * Names the place a party is to be set back down, when the move would carry
     * him outside the room. Moves within a single block are never considered.
     *
     * @param player the player who moved
     * @param from   the position he moved from
     * @param to     the position he moved to
     * @return the place he must stand, or empty to let him keep the step
     * @throws NullPointerException if {@code from} or {@code to} is {@code null}
     */
    public Optional<PlatformLocation> confine(
            final UUID player,
            final PlatformLocation from,
            final PlatformLocation to)
    {
        // The player is not checked here: a move inside one block returns empty before
        // destinationFor would reject a null player.
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // This is the same block test as the jail's, world included.
        if (ContainmentPolicy.isSameBlock(from, to))
        {
            return Optional.empty();
        }
        return destinationFor(player, to);
    }

    /**
     * Names the place a party must stand instead of at the destination he was
     * headed for, when that destination lies outside the room.
     *
     * @param player      the party who was to be moved
     * @param destination where he was headed
     * @return the room's centre to set him down at, or empty if he is not held
     *     here or the destination already lies inside the room
     * @throws NullPointerException if any argument is {@code null}
     */
    public Optional<PlatformLocation> destinationFor(
            final UUID player, final PlatformLocation destination)
    {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(destination, "destination");

        final Optional<FloorControlService.Standing> attending = heldBy(player);
        if (attending.isEmpty())
        {
            return Optional.empty();
        }
        final FloorControlService.Standing room = attending.get();
        // Any destination the standing covers is let through; otherwise the centre is returned,
        // never the starting point.
        return room.covers(destination) ? Optional.empty() : Optional.of(room.centre());
    }

    /** The party's standing, and only if the master switch lets it hold him. */
    private Optional<FloorControlService.Standing> heldBy(final UUID player)
    {
        // This switch governs movement only; the chat rules read the floor without it.
        if (!settings.get().court().containInCourtroom())
        {
            return Optional.empty();
        }
        // Any standing holds the player, spectators included, and whether he stands in the room is
        // not asked here. A party found outside the room is pulled to the centre at his next block
        // change.
        return floor.standingOf(player);
    }
}
