/*
 * Registers the {@code /bcc evidence} command branch and runs its handlers for filing exhibits,
 * lodging staked items with an exhibit, raising objections and ruling on objections and exhibits.
 * build() wires Brigadier literals and arguments, each with its permission guard and usage text,
 * to handler methods. Each handler first resolves the acting player, then reads its arguments,
 * calls the evidence service and reports the Result through CommandResponder. After a success,
 * tellTheOtherSide or tellTheCourtroom notifies the case's other participants. The exhibit path
 * has two stages: the command only opens a DepositGui, and the GUI's callback later runs lodge,
 * which hands its outcome to lodged on the global scheduler; on an error or refusal, handBack
 * returns the items.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.rules.Result;
import com.zendalor.gui.DepositGui;
import com.zendalor.gui.DepositViewModel;
import com.zendalor.gui.GuiRenderer;
import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.ItemCodec;
import com.zendalor.service.EvidenceFailure;
import com.zendalor.util.Futures;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * The {@code /bcc evidence} branch.
 *
 * <p>{@code add} files an exhibit by its description, {@code exhibit} opens a deposit chest whose
 * staked items are lodged with the exhibit, {@code object} raises an objection against an exhibit,
 * {@code objection} sustains or overrules an objection, and {@code rule} admits or excludes an
 * exhibit. Service failures arrive as a {@code Result}, which {@link CommandResponder#resolve}
 * turns into a chat line through {@link FailureMessages#of}.
 * </p>
 */
public final class EvidenceCommands {

    /** The weight every exhibit filed from these commands carries. */
    private static final double DEFAULT_WEIGHT = 1.0;
    /**
     * These literal words select the boolean passed to rule and ruleObjection: admit and sustain
     * map to true, exclude and overrule to false.
     */
    private static final String ADMIT = "admit";
    private static final String EXCLUDE = "exclude";
    private static final String SUSTAIN = "sustain";
    private static final String OVERRULE = "overrule";

    /**
     * Usage lines are attached to nodes through usage.on, so a command cut short at a node shows
     * the grammar of that node's subcommand.
     */
    private static final String BRANCH_USAGE = "/bcc evidence <add|exhibit|object|objection|rule>";
    private static final String ADD_USAGE = "/bcc evidence add <case> <description>";
    private static final String EXHIBIT_USAGE = "/bcc evidence exhibit <case> <description>";
    private static final String OBJECT_USAGE = "/bcc evidence object <exhibit> <reason>";
    private static final String OBJECTION_USAGE = "/bcc evidence objection <objection> <sustain|overrule>";
    private static final String RULE_USAGE = "/bcc evidence rule <exhibit> <admit|exclude>";

    /**
     * Every handler reaches the case, evidence, notice, GUI, scheduler and log services through
     * this field.
     */
    private final CommandServices services;
    private final CommandUsage usage;
    private final GuiRenderer renderer;
    private final ItemCodec items;

    public EvidenceCommands(final CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.usage = new CommandUsage(services);
        // The renderer is built once from the services' messages and shared by every deposit chest
        // these commands open.
        this.renderer = new GuiRenderer(services.messages());
        // Turns staked ItemStacks into strings, which are sent to the service and, if a player
        // cannot be given the items back, written to the log.
        this.items = new ItemCodec();
    }

