/*
 * Registers the "judge" branch of the command tree through Paper's Brigadier API: bench
 * applications, the judge roll, taking the docket, staff approval, denial and removal, and
 * assigning a judge to a case. Each handler builds a CommandResponder for the sender and resolves
 * any named player to a UUID through CommandTargets. It then passes the result of a
 * services.judges() or services.cases() call to responder.resolve or responder.accept, whose
 * success callback sends the confirmations and notices. Every handler returns
 * Command.SINGLE_SUCCESS, even when it stops early, so the return value never signals failure.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Judge;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class JudgeCommands {

    /**
     * Number of judges listed per page of the text roll; the same value goes to
     * Pagination.pageCount, so the footer's page total matches the slicing.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * Hint attached to the bare "judge" literal through usage.on, covering input that stops after
     * "judge".
     */
    private static final String BRANCH_USAGE = "/bcc judge <case|apply|list|take|approve|deny|remove>";
    private static final String ASSIGN_USAGE = "/bcc judge <case> <player>";
    /**
     * Attached to both the "deny" literal and its player argument, so input that stops at either
     * depth gets the same hint; REMOVE_USAGE is used the same way.
     */
    private static final String DENY_USAGE = "/bcc judge deny <player> <reason>";
    private static final String REMOVE_USAGE = "/bcc judge remove <player> <reason>";

    private final CommandServices services;
    private final CommandUsage usage;
    private final CourtScreens screens;

    /**
     * The null check runs before screens and usage are built, so a null services fails here with
     * the message "services" rather than inside those constructors.
     */
    public JudgeCommands(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.screens = new CourtScreens(services);
        this.usage = new CommandUsage(services);
    }

    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        // The outer guard admits a sender holding any one of the five permissions, and each child
        // then checks its own permission. Brigadier prefers a literal child when the input matches
        // its name, so words like "apply" or "list" are never parsed as a caseId. The page
        // argument has a minimum of 1, so page 0 is rejected by the parser. Each greedy "reason"
        // argument takes the rest of the line, spaces included.
        return List.of(
                usage.on(Commands.literal("judge"), BRANCH_USAGE)
                        .requires(CommandGuards.anyPermission(
                                "zendalor.judge",
                                "zendalor.bench.apply",
                                "zendalor.bench.list",
                                "zendalor.bench.take",
                                "zendalor.bench.admin"))
                        .then(Commands.literal("apply")
                                .requires(CommandGuards.permission("zendalor.bench.apply"))
                                .executes(this::apply))
                        .then(Commands.literal("list")
                                .requires(CommandGuards.permission("zendalor.bench.list"))
                                .executes(ctx -> list(ctx, 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> list(ctx, IntegerArgumentType.getInteger(ctx, "page")))))
                        .then(Commands.literal("take")
                                .requires(CommandGuards.permission("zendalor.bench.take"))
                                .executes(this::take))
                        .then(usage.on(Commands.literal("approve"), "/bcc judge approve <player>")
                                .requires(CommandGuards.permission("zendalor.bench.admin"))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(new PlayerSuggestions(services.players()))
                                        .executes(this::approve)))
                        .then(usage.on(Commands.literal("deny"), DENY_USAGE)
                                .requires(CommandGuards.permission("zendalor.bench.admin"))
                                .then(usage.on(Commands.argument("player", StringArgumentType.word()), DENY_USAGE)
                                        .suggests(new PlayerSuggestions(services.players()))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(this::deny))))
                        .then(usage.on(Commands.literal("remove"), REMOVE_USAGE)
                                .requires(CommandGuards.permission("zendalor.bench.admin"))
                                .then(usage.on(Commands.argument("player", StringArgumentType.word()), REMOVE_USAGE)
                                        .suggests(new PlayerSuggestions(services.players()))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(this::remove))))
                        .then(usage.on(Commands.argument("caseId", CaseIdArgument.caseId()), ASSIGN_USAGE)
                                .requires(CommandGuards.permission("zendalor.judge"))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(new PlayerSuggestions(services.players()))
                                        .executes(this::assign))));
    }

    /**
     * Files a bench application for the sender and alerts every holder of
     * zendalor.bench.admin.
     */
    private int apply(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        // When no actor UUID can be resolved the handler stops without calling the judge service.
        Optional<UUID> actor = CommandTargets.actor(responder);
        if (actor.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        // FailureMessages::of turns a failed application into a message. The success callback
        // receives the stored applicant, whose playerId is used for the staff notice.
        responder.resolve(
                services.judges().apply(actor.get()),
                FailureMessages::of,
                applicant -> {
                    responder.send("judge.application.submitted");
                    // The name comes from nameOf on the applicant's UUID rather than from typed
                    // input, since apply takes no player argument.
                    services.notices().announce(
                            "zendalor.bench.admin",
                            "judge.application.staff-notice",
                            Placeholders.of("player", services.notices().nameOf(applicant.playerId())));
                });
        return Command.SINGLE_SUCCESS;
    }

    private int approve(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        String name = StringArgumentType.getString(ctx, "player");
        // The player is given as a name and resolved to a UUID here; when it cannot be resolved
        // the handler returns before touching the judge service.
        Optional<UUID> target = CommandTargets.named(responder, services.players(), name);
        if (target.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        // FailureMessages::about with a "judge" placeholder lets failure messages name the target
        // player, unlike the plain of variant used in apply.
        responder.resolve(
                services.judges().approve(target.get(), responder.actorId()),
                FailureMessages::about,
                Placeholders.of("judge", name),
                appointed -> {
                    responder.send("judge.appointed", Placeholders.of("player", name));
                    // The appointed player is notified by UUID, so the notice goes to whoever the
                    // service actually approved.
                    services.notices().tell(appointed.playerId(), "judge.appointed-notice");
                });
        return Command.SINGLE_SUCCESS;
    }

    private int deny(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        String name = StringArgumentType.getString(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");
        Optional<UUID> target = CommandTargets.named(responder, services.players(), name);
        if (target.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        // The "deny" subcommand maps to the service's reject call. The same reason string is
        // stored by the service and echoed to the refused player.
        responder.resolve(
                services.judges().reject(target.get(), responder.actorId(), reason),
                FailureMessages::about,
                Placeholders.of("judge", name),
                refused -> {
                    responder.send("judge.rejected", Placeholders.of("player", name));
                    services.notices().tell(refused.playerId(), "judge.rejected-notice",
                            Placeholders.of("reason", reason));
                });
        return Command.SINGLE_SUCCESS;
    }

    /**
     * On success three messages go out: a confirmation to the sender, a notice with the reason to
     * the removed player, and a broadcast to zendalor.notify holders.
     */
    private int remove(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        String name = StringArgumentType.getString(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");
        Optional<UUID> target = CommandTargets.named(responder, services.players(), name);
        if (target.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }
        responder.resolve(
                services.judges().remove(target.get(), responder.actorId(), reason),
                FailureMessages::about,
                Placeholders.of("judge", name),
                struck -> {
                    responder.send("judge.removed", Placeholders.of("player", name));
                    services.notices().tell(struck.playerId(), "judge.removed-notice",
                            Placeholders.of("reason", reason));
                    // The broadcast uses the name as typed in the command rather than a name
                    // looked up from the UUID, together with the reason.
                    services.notices().announce(
                            "zendalor.notify",
                            "judge.removed-broadcast",
                            Placeholders.of("player", name).with("reason", reason));
                });
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The roll is fetched first. A sender with a viewer gets the GUI roll and the page argument is
     * ignored. Other senders get the text roll, and only that path fetches the full case list
     * (Optional.empty() as filter) to count open cases per judge.
     */
    private int list(CommandContext<CommandSourceStack> ctx, int page) {
        CommandResponder responder = services.responder(ctx.getSource());
        responder.accept(services.judges().roll(), roll ->
                responder.viewer().ifPresentOrElse(
                        viewer -> screens.openJudgeRoll(responder, viewer, roll),
                        () -> responder.accept(services.cases().list(Optional.empty()),
                                cases -> sendRoll(responder, roll, cases, page))));
        return Command.SINGLE_SUCCESS;
    }

    private int take(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        // The docket is a screen, so a sender without a Player viewer gets error.player-only and
        // no eligibility check runs.
        Optional<Player> viewer = responder.viewer();
        if (viewer.isEmpty()) {
            responder.send("error.player-only");
            return Command.SINGLE_SUCCESS;
        }
        Player judge = viewer.get();
        // The eligibility check runs before the docket opens; the docket is opened for the
        // sender's own UUID.
        responder.accept(services.judges().canPreside(judge.getUniqueId()), eligible -> {
            if (!eligible) {
                responder.send("error.not-on-bench");
                return;
            }
            screens.openJudgeDocket(responder, judge, judge.getUniqueId());
        });
        return Command.SINGLE_SUCCESS;
    }

    private int assign(CommandContext<CommandSourceStack> ctx) {
        CommandResponder responder = services.responder(ctx.getSource());
        String name = StringArgumentType.getString(ctx, "player");
        // CaseIdArgument keeps both the parsed value and the raw text, so a malformed id reaches
        // this handler and is reported with the exact input. The case id is checked before the
        // player name, so a bad id never triggers a player lookup.
        Optional<CaseId> caseId = CaseIdArgument.get(ctx, "caseId").value();
        if (caseId.isEmpty()) {
            responder.send("error.invalid-case-id",
                    Placeholders.of("input", CaseIdArgument.get(ctx, "caseId").raw()));
            return Command.SINGLE_SUCCESS;
        }
        Optional<UUID> judge = CommandTargets.named(responder, services.players(), name);
        if (judge.isEmpty()) {
            return Command.SINGLE_SUCCESS;
        }

        // The setting is read on each call, so a changed court setting applies to the next
        // assignment. When it is off, the canPreside check is skipped and any resolvable player
        // can be seated.
        boolean requireEnrollment = services.settings().get().court().requireEnrolledJudge();
        if (!requireEnrollment) {
            seat(responder, caseId.get(), judge.get(), name);
            return Command.SINGLE_SUCCESS;
        }
        responder.accept(services.judges().canPreside(judge.get()), eligible -> {
            if (!eligible) {
                responder.send("error.judge-not-enrolled", Placeholders.of("judge", name));
                return;
            }
            seat(responder, caseId.get(), judge.get(), name);
        });
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Shared by both assign paths. Failures carry the requested case id, while the confirmation
     * uses the id of the case returned by assignJudge. The notice goes to the judge's UUID, and
     * the typed name appears only in the sender's confirmation.
     */
    private void seat(CommandResponder responder, CaseId caseId, UUID judge, String name) {
        responder.resolve(
                services.cases().assignJudge(caseId, judge, responder.actorId()),
                FailureMessages::of,
                Placeholders.of("case", caseId.display()),
                assigned -> {
                    responder.send("case.judge-assigned",
                            Placeholders.of("case", assigned.id().display()).with("judge", name));
                    services.notices().tell(judge, "case.judge-assigned-notice",
                            Placeholders.of("case", assigned.id().display()));
                });
    }

    private void sendRoll(CommandResponder responder, List<Judge> roll, List<CourtCase> cases, int page) {
        // The header count is the size of the whole roll, not of the current page.
        responder.send("judge.roll.header", Placeholders.of("count", roll.size()));
        // An empty roll returns before the footer, so no page count is shown.
        if (roll.isEmpty()) {
            responder.send("judge.roll.empty");
            return;
        }
        // For each judge on the page, the open-case count scans every case. It keeps a case only
        // if its state is not terminal and its judgeId equals Optional.of that judge's UUID, so
        // unassigned cases (empty Optional) never count. Example: three cases assigned to a judge,
        // one of them in a terminal state, gives a count of 2.
        for (Judge judge : Pagination.page(roll, page, PAGE_SIZE)) {
            responder.send("judge.roll.entry",
                    Placeholders.of("judge", services.notices().nameOf(judge.playerId()))
                            .with("cases", cases.stream()
                                    .filter(courtCase -> !courtCase.state().isTerminal()
                                            && courtCase.judgeId().equals(Optional.of(judge.playerId())))
                                    .count()));
        }
        // The footer echoes the requested page number alongside the total from pageCount for the
        // whole roll.
        responder.send("judge.roll.footer", Placeholders.of("page", page)
                .with("pages", Pagination.pageCount(roll.size(), PAGE_SIZE)));
    }
}
