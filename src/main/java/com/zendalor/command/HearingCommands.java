/*
 * Builds the hearing and floor command trees and routes each one to a handler on the sender's
 * court session. The handlers get a responder for the sender and parse the case id, which reports
 * a bad id itself. Session calls return futures of a Result, and reply.resolve turns a failure
 * into a message via FailureMessages::of or runs a success callback. Floor grants and revokes go
 * through services.floor() synchronously, on the session the sender is attending. Every handler
 * returns 1, even when it has already sent an error.
 */
package com.zendalor.command;

import com.zendalor.command.argument.CaseIdArgument;
import com.zendalor.command.argument.Parsed;
import com.zendalor.command.suggestion.CourtroomSuggestions;
import com.zendalor.command.suggestion.PlayerSuggestions;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.i18n.Placeholders;
import com.zendalor.service.CourtSession;
import com.zendalor.service.HearingFailure;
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
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/** The {@code /bcc hearing} and {@code /bcc floor} trees. */
public final class HearingCommands {

    private final CommandServices services;
    /**
     * Built from the same services, and each usage.on call below passes a node together with its
     * usage line.
     */
    private final CommandUsage usage;

    public HearingCommands(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        this.usage = new CommandUsage(services);
    }

    /**
     * Both trees are returned as separate roots, hearing first, for the caller to register.
     */
    public List<LiteralArgumentBuilder<CommandSourceStack>> build() {
        return List.of(hearing(), floor());
    }

    /**
     * start has two executable depths: with only a case id it runs start, and with an added
     * courtroom word it runs startIn. leave takes no argument and works on the sender's own
     * session.
     */
    private LiteralArgumentBuilder<CommandSourceStack> hearing() {
        // Brigadier checks this node's requirement before any child's, so every branch below also
        // needs one of these four permissions.
        return usage.on(Commands.literal("hearing"), "/bcc hearing <start|end|adjourn|spectate|leave>")
                .requires(CommandGuards.anyPermission("zendalor.hearing.start",
                        "zendalor.hearing.spectate", "zendalor.hearing.leave", "zendalor.verdict"))
                .then(usage.on(Commands.literal("start"), "/bcc hearing start <case> [courtroom]")
                        .requires(CommandGuards.permission("zendalor.hearing.start"))
                        .then(Commands.argument("caseId", CaseIdArgument.caseId())
                                .executes(this::start)
                                .then(Commands.argument("courtroom", StringArgumentType.word())
                                        .suggests(new CourtroomSuggestions(services.courtrooms()))
                                        .executes(this::startIn))))
                .then(usage.on(Commands.literal("end"), "/bcc hearing end <case>")
                        .requires(CommandGuards.anyPermission("zendalor.hearing.start", "zendalor.verdict"))
                        .then(Commands.argument("caseId", CaseIdArgument.caseId())
                                .executes(this::end)))
                .then(usage.on(Commands.literal("adjourn"), "/bcc hearing adjourn <case>")
                        .requires(CommandGuards.anyPermission("zendalor.hearing.start", "zendalor.verdict"))
                        .then(Commands.argument("caseId", CaseIdArgument.caseId())
                                .executes(this::adjourn)))
                .then(usage.on(Commands.literal("spectate"), "/bcc hearing spectate <case>")
                        .requires(CommandGuards.permission("zendalor.hearing.spectate"))
                        .then(Commands.argument("caseId", CaseIdArgument.caseId()).executes(this::spectate)))
                .then(Commands.literal("leave").requires(CommandGuards.permission("zendalor.hearing.leave"))
                        .executes(this::leave));
    }