    /**
     * Returns a single node, the evidence literal. That node admits anyone holding any of the
     * three permissions, and each subcommand then checks its own: exhibit reuses the add
     * permission and objection reuses the rule permission. longArg(1L) rejects ids below 1 before
     * any handler runs.
     */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        return List.of(
                // The branch's usage lists all the subcommand forms. The subcommands also carry
                // their own usage so a missing argument on one narrows to its own grammar.
                usage.on(Commands.literal("evidence"), BRANCH_USAGE)
                        .requires(CommandGuards.anyPermission(
                                "zendalor.evidence.add",
                                "zendalor.evidence.object",
                                "zendalor.evidence.rule"))
                        .then(usage.on(Commands.literal("add"), ADD_USAGE)
                                .requires(CommandGuards.permission("zendalor.evidence.add"))
                                .then(usage.on(Commands.argument("caseId", CaseIdArgument.caseId()), ADD_USAGE)
                                        .then(Commands.argument("description", StringArgumentType.greedyString())
                                                .executes(this::add))))
                        // /bcc evidence exhibit <case> <description> opens the deposit chest.
                        .then(usage.on(Commands.literal("exhibit"), EXHIBIT_USAGE)
                                .requires(CommandGuards.permission("zendalor.evidence.add"))
                                .then(usage.on(Commands.argument("caseId", CaseIdArgument.caseId()), EXHIBIT_USAGE)
                                        .then(Commands.argument("description", StringArgumentType.greedyString())
                                                .executes(this::exhibit))))
                        .then(usage.on(Commands.literal("object"), OBJECT_USAGE)
                                .requires(CommandGuards.permission("zendalor.evidence.object"))
                                .then(usage.on(Commands.argument("evidenceId", LongArgumentType.longArg(1L)), OBJECT_USAGE)
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(this::object))))
                        .then(usage.on(Commands.literal("objection"), OBJECTION_USAGE)
                                .requires(CommandGuards.permission("zendalor.evidence.rule"))
                                .then(usage.on(Commands.argument("objectionId", LongArgumentType.longArg(1L)), OBJECTION_USAGE)
                                        .then(Commands.literal(SUSTAIN).executes(context -> ruleObjection(context, true)))
                                        .then(Commands.literal(OVERRULE).executes(context -> ruleObjection(context, false)))))
                        .then(usage.on(Commands.literal("rule"), RULE_USAGE)
                                .requires(CommandGuards.permission("zendalor.evidence.rule"))
                                .then(usage.on(Commands.argument("evidenceId", LongArgumentType.longArg(1L)), RULE_USAGE)
                                        .then(Commands.literal(ADMIT).executes(context -> rule(context, true)))
                                        .then(Commands.literal(EXCLUDE).executes(context -> rule(context, false))))));
    }

    /**
     * Looks up the case and tells its parties and its judge, excluding {@code actor}, the notice
     * {@code key} built from {@code values}.
     */
    private void tellTheOtherSide(final CommandResponder to, final CaseId caseId, final UUID actor,
                                  final String key, final Placeholders values) {
        // Nothing is sent when the case lookup finds nothing. For a found case, the audience
        // starts as plaintiff, defendant and the judge if one is assigned. For example, a
        // plaintiff who files turns [plaintiff, defendant, judge] into [defendant, judge].
        to.accept(services.cases().find(caseId), found -> found.ifPresent(courtCase -> {
            final List<UUID> audience = new ArrayList<>();
            audience.add(courtCase.plaintiff());
            audience.add(courtCase.defendant());
            courtCase.judgeId().ifPresent(audience::add);
            // removeIf drops every entry equal to the actor, so the actor is left out even when
            // the same id fills two roles.
            audience.removeIf(actor::equals);
            services.notices().tell(audience, key, values);
        }));
    }

    /**
     * Resolves an exhibit and tells the parties and the judge of a successful action taken against
     * it, excluding {@code actor}.
     */
    private void tellTheCourtroom(final CommandResponder to, final long evidenceId, final UUID actor,
                                  final String key, final Placeholders values) {
        // Chains two lookups, exhibit then case, because an exhibit or objection id carries no
        // case id of its own. A missing exhibit ends the chain without any message.
        to.accept(services.evidence().find(evidenceId), found -> found
                .ifPresent(exhibit -> tellTheOtherSide(to, exhibit.caseId(), actor, key, values)));
    }

    /**
     * Files an exhibit from its text description alone, at DEFAULT_WEIGHT.
     */
    private int add(final CommandContext<CommandSourceStack> context) {
        final CommandResponder to = services.responder(context.getSource());
        // Without an acting player, the handler stops here and files nothing.
        final Optional<UUID> actor = CommandTargets.actor(to);
        // Parsed keeps the raw text next to the optional CaseId, so an invalid id can be echoed
        // back exactly as the player typed it.
        final Parsed<CaseId> id = CaseIdArgument.get(context, "caseId");
        if (actor.isEmpty()) {
            return 1;
        }
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return 1;
        }
        final CaseId caseId = id.value().orElseThrow();
        final String description = StringArgumentType.getString(context, "description");
        // A failure is turned into a message key by FailureMessages::of and filled with the case
        // and the weight as "input". A success first confirms to the filer, then notifies the
        // other side.
        to.resolve(services.evidence().file(caseId, actor.get(), description, DEFAULT_WEIGHT),
                FailureMessages::of,
                Placeholders.of("case", caseId.display()).with("input", DEFAULT_WEIGHT),
                filed -> {
                    to.send("evidence.filed",
                            Placeholders.of("evidence", filed.id()).with("case", caseId.display()));
                    // The notice names the filer and repeats the description, so recipients see
                    // what was filed without looking it up.
                    tellTheOtherSide(to, caseId, actor.get(), "evidence.filed-notice",
                            Placeholders.of("player", services.notices().nameOf(actor.get()))
                                    .with("evidence", filed.id())
                                    .with("description", description));
                });
        // The return value is 1 whether or not filing succeeded; the outcome reaches the player
        // only through the responder.
        return 1;
    }

    /** {@code /bcc evidence exhibit <case> <description>}: opens the deposit chest. */
    private int exhibit(final CommandContext<CommandSourceStack> context) {
        // The actor and case-id checks mirror add, because a staked exhibit needs the same inputs
        // before any chest is opened.
        final CommandResponder to = services.responder(context.getSource());
        final Optional<UUID> actor = CommandTargets.actor(to);
        final Parsed<CaseId> id = CaseIdArgument.get(context, "caseId");
        if (actor.isEmpty()) {
            return 1;
        }
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return 1;
        }
        final CaseId caseId = id.value().orElseThrow();
        final String description = StringArgumentType.getString(context, "description");
        // Once an actor is present, a viewing player is expected; if the responder has no viewer,
        // orElseThrow throws.
        final Player viewer = to.viewer().orElseThrow();
        // Nothing is filed when the chest opens. The callback captures caseId, actor and
        // description, and passes them to lodge with the window, the player and the staked stacks
        // it receives.
        services.guis().open(viewer, new DepositGui(renderer, to.recipient().locale(),
                new DepositViewModel(),
                (window, player, staked) -> lodge(to, caseId, actor.orElseThrow(),
                        description, window, player, staked)));
        // This message only confirms that the chest is open; the filing result comes later from
        // lodged.
        to.send("evidence.lodge.opened");
        return 1;
    }

    /**
     * Encodes the staked stacks, asks the service to lodge them with the exhibit, and handles the
     * outcome on the global scheduler.
     */
    private void lodge(final CommandResponder to, final CaseId caseId, final UUID actor,
                       final String description, final DepositGui window, final Player player,
                       final List<ItemStack> staked) {
        // Stacks are encoded in the order they were staked, into a list presized to the staked
        // count.
        final List<String> encoded = new ArrayList<>(staked.size());
        for (final ItemStack stack : staked) {
            encoded.add(items.encode(stack));
        }
        // handleAsync receives both the result and any exception, so lodged deals with each on the
        // global scheduler. fireAndForget logs the given message if that continuation itself
        // fails.
        Futures.fireAndForget(services.evidence()
                        .lodge(caseId, actor, description, DEFAULT_WEIGHT, encoded)
                        .handleAsync((result, error) -> {
                            lodged(to, caseId, actor, description, window, player, encoded,
                                    result, error);
                            // handleAsync needs a return value, and nothing reads it, so null is
                            // returned.
                            return null;
                        }, services.scheduler().global()),
                services.log(), "an exhibit lodged in " + caseId.display() + " could not be completed");
    }

    /**
     * Tells the outcome of a lodging that just finished. On an error or a refusal the staked
     * stacks go back to the player.
     */
    private void lodged(final CommandResponder to, final CaseId caseId, final UUID actor,
                        final String description, final DepositGui window, final Player player,
                        final List<String> encoded, final @Nullable Result<Evidence, EvidenceFailure> result,
                        final @Nullable Throwable error) {
        // On an exception, the player gets a generic internal-error message while the cause goes
        // to the log, and the staked items are still handed back.
        if (error != null) {
            services.log().severe("lodging an exhibit in " + caseId.display() + " failed", error);
            to.send("error.internal");
            handBack(to, window, player, encoded);
            return;
        }
        // When there is no error, a result is required; requireNonNull fails loudly rather than
        // treating a missing result as a success.
        final Optional<EvidenceFailure> refused = Objects.requireNonNull(result, "result").failure();
        if (refused.isPresent()) {
            // The refusal is worded through FailureMessages with the case placeholder, and then
            // the stacks are returned.
            to.send(FailureMessages.of(refused.get()), Placeholders.of("case", caseId.display()));
            handBack(to, window, player, encoded);
            return;
        }
        // The exhibit was filed with the items, so the chest closes without handing them back.
        window.taken();
        player.closeInventory();
        // With no failure present, the success is expected to be there; orElseThrow throws if
        // neither is set.
        final var filed = result.success().orElseThrow();
        // The count is the number of encoded stacks, so staking three stacks reports 3 in both
        // this message and the notice.
        to.send("evidence.lodge.taken", Placeholders.of("count", encoded.size()));
        to.send("evidence.filed",
                Placeholders.of("evidence", filed.id()).with("case", caseId.display()));
        tellTheOtherSide(to, caseId, actor, "evidence.lodge.filed-notice",
                Placeholders.of("player", services.notices().nameOf(actor))
                        .with("evidence", filed.id())
                        .with("count", encoded.size())
                        .with("description", description));
    }

    /**
     * Gives the chest's contents back to a player who is still online; for one who has already
     * disconnected, logs the encoded stacks instead.
     */
    private void handBack(final CommandResponder to, final DepositGui window, final Player player,
                          final List<String> encoded) {
        // The size is read before giveBack so the message reports how many stacks the chest held
        // when they were handed back. When the count is zero, no returned message is sent.
        if (player.isOnline()) {
            final int coming = window.contents().size();
            window.giveBack(player);
            player.closeInventory();
            if (coming > 0) {
                to.send("evidence.lodge.returned", Placeholders.of("count", coming));
            }
            return;
        }
        // A player who has gone offline cannot receive the items, so the encoded stacks are logged
        // space-separated together with the player's UUID, which keeps a record of what was
        // staked.
        services.log().severe("an exhibit was confirmed by " + player.getUniqueId()
                + ", the filing was refused, and they had already disconnected; the stacks were "
                + String.join(" ", encoded));
    }

    /**
     * Raises an objection against an exhibit; the objection needs no case id, because
     * tellTheCourtroom finds the case through the exhibit.
     */
    private int object(final CommandContext<CommandSourceStack> context) {
        final CommandResponder to = services.responder(context.getSource());
        final Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        final long evidenceId = LongArgumentType.getLong(context, "evidenceId");
        final String reason = StringArgumentType.getString(context, "reason");
        // The notice uses the reason from the returned objection rather than the typed text, so
        // recipients see what the service stored.
        to.resolve(services.evidence().object(evidenceId, actor.get(), reason), FailureMessages::of,
                Placeholders.of("evidence", evidenceId),
                objection -> {
                    to.send("evidence.objection.filed", Placeholders.of("evidence", evidenceId));
                    tellTheCourtroom(to, evidenceId, actor.get(), "evidence.objection.filed-notice",
                            Placeholders.of("player", services.notices().nameOf(actor.get()))
                                    .with("evidence", evidenceId)
                                    .with("reason", objection.reason()));
                });
        return 1;
    }

    /**
     * Sustains or overrules an objection by its id; the boolean comes from whichever literal
     * matched in build.
     */
    private int ruleObjection(final CommandContext<CommandSourceStack> context, final boolean sustain) {
        final CommandResponder to = services.responder(context.getSource());
        final Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        final long objectionId = LongArgumentType.getLong(context, "objectionId");
        to.resolve(services.evidence().ruleObjection(objectionId, actor.get(), sustain),
                FailureMessages::of,
                Placeholders.of("objection", objectionId),
                ruled -> {
                    // The same key and values go to the judge and, through tellTheCourtroom, to
                    // the parties, so both sides read the same ruling line.
                    final String key = sustain
                            ? "evidence.objection.sustained"
                            : "evidence.objection.overruled";
                    // The placeholder is the exhibit's id taken from the ruling, not the objection
                    // id that was typed.
                    final var values = Placeholders.of("evidence", ruled.evidenceId());
                    to.send(key, values);
                    tellTheCourtroom(to, ruled.evidenceId(), actor.get(), key, values);
                });
        return 1;
    }

    /**
     * Admits or excludes an exhibit; the returned Evidence carries its case id, so the notice
     * needs no extra exhibit lookup.
     */
    private int rule(final CommandContext<CommandSourceStack> context, final boolean admit) {
        final CommandResponder to = services.responder(context.getSource());
        final Optional<UUID> actor = CommandTargets.actor(to);
        if (actor.isEmpty()) {
            return 1;
        }
        final long evidenceId = LongArgumentType.getLong(context, "evidenceId");
        to.resolve(services.evidence().rule(evidenceId, actor.get(), admit),
                FailureMessages::of,
                Placeholders.of("evidence", evidenceId),
                ruled -> {
                    to.send(admit ? "evidence.admitted" : "evidence.excluded",
                            Placeholders.of("evidence", ruled.id()));
                    // The notice names the acting player under the "judge" placeholder and leaves
                    // that player out of the audience.
                    tellTheOtherSide(to, ruled.caseId(), actor.get(),
                            admit ? "evidence.admitted-notice" : "evidence.excluded-notice",
                            Placeholders.of("judge", services.notices().nameOf(actor.get()))
                                    .with("evidence", ruled.id()));
                });
        return 1;
    }

}
