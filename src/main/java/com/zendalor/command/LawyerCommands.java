/*
 * Builds the Brigadier tree for lawyer actions and routes each branch to a handler that reads its
 * arguments, resolves the acting player or a named target, and calls a lawyer or discipline
 * service. The service's result goes to the responder's resolve or accept, along with a failure
 * mapper, placeholders for failure text and a success callback that sends messages and staff or
 * voter notices. Every handler returns SINGLE_SUCCESS on every path, so outcomes are reported
 * through those callbacks rather than the return code. Listing opens a GUI for players and sends
 * paged text to other senders, fetching each shown lawyer's record first.
 */
package com.zendalor.command;

import com.zendalor.command.argument.Parsed;
import com.zendalor.command.argument.PositiveAmountArgument;
import com.zendalor.command.suggestion.LawyerSuggestions;
import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.command.suggestion.SpecializationSuggestions;
import com.zendalor.domain.model.AppealTally;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.LawyerRecord;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Durations;
import com.zendalor.util.Pagination;
import com.zendalor.util.Rates;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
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
import java.util.concurrent.CompletableFuture;

/**
 * The {@code /bcc lawyer} subtree. Each branch carries its own {@link Permissions}
 * guard, so a node the sender has no right to use is hidden from them.
 */
public final class LawyerCommands {

  /**
   * Lawyers per page of the text directory; also the divisor given to Pagination.pageCount for the
   * footer's page total.
   */
  private static final int PAGE_SIZE = 8;

  /**
   * Usage line attached to the bare lawyer literal through CommandUsage.on.
   */
  private static final String BRANCH_USAGE =
      "/bcc lawyer <register|fee|list|appeal|vote|disbar|approve|deny>";
  private static final String VOTE_USAGE = "/bcc lawyer vote <advocate>";
  /**
   * DISBAR_USAGE and DENY_USAGE are each attached to both the literal and its player argument, so
   * stopping before the player or before the reason gets the same usage line.
   */
  private static final String DISBAR_USAGE = "/bcc lawyer disbar <player> <reason>";
  private static final String DENY_USAGE = "/bcc lawyer deny <player> <reason>";

  /**
   * Shared by all handlers; the two collaborators below are built from it once per command group.
   */
  private final CommandServices services;
  private final CourtScreens screens;
  private final CommandUsage usage;

  /**
   * Creates the command group.
   *
   * @param services the application layer and its collaborators
   */
  public LawyerCommands(CommandServices services) {
    // Checked before CourtScreens and CommandUsage are built from it, so a null fails here with
    // the message "services".
    this.services = Objects.requireNonNull(services, "services");
    this.screens = new CourtScreens(services);
    this.usage = new CommandUsage(services);
  }

