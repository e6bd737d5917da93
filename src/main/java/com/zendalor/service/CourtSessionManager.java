package com.zendalor.service;

import com.zendalor.config.PluginSettings;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.domain.rules.CaseStateMachine;
import com.zendalor.domain.rules.Result;
import com.zendalor.domain.rules.Unit;
import com.zendalor.gui.GuiLabels;
import com.zendalor.i18n.Placeholders;
import com.zendalor.notify.CourtNotices;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.storage.Database;
import com.zendalor.storage.dao.CaseLawyerDao;
import com.zendalor.util.Durations;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Runs hearings: opening court, seating everyone, warning as time runs out, and
 * standing down at the end.
 *
 * <p>Participants are gathered <em>before</em> the case is moved to
 * {@link CaseState#IN_HEARING}, and a session is added to {@linkplain #sessions}
 * only once that transition has succeeded. If the transition is refused, the
 * gathered participants are sent home again.
 */
public final class CourtSessionManager {

    /**
     * How close to expiry a hearing must be before its participants are warned
     * that it is nearly over.
     */
    private static final Duration NEARLY_OVER = Duration.ofMinutes(1);

    private final CaseService cases;
    private final CourtroomService courtrooms;
    private final HearingTeleportService movement;
    private final FloorControlService floor;
    private final Database database;
    private final CaseLawyerDao lawyers;
    private final CourtNotices notices;
    private final PlatformScheduler scheduler;
    private final Supplier<PluginSettings> settings;
    private final Clock clock;
    private final PluginLog log;

    /** Live hearings, by case. */
    private final Map<CaseId, CourtSession> sessions = new ConcurrentHashMap<>();
    /** Those being gathered for a hearing that is not sitting yet. */
    private final Set<UUID> summoning = ConcurrentHashMap.newKeySet();
    /** Cases whose start is under way and not yet finished. */
    private final Set<CaseId> starting = ConcurrentHashMap.newKeySet();
    /** Courtrooms held by a start that is under way. */
    private final Set<Long> claimedRooms = ConcurrentHashMap.newKeySet();

    /** The expiry ticker, once started. */
    private @Nullable TaskHandle ticker;

    /**
     * Every collaborator is required. Settings are taken as a supplier and read on each use, so
     * hearing length and prompting follow the current configuration.
     */
    public CourtSessionManager(final CaseService cases,
                               final CourtroomService courtrooms,
                               final HearingTeleportService movement,
                               final FloorControlService floor,
                               final Database database,
                               final CaseLawyerDao lawyers,
                               final CourtNotices notices,
                               final PlatformScheduler scheduler,
                               final Supplier<PluginSettings> settings,
                               final Clock clock,
                               final PluginLog log) {
        this.cases = Objects.requireNonNull(cases, "cases");
        this.courtrooms = Objects.requireNonNull(courtrooms, "courtrooms");
        this.movement = Objects.requireNonNull(movement, "movement");
        this.floor = Objects.requireNonNull(floor, "floor");
        this.database = Objects.requireNonNull(database, "database");
        this.lawyers = Objects.requireNonNull(lawyers, "lawyers");
        this.notices = Objects.requireNonNull(notices, "notices");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Open a hearing, in the case's assigned courtroom if it is free or else in
     * any free courtroom, and gather every participant into it.
     *
     * <p>The case must have a judge assigned and be in a state that can move to
     * {@link CaseState#IN_HEARING}.
     */
    public CompletableFuture<Result<CourtSession, HearingFailure>> start(final CaseId caseId, final UUID startedBy) {
        return start(caseId, startedBy, null);
    }

    /**
     * Open a hearing in a courtroom picked by name, rather than letting the
     * assignment and vacancy rules choose.
     *
     * <p>The room must exist and must not already be in session;
     * {@link HearingFailure#COURTROOM_IN_USE} reports the latter.
     */
    public CompletableFuture<Result<CourtSession, HearingFailure>> startIn(final CaseId caseId,
                                                                           final UUID startedBy,
                                                                           final String courtroom) {
        Objects.requireNonNull(courtroom, "courtroom");
        return start(caseId, startedBy, courtroom);
    }

    private CompletableFuture<Result<CourtSession, HearingFailure>> start(final CaseId caseId, final UUID startedBy,
                                                                          final @Nullable String courtroom) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(startedBy, "startedBy");

        // Hearings already opened, and starts of the same case still under way, are refused here,
        // since sessions gains a case only after its transition to IN_HEARING succeeds.
        if (this.sessions.containsKey(caseId) || !this.starting.add(caseId)) {
            return completed(Result.err(HearingFailure.ALREADY_IN_SESSION));
        }

        // An exception from the lookup or any later stage is logged and turned into STORAGE_ERROR,
        // so the returned future completes normally.
        return this.cases.find(caseId)
                .thenCompose(found -> found
                        .map(courtCase -> convene(courtCase, startedBy, courtroom))
                        .orElseGet(() -> completed(Result.err(HearingFailure.CASE_NOT_FOUND))))
                .handle((result, error) -> error == null ? result
                        : this.<CourtSession>storageFailure("starting " + caseId, error))
                .whenComplete((result, error) -> this.starting.remove(caseId));
    }

    /**
     * Seat a viewer as a spectator in a live hearing.
     *
     * <p>Refused when the case is not in session, and when the viewer already
     * attends any hearing ({@link HearingFailure#ALREADY_IN_SESSION}).
     */
    public CompletableFuture<Result<CourtSession, HearingFailure>> spectate(final CaseId caseId, final UUID viewer) {
        Objects.requireNonNull(caseId, "caseId");
        Objects.requireNonNull(viewer, "viewer");

        final CourtSession session = this.sessions.get(caseId);
        if (session == null) {
            return completed(Result.err(HearingFailure.NOT_IN_SESSION));
        }
        // Being seated anywhere counts, including as a party in this same hearing.
        if (sessionOf(viewer).isPresent()) {
            return completed(Result.err(HearingFailure.ALREADY_IN_SESSION));
        }

        // The viewer is added to the session only after gathering succeeds, with the origin that
        // gather reported, so leave and rise can send them back; a gather failure is passed
        // through unchanged.
        return this.movement.gather(Map.of(viewer, session.seatFor(CourtRole.SPECTATOR)))
                .thenApply(gathered -> gathered.map(origins -> {
                    session.add(viewer, CourtRole.SPECTATOR, origins.get(viewer));
                    this.floor.publish(session);
                    tell(viewer, "hearing.spectating", Placeholders.of("case", caseId.display()));
                    tell(viewer, "hearing.spectator-muted", Placeholders.none());
                    return session;
                }));
    }

    /**
     * Leave a hearing mid-session and be sent home.
     *
     * <p>Refused when the player attends no hearing, and refused for the judge.
     */
    public CompletableFuture<Result<Unit, HearingFailure>> leave(final UUID player) {
        Objects.requireNonNull(player, "player");

        final Optional<CourtSession> attending = sessionOf(player);
        if (attending.isEmpty()) {
            return completed(Result.err(HearingFailure.NOT_IN_SESSION));
        }
        final CourtSession session = attending.get();
        // The judge cannot walk out of a hearing; this is reported as CASE_NOT_READY.
        if (session.isJudge(player)) {
            return completed(Result.err(HearingFailure.CASE_NOT_READY));
        }

        // The player is out of the session and the floor state republished before sendHome
        // completes, so they stay removed even if the move fails; the send-home result is returned
        // as it is.
        session.remove(player);
        this.floor.publish(session);
        return this.movement.sendHome(player)
                .thenApply(result -> {
                    tell(player, "hearing.left", Placeholders.of("case", session.caseId().display()));
                    return result;
                });
    }

    /**
     * A player stepped out of their seat: if they held the floor, it is revoked
     * and the hearing is told.
     */
    public void steppedOut(final UUID player) {
        Objects.requireNonNull(player, "player");
        sessionOf(player).ifPresent(session -> {
            // Only the current floor holder matters; anyone else stepping out changes nothing.
            if (session.floorHolder().filter(player::equals).isEmpty()) {
                return;
            }
            session.revokeFloor();
            this.floor.publish(session);
            announce(session, "hearing.floor.revoked",
                    Placeholders.of("player", this.notices.nameOf(player)));
        });
    }

    /**
     * A player reconnected: re-seat them if their hearing is still sitting, or
     * send them home if it has risen.
     *
     * <p>Failures to move them are logged rather than reported.
     */
    public CompletableFuture<Void> rejoined(final UUID player) {
        Objects.requireNonNull(player, "player");

        final Optional<CourtSession> sitting = sessionOf(player);
        if (sitting.isEmpty()) {
            // The hearing rose while they were away; send them home.
            return this.movement.sendHome(player).thenAccept(sent ->
                    sent.failure().ifPresent(why -> this.log.debug(
                            "ZendaLor could not send " + player
                                    + " home after they reconnected to a hearing that had risen: " + why)));
        }

        final CourtSession session = sitting.get();
        // A player in the session with no recorded role is re-seated as a spectator.
        final CourtRole seat = session.roleOf(player).orElse(CourtRole.SPECTATOR);

        // Published before the re-seat, whether or not the re-seat then succeeds.
        this.floor.publish(session);

        return this.movement.reseat(player, session.seatFor(seat)).thenAccept(moved -> {
            // Anything other than TRUE, including null, counts as a failed re-seat; the player
            // then gets no resumed message.
            if (!Boolean.TRUE.equals(moved)) {
                this.log.debug("ZendaLor could not re-seat " + player + " after they reconnected");
                return;
            }
            tell(player, "hearing.resumed",
                    Placeholders.of("case", session.caseId().display()));
        });
    }

    /**
     * Adjourn: the hearing is over but the case is not.
     *
     * <p>Everyone is sent home and the case returns to {@link CaseState#SCHEDULED}.
     */
    public CompletableFuture<Result<Unit, HearingFailure>> adjourn(final CaseId caseId) {
        return rise(caseId, CaseState.SCHEDULED);
    }

    /**
     * End the hearing: everyone is sent home and the case moves to
     * {@link CaseState#AWAITING_VERDICT}.
     */
    public CompletableFuture<Result<Unit, HearingFailure>> end(final CaseId caseId) {
        return rise(caseId, CaseState.AWAITING_VERDICT);
    }

    /** Start the periodic expiry check, or return the ticker already running. */
    public TaskHandle beginTicking(final Duration period) {
        Objects.requireNonNull(period, "period");
        final TaskHandle running = this.ticker;
        // A live ticker is reused and the new period ignored; a cancelled one is replaced.
        if (running != null && !running.isCancelled()) {
            return running;
        }
        // The first check runs one period after starting, not immediately.
        final TaskHandle started = this.scheduler.repeatGlobal(this::tick, period, period);
        this.ticker = started;
        return started;
    }

    /** Stop the expiry check. */
    public void stopTicking() {
        final TaskHandle running = this.ticker;
        if (running != null) {
            running.cancel();
            this.ticker = null;
        }
    }

    /** Run one expiry pass: warn near the end, prompt for a verdict at zero. */
    public void tick() {
        final Instant now = this.clock.instant();
        for (final CourtSession session : this.sessions.values()) {
            // Expired sessions stay registered; promptForVerdict runs on every later tick but acts
            // only once, and the hearing lasts until it is ended or adjourned.
            if (session.hasExpired(now)) {
                promptForVerdict(session);
                continue;
            }
            // The warning fires once per session. With NEARLY_OVER at one minute, a tick at 45s
            // remaining warns; if the tick period is longer than a minute, a tick at 70s remaining
            // may be followed by one past expiry, and then no warning is sent.
            if (!session.expiryWarned() && session.remaining(now).compareTo(NEARLY_OVER) <= 0) {
                session.markExpiryWarned();
                announce(session, "hearing.expiring-soon", Placeholders.of("case", session.caseId().display())
                        .with("remaining", Durations.formatCompact(session.remaining(now))));
            }
        }
    }

    /** The live session for a case, or empty. */
    public Optional<CourtSession> sessionFor(final CaseId caseId) {
        Objects.requireNonNull(caseId, "caseId");
        return Optional.ofNullable(this.sessions.get(caseId));
    }

    /** The live session a player is attending, or empty. */
    public Optional<CourtSession> sessionOf(final UUID player) {
        Objects.requireNonNull(player, "player");
        // A linear scan over live sessions; if a player appeared in more than one, the first found
        // is returned.
        return this.sessions.values().stream()
                .filter(session -> session.contains(player))
                .findFirst();
    }

    /**
     * Whether the player is being gathered for a hearing, or attends one in any role but
     * spectator; cell containment gives way to the courtroom's while this holds.
     */
    public boolean isSummoned(final UUID player) {
        return this.summoning.contains(player) || sessionOf(player).flatMap(session -> session.roleOf(player))
                .filter(role -> role != CourtRole.SPECTATOR).isPresent();
    }

    /** A snapshot of every live session. */
    public Collection<CourtSession> active() {
        // A copy, so callers do not see sessions opened or ended later.
        return List.copyOf(this.sessions.values());
    }

    /**
     * End every live hearing, all at once, ignoring individual results.
     */
    public CompletableFuture<Void> riseAll() {
        // Keys are copied because each end removes its case from sessions. Every end starts at
        // once, so no case waits on another hearing's teleports; end converts exceptions into
        // results, so one failed hearing does not fail the rest.
        return CompletableFuture.allOf(List.copyOf(this.sessions.keySet()).stream()
                .map(this::end).toArray(CompletableFuture[]::new));
    }

    // --- internals ---------------------------------------------------------

    private CompletableFuture<Result<CourtSession, HearingFailure>> convene(final CourtCase courtCase,
                                                                           final UUID startedBy,
                                                                           final @Nullable String requested) {
        // The judge is checked before the state, so a case lacking both reports NO_JUDGE_ASSIGNED.
        final Optional<UUID> judge = courtCase.judgeId();
        if (judge.isEmpty()) {
            return completed(Result.err(HearingFailure.NO_JUDGE_ASSIGNED));
        }

        // Checked before any world is touched, so a wrong-state start changes
        // nothing.
        if (!CaseStateMachine.canTransition(courtCase.state(), CaseState.IN_HEARING)) {
            return completed(Result.err(HearingFailure.CASE_NOT_READY));
        }

        final Result<Courtroom, HearingFailure> chosen = chooseRoom(courtCase, requested);
        final Optional<HearingFailure> unavailable = chosen.failure();
        if (unavailable.isPresent()) {
            return completed(Result.err(unavailable.get()));
        }
        final Courtroom room = chosen.success().orElseThrow();
        if (!this.claimedRooms.add(room.id())) {
            return completed(Result.err(HearingFailure.COURTROOM_IN_USE));
        }

        // Book the room and load the retainers before anybody is gathered.
        return book(courtCase, room, startedBy).thenCompose(booked -> {
            final Optional<HearingFailure> refused = booked.failure();
            if (refused.isPresent()) {
                return completed(Result.err(refused.get()));
            }
            // Retainers are loaded only after booking succeeds. If gathering or the transition
            // fails later, the saved room assignment is left in place.
            return this.database.query(connection -> this.lawyers.findByCase(connection, courtCase.id()))
                    .thenCompose(retainers -> seatEveryone(courtCase, room, judge.get(), retainers, startedBy));
        }).whenComplete((result, error) -> this.claimedRooms.remove(room.id()));
    }

    private Result<Courtroom, HearingFailure> chooseRoom(final CourtCase courtCase, final @Nullable String requested) {
        // A named room overrides both the assignment and the vacancy rules; if it is busy there is
        // no fallback to another room.
        if (requested != null) {
            final Optional<Courtroom> named = this.courtrooms.find(requested);
            if (named.isEmpty()) {
                return Result.err(HearingFailure.COURTROOM_NOT_FOUND);
            }
            return isSitting(named.get()) ? Result.err(HearingFailure.COURTROOM_IN_USE)
                    : Result.ok(named.get());
        }

        // Prefer the assigned room when it is free...
        final Optional<Courtroom> booked = courtCase.courtroom()
                .flatMap(this.courtrooms::findById)
                .filter(room -> !isSitting(room));
        // An assigned room that is unknown to the registry or already sitting falls through to the
        // first free room.
        if (booked.isPresent()) {
            return Result.ok(booked.get());
        }

        // ...and failing that the first free room. The failure distinguishes
        // "there are no courtrooms" from "every courtroom is in session".
        final List<Courtroom> all = this.courtrooms.list();
        if (all.isEmpty()) {
            return Result.err(HearingFailure.NO_COURTROOM);
        }
        return all.stream()
                .filter(room -> !isSitting(room))
                .findFirst()
                .map(Result::<Courtroom, HearingFailure>ok)
                .orElseGet(() -> Result.err(HearingFailure.NO_FREE_COURTROOM));
    }

    private boolean isSitting(final Courtroom room) {
        // A room counts as in use when a registered session sits in it or a start that is still
        // under way holds it.
        return this.claimedRooms.contains(room.id())
                || this.sessions.values().stream().anyMatch(session -> session.courtroom().id() == room.id());
    }

    private CompletableFuture<Result<Unit, HearingFailure>> book(final CourtCase courtCase, final Courtroom room,
                                                                 final UUID startedBy) {
        // A case already assigned to this room needs no write.
        if (courtCase.courtroom().filter(booked -> booked.longValue() == room.id()).isPresent()) {
            return completed(Result.unit());
        }
        // Assignment failures are mapped through translate, so anything but not-found or storage
        // surfaces as CASE_NOT_READY.
        return this.cases.assignCourtroom(courtCase.id(), room.id(), startedBy).thenApply(saved -> saved.fold(
                ignored -> Result.<Unit, HearingFailure>unit(),
                failure -> Result.err(translate(failure))));
    }

    private CompletableFuture<Result<CourtSession, HearingFailure>> seatEveryone(final CourtCase courtCase,
                                                                                 final Courtroom room,
                                                                                 final UUID judge,
                                                                                 final List<CaseLawyerDao.Retainer> retainers,
                                                                                 final UUID startedBy) {
        // The hearing clock starts here, before anyone is gathered, so time spent moving players
        // counts towards the hearing duration.
        final CourtSession session = new CourtSession(courtCase.id(), room, judge, this.clock.instant(),
                this.settings.get().court().hearingDuration());

        // seat keeps the first role given, so parties take precedence over retainers: a plaintiff
        // also retained as a lawyer stays PROSECUTION, and a plaintiff who is also the defendant
        // is seated once, as PROSECUTION.
        seat(session, courtCase.plaintiff(), CourtRole.PROSECUTION);
        seat(session, courtCase.defendant(), CourtRole.DEFENDANT);
        for (final CaseLawyerDao.Retainer retainer : retainers) {
            // Any side other than PROSECUTION is seated as DEFENSE.
            seat(session, retainer.lawyer(), retainer.side() == CaseSide.PROSECUTION
                    ? CourtRole.PROSECUTION : CourtRole.DEFENSE);
        }

        // Where each attendee is to be seated.
        final Map<UUID, PlatformLocation> destinations = new LinkedHashMap<>();
        session.attendance().forEach((player, role) -> destinations.put(player, room.seatFor(role)));

        // When gathering is refused, nothing is registered and the gather failure is returned as
        // it is. Once the court has opened, the session itself answers isSummoned.
        this.summoning.addAll(destinations.keySet());
        return this.movement.gather(destinations).thenCompose(gathered -> {
            final Optional<HearingFailure> refused = gathered.failure();
            if (refused.isPresent()) {
                return completed(Result.err(refused.get()));
            }
            return openCourt(session, gathered.success().orElseThrow(), startedBy);
        }).whenComplete((opened, error) -> this.summoning.removeAll(destinations.keySet()));
    }

    private CompletableFuture<Result<CourtSession, HearingFailure>> openCourt(final CourtSession session,
                                                                              final Map<UUID, PlatformLocation> origins,
                                                                              final UUID startedBy) {
        // Origins are recorded before the transition so that the refusal branch below can send
        // every gathered participant back to where they came from.
        origins.forEach(session::rememberReturn);

        return this.cases.transition(session.caseId(), CaseState.IN_HEARING).thenCompose(transitioned -> {
            final Optional<CaseFailure> refused = transitioned.failure();
            if (refused.isPresent()) {
                // Everyone has already been gathered; send them home and report
                // the failure.
                this.log.warn("ZendaLor could not open a hearing on " + session.caseId() + ": " + refused.get());
                // The send-home result is ignored; the failure reported is the transition's.
                return this.movement.sendHome(session.participants())
                        .thenApply(ignored -> Result.err(translate(refused.get())));
            }

            // The session is registered only after the IN_HEARING transition succeeds, so a
            // refused or failed start never appears in sessionFor, sessionOf or tick.
            this.sessions.put(session.caseId(), session);
            this.floor.publish(session);
            this.log.info("ZendaLor opened a hearing on " + session.caseId() + " at the request of " + startedBy);

            announceStart(session, startedBy);
            return completed(Result.ok(session));
        });
    }

    /**
     * End a hearing and move its case to {@code next}.
     *
     * <p>The session is removed from the registry and its seats withdrawn before
     * anyone is sent home; the case transition runs alongside that. If the transition
     * fails, the hearing stays ended and the failure is reported.
     */
    private CompletableFuture<Result<Unit, HearingFailure>> rise(final CaseId caseId, final CaseState next) {
        Objects.requireNonNull(caseId, "caseId");

        final CourtSession session = this.sessions.get(caseId);
        if (session == null) {
            return completed(Result.err(HearingFailure.NOT_IN_SESSION));
        }

        // Captured before teardown.
        final List<UUID> attending = List.copyOf(session.participants());
        // The session is removed and its seats withdrawn before anyone is moved, so tick and
        // sessionOf stop seeing it at once; a player who reconnects meanwhile is sent home by
        // rejoined.
        this.sessions.remove(caseId);
        this.floor.withdraw(caseId);

        // The case transition starts at once and runs whether or not sending everyone home
        // succeeds: the teleports complete on the main thread, which is busy while the plug-in
        // stops, and the case must move before the database closes. A player not sent home then is
        // sent home by rejoined. The ended messages go out once both are done.
        final CompletableFuture<Result<CourtCase, CaseFailure>> moving = this.cases.transition(caseId, next);
        return this.movement.sendHome(attending).thenCombine(moving, (sentHome, transitioned) -> {
                    attending.forEach(player -> tell(player, "hearing.ended",
                            Placeholders.of("case", caseId.display())));
                    this.notices.announce("zendalor.notify", "hearing.ended-broadcast",
                            Placeholders.of("case", caseId.display()));
                    // An adjournment puts the case back on the schedule.
                    if (next == CaseState.SCHEDULED) {
                        attending.forEach(player -> tell(player, "case.scheduled",
                                Placeholders.of("case", caseId.display())
                                        .with("courtroom", session.courtroom().name())));
                    }

                    // A transition failure wins over the send-home result; otherwise the send-home
                    // result is returned, so a failed send-home is reported even though the case
                    // did move.
                    if (transitioned.isErr()) {
                        final HearingFailure why = translate(transitioned.failure().orElseThrow());
                        this.log.warn("ZendaLor rose on " + caseId + " but could not move it to " + next + ": " + why);
                        return Result.<Unit, HearingFailure>err(why);
                    }
                    return sentHome;
                })
                .handle((result, error) -> error == null ? result
                        : storageFailure("rising on " + caseId, error));
    }

    private void promptForVerdict(final CourtSession session) {
        // tick calls this on every pass after expiry; the flag limits the announcement and judge
        // prompt to once.
        if (session.judgePrompted()) {
            return;
        }
        session.markJudgePrompted();
        final Placeholders about = Placeholders.of("case", session.caseId().display());
        announce(session, "hearing.expired", about);
        // Settings are read through the supplier at prompt time, so a changed setting applies to
        // hearings already running.
        if (this.settings.get().court().promptJudgeOnExpiry()) {
            tell(session.judge(), "hearing.judge-prompt", about);
        }
    }

    private void announceStart(final CourtSession session, final UUID startedBy) {
        final Placeholders about = Placeholders.of("case", session.caseId().display())
                .with("courtroom", session.courtroom().name());
        announce(session, "hearing.started", about);
        seatingCall(session, startedBy);
        this.notices.announce("zendalor.notify", "hearing.started-broadcast",
                Placeholders.of("case", session.caseId().display()).with("judge", this.notices.nameOf(session.judge())));
    }

    /**
     * Tell every seated player which role they were seated for, and tell all
     * participants who sits in which role.
     *
     * <p>Role names are rendered in each reader's own language.
     */
    private void seatingCall(final CourtSession session, final UUID startedBy) {
        final CaseId caseId = session.caseId();
        session.attendance().forEach((player, role) -> {
            // The player who started the hearing joined it; everyone else was summoned.
            final String key = player.equals(startedBy) ? "hearing.joined" : "hearing.summoned";
            // Placeholders are built per reader, so each reader sees role names in their own
            // language.
            this.notices.tell(List.of(player), key, reader -> Placeholders.of("case", caseId.display())
                    .with("role", this.notices.word(reader, GuiLabels.nameOf(role))));

            // Every seated player is announced to every participant, so with four attendees who
            // are all participants, sixteen role messages are sent.
            this.notices.tell(List.copyOf(session.participants()), "hearing.role-assigned", reader -> Placeholders.of("player", this.notices.nameOf(player))
                    .with("role", this.notices.word(reader, GuiLabels.nameOf(role))));
        });
    }

    private void announce(final CourtSession session, final String key, final Placeholders placeholders) {
        session.participants().forEach(player -> tell(player, key, placeholders));
    }

    private void tell(final UUID player, final String key, final Placeholders placeholders) {
        this.notices.tell(player, key, placeholders);
    }

    private static void seat(final CourtSession session, final UUID player, final CourtRole role) {
        // An existing seat is never overwritten, so the first role given to a player is kept.
        if (!session.contains(player)) {
            session.add(player, role);
        }
    }

    private static HearingFailure translate(final CaseFailure failure) {
        return switch (failure) {
            case NOT_FOUND -> HearingFailure.CASE_NOT_FOUND;
            case STORAGE_ERROR -> HearingFailure.STORAGE_ERROR;
            // Any other failure means the case cannot make the move now.
            default -> HearingFailure.CASE_NOT_READY;
        };
    }

    private <T> Result<T, HearingFailure> storageFailure(final String what, final Throwable error) {
        this.log.severe("ZendaLor could not finish " + what, unwrap(error));
        return Result.err(HearingFailure.STORAGE_ERROR);
    }

    private static Throwable unwrap(final Throwable error) {
        // A CompletableFuture wraps a throwing stage in CompletionException;
        // log the cause that actually names the problem.
        if (error instanceof CompletionException wrapper && wrapper.getCause() != null) {
            return wrapper.getCause();
        }
        return error;
    }

    private static <T> CompletableFuture<Result<T, HearingFailure>> completed(final Result<T, HearingFailure> result) {
        return CompletableFuture.completedFuture(result);
    }
}
