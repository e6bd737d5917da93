package com.zendalor.command;

import com.zendalor.i18n.Placeholders;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The assembly point for {@code /bcc}: it wires each category’s subtree onto the root, and nothing more. Running
 * the root on its own shows the help screen.
 */
public final class BccRootCommand {

  /** The root literal. */
  public static final String NAME = "bcc";

  /** Alternative names for the root command. */
  public static final List<String> ALIASES = List.of("zendalor", "court");

  /**
   * Description shown for the root command.
   */
  public static final String DESCRIPTION = "Roleplay judicial system";

  private BccRootCommand() {}

  /** Builds the root node and attaches every category subtree. */
  public static LiteralCommandNode<CommandSourceStack> build(CommandServices services) {
    Objects.requireNonNull(services, "services");
    // The root runs the help screen when no subcommand is given.
    var root = Commands.literal(NAME).executes(context -> help(services, context));
    for (var branch : branches(services)) {
      root.then(branch);
    }
    return root.build();
  }

  /** Every category subtree, in the order they are attached to the root. */
  static List<LiteralArgumentBuilder<CommandSourceStack>> branches(CommandServices services) {
    // Attachment order is the order the branches are added to the root. If two categories build
    // the same literal, Brigadier merges them into one node.
    var all = new ArrayList<LiteralArgumentBuilder<CommandSourceStack>>();
    all.addAll(new MenuCommands(services).build());
    all.addAll(new LawyerCommands(services).build());
    all.addAll(new CaseCommands(services).build());
    all.addAll(new EvidenceCommands(services).build());
    all.addAll(new DealCommands(services).build());
    all.addAll(new CourtroomCommands(services).build());
    all.addAll(new HearingCommands(services).build());
    all.addAll(new VerdictCommands(services).build());
    all.addAll(new JudgeCommands(services).build());
    all.addAll(new JailCommands(services).build());
    all.addAll(new StatsCommands(services).build());
    all.addAll(new AdminCommands(services).build());
    // The copy is immutable, so callers cannot change the branch list.
    return List.copyOf(all);
  }

  /** What the help screen says, per category: the literal, and the key of the line describing it. */
  record HelpEntry(String literal, String descriptionKey) {}

  /**
   * Read-only access to HELP for the rest of the package.
   */
  static List<HelpEntry> help() {
    return HELP;
  }

  /**
   * Entries are listed in display order. Every literal here must be a child of the root, because
   * help calls canUse on the looked-up node without checking it exists.
   */
  private static final List<HelpEntry> HELP = List.of(
    new HelpEntry(
      "menu",
      "command.help.menu"),
    new HelpEntry(
      "lawyer",
      "command.help.lawyer"),
    new HelpEntry(
      "charge",
      "command.help.charge"),
    new HelpEntry(
      "sue",
      "command.help.sue"),
    new HelpEntry(
      "retain",
      "command.help.retain"),
    new HelpEntry(
      "case",
      "command.help.case"),
    new HelpEntry(
      "evidence",
      "command.help.evidence"),
    new HelpEntry(
      "deal",
      "command.help.deal"),
    new HelpEntry(
      "court",
      "command.help.court"),
    new HelpEntry(
      "hearing",
      "command.help.hearing"),
    new HelpEntry(
      "floor",
      "command.help.floor"),
    new HelpEntry(
      "verdict",
      "command.help.verdict"),
    new HelpEntry(
      "judge",
      "command.help.judge"),
    new HelpEntry(
      "appeal",
      "command.help.appeal"),
    new HelpEntry(
      "jail",
      "command.help.jail"),
    new HelpEntry(
      "stats",
      "command.help.stats"),
    new HelpEntry(
      "admin",
      "command.help.admin"),
    new HelpEntry(
      "reload",
      "command.help.reload"));

  /** Sends the help screen, listing only the categories the sender may actually run. */
  private static int help(CommandServices services, CommandContext<CommandSourceStack> context) {
    var to = services.responder(context.getSource());
    to.send("command.help.header");
    // The root is looked up by NAME on the dispatcher root rather than taken from the context.
    var root = context.getRootNode().getChild(NAME);
    for (var entry : HELP) {
      final CommandNode<CommandSourceStack> child = root.getChild(entry.literal());
      // canUse applies each node's requires check, so categories the sender lacks permission for
      // are left off the help screen.
      if (!child.canUse(context.getSource())) {
        continue;
      }
      to.send("command.help.entry", Placeholders.of(
        "command", "/bcc " + entry.literal())
          .with("description", to.translate(entry.descriptionKey())));
    }
    to.send("command.help.footer");
    return Command.SINGLE_SUCCESS;
  }
}
