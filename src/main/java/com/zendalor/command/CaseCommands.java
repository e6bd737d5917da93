/*
 * Builds the Brigadier branches for charging, suing, retaining counsel, viewing or withdrawing a
 * case and appealing, along with the handlers they run. Each handler wraps its source in a
 * CommandResponder, checks the acting player and parsed arguments, then passes a domain service's
 * future to resolve. resolve sends either a refusal key, filled from the given context
 * placeholders, or the success message. Every handler returns 1 whatever the outcome, so refusals
 * reach the sender as messages rather than as Brigadier errors. Players viewing a case get
 * CourtScreens, while other senders get chat lines from sendCaseFile.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.command.argument.PositiveAmountArgument;
import com.zendalor.command.suggestion.ChargeSuggestions;
import com.zendalor.command.suggestion.LawyerSuggestions;
import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.config.ChargeDefinition;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Durations;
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

/**
 * Lays charges, brings civil suits, retains counsel and the case file itself.
 */
public final class CaseCommands {

    /**
     * Registered on the sue literal and on its player and amount nodes, so the same usage text is
     * attached at each incomplete step.
     */
    private static final String SUE_USAGE = "/bcc sue <player> <amount> <reason>";
    private static final String WITHDRAW_USAGE = "/bcc case withdraw <id> <reason>";

    /**
     * Source of every collaborator here; screens and usage below are built from this same
     * instance.
     */
    private final CommandServices services;
    private final CourtScreens screens;
    private final CommandUsage usage;

    public CaseCommands(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.screens = new CourtScreens(services);
        this.usage = new CommandUsage(services);
    }

