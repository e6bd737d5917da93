/*
 * Builds the operator branches of the command tree: an `admin` subtree for reviewing and settling
 * escrows and for dismissing and listing cases, plus a separate `reload` node. The admin node only
 * lets in senders holding either admin permission, and the `escrow` and `case` children check
 * their own permission again. Each handler makes a responder for the sender, calls a service and
 * passes the result to the responder, which either runs a reply callback or sends a failure
 * message. Case and escrow listings are rendered as paginated text, or the escrow review opens a
 * screen when the sender can view one.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.command.suggestion.CaseStateSuggestions;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Escrow;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Pagination;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * {@code /bcc admin …} and {@code /bcc reload} — the operator commands: reviewing and manually resolving
 * escrows, dismissing and listing cases, and reloading the configuration.
 */
public final class AdminCommands {

  /**
   * Used twice: as the literal an operator types and as the `outcome` text echoed back after a
   * manual resolution.
   */
  static final String PAID = "paid";
  private static final String UNPAID = "unpaid";

  /**
   * Both the page slice and the page count in the footer use this size, so the footer always
   * matches the entries shown.
   */
  private static final int CASE_PAGE_SIZE = 8;

  /**
   * Each usage line is attached to the literal and to the argument below it, so input that stops
   * at either depth gets the same hint.
   */
  private static final String RESOLVE_USAGE = "/bcc admin escrow resolve <id> <paid|unpaid>";
  private static final String DISMISS_USAGE = "/bcc admin case dismiss <id> <reason>";

  private final CommandServices services;
  /** The shared usage writer that attaches a usage line to each node. */
  private final CommandUsage usage;

  /** Owns the interactive surfaces; read commands here merely open them, and fall back to text without one. */
  private final CourtScreens screens;

  /**
   * The screens and the usage writer are built from the same services as the handlers.
   */
  public AdminCommands(CommandServices services) {
    this.services = Objects.requireNonNull(services, "services");
    screens = new CourtScreens(services);
    usage = new CommandUsage(services);
  }