    private LiteralArgumentBuilder<CommandSourceStack> floor() {
        // Brigadier picks a matching literal child over an argument, so the input clear always
        // reaches clearFloor and never grantFloor.
        return usage.on(Commands.literal("floor"), "/bcc floor <player|clear>")
                .requires(CommandGuards.permission("zendalor.floor"))
                .then(Commands.literal("clear").executes(this::clearFloor))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(new PlayerSuggestions(services.players())).executes(this::grantFloor));
    }

    private int start(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<CaseId> caseId = caseId(reply, context);
        // caseId has already sent error.invalid-case-id here, so the command only stops, still
        // returning 1.
        if (caseId.isEmpty()) return 1;
        CaseId id = caseId.get();
        return convene(reply, services.sessions().start(id, reply.actorId()),
                Placeholders.of("case", id.display()));
    }

    /**
     * end and adjourn differ only in the success message key and in the session method passed to
     * rise.
     */
    private int end(CommandContext<CommandSourceStack> context) {
        return rise(context, "hearing.ended", services.sessions()::end);
    }

    private int adjourn(CommandContext<CommandSourceStack> context) {
        return rise(context, "hearing.adjourned", services.sessions()::adjourn);
    }

    /**
     * said is the message key sent on success and how is the session call to run. The future is
     * handed to reply.resolve, so this returns 1 before the hearing has actually ended or
     * adjourned.
     */
    private int rise(CommandContext<CommandSourceStack> context, String said,
                     Function<CaseId, CompletableFuture<Result<Unit, HearingFailure>>> how) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<CaseId> caseId = caseId(reply, context);
        if (caseId.isEmpty()) return 1;
        CaseId id = caseId.get();
        Placeholders about = Placeholders.of("case", id.display());
        // Failure messages and the success message share the same case placeholder built once
        // above.
        reply.resolve(how.apply(id), FailureMessages::of, about,
                risen -> reply.send(said, about));
        return 1;
    }

    private int startIn(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<CaseId> caseId = caseId(reply, context);
        if (caseId.isEmpty()) return 1;
        CaseId id = caseId.get();
        // The courtroom is passed on exactly as typed. Suggestions offer names but do not restrict
        // the input.
        String courtroom = StringArgumentType.getString(context, "courtroom");
        return convene(reply, services.sessions().startIn(id, reply.actorId(), courtroom),
                Placeholders.of("case", id.display()).with("courtroom", courtroom));
    }

    /**
     * about only fills failure messages. The success message takes the case and courtroom from the
     * returned session, so a plain start still names whichever courtroom the session ended up in.
     */
    private static int convene(CommandResponder reply,
                               CompletableFuture<Result<CourtSession, HearingFailure>> convening,
                               Placeholders about) {
        reply.resolve(convening, FailureMessages::of, about, session -> reply.send("hearing.started",
                Placeholders.of("case", session.caseId().display()).with("courtroom", session.courtroom().name())));
        return 1;
    }

    private int spectate(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<UUID> actor = CommandTargets.actor(reply);
        // The case id is parsed even when there is no actor, so an invalid id is still reported in
        // the same call.
        Optional<CaseId> caseId = caseId(reply, context);
        if (actor.isEmpty() || caseId.isEmpty()) return 1;
        // The success callback is empty, so this command sends no confirmation of its own.
        reply.resolve(services.sessions().spectate(caseId.get(), actor.get()), FailureMessages::of,
                Placeholders.of("case", caseId.get().display()), session -> {});
        return 1;
    }

    private int leave(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        // The session is looked up first so that a sender who is not attending gets
        // error.not-attending. Failure messages from leave can then name that session's case.
        Optional<CourtSession> session = sessionOf(reply);
        if (session.isEmpty()) return 1;
        reply.resolve(services.sessions().leave(reply.actorId()), FailureMessages::of,
                Placeholders.of("case", session.get().caseId().display()), left -> {});
        return 1;
    }

    private int grantFloor(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<CourtSession> session = sessionOf(reply);
        // The name is read before the session check and is unused when there is no session.
        String name = StringArgumentType.getString(context, "player");
        if (session.isEmpty()) return 1;
        Optional<UUID> speaker = CommandTargets.named(reply, services.players(), name);
        if (speaker.isEmpty()) return 1;
        // Unlike the session calls, the grant returns a Result directly, so the outcome is handled
        // at once.
        Result<Unit, HearingFailure> granted = services.floor().grant(session.get(), speaker.get());
        // A failure message carries the case, not the player. A success sends three messages: a
        // confirmation to the sender, a notice to the new speaker, and a holder notice to the rest
        // of the room.
        granted.failure().ifPresentOrElse(
                failure -> reply.send(FailureMessages.of(failure),
                        Placeholders.of("case", session.get().caseId().display())),
                () -> {
                    reply.send("hearing.floor.granted", Placeholders.of("player", name));
                    services.notices().tell(speaker.get(), "hearing.floor.granted-notice");
                    tellTheRoom(session.get(), speaker.get(), "hearing.floor.holder",
                            Placeholders.of("player", name));
                });
        return 1;
    }

    private int clearFloor(CommandContext<CommandSourceStack> context) {
        CommandResponder reply = services.responder(context.getSource());
        Optional<CourtSession> session = sessionOf(reply);
        if (session.isEmpty()) return 1;
        // Both the holder's name and id are read before revoke, so they describe whoever held the
        // floor when the command ran. With no holder the name is "", the revoked message still
        // goes out, and no one is notified.
        String holder = session.get().floorHolder()
                .map(id -> CommandTargets.nameOf(services.players(), id)).orElse("");
        Optional<UUID> hadIt = session.get().floorHolder();
        services.floor().revoke(session.get());
        reply.send("hearing.floor.revoked", Placeholders.of("player", holder));
        hadIt.ifPresent(speaker -> services.notices().tell(speaker, "hearing.floor.revoked-notice"));
        return 1;
    }

    /** Everyone in the session but {@code about} — they know already. */
    private void tellTheRoom(CourtSession session, UUID about, String key, Placeholders values) {
        // Copied into a new list so that removeIf changes only this local list, not the session's
        // collection.
        List<UUID> room = new ArrayList<>(session.participants());
        // removeIf drops every entry equal to about, so a repeated id is fully excluded.
        room.removeIf(about::equals);
        services.notices().tell(room, key, values);
    }

    /** The session the sender is in, answering for it when there is none. */
    private Optional<CourtSession> sessionOf(CommandResponder reply) {
        // error.not-attending is sent only when there is an actor but no session.
        Optional<UUID> actor = CommandTargets.actor(reply);
        if (actor.isEmpty()) return Optional.empty();
        Optional<CourtSession> session = services.sessions().sessionOf(actor.get());
        if (session.isEmpty()) reply.send("error.not-attending");
        return session;
    }

    /**
     * The returned Optional is exactly the parsed value. The error message carries the raw text so
     * the sender sees what they typed.
     */
    private static Optional<CaseId> caseId(CommandResponder reply,
                                           CommandContext<CommandSourceStack> context) {
        Parsed<CaseId> parsed = CaseIdArgument.get(context, "caseId");
        if (parsed.value().isEmpty()) {
            reply.send("error.invalid-case-id", Placeholders.of("input", parsed.raw()));
        }
        return parsed.value();
    }
}