    /**
     * Five top-level branches, returned in this order; the caller attaches them.
     */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        return List.of(charge(), sue(), retain(), caseFile(), appeal());
    }

    /**
     * The charge argument has its own executes, which passes an empty reason, so the reason is
     * optional. The greedy reason node consumes the rest of the input and must stay last.
     */
    private LiteralArgumentBuilder<CommandSourceStack> charge() {
        return usage.on(Commands.literal("charge"), "/bcc charge <player> <charge> [reason]")
            .requires(CommandGuards.permission("zendalor.charge"))
            .then(usage.on(Commands.argument("player", StringArgumentType.word()),
                    "/bcc charge <player> <charge> [reason]")
                .suggests(new PlayerSuggestions(services.players()))
                .then(Commands.argument("charge", StringArgumentType.word())
                    .suggests(new ChargeSuggestions(services.settings()))
                    .executes(context -> charge(context, ""))
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(context -> charge(context, StringArgumentType.getString(context, "reason"))))));
    }

    /**
     * Only the reason node executes, so a sue with no reason stops at the amount node instead of
     * running.
     */
    private LiteralArgumentBuilder<CommandSourceStack> sue() {
        return usage.on(Commands.literal("sue"), SUE_USAGE)
            .requires(CommandGuards.permission("zendalor.sue"))
            .then(usage.on(Commands.argument("player", StringArgumentType.word()), SUE_USAGE)
                .suggests(new PlayerSuggestions(services.players()))
                .then(usage.on(Commands.argument("amount", PositiveAmountArgument.amount()), SUE_USAGE)
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(this::sue))));
    }

    /**
     * Input of exactly clear or self takes the literal branch, because Brigadier prefers a
     * matching literal over a sibling argument. So those two words never reach the lawyer
     * argument. The clear literal has no executes of its own, so a lawyer name is required after
     * it.
     */
    private LiteralArgumentBuilder<CommandSourceStack> retain() {
        return usage.on(Commands.literal("retain"), "/bcc retain <lawyer|clear|self>")
            .requires(CommandGuards.permission("zendalor.retain"))
            .then(usage.on(Commands.literal("clear"), "/bcc retain clear <lawyer>")
                .then(Commands.argument("lawyer", StringArgumentType.word())
                    .suggests(new LawyerSuggestions(services.players()))
                    .executes(this::dismiss)))
            .then(Commands.literal("self")
                .executes(this::actInPerson))
            .then(Commands.argument("lawyer", StringArgumentType.word())
                .suggests(new LawyerSuggestions(services.players()))
                .executes(this::retain));
    }

    /**
     * On success the actor is told which case they now act in person on, and the opposing party is
     * told by name. When no actor is found the handler returns without doing anything.
     */
    private int actInPerson(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        to.resolve(services.retainers().actInPerson(actor.get()), FailureMessages::of,
            declared -> {
                to.send("lawyer.acting-in-person", Placeholders.of("case", declared.caseId().display()));
                services.notices().tell(declared.opponent(), "lawyer.acting-in-person-notice",
                    Placeholders.of("player", services.notices().nameOf(actor.get()))
                        .with("case", declared.caseId().display()));
            });
        return 1;
    }

    /**
     * Resolves the named lawyer to an id before asking the retainer service to revoke them from
     * the actor's case.
     */
    private int dismiss(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        String name = StringArgumentType.getString(context, "lawyer");
        Optional<UUID> lawyer = CommandTargets.named(to, services.players(), name);
        if (lawyer.isEmpty()) {
            return 1;
        }
        // The refusal context carries the lawyer name and the configured per-side maximum, read
        // from settings at this call. The same pair is used in retain, so both share one set of
        // refusal messages.
        to.resolve(services.retainers().dismiss(actor.get(), lawyer.get()), FailureMessages::of,
            Placeholders.of("lawyer", name)
                .with("max", services.settings().get().court().maxLawyersPerSide()),
            revoked -> {
                to.send("lawyer.dismissed", Placeholders.of("lawyer", name)
                    .with("case", revoked.caseId().display()));
                services.notices().tell(revoked.lawyer(), "lawyer.dismissed-notice",
                    Placeholders.of("client", services.notices().nameOf(actor.get()))
                        .with("case", revoked.caseId().display()));
            });
        return 1;
    }

    private LiteralArgumentBuilder<CommandSourceStack> caseFile() {
        // Bare "/bcc case" opens the viewer's own docket. The literal admits either permission;
        // the id branch requires the view permission and the withdraw branch its own.
        return usage.on(Commands.literal("case"), "/bcc case [id|withdraw]")
            .requires(CommandGuards.anyPermission(
                "zendalor.case.view", "zendalor.case.withdraw"))
            .executes(this::mine)
            .then(Commands.argument("id", CaseIdArgument.caseId())
                .requires(CommandGuards.permission("zendalor.case.view"))
                .executes(this::view))
            .then(usage.on(Commands.literal("withdraw"), WITHDRAW_USAGE)
                .requires(CommandGuards.permission("zendalor.case.withdraw"))
                .then(usage.on(Commands.argument("id", CaseIdArgument.caseId()), WITHDRAW_USAGE)
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(this::withdraw))));
    }

    /**
     * Only the id argument executes; a bare appeal stops at the literal.
     */
    private LiteralArgumentBuilder<CommandSourceStack> appeal() {
        return usage.on(Commands.literal("appeal"), "/bcc appeal <id>")
            .requires(CommandGuards.permission("zendalor.appeal"))
            .then(Commands.argument("id", CaseIdArgument.caseId())
                .executes(this::appeal));
    }

    /**
     * The reason is either empty or the greedy reason text, chosen by which node executed.
     */
    private int charge(CommandContext<CommandSourceStack> context, String reason) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        String name = StringArgumentType.getString(context, "player");
        Optional<UUID> defendant = CommandTargets.named(to, services.players(), name);
        if (defendant.isEmpty()) {
            return 1;
        }
        String charge = StringArgumentType.getString(context, "charge");

        // A charge with a gate may only be laid by one who passes it.
        Optional<ChargeDefinition> restricted = services.settings().get().charges().find(charge);
        if (restricted.isPresent()
                && !restricted.get().mayBeLaidBy(context.getSource().getSender()::hasPermission)) {
            to.send("error.charge-not-permitted", Placeholders.of("charge", charge));
            return 1;
        }

        // The charge placeholder holds the text exactly as typed, so refusal messages echo the
        // sender's input.
        to.resolve(services.cases().openPenalCase(actor.get(), defendant.get(), charge, reason),
            FailureMessages::of, Placeholders.of("charge", charge),
            opened -> to.send("case.opened.penal", penalPlaceholders(opened, name)));
        return 1;
    }

    private int sue(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        // Parsed keeps the raw text beside an optional value, so an unparseable amount can be
        // quoted back to the sender.
        Parsed<Double> claim = PositiveAmountArgument.get(context, "amount");

        if (actor.isEmpty()) {
            return 1;
        }
        // The checks run in order: actor, then amount, then defendant. A bad amount is therefore
        // reported before the player name is looked up.
        if (claim.value().isEmpty()) {
            to.send("error.invalid-number", Placeholders.of("input", claim.raw()));
            return 1;
        }
        String name = StringArgumentType.getString(context, "player");
        Optional<UUID> defendant = CommandTargets.named(to, services.players(), name);
        if (defendant.isEmpty()) {
            return 1;
        }
        String reason = StringArgumentType.getString(context, "reason");
        // orElseThrow finds a value here, because the empty case already returned above.
        to.resolve(services.cases().openCivilCase(actor.get(), defendant.get(),
            claim.value().orElseThrow(), reason),
            FailureMessages::of, opened -> to.send("case.opened.civil", civilPlaceholders(opened, name)));
        return 1;
    }

    private int retain(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        String name = StringArgumentType.getString(context, "lawyer");
        Optional<UUID> lawyer = CommandTargets.named(to, services.players(), name);
        if (lawyer.isEmpty()) {
            return 1;
        }
        // A refusal gets the lawyer and max placeholders. On success the client sees the fee
        // through the money formatter, and the lawyer gets a notice naming the client.
        to.resolve(services.retainers().retain(actor.get(), lawyer.get()), FailureMessages::of,
            Placeholders.of("lawyer", name)
                .with("max", services.settings().get().court().maxLawyersPerSide()),
            retained -> {
                to.send("lawyer.retained", Placeholders.of("lawyer", name)
                    .with("case", retained.caseId().display())
                    .with("amount", services.money().format(retained.fee())));
                services.notices().tell(retained.lawyer(), "lawyer.retained-notice",
                    Placeholders.of("client", services.notices().nameOf(actor.get()))
                        .with("case", retained.caseId().display()));
            });
        return 1;
    }

    private int view(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        // An unparseable id is answered with error.invalid-case-id, quoting the raw input.
        Parsed<CaseId> id = CaseIdArgument.get(context, "id");
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return 1;
        }
        CaseId caseId = id.value().orElseThrow();
        // Holders of zendalor.admin.case pass mayReadAny to the lookup. The id branch itself
        // requires only the view permission.
        boolean mayReadAny = context.getSource().getSender().hasPermission("zendalor.admin.case");

        // Players get the case file screen; any other sender gets the file as chat text.
        to.viewer().ifPresentOrElse(
            viewer -> screens.openCaseFile(to, viewer, caseId, mayReadAny),
            () -> printCaseFile(to, caseId, mayReadAny));
        return 1;
    }

    /**
     * Only a player can open the docket screen; any other sender receives error.player-only. For a
     * player, actorId is that player's own id.
     */
    private int mine(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<Player> viewer = to.viewer();
        if (viewer.isEmpty()) {
            to.send("error.player-only");
            return 1;
        }
        screens.openCaseList(to, viewer.get(), to.actorId());
        return 1;
    }

    /**
     * findFor gets the console id for a non-player sender. Whether that id may read the case rests
     * on mayReadAny and on the case service.
     */
    private void printCaseFile(CommandResponder to, CaseId caseId, boolean mayReadAny) {
        to.resolve(services.cases().findFor(caseId, to.actorId(), mayReadAny), FailureMessages::of,
            Placeholders.of("case", caseId.display()),
            courtCase -> sendCaseFile(to, courtCase));
    }

    /**
     * The id is parsed before the actor check, but it is only reported as invalid once an actor is
     * present.
     */
    private int withdraw(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        Parsed<CaseId> id = CaseIdArgument.get(context, "id");

        if (actor.isEmpty()) {
            return 1;
        }
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return 1;
        }
        CaseId caseId = id.value().orElseThrow();
        String reason = StringArgumentType.getString(context, "reason");
        // The confirmation uses the id of the case the closure service returns, not the parsed id.
        to.resolve(services.closures().withdraw(caseId, actor.get(), reason), FailureMessages::of,
            Placeholders.of("case", caseId.display()),
            given -> to.send("case.withdrawn", Placeholders.of("case", given.id().display())));
        return 1;
    }

    /**
     * The appeal window in the refusal context is read from settings on each call and formatted
     * compactly. A refusal can then quote the current window.
     */
    private int appeal(CommandContext<CommandSourceStack> context) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        Parsed<CaseId> id = CaseIdArgument.get(context, "id");

        if (actor.isEmpty()) {
            return 1;
        }
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return 1;
        }
        CaseId caseId = id.value().orElseThrow();
        to.resolve(services.appeals().appeal(caseId, actor.get()), FailureMessages::of,
            Placeholders.of("case", caseId.display())
                .with("window", Durations.formatCompact(services.settings().get().appeal().window())),
            lodged -> to.send("verdict.appeal.filed", Placeholders.of("case", caseId.display())
                .with("appeal", lodged.id().display())));
        return 1;
    }

    /**
     * A case with no charge shows an empty string, not an absent placeholder.
     */
    private static Placeholders penalPlaceholders(CourtCase opened, String defendant) {
        return Placeholders.of("case", opened.id().display())
            .with("defendant", defendant)
            .with("charge", opened.charge().orElse(""));
    }

    /**
     * Not static, unlike penalPlaceholders, because it needs the money formatter from services.
     */
    private Placeholders civilPlaceholders(CourtCase opened, String defendant) {
        return Placeholders.of("case", opened.id().display())
            .with("defendant", defendant)
            .with("amount", services.money().format(opened.claimAmount()));
    }

    /**
     * Sends one chat line per field in a fixed order. Type, state and verdict labels are
     * translated for the recipient first.
     */
    private void sendCaseFile(CommandResponder to, CourtCase courtCase) {
        String number = courtCase.id().display();
        to.send("case.view.header", Placeholders.of("case", number)
            .with("type", to.translate(GuiLabels.nameOf(courtCase.type()))));
        to.send("case.view.state", Placeholders.of("state", to.translate(GuiLabels.nameOf(courtCase.state()))));
        to.send("case.view.plaintiff", player(courtCase.plaintiff()));
        to.send("case.view.defendant", player(courtCase.defendant()));
        // Any type other than PENAL is shown with a claim amount instead of a charge.
        if (courtCase.type() == CaseType.PENAL) {
            to.send("case.view.charge", Placeholders.of("charge", courtCase.charge().orElse("")));
        } else {
            to.send("case.view.claim", Placeholders.of("amount", services.money().format(courtCase.claimAmount())));
        }
        to.send("case.view.reason", Placeholders.of("reason", courtCase.reason()));
        to.send("case.view.judge", judge(courtCase));
        // The opening time is shown as its toString text.
        to.send("case.view.opened-at", Placeholders.of("date", courtCase.openedAt().toString()));
        // The verdict line appears only once the case has a finding, and it repeats the judge's
        // name.
        courtCase.finding().ifPresent(verdict -> to.send("case.view.verdict", Placeholders.of("verdict",
                to.translate(GuiLabels.forVerdict(verdict)))
            .with("judge", judgeName(courtCase))));
    }

    /**
     * Names a party by id through the player directory.
     */
    private Placeholders player(UUID id) {
        return Placeholders.of("player", CommandTargets.nameOf(services.players(), id));
    }

    private Placeholders judge(CourtCase courtCase) {
        return Placeholders.of("judge", judgeName(courtCase));
    }

    /**
     * Returns an empty string when no judge is assigned. Both the judge line and the verdict line
     * use this.
     */
    private String judgeName(CourtCase courtCase) {
        return courtCase.judgeId()
            .map(id -> CommandTargets.nameOf(services.players(), id))
            .orElse("");
    }
}
