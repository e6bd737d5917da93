package com.zendalor.command;

import com.zendalor.domain.rules.Result;
import com.zendalor.i18n.ConsoleRecipient;
import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Placeholders;
import com.zendalor.i18n.Recipient;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.paper.BukkitRecipient;
import com.zendalor.util.Futures;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Answers one command invocation in its sender's language, delivering asynchronous outcomes on the
 * global scheduler.
 */
public final class CommandResponder {

    private final Messenger messenger;
    private final MessageService messages;
    private final PlatformScheduler scheduler;
    private final PluginLog log;
    private final CommandSender sender;
    private final Recipient recipient;

    private CommandResponder(Messenger messenger, MessageService messages, PlatformScheduler scheduler,
            PluginLog log, CommandSender sender, Recipient recipient) {
        this.messenger = messenger;
        this.messages = messages;
        this.scheduler = scheduler;
        this.log = log;
        this.sender = sender;
        this.recipient = recipient;
    }

    /** Builds the responder for one invocation. */
    public static CommandResponder of(CommandSourceStack source, CommandServices services) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(services, "services");
        CommandSender sender = source.getSender();
        // Players are answered in their own locale. The console and any other sender use the
        // console locale, read once here.
        Recipient recipient = sender instanceof Player player
            ? BukkitRecipient.of(player)
            : new ConsoleRecipient(services.consoleLocale().get());
        return new CommandResponder(services.messenger(), services.messages(), services.scheduler(),
            services.log(), sender, recipient);
    }

    public Recipient recipient() {
        return recipient;
    }

    /**
     * The sender as a player, or empty for the console and for a command block.
     */
    public Optional<Player> viewer() {
        return sender instanceof Player player ? Optional.of(player) : Optional.empty();
    }

    /**
     * Renders a message key for this recipient.
     */
    public Component translate(String key) {
        return messages.render(recipient, key);
    }

    /** Empty for the console and any other non-player sender. */
    public Optional<UUID> playerId() {
        return sender instanceof Player player ? Optional.of(player.getUniqueId()) : Optional.empty();
    }

    /**
     * The player's id, or {@link ConsoleRecipient#CONSOLE_ID} for a non-player sender.
     */
    public UUID actorId() {
        // Never empty. Every non-player sender, command blocks included, acts as CONSOLE_ID.
        return playerId().orElse(ConsoleRecipient.CONSOLE_ID);
    }

    public void send(String key) {
        messenger.send(recipient, key);
    }

    public void send(String key, Placeholders placeholders) {
        messenger.send(recipient, key, placeholders);
    }

    /**
     * Delivers a command's outcome on the global scheduler.
     *
     * <p>Nothing is sent once the recipient is offline; a failure is logged and answered with
     * {@code error.internal}.
     */
    public <T> void accept(CompletableFuture<T> future, Consumer<? super T> onValue) {
        Objects.requireNonNull(future, "future");
        Objects.requireNonNull(onValue, "onValue");
        // handleAsync runs the handler on the global scheduler for both a value and an error, even
        // when the future has already completed.
        CompletableFuture<@Nullable Void> delivered = future.handleAsync((value, error) -> {
            // The error is checked first, so a failure for a recipient who has gone offline is
            // still logged, though not answered.
            if (error != null) {
                // The cause is logged instead of the CompletionException wrapper, so the log shows
                // the underlying error.
                log.severe("a command could not be completed", unwrap(error));
                if (recipient.isOnline()) {
                    send("error.internal");
                }
                return null;
            }
            if (!recipient.isOnline()) {
                return null;
            }
            onValue.accept(value);
            return null;
        }, scheduler.global());
        // Anything thrown by onValue fails delivered and is logged through fireAndForget under its
        // own message.
        Futures.fireAndForget(delivered, log, "a command answer could not be delivered");
    }

    /**
     * {@link #accept(CompletableFuture, Consumer)} for completions that can be refused: a refusal is
     * sent under the key {@code failureKey} gives it; otherwise {@code onSuccess} gets the value.
     *
     * <p>{@code failureKey} is typically {@code FailureMessages::of}.
     */
    public <T, F> void resolve(CompletableFuture<Result<T, F>> future,
            Function<? super F, String> failureKey, Consumer<? super T> onSuccess) {
        resolve(future, failureKey, Placeholders.none(), onSuccess);
    }

    /**
     * {@link #resolve(CompletableFuture, Function, Consumer)} with {@code context} supplying the
     * placeholders of the refusal message.
     */
    public <T, F> void resolve(CompletableFuture<Result<T, F>> future,
            Function<? super F, String> failureKey, Placeholders context,
            Consumer<? super T> onSuccess) {
        Objects.requireNonNull(failureKey, "failureKey");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(onSuccess, "onSuccess");
        // A refusal takes precedence. A result with no refusal must hold a value, or orElseThrow
        // fails inside delivery and ends up in the fireAndForget log.
        accept(future, result -> {
            Optional<F> refusal = result.failure();
            if (refusal.isPresent()) {
                // The context placeholders serve only the refusal; onSuccess builds its own.
                send(failureKey.apply(refusal.get()), context);
                return;
            }
            onSuccess.accept(result.success().orElseThrow());
        });
    }

    /**
     * Unwraps a single layer. A CompletionException with no cause is returned unchanged.
     */
    private static Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException wrapper) {
            Throwable cause = wrapper.getCause();
            if (cause != null) {
                return cause;
            }
        }
        return error;
    }
}
