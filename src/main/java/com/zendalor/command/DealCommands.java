/*
 * Builds the Brigadier tree for the deal subcommands and turns each branch into one settlement
 * service call. Every executor runs through act, which resolves the sender's actor UUID and the
 * parsed case id, then replies through a CommandResponder and returns 1 whether or not it went on.
 * Money, time and item-demand clauses share clause. Item offers and acceptances that demand items
 * open a deposit window and encode the staked stacks. Those stacks are taken only after the
 * settlement future succeeds on the global scheduler; on a refusal or an exception they are handed
 * back.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.DurationArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.command.argument.PositiveAmountArgument;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.Settlement;
import com.zendalor.domain.rules.Result;
import com.zendalor.gui.DepositGui;
import com.zendalor.gui.DepositViewModel;
import com.zendalor.gui.GuiRenderer;
import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.ItemCodec;
import com.zendalor.service.SettlementFailure;
import com.zendalor.service.SettlementService;
import com.zendalor.util.Futures;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * The {@code /bcc deal} tree: offering and demanding clauses (money, time served or items),
 * withdrawing, accepting or refusing a bargain, and the bench's ratification or denial.
 */
public final class DealCommands {

    /**
     * Usage lines are attached to nodes through usage.on, so an incomplete command can point the
     * sender at the expected shape.
     */
    private static final String BRANCH_USAGE = "/bcc deal <offer|demand|withdraw|accept|refuse|ratify|deny>";
    private static final String OFFER_USAGE = "/bcc deal offer <case> <pay <amount>|serve <duration>|items>";
    private static final String DEMAND_USAGE = "/bcc deal demand <case> <pay <amount>|serve <duration>|items <count>>";
    private static final String DENY_USAGE = "/bcc deal deny <case> <reason>";

    private final CommandServices services;
    private final CommandUsage usage;
    /**
     * One renderer, built from the shared message source, is passed to every DepositGui this class
     * opens.
     */
    private final GuiRenderer renderer;
    /**
     * Converts staked ItemStacks into strings, which go to the settlement service and, if the
     * owner is gone, into the log.
     */
    private final ItemCodec items;

    /**
     * Creates the deal commands over the shared services.
     *
     * @param services the resolved services
     */
    public DealCommands(CommandServices services) {
        // Fails at construction rather than on the first command if no services are given.
        this.services = Objects.requireNonNull(services, "services");
        this.usage = new CommandUsage(services);
        this.renderer = new GuiRenderer(services.messages());
        this.items = new ItemCodec();
    }

