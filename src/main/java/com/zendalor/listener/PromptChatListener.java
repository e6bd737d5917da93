package com.zendalor.listener;

import com.zendalor.command.menu.PendingPrompts;
import com.zendalor.command.menu.PromptCompletion;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.paper.BukkitRecipient;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Captures a player's next chat message for whatever opened a text prompt.
 *
 * <p>The claimed message is cancelled so it never reaches the public chat, and
 * the prompt's completion runs on the player's own scheduler rather than the
 * async chat thread.
 */
public final class PromptChatListener implements Listener {

    private final PendingPrompts prompts;
    private final PromptCompletion completion;
    private final PlatformScheduler scheduler;

    /**
     * Creates the listener.
     *
     * @param prompts the sessions holding what each player owes
     * @param completion the per-prompt behaviour
     * @param scheduler the player scheduler lookup
     */
    public PromptChatListener(
            final PendingPrompts prompts,
            final PromptCompletion completion,
            final PlatformScheduler scheduler) {
        this.prompts = Objects.requireNonNull(prompts, "prompts");
        this.completion = Objects.requireNonNull(completion, "completion");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * LOWEST claims the message before other chat handlers run. Without ignoreCancelled, a prompt
     * answer is taken even if an earlier handler already cancelled it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(final AsyncChatEvent event) {
        final Player speaker = event.getPlayer();
        final UUID id = speaker.getUniqueId();
        if (!this.prompts.isWaiting(id)) {
            return;
        }
        // The answer to a prompt is not broadcast to the server.
        event.setCancelled(true);
        // Serialising to plain text drops formatting, so the prompt receives only the characters
        // typed.
        final String typed = PlainTextComponentSerializer.plainText()
                .serialize(event.message());
        // The answer is recorded on the chat thread. Only the completion, with this outcome
        // captured, moves to the player's scheduler.
        final PendingPrompts.Outcome outcome = this.prompts.answer(id, typed);
        this.scheduler.forEntity(id).execute(
                () -> this.completion.apply(BukkitRecipient.of(speaker), outcome));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Logging off abandons any open prompt.
        this.prompts.forget(event.getPlayer().getUniqueId());
    }
}
