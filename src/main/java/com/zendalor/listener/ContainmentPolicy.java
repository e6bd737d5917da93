package com.zendalor.listener;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.service.JailService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Pure rules behind the rule that a jail cell confines what it holds — a
 * defendant may not just walk out, not by a step, not by a portal, and not by
 * dying.
 *
 * <p>The decision of whether a move is a step at all is {@link #isSameBlock},
 * by block and by world. The listeners only translate the answers into the
 * delivered location and the whisper that explains it.
 */
public final class ContainmentPolicy
{
    private final JailService jail;
    private final CellLocator cells;
    private final Supplier<PluginSettings> settings;
    private final Predicate<UUID> summoned;

    /**
     * Builds the policy over the service that holds the captives, the lookup
     * that places each one in a cell, and the settings read at the moment of
     * each question.
     *
     * @param jail     the jail service
     * @param cells    where a held player is confined
     * @param settings the settings supplier
     * @param summoned   whether a player is called to a hearing, where the courtroom holds him
     */
    public ContainmentPolicy(final JailService jail,
                             final CellLocator cells,
                             final Supplier<PluginSettings> settings,
                             final Predicate<UUID> summoned)
    {
        this.summoned = Objects.requireNonNull(summoned, "summoned");
        this.jail = Objects.requireNonNull(jail, "jail");
        this.cells = Objects.requireNonNull(cells, "cells");
        // The settings are kept as a supplier and read per question, so a settings reload needs no
        // new policy.
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /**
     * Tells whether this player is being confined to a cell at the moment — the
     * one question that decides whether any of the event hooks considers him at
     * all.
     *
     * @param player the player asked about
     * @return {@code true} if the player may not leave his cell
     * @throws NullPointerException if {@code player} is {@code null}
     */
    public boolean applies(final UUID player)
    {
        Objects.requireNonNull(player, "player");
        return heldIn(player).isPresent();
    }

    /**
     * Tells whether two positions fall in the same block of the same world.
     *
     * @param from the position moved from, in the platform's own terms
     * @param to   the position moved to, in the platform's own terms
     * @return {@code true} if the move stayed inside one block
     * @throws NullPointerException if any argument is {@code null}
     */
    public static boolean isSameBlock(final PlatformLocation from, final PlatformLocation to)
    {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // The world is compared too, so equal coordinates in two worlds are different blocks.
        return from.world().equals(to.world())
            && blockOf(from.x()) == blockOf(to.x())
            && blockOf(from.y()) == blockOf(to.y())
            && blockOf(from.z()) == blockOf(to.z());
    }

    /**
     * Names the place a held player must be set back down, when a move carries
     * him out of his cell. Moves within a single block are never considered.
     *
     * @param player the player who moved
     * @param from   the position he moved from
     * @param to     the position he moved to
     * @return the cell's location he must be set on, or empty to let him stand
     *     where he is
     * @throws NullPointerException if any argument is {@code null}
     */
    public Optional<PlatformLocation> confine(final UUID player,
                                              final PlatformLocation from,
                                              final PlatformLocation to)
    {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // A move within one block is let stand even if it crosses the cell's edge inside that
        // block. Turning the head or shuffling never costs a jail lookup.
        if (isSameBlock(from, to))
        {
            return Optional.empty();
        }
        // Only the destination is judged, not the start, so a held player found outside his cell
        // is set back at his next block change.
        return destinationFor(player, to);
    }

    /**
     * Names the place a held player must be set down instead of at the
     * destination he was headed for, when that destination lies outside his
     * cell.
     *
     * @param player      the player being moved
     * @param destination where he was headed, in the platform's own terms
     * @return the cell's location to set him on instead, or empty if he is not
     *     held in a cell or the destination already lies inside it
     * @throws NullPointerException if any argument is {@code null}
     */
    public Optional<PlatformLocation> destinationFor(final UUID player,
                                                     final PlatformLocation destination)
    {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(destination, "destination");

        final Optional<JailCell> cell = heldIn(player);
        if (cell.isEmpty())
        {
            return Optional.empty();
        }
        final JailCell holding = cell.get();
        // Outside the cell, he is sent to the cell's location, not back to where he stepped from.
        return holding.contains(destination)
            ? Optional.empty()
            : Optional.of(holding.location());
    }

    /**
     * The cell a player is confined in, if he is being contained at all — the
     * master switch and the jail state folded into one question.
     */
    private Optional<JailCell> heldIn(final UUID player)
    {
        // The switch is read first, so turning it off frees every captive to walk without touching
        // who is jailed.
        if (!settings.get().jail().containInCell())
        {
            return Optional.empty();
        }
        // An inmate called to a hearing is brought to it and held by the courtroom until it rises.
        if (!jail.isJailed(player) || summoned.test(player))
        {
            return Optional.empty();
        }
        // A jailed player with no known cell yields empty here and is not confined at all.
        return cells.cellOf(player);
    }

    /** A coordinate rounded down to the block that holds it, negative values included. */
    private static long blockOf(final double coordinate)
    {
        // Floor is used rather than a cast, so negatives land in the right block. For example, x =
        // -0.5 gives block -1 and x = 0.5 gives block 0, where a cast would put both in block 0.
        return (long) Math.floor(coordinate);
    }
}
