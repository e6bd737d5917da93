package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.DurationArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.Verdict;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Money;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * {@code /bcc verdict <case> ...} — the bench's verdict — in two shapes: with a
 * guilty/innocent/mistrial finding it delivers the verdict directly, and the bare
 * {@code /bcc verdict <case>} opens the verdict screen for the calling player.
 */
public final class VerdictCommands {

    private final CommandServices services;
    private final CommandUsage usage;
    private final CourtScreens screens;

    /** Wires the verbs and the screens they hand off to. */
    public VerdictCommands(final CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.screens = new CourtScreens(services);
        this.usage = new CommandUsage(services);
    }

    /** Registers {@code /bcc verdict <case>}, plus its three findings. */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        return List.of(verdict());
    }

    // ---- /bcc verdict <case> ------------------------------------------------

    private LiteralArgumentBuilder<CommandSourceStack> verdict() {
        // The bare case id opens the screen; each finding word under it delivers directly. So the
        // finding is optional in the usage text.
        return usage.on(Commands.literal("verdict"), "/bcc verdict <case> [guilty|innocent|mistrial]")
                .requires(CommandGuards.permission("zendalor.verdict"))
                .then(Commands.argument("caseId", CaseIdArgument.caseId())
                        .executes(this::bench)
                        .then(finding(Verdict.GUILTY))
                        .then(finding(Verdict.INNOCENT))
                        .then(finding(Verdict.MISTRIAL)));
    }

    /** One finding word, with an optional fine and jail time; alone it carries no penalty. */
    private LiteralArgumentBuilder<CommandSourceStack> finding(final Verdict verdict) {
        // Locale.ROOT keeps the word stable under any server locale: GUILTY always becomes guilty,
        // never a locale-specific lowercase.
        return Commands.literal(verdict.name().toLowerCase(Locale.ROOT))
                .executes(input -> deliver(input, verdict, Penalty.NONE))
                .then(Commands.argument("fine", DoubleArgumentType.doubleArg(0D))
                        .executes(input -> deliver(input, verdict))
                        .then(Commands.argument("jailTime", DurationArgument.duration())
                                .executes(input -> deliver(input, verdict))));
    }

    // ---- handlers -------------------------------------------------------------

    private int bench(final CommandContext<CommandSourceStack> input) {
        final var out = services.responder(input.getSource());
        final Optional<CaseId> token = caseId(out, input);
        if (token.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }

        // The screen needs a player to open for, so a console sender gets the player-only error.
        out.viewer().ifPresentOrElse(
                judge -> screens.openVerdict(out, judge, token.get()),
                () -> out.send("error.player-only"));
        return Command.SINGLE_SUCCESS;
    }

    private int deliver(final CommandContext<CommandSourceStack> input, final Verdict verdict) {
        final var out = services.responder(input.getSource());
        // The argument accepts zero and up: a zero fine with a jail term is a jail-only verdict.
        final double fine = Money.round(DoubleArgumentType.getDouble(input, "fine"));

        final Optional<Parsed<Duration>> term = optionalTerm(input);
        // Jail time that was given but could not be read is an error; jail time that was left out
        // becomes Duration.ZERO.
        if (term.isPresent() && term.get().value().isEmpty()) {
            out.send("error.invalid-duration", Placeholders.of("input", term.get().raw()));
            return Command.SINGLE_SUCCESS;
        }
        final Duration jail = term.flatMap(Parsed::value).orElse(Duration.ZERO);

        return deliver(input, verdict, new Penalty(fine, jail));
    }

    private int deliver(final CommandContext<CommandSourceStack> input,
                        final Verdict verdict,
                        final Penalty penalty) {
        final var out = services.responder(input.getSource());
        final Optional<UUID> judge = CommandTargets.actor(out);
        // Both lookups run before either is checked, so an invalid case id is still reported when
        // there is no actor.
        final Optional<CaseId> token = caseId(out, input);
        if (judge.isEmpty() || token.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }

        // Failure messages take the case from the typed id; the success message takes it from the
        // decided case.
        out.resolve(services.verdicts().deliver(token.get(), judge.get(), verdict, penalty),
                FailureMessages::of, Placeholders.of("case", token.get().display()),
                decided -> out.send("verdict.delivered",
                        Placeholders.of("case", decided.id().display())
                                .with("verdict", out.translate(GuiLabels.forVerdict(verdict)))));
        return Command.SINGLE_SUCCESS;
    }

    // ---- shared parsing ---------------------------------------------------------

    /**
     * The optional {@code <jailTime>} — absent on a fine-only verdict, in which
     * case Brigadier simply has no such argument and it reports {@code empty}.
     */
    private static Optional<Parsed<Duration>> optionalTerm(final CommandContext<CommandSourceStack> input) {
        // Brigadier throws IllegalArgumentException for a name that was never parsed, and that is
        // how a fine-only verdict shows up here.
        try {
            return Optional.of(DurationArgument.get(input, "jailTime"));
        } catch (final IllegalArgumentException notGiven) {
            return Optional.empty();
        }
    }

    private static Optional<CaseId> caseId(final CommandResponder out,
                                           final CommandContext<CommandSourceStack> input) {
        final Parsed<CaseId> parsed = CaseIdArgument.get(input, "caseId");
        // The error is sent here, so callers only need to stop on empty.
        if (parsed.value().isEmpty()) {
            out.send("error.invalid-case-id", Placeholders.of("input", parsed.raw()));
        }
        return parsed.value();
    }
}
