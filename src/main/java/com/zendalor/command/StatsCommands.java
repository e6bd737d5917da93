/*
 * Builds the stats subcommand as a Brigadier tree and prints a player's record through the shared
 * command services. Each executor resolves a target UUID, asks the stats service for that player's
 * record, and hands the pending result to the responder, whose callback writes a header and then
 * the shared body. The body follows a fixed order: criminal record, then either the legal career
 * block or a no-career line, then a footer. Both executors return success to Brigadier even when
 * no target is resolved and nothing is printed.
 */
package com.zendalor.command;

import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.i18n.Placeholders;
import com.zendalor.service.StatsService;
import com.zendalor.util.Durations;
import com.zendalor.util.Rates;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The read-only {@code /bcc stats} family: the caller's own record, or a named
 * player's — a header, a few lines, a footer.
 *
 * <p>Reading your own record is gated on {@code zendalor.stats.self};
 * reading another's on {@code zendalor.stats.other}.
 */
public final class StatsCommands {

    /**
     * Shared handle for the responder, player lookup, stats service and money formatting that
     * every executor in this class goes through.
     */
    private final CommandServices services;

    public StatsCommands(final CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
    }

    /**
     * Registers {@code /bcc stats} — your own record — and {@code /bcc stats
     * <player>}, a named player's.
     */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        // The player argument sits under the self-gated literal, so Brigadier only reaches it, and
        // only then checks the other-player permission, for a source that also holds the self
        // permission.
        return List.of(
                Commands.literal("stats")
                        .requires(CommandGuards.permission("zendalor.stats.self"))
                        .executes(this::self)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(CommandGuards.permission("zendalor.stats.other"))
                                .suggests(new PlayerSuggestions(services.players()))
                                .executes(this::other)));
    }

    private int self(final CommandContext<CommandSourceStack> input) {
        final var out = services.responder(input.getSource());
        // When no caller UUID comes back, the handler stops here and the stats service is never
        // asked.
        final Optional<UUID> viewer = CommandTargets.actor(out);
        if (viewer.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        // The header and body are sent only inside the callback given to accept, together with the
        // stats it receives.
        out.accept(services.stats().statsFor(viewer.get()), stats -> {
            out.send("stats.header.self");
            sendBody(out, stats);
        });
        return Command.SINGLE_SUCCESS;
    }

    private int other(final CommandContext<CommandSourceStack> input) {
        final var out = services.responder(input.getSource());
        final String name = StringArgumentType.getString(input, "player");
        // The header below echoes the name exactly as typed, not a stored name for the resolved
        // player.
        final Optional<UUID> subject = CommandTargets.named(out, services.players(), name);
        if (subject.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        out.accept(services.stats().statsFor(subject.get()), stats -> {
            out.send("stats.header.other", Placeholders.of("player", name));
            sendBody(out, stats);
        });
        return Command.SINGLE_SUCCESS;
    }

    private void sendBody(final CommandResponder out, final StatsService.PlayerStats stats) {
        final StatsService.CriminalRecord crime = stats.criminal();
        out.send("stats.record.convictions", Placeholders.of("count", crime.convictions()));
        out.send("stats.record.acquittals", Placeholders.of("count", crime.acquittals()));
        out.send("stats.record.time-served", Placeholders.of("duration", Durations.formatCompact(crime.timeServed())));
        out.send("stats.record.fines-paid", Placeholders.of("amount", services.money().format(crime.totalFines())));

        // A player without a legal career gets a single no-career line instead of the career
        // block, and the footer is sent in either case.
        stats.career().ifPresentOrElse(career -> sendCareer(out, career),
                () -> out.send("stats.lawyer.none"));
        out.send("stats.footer");
    }

    private void sendCareer(final CommandResponder out, final StatsService.LegalCareer career) {
        out.send("stats.lawyer.header");
        out.send("stats.lawyer.specialization", Placeholders.of("specialization", career.specialization()));
        out.send("stats.lawyer.fee", Placeholders.of("amount", services.money().format(career.fee())));
        // The daily fee line appears only for a positive value, so zero or below leaves it out,
        // while the per-case fee line above is always sent.
        if (career.dailyFee() > 0) {
            out.send("stats.lawyer.daily-fee", Placeholders.of("amount", services.money().format(career.dailyFee())));
        }
        // The suspension line is sent only while a remaining suspension duration is present.
        career.suspension().ifPresent(left ->
                out.send("stats.lawyer.suspended", Placeholders.of("remaining", Durations.formatCompact(left))));
        out.send("stats.lawyer.wins", Placeholders.of("count", career.record().wins()));
        out.send("stats.lawyer.losses", Placeholders.of("count", career.record().losses()));
        out.send("stats.lawyer.settled", Placeholders.of("count", career.record().settled()));
        out.send("stats.lawyer.win-rate", Placeholders.of("rate", Rates.percent(career.record().winRate())));
        out.send("stats.lawyer.reputation", Placeholders.of("reputation", Rates.percent(career.record().reputation())));
    }
}