    /**
     * Builds the {@code deal} literal.
     *
     * @return the built, usage-bearing literal
     */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        // The root admits a holder of either permission, and each branch then narrows with its own
        // requires. A sender holding only zendalor.deal.ratify reaches the root but passes only
        // ratify and deny.
        return List.of(usage.on(Commands.literal("deal"), BRANCH_USAGE)
                .requires(CommandGuards.anyPermission("zendalor.deal", "zendalor.deal.ratify"))
                .then(offer())
                .then(demand())
                .then(answer("withdraw", this::withdraw))
                .then(answer("accept", this::accept))
                .then(answer("refuse", this::refuse))
                .then(bench())
                .then(deny()));
    }

    /**
     * Offer clauses pass true as the side flag. The items branch takes no count because the
     * deposit window decides what is offered.
     */
    private LiteralArgumentBuilder<CommandSourceStack> offer() {
        return usage.on(Commands.literal("offer"), OFFER_USAGE)
                .requires(CommandGuards.permission("zendalor.deal"))
                .then(usage.on(Commands.argument("case", CaseIdArgument.caseId()), OFFER_USAGE)
                        .then(usage.on(Commands.literal("pay"), "/bcc deal offer <case> pay <amount>")
                                .then(Commands.argument("amount", PositiveAmountArgument.amount()).executes(context -> money(context, true))))
                        .then(usage.on(Commands.literal("serve"), "/bcc deal offer <case> serve <duration>")
                                .then(Commands.argument("duration", DurationArgument.duration()).executes(context -> time(context, true))))
                        .then(Commands.literal("items").executes(this::offerItems)));
    }

    /**
     * Demand clauses pass false. IntegerArgumentType.integer(1) makes the parser reject an item
     * demand of 0 or less before any executor runs.
     */
    private LiteralArgumentBuilder<CommandSourceStack> demand() {
        return usage.on(Commands.literal("demand"), DEMAND_USAGE)
                .requires(CommandGuards.permission("zendalor.deal"))
                .then(usage.on(Commands.argument("case", CaseIdArgument.caseId()), DEMAND_USAGE)
                        .then(usage.on(Commands.literal("pay"), "/bcc deal demand <case> pay <amount>")
                                .then(Commands.argument("amount", PositiveAmountArgument.amount()).executes(context -> money(context, false))))
                        .then(usage.on(Commands.literal("serve"), "/bcc deal demand <case> serve <duration>")
                                .then(Commands.argument("duration", DurationArgument.duration()).executes(context -> time(context, false))))
                        .then(usage.on(Commands.literal("items"), "/bcc deal demand <case> items <count>")
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(this::demandItems))));
    }

    /**
     * Shared shape for withdraw, accept and refuse: a literal followed by a case argument.
     * executor::applyAsInt adapts the ToIntFunction to Brigadier's command interface.
     */
    private LiteralArgumentBuilder<CommandSourceStack> answer(String literal,
            ToIntFunction<CommandContext<CommandSourceStack>> executor) {
        return usage.on(Commands.literal(literal), "/bcc deal " + literal + " <case>")
                .requires(CommandGuards.permission("zendalor.deal"))
                .then(Commands.argument("case", CaseIdArgument.caseId()).executes(executor::applyAsInt));
    }

    private LiteralArgumentBuilder<CommandSourceStack> bench() {
        return usage.on(Commands.literal("ratify"), "/bcc deal ratify <case>")
                .requires(CommandGuards.permission("zendalor.deal.ratify"))
                .then(Commands.argument("case", CaseIdArgument.caseId()).executes(this::ratify));
    }

    /**
     * The reason is a greedy string, so it takes the rest of the input, spaces included, and must
     * stay the last argument.
     */
    private LiteralArgumentBuilder<CommandSourceStack> deny() {
        return usage.on(Commands.literal("deny"), DENY_USAGE)
                .requires(CommandGuards.permission("zendalor.deal.ratify"))
                .then(usage.on(Commands.argument("case", CaseIdArgument.caseId()), DENY_USAGE)
                        .then(Commands.argument("reason", StringArgumentType.greedyString()).executes(this::deny)));
    }

    /**
     * Parsed carries the raw text and an optional value. An empty value sends the raw input back
     * in an error and still returns 1, so the failure is reported as a message and never as a
     * command exception.
     */
    private int money(CommandContext<CommandSourceStack> context, boolean fromActor) {
        Parsed<Double> claim = PositiveAmountArgument.get(context, "amount");
        if (claim.value().isEmpty()) {
            services.responder(context.getSource())
                    .send("error.invalid-number", Placeholders.of("input", claim.raw()));
            return 1;
        }
        // The amount is copied into a local so the clause lambda captures a plain value.
        double sum = claim.value().orElseThrow();
        return clause(context, fromActor, (caseId, actor) ->
                services.settlements().money(caseId, actor, sum, fromActor));
    }

    /**
     * Same flow as money, with a Duration; byActor picks offer (true) or demand (false).
     */
    private int time(CommandContext<CommandSourceStack> context, boolean byActor) {
        Parsed<Duration> term = DurationArgument.get(context, "duration");
        if (term.value().isEmpty()) {
            services.responder(context.getSource())
                    .send("error.invalid-duration", Placeholders.of("input", term.raw()));
            return 1;
        }
        Duration span = term.value().orElseThrow();
        return clause(context, byActor, (caseId, actor) ->
                services.settlements().time(caseId, actor, span, byActor));
    }

    /**
     * Only the demand branch has a count argument, so the side flag is always false here.
     */
    private int demandItems(CommandContext<CommandSourceStack> context) {
        int stacks = IntegerArgumentType.getInteger(context, "count");
        return clause(context, false, (caseId, actor) ->
                services.settlements().demandGoods(caseId, actor, stacks));
    }

    /**
     * onSender picks the success key: true sends deal.offered and false sends deal.demanded. A
     * failure is mapped to a message key by FailureMessages::of. The returned Settlement is not
     * shown to the sender.
     */
    private int clause(CommandContext<CommandSourceStack> context, boolean onSender, Filing filing) {
        return act(context, (to, caseId, actor) -> to.resolve(filing.file(caseId, actor), FailureMessages::of,
                Placeholders.of("case", caseId.display()), offer -> to.send(
                        onSender ? "deal.offered" : "deal.demanded",
                        Placeholders.of("case", caseId.display()))));
    }

    /**
     * Nothing is filed when the command runs. The goods call is made only inside the confirmation,
     * using the encoded stacks. Passing 0 to openWindow makes an empty confirmation get rejected
     * there.
     */
    private int offerItems(CommandContext<CommandSourceStack> context) {
        return act(context, (to, caseId, actor) -> {
            Confirmed confirmed = (window, player, encoded) ->
                    deposit(to, caseId, window, player, encoded,
                            services.settlements().goods(caseId, actor, encoded),
                            offer -> to.send("deal.offered", Placeholders.of("case", caseId.display())));
            // The window is opened before the notice is sent.
            openWindow(to, 0, confirmed);
            to.send("deal.deposit.opened");
        });
    }

    /**
     * Reads the pending offer first to learn how many stacks it demands. With none demanded,
     * acceptance is filed at once with an empty list and no window opens. Otherwise a window opens
     * and acceptance is filed only after a confirmation that holds enough stacks.
     */
    private int accept(CommandContext<CommandSourceStack> context) {
        return act(context, (to, caseId, actor) -> to.resolve(services.settlements().pending(caseId, actor),
                FailureMessages::of, Placeholders.of("case", caseId.display()), offer -> {
                    int demanded = offer.terms().itemsDemanded();
                    if (demanded == 0) {
                        to.resolve(services.settlements().accept(caseId, actor, List.of()),
                                FailureMessages::of, Placeholders.of("case", caseId.display()),
                                accepted -> agreed(to, caseId, accepted));
                        return;
                    }
                    Confirmed confirmed = (window, player, encoded) -> {
                        // The check counts stacks, not item amounts. With 3 demanded, staking 2
                        // stacks of 64 is still short and is handed back without any call to the
                        // service.
                        if (encoded.size() < demanded) {
                            to.send("deal.deposit.short", Placeholders.of("count", demanded));
                            // No acceptance was filed on this path, so no encoded stacks are
                            // passed for the offline log.
                            handBack(to, window, player, List.of());
                            return;
                        }
                        deposit(to, caseId, window, player, encoded,
                                services.settlements().accept(caseId, actor, encoded),
                                accepted -> agreed(to, caseId, accepted));
                    };
                    openWindow(to, demanded, confirmed);
                    to.send("deal.deposit.demanded", Placeholders.of("count", demanded));
                }));
    }

    /**
     * Announces the acceptance, then tells the party whether a judge is already attached to the
     * bargain.
     */
    private void agreed(CommandResponder to, CaseId caseId,
            SettlementService.Acceptance accepted) {
        to.send("deal.accepted", Placeholders.of("case", caseId.display()));
        tellWhereItWaits(to, caseId, accepted.judge());
    }

    /**
     * Tells a party whether a bargain has been put to the bench, and before whom, or that its judge
     * has not yet sat.
     */
    private void tellWhereItWaits(CommandResponder to, CaseId caseId, Optional<UUID> judge) {
        // A present judge UUID is turned into a display name through the player service.
        judge.ifPresentOrElse(
                seated -> to.send("deal.awaiting-ratification", Placeholders.of("case", caseId.display())
                        .with("judge", CommandTargets.nameOf(services.players(), seated))),
                () -> to.send("deal.awaiting-judge", Placeholders.of("case", caseId.display())));
    }

    private void openWindow(CommandResponder to, int demanded, Confirmed confirmed) {
        // Throws if the responder has no viewing player, so this must be reached only for senders
        // that are players.
        Player viewer = to.viewer().orElseThrow();
        services.guis().open(viewer, new DepositGui(renderer, to.recipient().locale(),
                new DepositViewModel(), (window, player, staked) -> {
                    // An empty confirmation is turned away here only when nothing is demanded.
                    // With a demand it goes on to the caller's check, where 0 stacks is below any
                    // positive demand.
                    if (staked.isEmpty() && demanded == 0) {
                        to.send("deal.deposit.empty");
                        handBack(to, window, player, List.of());
                        return;
                    }
                    // Stacks are encoded in the order the window reports them, and that list is
                    // what gets filed or logged.
                    List<String> encoded = new ArrayList<>(staked.size());
                    for (ItemStack stack : staked) {
                        encoded.add(items.encode(stack));
                    }
                    confirmed.run(window, player, encoded);
                }));
    }

    /**
     * Waits for the settlement write and only takes the goods once it has succeeded.
     *
     * <p>The completion is continued on the global scheduler. On a refusal or an exception the
     * stacks are handed back instead of taken.</p>
     */
    private <T> void deposit(CommandResponder to, CaseId caseId, DepositGui window, Player player, List<String> encoded,
            CompletableFuture<Result<T, SettlementFailure>> written, Consumer<T> then) {
        // handleAsync runs the continuation on the global scheduler whether the write completed
        // normally or exceptionally. Futures.fireAndForget receives the log and a case-specific
        // description for the outcome of that continuation.
        Futures.fireAndForget(written.handleAsync((result, error) -> {
            settled(to, caseId, window, player, encoded, result, error, then);
            return null;
        }, services.scheduler().global()), services.log(),
                "a settlement deposit on " + caseId.display() + " could not be completed");
    }

    private <T> void settled(CommandResponder to, CaseId caseId, DepositGui window, Player player,
            List<String> encoded, @Nullable Result<T, SettlementFailure> result, @Nullable Throwable error,
            Consumer<T> then) {
        // The write threw: log it at severe, tell the sender about an internal error and return
        // the stacks.
        if (error != null) {
            services.log().severe("a deposit on " + caseId.display() + " failed", error);
            to.send("error.internal");
            handBack(to, window, player, encoded);
            return;
        }
        // With no error, the handle callback carries a result, so requireNonNull states that rule
        // instead of allowing a silent null.
        Optional<SettlementFailure> refused = Objects.requireNonNull(result, "result").failure();
        // The service refused the clause, for example for a case in the wrong state. Its failure
        // becomes a message and the stacks go back.
        if (refused.isPresent()) {
            to.send(FailureMessages.of(refused.get()), Placeholders.of("case", caseId.display()));
            handBack(to, window, player, encoded);
            return;
        }
        // The window is marked as taken before it is closed. The reported count is in stacks, for
        // example 3 stacks of 64 report 3.
        window.taken();
        player.closeInventory();
        to.send("deal.deposit.taken", Placeholders.of("count", encoded.size()));
        // success() is expected to hold a value whenever failure() is empty, so the success
        // callback receives the settlement's value.
        then.accept(result.success().orElseThrow());
    }

    /**
     * Returns a confirmation's contents to its owner and closes the window; if the owner has
     * disconnected, logs the encoded stacks instead.
     */
    private void handBack(CommandResponder to, DepositGui window, Player player, List<String> encoded) {
        if (player.isOnline()) {
            // The count is read before giveBack so the message reports what was in the window.
            int coming = window.contents().size();
            window.giveBack(player);
            player.closeInventory();
            // Nothing is announced when the window was already empty.
            if (coming > 0) {
                to.send("deal.deposit.returned", Placeholders.of("count", coming));
            }
            return;
        }
        // If the owner is offline, nothing can be given back. This log line, with their UUID and
        // the encoded stacks joined by spaces, is then the only record of what was staked.
        services.log().severe("a settlement deposit was confirmed by " + player.getUniqueId()
                + ", the offer was refused, and they had already disconnected; the stacks were " + String.join(" ", encoded));
    }

    /**
     * Withdraw, refuse and ratify share one pattern: file, map any failure to a message, and on
     * success send a fixed key with the case.
     */
    private int withdraw(CommandContext<CommandSourceStack> context) {
        return act(context, (to, caseId, actor) -> to.resolve(services.settlements().withdraw(caseId, actor),
                FailureMessages::of, Placeholders.of("case", caseId.display()),
                ended -> to.send("deal.withdrawn", Placeholders.of("case", caseId.display()))));
    }

    private int refuse(CommandContext<CommandSourceStack> context) {
        return act(context, (to, caseId, actor) -> to.resolve(services.settlements().refuse(caseId, actor),
                FailureMessages::of, Placeholders.of("case", caseId.display()),
                ended -> to.send("deal.refused", Placeholders.of("case", caseId.display()))));
    }

    private int ratify(CommandContext<CommandSourceStack> context) {
        return act(context, (to, caseId, actor) -> to.resolve(services.settlements().ratify(caseId, actor),
                FailureMessages::of, Placeholders.of("case", caseId.display()),
                signed -> to.send("deal.ratified", Placeholders.of("case", caseId.display()))));
    }

    private int deny(CommandContext<CommandSourceStack> context) {
        // The reason is read before act so the lambda captures it for both the service call and
        // the deal.denied message.
        String reason = StringArgumentType.getString(context, "reason");
        return act(context, (to, caseId, actor) -> to.resolve(
                services.settlements().deny(caseId, actor, reason), FailureMessages::of,
                Placeholders.of("case", caseId.display()),
                denied -> to.send("deal.denied", Placeholders.of("case", caseId.display()).with("reason", reason))));
    }

    /**
     * The actor and case id are each resolved, whatever the other's outcome, before either is
     * checked, so an invalid case id is still reported when no actor is found. The result is
     * always 1; outcomes reach the sender only as messages.
     */
    private int act(CommandContext<CommandSourceStack> context, Act what) {
        CommandResponder to = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(to);
        Optional<CaseId> caseId = caseOf(to, context);
        if (actor.isEmpty() || caseId.isEmpty()) {
            return 1;
        }
        what.run(to, caseId.orElseThrow(), actor.orElseThrow());
        return 1;
    }

    /**
     * An unparseable case id is reported with its raw text and gives an empty Optional, which
     * stops act.
     */
    private Optional<CaseId> caseOf(CommandResponder to, CommandContext<CommandSourceStack> context) {
        Parsed<CaseId> id = CaseIdArgument.get(context, "case");
        if (id.value().isEmpty()) {
            to.send("error.invalid-case-id", Placeholders.of("input", id.raw()));
            return Optional.empty();
        }
        return id.value();
    }

    @FunctionalInterface
    private interface Act {
        void run(CommandResponder to, CaseId caseId, UUID actor);
    }

    @FunctionalInterface
    private interface Filing {
        CompletableFuture<Result<Settlement, SettlementFailure>> file(CaseId caseId, UUID actor);
    }

    @FunctionalInterface
    private interface Confirmed {
        void run(DepositGui window, Player player, List<String> encoded);
    }
}
