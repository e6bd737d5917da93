package com.zendalor.listener;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.model.PlayMode;
import com.zendalor.service.CourtroomService;
import com.zendalor.service.JailService;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Pure rules behind which game mode a jailed or courtroom-held player is kept
 * in.
 *
 * <p>A jailed player, or one standing inside a courtroom, may be put into
 * adventure mode, depending on the settings; the mode he had before is held
 * and returned once his position no longer warrants adventure mode.
 */
public final class GameModePolicy
{
    /**
     * What to do with a player's game mode.
     *
     * <p>Carrying out the ruling is {@link GameModeGuard}'s job.
     */
    public enum Ruling
    {
        /** No change to make, no mode to return. */
        UNAFFECTED,

        /** Hold the current mode and put the player into adventure mode. */
        TAKE,

        /** Return to the player the mode that was held. */
        RESTORE,

        /**
         * Forget the held mode without returning anything, because the
         * player's current mode is one never touched.
         */
        FORGET
    }

    private final JailService jail;
    private final CourtroomService courtrooms;
    private final Supplier<PluginSettings> settings;

    /**
     * Builds the policy over the jail and the courts, and the settings read
     * at the moment of each question.
     *
     * @param jail       the jail service
     * @param courtrooms the courtroom service
     * @param settings   the settings supplier
     */
    public GameModePolicy(
            final JailService jail,
            final CourtroomService courtrooms,
            final Supplier<PluginSettings> settings)
    {
        this.jail = Objects.requireNonNull(jail, "jail");
        this.courtrooms = Objects.requireNonNull(courtrooms, "courtrooms");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /**
     * Tells whether a player standing here should be in adventure mode: he is
     * jailed and the jail setting asks for it, or he stands inside a courtroom
     * and the court setting asks for it.
     *
     * @param player the player asked about
     * @param at     the position being considered, in the platform's own terms
     * @return {@code true} if adventure mode is warranted
     * @throws NullPointerException if either argument is {@code null}
     */
    public boolean warrantsAdventure(final UUID player, final PlatformLocation at)
    {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(at, "at");

        final PluginSettings live = settings.get();
        // The jail setting is checked first: a jailed player is warranted wherever he stands,
        // while the courtroom warrant depends on position.
        if (live.jail().adventureMode() && jail.isJailed(player))
        {
            return true;
        }
        // Both settings come from the one snapshot read for this question.
        return live.court().adventureMode() && courtrooms.isInsideACourtroom(at);
    }

    /**
     * Rules on a player from whether adventure mode is warranted, his current
     * mode, the mode the book holds for him, and his bypass permission:
     * <ul>
     *     <li>a held mode and a current mode never touched: <em>forget</em>,
     *     <li>a held mode and adventure still warranted: <em>unaffected</em>,
     *     <li>a held mode and adventure no longer warranted: <em>restore</em>,
     *     <li>no held mode, adventure warranted, no bypass, a current mode that
     *     may be touched and is not already adventure: <em>take</em>,
     *     <li>anything else: <em>unaffected</em>.
     * </ul>
     *
     * @param warrant whether {@link #warrantsAdventure} holds for the player
     * @param current the mode the player has now
     * @param held    the mode to restore, if the book records one
     * @param bypass  whether the player carries the bypass permission
     * @return the ruling
     * @throws NullPointerException if {@code current} is {@code null}
     */
    public Ruling rule(
            final boolean warrant, final PlayMode current, final @Nullable PlayMode held, final boolean bypass)
    {
        Objects.requireNonNull(current, "current");

        // Once a mode is held, bypass and the ADVENTURE check no longer matter; only the warrant
        // and a never-touched current mode decide.
        if (held != null)
        {
            // With a mode held, a never-touched current mode gives FORGET whatever the warrant.
            // Otherwise the held mode is kept while warranted (UNAFFECTED) and returned the first
            // time it is not (RESTORE).
            return current.isNeverTouched() ? Ruling.FORGET : warrant ? Ruling.UNAFFECTED : Ruling.RESTORE;
        }

        // A bypassing player, or one in a mode never touched, keeps his mode.
        if (!warrant || bypass || current.isNeverTouched())
        {
            return Ruling.UNAFFECTED;
        }
        // A player already in adventure mode has nothing taken, so nothing is held and nothing is
        // later returned.
        return current == PlayMode.ADVENTURE ? Ruling.UNAFFECTED : Ruling.TAKE;
    }
}
