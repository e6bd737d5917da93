package com.zendalor.command;

import com.zendalor.command.menu.WizardFlow;
import com.zendalor.gui.GuiRenderer;
import com.zendalor.gui.MenuChoice;
import com.zendalor.gui.MenuGui;
import com.zendalor.gui.MenuScreen;
import com.zendalor.gui.MenuViewModel;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * The {@code /bcc menu} command.
 *
 * <p>Opens a menu listing the screens the sender may open and the categories of the
 * guided filing flow.
 */
public final class MenuCommands {

  private static final String LITERAL = "menu";

  private final CommandServices services;
  private final CourtScreens screens;
  private final GuiRenderer renderer;

  /**
   * Creates the command group.
   *
   * @param services the application layer and its collaborators
   */
  public MenuCommands(CommandServices services) {
    this.services = Objects.requireNonNull(services, "services");
    this.screens = new CourtScreens(services);
    this.renderer = new GuiRenderer(services.messages());
  }

  /**
   * Builds the {@code menu} literal.
   *
   * @return the subtree, ready to be attached to the {@code bcc} root
   */
  public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
    return List.of(
        Commands.literal(LITERAL)
            .requires(CommandGuards.permission(Permissions.MENU))
            .executes(this::open));
  }

  /** The screens and the permission each one is gated by, in menu order. */
  private static final List<ScreenEntry> SCREENS =
      List.of(
          new ScreenEntry(MenuScreen.MY_CASES, Permissions.CASE_VIEW),
          new ScreenEntry(MenuScreen.BAR, Permissions.LAWYER_LIST),
          new ScreenEntry(MenuScreen.JUDGE_ROLL, Permissions.BENCH_LIST),
          new ScreenEntry(MenuScreen.ESCROW_REVIEW, Permissions.ADMIN_ESCROW));

  /**
   * Pairs a screen with the node that is checked against the sender each time the menu is built.
   */
  private record ScreenEntry(MenuScreen screen, String permission) {}

  private int open(CommandContext<CommandSourceStack> context) {
    CommandResponder to = services.responder(context.getSource());
    Optional<Player> viewer = to.viewer();
    // The menu is an inventory screen, so only a player can open it.
    if (viewer.isEmpty()) {
      to.send("error.player-only");
      return Command.SINGLE_SUCCESS;
    }
    Player player = viewer.orElseThrow();
    // Drops any pending prompt of this sender before a new flow starts.
    services.prompts().forget(to.actorId());

    // Going back to the root from the guided flow reopens this menu.
    WizardFlow flow = new WizardFlow(services, context, to, to.actorId());
    // Registered before the first showRoot, so backing out of any category, even the first,
    // returns here.
    flow.onBackToRoot(() -> showRoot(context.getSource(), to, player, flow));
    showRoot(context.getSource(), to, player, flow);
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Opens the menu root. Both the first open and the way back to it pass through
   * here.
   */
  private void showRoot(
      CommandSourceStack source, CommandResponder to, Player viewer, WizardFlow flow) {
    // Rebuilt on every visit, so a permission gained or lost since the last open is reflected.
    MenuViewModel model =
        new MenuViewModel(visibleScreens(source), flow.visibleCategories());
    services
        .guis()
        .open(
            viewer,
            new MenuGui(renderer, to.recipient().locale(), model,
                (player, choice) -> chose(to, player, choice, flow)));
  }

  /** The screens this sender is allowed to open, as the menu lays them out. */
  private static List<MenuScreen> visibleScreens(CommandSourceStack source) {
    List<MenuScreen> visible = new ArrayList<>(SCREENS.size());
    for (ScreenEntry entry : SCREENS) {
      if (source.getSender().hasPermission(entry.permission())) {
        visible.add(entry.screen());
      }
    }
    return visible;
  }

  private void chose(
      CommandResponder to, Player viewer, MenuChoice choice, WizardFlow flow) {
    // This pattern switch has no default, so it must cover every MenuChoice. A new variant fails
    // to compile until it is handled here.
    switch (choice) {
      case MenuChoice.OpenScreen open -> show(to, viewer, open.screen());
      // The guided flow takes over from the chosen category.
      case MenuChoice.OpenCategory open -> flow.openCategory(viewer, open.category());
      case MenuChoice.Dismiss ignored -> viewer.closeInventory();
    }
  }

  private void show(CommandResponder to, Player viewer, MenuScreen screen) {
    // A switch statement over an enum need not cover every constant. A screen added to SCREENS
    // without a case here opens nothing.
    switch (screen) {
      case MY_CASES ->
          screens.openCaseList(to, viewer, to.actorId());
      case BAR ->
          to.accept(
              services.lawyers().list(Optional.empty()), all -> screens.openBarDirectory(to, viewer, all));
      case JUDGE_ROLL ->
          to.accept(
              services.judges().roll(), judges -> screens.openJudgeRoll(to, viewer, judges));
      case ESCROW_REVIEW ->
          to.accept(
              services.escrows().needingReview(),
              rows -> screens.openEscrowReview(to, viewer, rows));
    }
  }
}
