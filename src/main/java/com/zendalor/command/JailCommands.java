/*
 * Builds the jail command tree: teleporting to cells, creating, listing and deleting cells,
 * pardoning inmates, and showing work progress. Cell lookups, teleports, deletions and releases
 * return futures that are handled through the responder's accept or resolve. Work status is read
 * synchronously from services.work(). A cell listing combines the asynchronous cell list with a
 * snapshot of jailed inmates and their located cells to show each cell's occupant. Every handler
 * returns 1 right away and reports its result through messages.
 */
package com.zendalor.command;

import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.model.ReleaseReason;
import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Rates;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.Nullable;

/** The {@code /bcc jail} tree. */
public final class JailCommands {

    private static final String BRANCH_USAGE = "/bcc jail <tp|cell|release|work>";
    private static final String CELL_USAGE = "/bcc jail cell <set|list|delete>";

    private final CommandServices services;
    private final CommandUsage usage;

    public JailCommands(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.usage = new CommandUsage(services);
    }

    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        // The root needs any one of four permissions, and each branch then checks its own. jail
        // work with a player argument needs both jail.work from its parent and jail.manage. All
        // cell subcommands inherit jail.manage from the cell node.
        return List.of(usage.on(Commands.literal("jail"), BRANCH_USAGE)
                .requires(CommandGuards.anyPermission("zendalor.jail.manage",
                        "zendalor.jail.release", "zendalor.jail.tp", "zendalor.jail.work"))
                .then(Commands.literal("tp").requires(CommandGuards.permission("zendalor.jail.tp"))
                        .executes(context -> visit(context, Optional.empty()))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> visit(context,
                                        Optional.of(StringArgumentType.getString(context, "name"))))))
                .then(usage.on(Commands.literal("cell"), CELL_USAGE)
                        .requires(CommandGuards.permission("zendalor.jail.manage"))
                        .then(usage.on(Commands.literal("set"), "/bcc jail cell set <name>")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(this::createCell)))
                        .then(Commands.literal("list")
                                .executes(this::listCells))
                        .then(usage.on(Commands.literal("delete"), "/bcc jail cell delete <name>")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(this::deleteCell))))
                .then(usage.on(Commands.literal("release"), "/bcc jail release <player>")
                        .requires(CommandGuards.permission("zendalor.jail.release"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(new PlayerSuggestions(services.players()))
                                .executes(this::release)))
                .then(Commands.literal("work")
                        .requires(CommandGuards.permission("zendalor.jail.work"))
                        .executes(this::ownWork)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(CommandGuards.permission("zendalor.jail.manage"))
                                .suggests(new PlayerSuggestions(services.players()))
                                .executes(this::othersWork))));
    }

    /** {@code /bcc jail tp} visits the first cell, {@code /bcc jail tp <cell>} the named one. */
    private int visit(CommandContext<CommandSourceStack> context, Optional<String> name) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<UUID> visitor = CommandTargets.actor(reply);
        if (visitor.isEmpty()) return 1;
        // The cell list is fetched asynchronously, and the destination is chosen only once it
        // arrives.
        reply.accept(services.cells().all(), cells -> {
            Optional<JailCell> destination = name.isPresent()
                    ? named(cells, name.get())
                    : first(cells);
            if (destination.isEmpty()) {
                // Without a name, this is reached only when there are no cells, and the cell
                // placeholder is then "".
                reply.send("error.cell-not-found", Placeholders.of("cell", name.orElse("")));
                return;
            }
            // The teleport is a second asynchronous step. Only Boolean.TRUE counts as success, so
            // false or null sends error.teleport-failed, and a successful move sends nothing.
            reply.accept(services.teleports().teleport(visitor.get(), destination.get().location()), moved -> {
                if (!Boolean.TRUE.equals(moved)) reply.send("error.teleport-failed");
            });
        });
        return 1;
    }

    private static Optional<JailCell> named(List<JailCell> cells, String name) {
        // Matching ignores case, and the first match in list order wins.
        return cells.stream().filter(cell -> cell.name().equalsIgnoreCase(name)).findFirst();
    }

    private static Optional<JailCell> first(List<JailCell> cells) {
        // This is the alphabetically lowest name, ignoring case. For cells named cellar, Beta and
        // alpha, the destination is alpha.
        return cells.stream()
                .min(Comparator.comparing(JailCell::name, String.CASE_INSENSITIVE_ORDER));
    }

    private int ownWork(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<UUID> inmate = CommandTargets.actor(reply);
        if (inmate.isEmpty()) return 1;
        // Status is synchronous here. An inmate with no status gets jail.work.none, and reduction
        // is formatted as a percentage through Rates.percent.
        services.work().statusOf(inmate.get()).ifPresentOrElse(
                status -> reply.send("jail.work.status",
                        Placeholders.of("task", reply.translate(status.displayKey()))
                                .with("done", status.done())
                                .with("amount", status.required())
                                .with("reduction", Rates.percent(status.reduction()))),
                () -> reply.send("jail.work.none"));
        return 1;
    }

    private int othersWork(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        String name = StringArgumentType.getString(context, "player");
        Optional<UUID> inmate = CommandTargets.named(reply, services.players(), name);
        if (inmate.isEmpty()) return 1;
        // Mirrors ownWork for a named player but leaves out the reduction placeholder.
        services.work().statusOf(inmate.get()).ifPresentOrElse(
                status -> reply.send("jail.work.status-other",
                        Placeholders.of("player", name)
                                .with("task", reply.translate(status.displayKey()))
                                .with("done", status.done())
                                .with("amount", status.required())),
                () -> reply.send("jail.work.none-other", Placeholders.of("player", name)));
        return 1;
    }

    private int createCell(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        // An actor is required, and the cell is placed at the command source's location.
        if (CommandTargets.actor(reply).isEmpty()) return 1;
        String name = StringArgumentType.getString(context, "name");
        PlatformLocation here = services.locations().fromBukkit(context.getSource().getLocation());
        // The radius is read from the current settings on each call, so a settings change applies
        // to cells created afterward.
        double radius = services.settings().get().jail().defaultCellRadius();
        // An empty result is treated as a name clash and reported as error.cell-exists.
        reply.accept(services.cells().create(name, here, radius, true), created ->
                created.ifPresentOrElse(
                        cell -> reply.send("jail.cell.created",
                                Placeholders.of("cell", cell.name()).with("radius", cell.radius())),
                        () -> reply.send("error.cell-exists", Placeholders.of("cell", name))));
        return 1;
    }

    private int listCells(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        reply.accept(services.cells().all(), cells -> sendCells(reply, cells));
        return 1;
    }

    /** Which of the three ways {@code cell delete} can end. */
    private enum Removal { NO_SUCH_CELL, OCCUPIED, DELETED }

    private int deleteCell(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        String name = StringArgumentType.getString(context, "name");
        // All three Removal outcomes map to one message each, and each message names the cell as
        // typed.
        reply.accept(removeByName(name), outcome -> {
            if (outcome == Removal.NO_SUCH_CELL) {
                reply.send("error.cell-not-found", Placeholders.of("cell", name));
            } else if (outcome == Removal.OCCUPIED) {
                reply.send("error.cell-occupied", Placeholders.of("cell", name));
            } else {
                reply.send("jail.cell.deleted", Placeholders.of("cell", name));
            }
        });
        return 1;
    }

    private int release(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        String name = StringArgumentType.getString(context, "player");
        Optional<UUID> inmate = CommandTargets.named(reply, services.players(), name);
        if (inmate.isEmpty()) return 1;

        // Failure messages get the typed player name. On success the sender is confirmed, then the
        // freed inmate from the result is told who pardoned them.
        reply.resolve(services.jail().release(inmate.get(), ReleaseReason.PARDONED), FailureMessages::of,
                Placeholders.of("player", name), freed -> {
                    reply.send("jail.pardoned", Placeholders.of("player", name));
                    services.notices().tell(freed.inmate(), "jail.pardoned-notice",
                            Placeholders.of("by", services.notices().nameOf(reply.actorId())));
                });
        return 1;
    }

    private void sendCells(CommandResponder reply, List<JailCell> cells) {
        // An empty list sends a single message and skips the header and the occupant lookup.
        if (cells.isEmpty()) {
            reply.send("jail.cell.list-empty");
            return;
        }
        reply.send("jail.cell.list-header", Placeholders.of("count", cells.size()));
        // Occupants are computed once per listing, not once per cell.
        Map<Long, UUID> occupants = occupants();
        for (JailCell cell : cells) {
            reply.send("jail.cell.list-entry", Placeholders.of("cell", cell.name())
                    .with("world", cell.location().world())
                    .with("occupant", occupant(reply, occupants.get(cell.id()))));
        }
    }

    /**
     * Which inmate is jailed in which cell; the first inmate found for a cell is kept.
     */
    private Map<Long, UUID> occupants() {
        // Keyed by cell id. Inmates whose cell cannot be located are skipped. If inmates A then B
        // both locate to cell 7, putIfAbsent keeps 7 → A, so which one shows depends on the
        // snapshot's iteration order.
        Map<Long, UUID> byCell = new HashMap<>();
        for (UUID inmate : services.jail().jailedSnapshot()) {
            services.locator().cellOf(inmate).ifPresent(cell -> byCell.putIfAbsent(cell.id(), inmate));
        }
        return byCell;
    }

    private Component occupant(CommandResponder reply, @Nullable UUID inmate) {
        return inmate == null
                ? reply.translate("case.view.none")
                : Component.text(CommandTargets.nameOf(services.players(), inmate));
    }

    private CompletableFuture<Removal> removeByName(String name) {
        // thenCompose flattens the nested delete future. A missing cell completes at once with
        // NO_SUCH_CELL and never calls delete. A delete result of Boolean.TRUE gives DELETED, and
        // any other result, including null, gives OCCUPIED.
        return services.cells().findByName(name).thenCompose(found -> found.map(cell ->
                services.cells().delete(cell.id()).thenApply(removed ->
                        Boolean.TRUE.equals(removed) ? Removal.DELETED : Removal.OCCUPIED)
        ).orElseGet(() -> CompletableFuture.completedFuture(Removal.NO_SUCH_CELL)));
    }
}
