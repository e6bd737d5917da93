package com.zendalor.listener;

import com.zendalor.config.PluginSettings;
import com.zendalor.service.JailService;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Decides which actions a jailed person may take.
 *
 * <p>The configuration names what is blocked; breaking or striking a block
 * that belongs to the player's assigned work is exempted through
 * {@link WorkExemption}, so this class never reaches for a Bukkit type.
 */
public final class JailRestrictionPolicy {

    private final JailService jail;
    private final Supplier<PluginSettings> settings;
    private final WorkExemption work;

    /**
     * Creates the policy.
     *
     * @param jail the sentence lookup
     * @param settings the live configuration
     */
    public JailRestrictionPolicy(
            final JailService jail,
            final Supplier<PluginSettings> settings) {
        this(jail, settings, WorkExemption.NONE);
    }

    /**
     * Creates the policy.
     *
     * @param jail the sentence lookup
     * @param settings the live configuration
     * @param work the assigned-work exemption
     */
    public JailRestrictionPolicy(
            final JailService jail,
            final Supplier<PluginSettings> settings,
            final WorkExemption work) {
        this.jail = Objects.requireNonNull(jail, "jail");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.work = Objects.requireNonNull(work, "work");
    }

    /**
     * The refusal for breaking a block, if any.
     *
     * @param player who is acting
     * @param context what is being broken
     * @return the refusal key, empty if the action may proceed
     */
    public Optional<String> refusalForBreak(
            final UUID player,
            final WorkContext context) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(context, "context");
        // Every refusal checks the sentence first, so a player who is not jailed is never refused.
        if (!this.jail.isJailed(player)) {
            return Optional.empty();
        }
        // The exemption matters only when building is blocked. If building is allowed, every break
        // proceeds.
        if (!JailAction.BUILD.isBlockedBy(this.settings.get().jail())) {
            return Optional.empty();
        }
        if (this.work.isAssignedWork(
                player, context.blockKey(), context.at(), context.heldTask())) {
            return Optional.empty();
        }
        // A break refused here reports the BUILD key, the same key used for placing.
        return Optional.of(JailAction.BUILD.refusalKey());
    }

    /**
     * The refusal for interacting, if any, granting the work exemption when there is one.
     *
     * @param player who is acting
     * @param context the block struck, or {@code null} when no block was left-clicked
     * @return the refusal key, empty if the action may proceed
     */
    public Optional<String> refusalForInteract(
            final UUID player,
            final @Nullable WorkContext context) {
        Objects.requireNonNull(player, "player");
        if (!this.jail.isJailed(player)) {
            return Optional.empty();
        }
        // The exemption is checked before the INTERACT switch. A struck assigned-work block
        // therefore passes even when interaction is blocked.
        if (context != null && this.work.isAssignedWork(
                player, context.blockKey(), context.at(), context.heldTask())) {
            return Optional.empty();
        }
        return refusalFor(player, JailAction.INTERACT);
    }

    /**
     * The refusal for using a command, if any.
     *
     * @param player who is acting
     * @param rawCommand what was typed, slash and arguments included
     * @return the refusal key, empty if the command may run
     */
    public Optional<String> refusalForCommand(
            final UUID player, final String rawCommand) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(rawCommand, "rawCommand");
        if (!this.jail.isJailed(player)) {
            return Optional.empty();
        }
        // Commands follow the jail service's command check, not the configured action switches,
        // and always use one fixed refusal key.
        return this.jail.isCommandAllowed(rawCommand)
                ? Optional.empty()
                : Optional.of("jail.blocked.command");
    }

    /**
     * The refusal for an action other than breaking and interacting.
     *
     * @param player who is acting
     * @param action what they are trying to do
     * @return the refusal key, empty if the action may proceed
     */
    public Optional<String> refusalFor(final UUID player, final JailAction action) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(action, "action");
        if (!this.jail.isJailed(player)) {
            return Optional.empty();
        }
        // The settings are read on every call, so a reloaded configuration applies without
        // building a new policy.
        return action.isBlockedBy(this.settings.get().jail())
                ? Optional.of(action.refusalKey())
                : Optional.empty();
    }

    /**
     * The command a typed string began with.
     *
     * <p>The leading slash is dropped, the first word is taken, and any
     * namespace prefix before a colon is removed.
     *
     * @param rawCommand the typed string
     * @return the command root, lower-cased, without its namespace
     */
    public static String commandRoot(final String rawCommand) {
        // Example: "  /Minecraft:TP Steve" becomes "/Minecraft:TP Steve", then "Minecraft:TP
        // Steve", then "Minecraft:TP", then "TP", then "tp". An empty string, or "/" alone, gives
        // "".
        Objects.requireNonNull(rawCommand, "rawCommand");
        // The input is stripped before the slash check, so leading whitespace cannot hide the
        // slash.
        String text = rawCommand.strip();
        // Only one slash is removed, so "//wand" yields "/wand".
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        final int space = text.indexOf(' ');
        if (space >= 0) {
            text = text.substring(0, space);
        }
        // The namespace cut applies only to the first word, and only up to the first colon:
        // "a:b:c" gives "b:c".
        final int colon = text.indexOf(':');
        if (colon >= 0) {
            text = text.substring(colon + 1);
        }
        // Locale.ROOT keeps the result the same whatever the server's default locale is.
        return text.toLowerCase(Locale.ROOT);
    }
}
