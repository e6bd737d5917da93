package com.zendalor.listener;

import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.service.FloorControlService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The decision behind who may speak where: it enforces only the speaker's own
 * standing.
 *
 * <p>Every chat question here is answered by the speaker's own standing alone,
 * so a courtroom hearing is a world of its own, with the gallery hushed and
 * counsel heard only while they hold the floor; the bench is always heard.
 * The server's ordinary chat keeps running outside that hearing, but does not
 * reach anyone attending one.
 */
public final class ChatFloorGuard
{
    /** Whether and how a player's message may be sent. */
    public enum Ruling
    {
        /**
         * No standing in a hearing here: ordinary chat applies, but the message
         * is kept from anyone attending a hearing.
         */
        UNAFFECTED(null),

        /**
         * The bench, or a party who holds the floor here: the message stands.
         */
        ALLOWED(null),

        /**
         * A spectator in the hearing: the gallery is hushed.
         */
        SILENCED_GALLERY("hearing.spectator-muted"),

        /**
         * A party with standing here, but without the floor.
         */
        SILENCED_NO_FLOOR("error.chat-silenced");

        /**
         * A null key marks a ruling that lets the message through, and a key both refuses the
         * message and names the whisper, so isRefusal and refusalKey always agree.
         */
        private final @Nullable String refusalKey;

        Ruling(final @Nullable String refusalKey)
        {
            this.refusalKey = refusalKey;
        }

        /** Whether this ruling keeps the message from the world. */
        public boolean isRefusal()
        {
            // Refusal is read off the key alone, so a new refusing ruling must be given a key or
            // it will let the message through.
            return refusalKey != null;
        }

        /**
         * The translation to whisper back to the speaker on a refusal — empty
         * if and only if the message stands.
         */
        public Optional<String> refusalKey()
        {
            return Optional.ofNullable(refusalKey);
        }
    }

    private final FloorControlService floor;

    /**
     * Builds the guard over a floor-control service.
     *
     * @param floor answers who holds standing where
     */
    public ChatFloorGuard(final FloorControlService floor)
    {
        this.floor = Objects.requireNonNull(floor, "floor");
    }

    /**
     * Rules on whether a player at a location may speak.
     *
     * <p>The ruling is always re-read from the floor as it stands at the moment
     * of speaking, and applies only while the speaker stands within the area
     * his standing covers.
     *
     * @param speaker the player speaking
     * @param at      that player's position, as the chat event places the
     *                speaker
     * @return the ruling
     * @throws NullPointerException if either argument is {@code null}
     */
    public Ruling rule(final UUID speaker, final PlatformLocation at)
    {
        Objects.requireNonNull(speaker, "speaker");
        Objects.requireNonNull(at, "at");

        // The floor is asked afresh on each message, so a floor passed mid-hearing takes effect on
        // the very next line spoken.
        final Optional<FloorControlService.Standing> found = floor.standingOf(speaker);
        if (found.isEmpty())
        {
            return Ruling.UNAFFECTED;
        }

        final FloorControlService.Standing standing = found.get();
        // A standing whose area does not cover the speaker counts as none: he chats as an
        // outsider, and his message is hidden from attendees like anyone else's.
        if (!standing.covers(at))
        {
            return Ruling.UNAFFECTED;
        }

        // The bench may always speak, floor or none.
        if (standing.role() == CourtRole.JUDGE)
        {
            return Ruling.ALLOWED;
        }
        // The gallery is silenced whatever the floor says; only the roles left past this point
        // consult maySpeak.
        if (standing.role() == CourtRole.SPECTATOR)
        {
            return Ruling.SILENCED_GALLERY;
        }
        return standing.maySpeak()
            ? Ruling.ALLOWED
            : Ruling.SILENCED_NO_FLOOR;
    }

    /**
     * Tells whether a viewer is party to a hearing at all — and so bound only to
     * hear what that hearing permits.
     *
     * @param viewer a player
     * @return {@code true} if the viewer holds any standing in a hearing
     * @throws NullPointerException if {@code viewer} is {@code null}
     */
    public boolean isAttendingHearing(final UUID viewer)
    {
        Objects.requireNonNull(viewer, "viewer");
        // Any standing counts, wherever the viewer stands, so an attendee who has stepped outside
        // the room still does not hear outside chat.
        return floor.standingOf(viewer).isPresent();
    }

    /**
     * Decides whether a message should be kept from a viewer.
     *
     * <p>Only a speaker outside any hearing's rules is hidden, and only from
     * viewers who attend a hearing; a speaker always sees his own message.
     *
     * @param speakerRuling that player's live ruling
     * @param speaker       the speaker
     * @param viewer        the viewer whose hearing is at stake
     * @return {@code true} only if the speaker is unaffected by a hearing and
     *     this viewer attends one and is not the speaker
     * @throws NullPointerException if any argument is {@code null}
     */
    public boolean shouldHideFrom(final Ruling speakerRuling, final UUID speaker, final UUID viewer)
    {
        Objects.requireNonNull(speakerRuling, "speakerRuling");
        Objects.requireNonNull(speaker, "speaker");
        Objects.requireNonNull(viewer, "viewer");

        // Allowed talk reaches every viewer, outsiders included; only an unaffected speaker is
        // ever hidden.
        if (speakerRuling != Ruling.UNAFFECTED)
        {
            return false;
        }
        // An unaffected speaker may still hold a standing whose area he has left. Without this
        // check he would count as attending and lose his own message.
        if (speaker.equals(viewer))
        {
            return false;
        }
        return isAttendingHearing(viewer);
    }
}