  /** The {@code admin} subtree first, {@code reload} second. */
  public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
    return List.of(
      admin(),
      reload());
  }

  private LiteralArgumentBuilder<CommandSourceStack> admin() {
    // A sender with only `zendalor.admin.escrow` can reach `admin` but not its `case` child,
    // because each child re-checks its own permission. `longArg(1)` rejects an escrow id of zero
    // or below before `resolve` runs. `integer(1)` does the same for a page below 1.
    return usage.on(Commands.literal("admin"), "/bcc admin <escrow|case>")
      .requires(CommandGuards.anyPermission(
        "zendalor.admin.escrow",
        "zendalor.admin.case"
      ))
      .then(usage.on(Commands.literal("escrow"), "/bcc admin escrow <list|resolve>")
        .requires(CommandGuards.permission(
          "zendalor.admin.escrow"
        ))
        .then(Commands.literal("list")
          .executes(this::listEscrows))
        .then(usage.on(Commands.literal("resolve"), RESOLVE_USAGE)
          .then(usage.on(
            Commands.argument("id", LongArgumentType.longArg(1)), RESOLVE_USAGE)
              .then(Commands.literal(PAID)
                .executes(context ->
                  resolve(context, true, PAID)))
              .then(Commands.literal(UNPAID)
                .executes(context ->
                  resolve(context, false, UNPAID))))))
      .then(usage.on(Commands.literal("case"), "/bcc admin case <dismiss|list>")
        .requires(CommandGuards.permission(
          "zendalor.admin.case"
        ))
        .then(usage.on(Commands.literal("dismiss"), DISMISS_USAGE)
          .then(usage.on(Commands.argument("id", CaseIdArgument.caseId()), DISMISS_USAGE)
              .then(Commands.argument("reason", StringArgumentType.greedyString())
                .executes(this::dismiss))))
        .then(Commands.literal("list")
          .executes(context ->
            listCases(context, Optional.empty(), 1))
          .then(Commands.argument("state", StringArgumentType.word())
            .suggests(new CaseStateSuggestions())
            .executes(context ->
              listCases(context, state(context), 1))
              .then(Commands.argument("page", IntegerArgumentType.integer(1))
                .executes(context ->
                  listCases(context, state(context),
                    IntegerArgumentType.getInteger(context, "page")))))));
  }

  private LiteralArgumentBuilder<CommandSourceStack> reload() {
    return Commands.literal("reload")
      .requires(CommandGuards.permission(
        "zendalor.reload"
      ))
      .executes(this::reloadNow);
  }

  /** Opens the review screen, or prints the same payments without one. */
  private int listEscrows(CommandContext<CommandSourceStack> context) {
    // If the sender can view a screen, the rows open in the review screen. Otherwise the same rows
    // are printed by `sendReview`.
    var to = services.responder(context.getSource());
    to.accept(services.escrows().needingReview(), rows -> to.viewer()
      .ifPresentOrElse(viewer -> screens.openEscrowReview(to, viewer, rows), () -> sendReview(to, rows)));
    return Command.SINGLE_SUCCESS;
  }

  private int dismiss(CommandContext<CommandSourceStack> context) {
    var to = services.responder(context.getSource());
    // `Parsed` keeps the raw text, so a case id that cannot be parsed is echoed back in the error.
    Parsed<CaseId> id = CaseIdArgument.get(context, "id");
    if (id.value().isEmpty()) {
      to.send(
        "error.invalid-case-id", Placeholders.of("input", id.raw()));
      // A bad id is reported through the responder and the command still returns success.
      return Command.SINGLE_SUCCESS;
    }
    var caseId = id.value().orElseThrow();
    var reason = StringArgumentType.getString(context, "reason");
    // On failure, `FailureMessages` builds the message with the requested case id. On success, the
    // reply names the id of the case that was returned.
    to.resolve(
      services.closures().dismiss(caseId, reason), FailureMessages::of,
      Placeholders.of("case", caseId.display()), dismissed -> to.send("case.dismissed",
        Placeholders.of("case", dismissed.id().display())
          .with("reason", reason)));
    return Command.SINGLE_SUCCESS;
  }

  private int listCases(CommandContext<CommandSourceStack> context, Optional<String> typed, int page) {
    var to = services.responder(context.getSource());
    // Only the bare `list` node passes an empty filter. A typed word goes on to parsing.
    if (typed.isEmpty()) {
      return showCauseList(to, Optional.empty(), page);
    }
    var word = typed.get();
    Optional<CaseState> filter = CaseStateSuggestions.parse(word);
    // A word such as one naming no state gives an empty parse, so the sender sees an error instead
    // of an unfiltered list.
    if (filter.isEmpty()) {
      // an unrecognised state is reported rather than ignored.
      to.send(
        "error.unknown-case-state", Placeholders.of("input", word));
      return Command.SINGLE_SUCCESS;
    }
    return showCauseList(to, filter, page);
  }

  private int showCauseList(CommandResponder to, Optional<CaseState> filter, int page) {
    // The listing is fetched asynchronously and rendered only when the responder receives the
    // result.
    to.accept(services.cases().list(filter), found -> sendCauseList(to, found, page));
    return Command.SINGLE_SUCCESS;
  }

  /** Closes a payment an operator has vouched for, as paid or unpaid. */
  private int resolve(CommandContext<CommandSourceStack> context, boolean settled, String outcome) {
    var to = services.responder(context.getSource());
    // The sender's actor id is passed with the decision, so the resolution is attributed to
    // whoever ran the command.
    var id = LongArgumentType.getLong(context, "id");
    to.resolve(services.escrows().resolveManually(id, settled, to.actorId()),
        FailureMessages::of, Placeholders.of("escrow", id),
        closed -> to.send("escrow.review.resolved", Placeholders.of("escrow", closed.id())
          .with("outcome", outcome)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Reloads the settings and reports how long it took.
   *
   * <p>After a successful reload, the problems found in the reloaded charges and specializations are counted
   * and a warning is sent when there are any.
   */
  private int reloadNow(CommandContext<CommandSourceStack> context) {
    var to = services.responder(context.getSource());
    // The time is measured with `nanoTime` and converted by integer division. For example,
    // 2_500_000 ns is reported as 2 ms.
    long startedAt = System.nanoTime();
    var outcome = services.reload().reload();
    long millis = (System.nanoTime() - startedAt) / 1_000_000L;
    // A failure sends only the failed message. The success branch runs only when no failure is
    // present.
    outcome.failure()
      .ifPresentOrElse(error -> to.send("command.reload.failed", Placeholders.of("error", error)),
      () -> {
        to.send("command.reload.success", Placeholders.of("millis", millis));
        // Settings are read after the reload, so the problem counts reflect the new configuration.
        var reloaded = services.settings().get();
        // Problems from both sections are added together. For example, 2 charge problems and 1
        // specialization problem send a single warning with count 3.
        var problems = reloaded.charges().problems().size() + reloaded.specializations().problems().size();
        if (problems > 0) {
          to.send("command.reload.warnings", Placeholders.of("count", problems));
        }
      });
    return Command.SINGLE_SUCCESS;
  }

  private static Optional<String> state(CommandContext<CommandSourceStack> context) {
    // This is only called from nodes that declare the `state` argument, so the lookup is present
    // there.
    return Optional.of(StringArgumentType.getString(context, "state"));
  }

  private void sendCauseList(CommandResponder to, List<CourtCase> all, int page) {
    // An empty result sends one message and skips the header, the entries and the footer.
    if (all.isEmpty()) {
      to.send("case.list.empty");
      return;
    }
    to.send("case.list.header", Placeholders.of("count", all.size()));
    // Only the requested page's slice is sent, but the header counts every case found.
    for (var courtCase : Pagination.page(all, page, CASE_PAGE_SIZE)) {
      to.send("case.list.entry", Placeholders.of("case", courtCase.id().display())
        .with("plaintiff", CommandTargets.nameOf(services.players(), courtCase.plaintiff()))
        .with("defendant", CommandTargets.nameOf(services.players(), courtCase.defendant()))
        .with("state", to.translate(GuiLabels.nameOf(courtCase.state()))));
    }
    // The total page count is computed from the full list size, not from the slice shown.
    to.send("case.list.footer", Placeholders.of("page", page)
      .with("pages", Pagination.pageCount(all.size(), CASE_PAGE_SIZE)));
  }

  private void sendReview(CommandResponder to, List<Escrow> rows) {
    // With nothing to review, the header and the entries are skipped.
    if (rows.isEmpty()) {
      to.send("escrow.review.empty");
      return;
    }
    to.send("escrow.review.header", Placeholders.of("count", rows.size()));
    for (var row : rows) {
      to.send("escrow.review.entry", Placeholders.of("escrow", row.id())
        .with("amount", services.money().format(row.amount()))
        .with("payer", CommandTargets.nameOf(services.players(), row.payer()))
        .with("purpose", to.translate(GuiLabels.nameOf(row.purpose()))));
    }
  }
}
