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

/**
 * Offers the configured specialization keys.
 *
 * <p>The settings arrive as a supplier rather than a value so that suggestions follow the
 * settings currently in force.
 */
public final class SpecializationSuggestions implements SuggestionProvider<CommandSourceStack> {
    private final Supplier<PluginSettings> settings;

    public SpecializationSuggestions(final Supplier<PluginSettings> settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // The settings are read on every request, so a reload is seen at once. Unlike charges,
        // specializations are not filtered by permission.
        return Suggesting.matching(builder, this.settings.get().specializations().keys());
    }
}
