package com.zendalor.listener;

import com.zendalor.i18n.Messenger;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.paper.BukkitRecipient;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Governs chat for anyone in a hearing, so the court keeps its own talk.
 *
 * <p>Registered at {@code NORMAL} and skipping messages already cancelled. The
 * message's format is left untouched: a refused message is cancelled, and
 * otherwise only the set of viewers is narrowed.
 */
public final class CourtroomChatListener implements Listener
{
    private final ChatFloorGuard guard;
    private final LocationCodec codec;
    private final Messenger messenger;

    public CourtroomChatListener(final ChatFloorGuard guard,
                                 final LocationCodec codec,
                                 final Messenger messenger)
    {
        this.guard = Objects.requireNonNull(guard, "guard");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.messenger = Objects.requireNonNull(messenger, "messenger");
    }

    /**
     * Skipping cancelled messages means one refused earlier by another listener gets no ruling and
     * no whisper from here.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event)
    {
        final Player speaker = event.getPlayer();
        final UUID speakerId = speaker.getUniqueId();

        // The speaker is ruled on once per message, so every viewer is filtered against the same
        // ruling.
        final ChatFloorGuard.Ruling ruling = ruleOn(speaker, speakerId);
        if (ruling.isRefusal())
        {
            // Cancelling stops the message for every viewer; only the speaker hears the refusal.
            event.setCancelled(true);
            // Every refusing ruling carries a key, so the whisper is always sent here.
            ruling.refusalKey().ifPresent(key ->
                    messenger.send(BukkitRecipient.of(speaker), key));
            return;
        }

        // A viewer may hear only what his hearing lets him, so viewers the
        // guard hides the message from are removed from the audience.
        event.viewers().removeIf(viewer -> isHidden(ruling, speakerId, viewer));
    }

    /**
     * Rules on the speaker once, at his live position. A missing location is
     * no occasion to refuse a message, so it leaves the speaker unaffected.
     */
    private ChatFloorGuard.Ruling ruleOn(final Player speaker, final UUID speakerId)
    {
        final Location standing = speaker.getLocation();
        if (standing == null)
        {
            return ChatFloorGuard.Ruling.UNAFFECTED;
        }
        // The position goes through the codec because the guard knows only platform locations.
        return guard.rule(speakerId, codec.fromBukkit(standing));
    }

    private boolean isHidden(
            final ChatFloorGuard.Ruling ruling, final UUID speakerId, final Audience viewer)
    {
        // Only players can hold standing; any other audience, such as the
        // console, always hears the message.
        if (!(viewer instanceof final Player watcher))
        {
            return false;
        }
        // Viewers are compared by id, so the speaker's own copy is never removed.
        return guard.shouldHideFrom(ruling, speakerId, watcher.getUniqueId());
    }
}
