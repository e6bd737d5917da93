package com.zendalor.command.suggestion;

import com.zendalor.config.PluginSettings;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.permissions.Permissible;

/**
 * Offers the configured charge keys.
 *
 * <p>The settings arrive as a supplier rather than a value, so the suggestions follow the
 * settings currently in force.
 */
public final class ChargeSuggestions implements SuggestionProvider<CommandSourceStack> {
    private final Supplier<PluginSettings> settings;

    public ChargeSuggestions(final Supplier<PluginSettings> settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // A CommandSender is always a Permissible, so this cast holds for any sender.
        final CommandSourceStack source = context.getSource();
        // Only the keys the sender has permission for are offered.
        return Suggesting.matching(
                builder,
                this.settings.get().charges().keysFor(((Permissible) source.getSender())::hasPermission));
    }
}