  /**
   * Builds the {@code lawyer} literal and its branches.
   *
   * @return the subtree, ready to be attached to the {@code bcc} root
   */
  public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
    // The root guard accepts any branch permission, so the lawyer literal is visible whenever at
    // least one branch is usable; each branch then applies its own guard. LAWYER_FEE gates both
    // fee and daily, and BAR_ADMIN gates approve and deny. Daily accepts zero or more, list pages
    // start at 1, and a page number can only follow a specialization. Fee takes a
    // PositiveAmountArgument whose parse result is checked in the handler.
    return List.of(
        usage.on(Commands.literal("lawyer"), BRANCH_USAGE)
            .requires(
                CommandGuards.anyPermission(
                    Permissions.LAWYER_REGISTER,
                    Permissions.LAWYER_FEE,
                    Permissions.LAWYER_LIST,
                    Permissions.LAWYER_APPEAL,
                    Permissions.LAWYER_VOTE,
                    Permissions.LAWYER_DISBAR,
                    Permissions.BAR_ADMIN))
            .then(
                Commands.literal("register")
                    .requires(CommandGuards.permission(Permissions.LAWYER_REGISTER))
                    .then(
                        Commands.argument("specialization", StringArgumentType.word())
                            .suggests(new SpecializationSuggestions(services.settings()))
                            .executes(this::register)))
            .then(
                Commands.literal("fee")
                    .requires(CommandGuards.permission(Permissions.LAWYER_FEE))
                    .then(
                        Commands.argument("amount", PositiveAmountArgument.amount())
                            .executes(this::fee)))
            .then(
                Commands.literal("daily")
                    .requires(CommandGuards.permission(Permissions.LAWYER_FEE))
                    .then(
                        Commands.argument("amount", DoubleArgumentType.doubleArg(0D))
                            .executes(this::dailyFee)))
            .then(
                Commands.literal("list")
                    .requires(CommandGuards.permission(Permissions.LAWYER_LIST))
                    .executes(context -> list(context, Optional.empty(), 1))
                    .then(
                        Commands.argument("specialization", StringArgumentType.word())
                            .suggests(new SpecializationSuggestions(services.settings()))
                            .executes(context -> list(context, specialization(context), 1))
                            .then(
                                Commands.argument("page", IntegerArgumentType.integer(1))
                                    .executes(
                                        context ->
                                            list(
                                                context,
                                                specialization(context),
                                                IntegerArgumentType.getInteger(context, "page"))))))
            .then(
                Commands.literal("appeal")
                    .requires(CommandGuards.permission(Permissions.LAWYER_APPEAL))
                    .executes(this::appeal))
            .then(
                usage.on(Commands.literal("vote"), VOTE_USAGE)
                    .requires(CommandGuards.permission(Permissions.LAWYER_VOTE))
                    .then(
                        Commands.argument("advocate", StringArgumentType.word())
                            .suggests(new LawyerSuggestions(services.players()))
                            .executes(this::vote)))
            .then(
                usage.on(Commands.literal("disbar"), DISBAR_USAGE)
                    .requires(CommandGuards.permission(Permissions.LAWYER_DISBAR))
                    .then(
                        usage.on(Commands.argument("player", StringArgumentType.word()), DISBAR_USAGE)
                            .suggests(new LawyerSuggestions(services.players()))
                            .then(
                                Commands.argument("reason", StringArgumentType.greedyString())
                                    .executes(this::disbar))))
            .then(
                usage.on(Commands.literal("approve"), "/bcc lawyer approve <player>")
                    .requires(CommandGuards.permission(Permissions.BAR_ADMIN))
                    .then(
                        Commands.argument("player", StringArgumentType.word())
                            .suggests(new PlayerSuggestions(services.players()))
                            .executes(this::approve)))
            .then(
                usage.on(Commands.literal("deny"), DENY_USAGE)
                    .requires(CommandGuards.permission(Permissions.BAR_ADMIN))
                    .then(
                        usage.on(Commands.argument("player", StringArgumentType.word()), DENY_USAGE)
                            .suggests(new PlayerSuggestions(services.players()))
                            .then(
                                Commands.argument("reason", StringArgumentType.greedyString())
                                    .executes(this::deny)))));
  }

  /**
   * Submits the sender's application for a specialization, then tells the applicant and announces
   * it to BAR_ADMIN holders.
   */
  private int register(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<UUID> actor = CommandTargets.actor(to);
    // No message is sent here when there is no acting player; the handler just stops.
    if (actor.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    // The raw word goes to the service and into the failure placeholders, so a rejected
    // specialization is echoed as typed.
    String specialization = StringArgumentType.getString(context, "specialization");
    to.resolve(
        services.lawyers().apply(actor.get(), specialization),
        FailureMessages::of,
        Placeholders.of("specialization", specialization),
        lawyer -> {
          // The confirmation reads the specialization from the returned lawyer rather than the
          // typed word.
          to.send(
              "lawyer.application.submitted",
              Placeholders.of("specialization", lawyer.specialization()));
          // Put the application before a person who can act on it.
          services
              .notices()
              .announce(
                  Permissions.BAR_ADMIN,
                  "lawyer.application.staff-notice",
                  Placeholders.of("player", services.notices().nameOf(lawyer.playerId()))
                      .with("specialization", lawyer.specialization()));
        });
    return Command.SINGLE_SUCCESS;
  }

  private int fee(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<UUID> actor = CommandTargets.actor(to);
    // The amount is read before the actor check, but it is only used once an actor exists.
    Parsed<Double> amount = PositiveAmountArgument.get(context, "amount");
    if (actor.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    // An amount that did not parse as a valid fee is reported back with the raw input.
    if (amount.value().isEmpty()) {
      to.send("error.invalid-number", Placeholders.of("input", amount.raw()));
      return Command.SINGLE_SUCCESS;
    }

    // orElseThrow cannot throw here because the empty case returned above.
    to.resolve(
        services.lawyers().setFee(actor.get(), amount.value().orElseThrow()),
        FailureMessages::of,
        Placeholders.of("lawyer", CommandTargets.nameOf(services.players(), actor.get())),
        lawyer ->
            to.send(
                "lawyer.fee-set", Placeholders.of("amount", services.money().format(lawyer.hourlyFee()))));
    return Command.SINGLE_SUCCESS;
  }

  private int dailyFee(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<UUID> actor = CommandTargets.actor(to);
    if (actor.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    // The argument type already rejects negatives, so the value is zero or more.
    double amount = DoubleArgumentType.getDouble(context, "amount");
    to.resolve(
        services.lawyers().setDailyFee(actor.get(), amount),
        FailureMessages::of,
        Placeholders.of("lawyer", CommandTargets.nameOf(services.players(), actor.get())),
        lawyer -> {
          // Which message is sent depends on the returned lawyer's billsDaily(), not on the typed
          // amount; whether a value such as 0 turns daily billing off is decided by the lawyer
          // service.
          if (lawyer.billsDaily()) {
            to.send(
                "lawyer.daily.set",
                Placeholders.of("amount", services.money().format(lawyer.dailyFee())));
          } else {
            to.send("lawyer.daily.cleared");
          }
        });
    return Command.SINGLE_SUCCESS;
  }

  /**
   * A player gets the full filtered list in the bar directory screen, and the page number is
   * ignored; any other sender gets the paged text listing.
   */
  private int list(CommandContext<CommandSourceStack> context, Optional<String> specialization, int page) {
    CommandResponder to = services.responder(context.getSource());
    to.accept(
        services.lawyers().list(specialization),
        all ->
            to.viewer()
                .ifPresentOrElse(
                    viewer -> screens.openBarDirectory(to, viewer, all),
                    () -> sendDirectory(to, all, page)));
    return Command.SINGLE_SUCCESS;
  }

  private int appeal(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<UUID> actor = CommandTargets.actor(to);
    if (actor.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    // Resolved once and reused in the failure placeholders and the voter notice.
    String name = CommandTargets.nameOf(services.players(), actor.get());
    to.resolve(
        services.discipline().appeal(actor.get()),
        FailureMessages::of,
        Placeholders.of("lawyer", name),
        tally -> {
          // Tells the appellant how many votes are needed and how long the window lasts, using the
          // tally returned by the discipline service.
          to.send(
              "lawyer.suspension.appeal-opened",
              Placeholders.of("needed", tally.needed())
                  .with("window", Durations.formatCompact(tally.remaining())));
          // Broadcast to LAWYER_VOTE holders, who are the ones able to cast votes on this appeal.
          services
              .notices()
              .announce(
                  Permissions.LAWYER_VOTE,
                  "lawyer.suspension.appeal-opened-notice",
                  Placeholders.of("lawyer", name).with("needed", tally.needed()));
        });
    return Command.SINGLE_SUCCESS;
  }

  private int vote(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<UUID> actor = CommandTargets.actor(to);
    if (actor.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    String name = StringArgumentType.getString(context, "advocate");
    // An unresolved name ends the command; the typed name is kept for messages instead of a
    // looked-up name.
    Optional<UUID> appellant = CommandTargets.named(to, services.players(), name);
    if (appellant.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    // The voter is the sender and the appellant is the named advocate; the returned tally drives
    // the follow-up messages.
    to.resolve(
        services.discipline().vote(actor.get(), appellant.get()),
        FailureMessages::of,
        Placeholders.of("lawyer", name),
        tally -> announceVote(to, actor.get(), appellant.get(), name, tally));
    return Command.SINGLE_SUCCESS;
  }

  private void announceVote(
      CommandResponder to, UUID voter, UUID appellant, String name, AppealTally tally) {
    // Vote and needed counts shared by the voter's confirmation and the appellant's progress
    // notice.
    Placeholders count =
        Placeholders.of("votes", tally.votes()).with("needed", tally.needed());
    to.send("lawyer.suspension.vote-recorded", count.with("lawyer", name));
    // While the tally has not carried, only the appellant is told, with the voter's name and the
    // running count.
    if (!tally.carried()) {
      services
          .notices()
          .tell(
              appellant,
              "lawyer.suspension.vote-notice",
              count.with("voter", CommandTargets.nameOf(services.players(), voter)));
      return;
    }
    // The appeal carried: tell the appellant and announce it to the voters.
    services.notices().tell(appellant, "lawyer.suspension.appeal-carried-notice");
    services
        .notices()
        .announce(
            Permissions.LAWYER_VOTE,
            "lawyer.suspension.appeal-carried-broadcast",
            Placeholders.of("lawyer", name));
  }

  /**
   * Acts on a named player, not the sender, so there is no actor check; to.actorId() is passed as
   * the one who disbarred.
   */
  private int disbar(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    String name = StringArgumentType.getString(context, "player");
    Optional<UUID> target = CommandTargets.named(to, services.players(), name);
    if (target.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    String reason = StringArgumentType.getString(context, "reason");
    to.resolve(
        services.lawyers().disbar(target.get(), to.actorId(), reason),
        FailureMessages::about,
        Placeholders.of("lawyer", name),
        lawyer -> to.send("lawyer.disbarred", Placeholders.of("player", name)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Approves a pending application for the named player and records the sender's id as the
   * approver.
   */
  private int approve(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    String name = StringArgumentType.getString(context, "player");
    Optional<UUID> target = CommandTargets.named(to, services.players(), name);
    if (target.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    to.resolve(
        services.lawyers().approve(target.get(), to.actorId()),
        FailureMessages::about,
        Placeholders.of("lawyer", name),
        lawyer -> to.send("lawyer.approved", Placeholders.of("player", name)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Rejects the named player's application, then confirms to the sender and notifies the applicant
   * with the reason.
   */
  private int deny(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    String name = StringArgumentType.getString(context, "player");
    Optional<UUID> target = CommandTargets.named(to, services.players(), name);
    if (target.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }

    String reason = StringArgumentType.getString(context, "reason");
    to.resolve(
        services.lawyers().reject(target.get(), to.actorId(), reason),
        FailureMessages::about,
        Placeholders.of("lawyer", name),
        lawyer -> {
          to.send("lawyer.rejected", Placeholders.of("player", name));
          // The notice goes to the player id on the returned lawyer and repeats the reason typed
          // by staff.
          services.notices().tell(lawyer.playerId(), "lawyer.rejected-notice", Placeholders.of("reason", reason));
        });
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Text directory for non-player senders; an empty list sends one message and no header or
   * footer.
   */
  private void sendDirectory(CommandResponder to, List<Lawyer> all, int page) {
    if (all.isEmpty()) {
      to.send("lawyer.list.empty");
      return;
    }
    // The slice of all lawyers for the requested page; its order fixes the order of the records
    // fetched below.
    List<Lawyer> shown = Pagination.page(all, page, PAGE_SIZE);
    // Fetch the standing of every shown lawyer, then send the entries once all have arrived.
    List<CompletableFuture<LawyerRecord>> standings =
        shown.stream().map(lawyer -> services.reputations().recordFor(lawyer.playerId())).toList();
    // allOf completes once every record has arrived, so each join returns without waiting, and the
    // list keeps the order of shown.
    CompletableFuture<List<LawyerRecord>> joined =
        CompletableFuture.allOf(standings.toArray(CompletableFuture[]::new))
            .thenApply(ignored -> standings.stream().map(CompletableFuture::join).toList());

    // The header is sent before the records arrive and counts every matching lawyer, not just the
    // ones on this page.
    to.send("lawyer.list.header", Placeholders.of("count", all.size()));
    to.accept(
        joined,
        records -> {
          // Index i pairs each shown lawyer with the record fetched for it, which relies on the
          // order kept above.
          for (int i = 0; i < shown.size(); i++) {
            sendEntry(to, shown.get(i), records.get(i));
          }
          // Footer shows the requested page and the page total computed from the full count with
          // PAGE_SIZE.
          to.send(
              "lawyer.list.footer",
              Placeholders.of("page", page).with("pages", Pagination.pageCount(all.size(), PAGE_SIZE)));
        });
  }

  private void sendEntry(CommandResponder to, Lawyer lawyer, LawyerRecord standing) {
    // One line per lawyer: name looked up by id, specialization, formatted hourly fee and
    // reputation as a percent.
    to.send(
        "lawyer.list.entry",
        Placeholders.of("lawyer", CommandTargets.nameOf(services.players(), lawyer.playerId()))
            .with("specialization", lawyer.specialization())
            .with("fee", services.money().format(lawyer.hourlyFee()))
            .with("reputation", Rates.percent(standing.reputation())));
  }

  /**
   * Only called from branches where the specialization argument exists, so the Optional is never
   * empty.
   */
  private static Optional<String> specialization(CommandContext<CommandSourceStack> context) {
    return Optional.of(StringArgumentType.getString(context, "specialization"));
  }
}
