/*
 * Builds the Brigadier tree for a "court" literal and binds each leaf to a handler that reads its
 * arguments, calls the courtroom, location, settings or teleport services, and reports back
 * through a CommandResponder. Handlers that act on behalf of a player first resolve the actor with
 * CommandTargets.actor and stop silently when there is none. Service results go to reply.resolve,
 * which takes FailureMessages::of for failures and a callback for the success message. Every
 * handler returns SINGLE_SUCCESS, so outcomes reach the sender only as messages.
 */
package com.zendalor.command;

import com.zendalor.command.suggestion.CourtRoleSuggestions;
import com.zendalor.command.suggestion.CourtroomSuggestions;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The {@code /bcc court ...} branch — record courtrooms, assign their seats,
 * list, delete and teleport to them.
 */
public final class CourtroomCommands {

  /**
   * Usage line registered for the root node through usage.on, listing the five subcommands.
   */
  private static final String BRANCH_USAGE = "/bcc court <set|seat|list|delete|tp>";

  private final CommandServices services;
  private final CommandUsage usage;

  /**
   * @param services everything the commands need
   */
  public CourtroomCommands(CommandServices services) {
    this.services = Objects.requireNonNull(services, "services");
    this.usage = new CommandUsage(services);
  }

  /** @return the {@code /bcc court} command tree */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
    // The root node is visible to anyone holding any one of the three permissions. Each subcommand
    // then checks its own permission, so seat and delete both need zendalor.court.set.
    return List.of(usage.on(Commands.literal("court"), BRANCH_USAGE)
        .requires(CommandGuards.anyPermission("zendalor.court.set",
            "zendalor.court.list", "zendalor.court.tp"))
        .then(usage.on(Commands.literal("set"), "/bcc court set <name>")
            .requires(CommandGuards.permission("zendalor.court.set"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(this::set)))
        .then(Commands.literal("seat")
            .requires(CommandGuards.permission("zendalor.court.set"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(new CourtroomSuggestions(services.courtrooms()))
                .executes(this::seatUsage)
                .then(Commands.argument("role", StringArgumentType.word())
                    .suggests(new CourtRoleSuggestions())
                    .executes(this::seat))))
        .then(Commands.literal("list")
            .requires(CommandGuards.permission("zendalor.court.list"))
            .executes(this::list))
        .then(usage.on(Commands.literal("delete"), "/bcc court delete <name>")
            .requires(CommandGuards.permission("zendalor.court.set"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(new CourtroomSuggestions(services.courtrooms()))
                .executes(this::delete)))
        .then(usage.on(Commands.literal("tp"), "/bcc court tp <name>")
            .requires(CommandGuards.permission("zendalor.court.tp"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(new CourtroomSuggestions(services.courtrooms()))
                .executes(this::teleport))));
  }

  /**
   * Creates a courtroom centred on the sender's current location, with the actor's UUID recorded
   * as its creator.
   */
  private int set(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    Optional<UUID> creator = CommandTargets.actor(reply);
    if (creator.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    String name = StringArgumentType.getString(context, "name");
    PlatformLocation here =
        services.locations().fromBukkit(context.getSource().getLocation());
    // The radius is read from settings on each call rather than stored in this class, so every new
    // room takes whatever the settings hold at that moment.
    double radius = services.settings().get().court().defaultFloorRadius();
    // The radius goes into the failure placeholders as "input", so failure messages can show both
    // the room name and the radius that was tried.
    reply.resolve(services.courtrooms().create(name, here, radius, creator.get()),
        FailureMessages::of,
        Placeholders.of("courtroom", name).with("input", radius),
        room -> reply.send("court.created", Placeholders.of("courtroom", room.name())));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Puts the seat for one role in a named courtroom at the sender's current location.
   */
  private int seat(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    if (CommandTargets.actor(reply).isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    String name = StringArgumentType.getString(context, "name");
    String roleName = StringArgumentType.getString(context, "role");
    Optional<CourtRole> role = parseRole(roleName);
    // An unknown role is reported before the location is read or the courtroom service is called,
    // so a bad role never changes any room.
    if (role.isEmpty()) {
      reply.send("error.unknown-role", Placeholders.of("role", roleName));
      return Command.SINGLE_SUCCESS;
    }
    PlatformLocation here =
        services.locations().fromBukkit(context.getSource().getLocation());
    reply.resolve(services.courtrooms().setSeat(name, role.get(), here),
        FailureMessages::of,
        Placeholders.of("courtroom", name),
        room -> reply.send("court.seat-set",
            Placeholders.of("courtroom", room.name())
                .with("role", reply.translate(GuiLabels.nameOf(role.get())))));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Runs when a name is given but no role, and replies with the accepted role names joined by ",
   * ".
   */
  private int seatUsage(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    reply.send("court.seat-usage",
        Placeholders.of("courtroom", StringArgumentType.getString(context, "name"))
            .with("roles",
                String.join(", ", CourtRoleSuggestions.roleNames())));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Sends either a single empty-list message or a header with the count followed by one entry per
   * room.
   */
  private int list(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    List<Courtroom> rooms = services.courtrooms().list();
    if (rooms.isEmpty()) {
      reply.send("court.list.empty");
      return Command.SINGLE_SUCCESS;
    }
    reply.send("court.list.header", Placeholders.of("count", rooms.size()));
    for (Courtroom room : rooms) {
      // The status placeholder is the number of assigned seats, so a room with three seats shows
      // "3" and a room with none shows "0".
      reply.send("court.list.entry",
          Placeholders.of("courtroom", room.name())
              .with("world", room.centre().world())
              .with("status",
                  room.seats().isEmpty()
                      ? Integer.toString(0)
                      : Integer.toString(room.seats().size())));
      // Rooms without any seats get an extra line after their entry.
      if (room.seats().isEmpty()) {
        reply.send("court.list.no-seats", Placeholders.of("courtroom", room.name()));
      }
    }
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Unlike set, seat and teleport, this handler does not resolve an actor, so a sender without one
   * still reaches the courtroom service.
   */
  private int delete(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    String name = StringArgumentType.getString(context, "name");
    reply.resolve(services.courtrooms().delete(name), FailureMessages::of,
        Placeholders.of("courtroom", name),
        removed -> reply.send("court.deleted", Placeholders.of("courtroom", name)));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Moves the actor to the centre of the named courtroom.
   */
  private int teleport(CommandContext<CommandSourceStack> context) {
    CommandResponder reply = services.responder(context.getSource());
    Optional<UUID> traveller = CommandTargets.actor(reply);
    if (traveller.isEmpty()) {
      return Command.SINGLE_SUCCESS;
    }
    String name = StringArgumentType.getString(context, "name");
    Optional<Courtroom> room = services.courtrooms().find(name);
    // A missing room is reported here, before the teleport service is ever called.
    if (room.isEmpty()) {
      reply.send("error.courtroom-not-found", Placeholders.of("courtroom", name));
      return Command.SINGLE_SUCCESS;
    }
    reply.accept(services.teleports().teleport(traveller.get(), room.get().centre()),
        moved -> {
          // Any result other than TRUE, null included, sends the failure message; a successful
          // move sends no message.
          if (!Boolean.TRUE.equals(moved)) {
            reply.send("error.teleport-failed");
          }
        });
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Case-insensitive lookup that returns empty instead of throwing as CourtRole.valueOf would on
   * an unknown name.
   */
  private static Optional<CourtRole> parseRole(String name) {
    // Locale.ROOT keeps the upper-casing independent of the server's default locale. For example,
    // "judge" becomes "JUDGE" and only matches a constant with exactly that name.
    String upper = name.toUpperCase(Locale.ROOT);
    for (CourtRole role : CourtRole.values()) {
      if (role.name().equals(upper)) {
        return Optional.of(role);
      }
    }
    return Optional.empty();
  }
}
