package com.zendalor.command;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.Judge;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.Verdict;
import com.zendalor.domain.rules.Result;
import com.zendalor.gui.BccGui;
import com.zendalor.gui.CaseEvidenceGui;
import com.zendalor.gui.CaseEvidenceViewModel;
import com.zendalor.gui.CaseListGui;
import com.zendalor.gui.CaseListViewModel;
import com.zendalor.gui.CaseOverviewGui;
import com.zendalor.gui.CaseOverviewViewModel;
import com.zendalor.gui.ConfirmGui;
import com.zendalor.gui.ConfirmViewModel;
import com.zendalor.gui.EscrowReviewGui;
import com.zendalor.gui.EscrowReviewViewModel;
import com.zendalor.gui.GuiLabels;
import com.zendalor.gui.GuiRenderer;
import com.zendalor.gui.GuiText;
import com.zendalor.gui.JudgeRollGui;
import com.zendalor.gui.JudgeRollViewModel;
import com.zendalor.gui.LawyerDirectoryGui;
import com.zendalor.gui.LawyerDirectoryViewModel;
import com.zendalor.gui.VerdictGui;
import com.zendalor.gui.VerdictViewModel;
import com.zendalor.i18n.Placeholders;
import com.zendalor.service.CaseFailure;
import com.zendalor.storage.dao.CaseLawyerDao;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Assembles every court screen and funnels their results back to a player's chat.
 *
 * <p>Each {@code open*} entry point takes the {@link CommandResponder} whose audience will read replies,
 * a viewer to render to, and the data the screen shows — pre-built by the caller or loaded by the open
 * itself. Actions that change state go through a confirm box first.
 *
 * <p>Owns no mutable state of its own.
 */
public final class CourtScreens {

    private final CommandServices services;
    private final GuiRenderer renderer;

    /** Builds the screen assembler over the command layer's wired services. */
    public CourtScreens(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
        // One renderer over the message service, shared by every screen this assembler opens.
        this.renderer = new GuiRenderer(services.messages());
    }

    /** Loads the case file and opens it once every read has resolved, or replies the failure. */
    public void openCaseFile(CommandResponder to, Player viewer, CaseId caseId, boolean mayReadAny) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(caseId, "caseId");
        // The screen opens only on an ok result. A failure is turned into a message by
        // FailureMessages, with the case id available as a placeholder.
        to.resolve(
                caseFile(caseId, to.actorId(), mayReadAny),
                FailureMessages::of,
                Placeholders.of("case", caseId.display()),
                model -> open(viewer, caseFileScreen(to, caseId, model)));
    }

    /** The case file screen, whose evidence button opens the case's evidence. */
    private CaseOverviewGui caseFileScreen(CommandResponder to, CaseId caseId, CaseOverviewViewModel model) {
        // The evidence button opens for the player who clicked, while replies still go to the
        // original responder.
        return new CaseOverviewGui(renderer, locale(to), model, viewer -> openEvidence(to, viewer, caseId));
    }

    /**
     * The case as {@code reader} may see it, with its counsel and filing counts, or the reason it
     * cannot be read.
     */
    private CompletableFuture<Result<CaseOverviewViewModel, CaseFailure>> caseFile(
            CaseId caseId, UUID reader, boolean mayReadAny) {
        // findFor applies the reader's access unless mayReadAny is set. A failure is wrapped in an
        // already completed future so both branches of thenCompose return a future. The explicit
        // type argument lets Result::ok produce the shared Result type.
        return services.cases().findFor(caseId, reader, mayReadAny).thenCompose(
                found -> found.fold(
                        courtCase -> withFilings(courtCase)
                                .<Result<CaseOverviewViewModel, CaseFailure>>thenApply(Result::ok),
                        failure -> CompletableFuture.completedFuture(Result.err(failure))));
    }

    /** The case plus its retained counsel and filing/objection counts, ready to render. */
    private CompletableFuture<CaseOverviewViewModel> withFilings(CourtCase courtCase) {
        CaseId caseId = courtCase.id();
        // The retainers are read first; both evidence reads are then requested before either
        // completes and are combined when both finish. If any fails, no view is built.
        return services.retainers().forCase(caseId).thenCompose(retained -> services.evidence()
                .forCase(caseId)
                .thenCombine(
                        services.evidence().pendingObjections(caseId),
                        (exhibits, objections) -> new CaseOverviewViewModel(
                                courtCase,
                                nameOf(courtCase.plaintiff()),
                                nameOf(courtCase.defendant()),
                                courtCase.judgeId().map(this::nameOf),
                                counselOn(retained, CaseSide.PROSECUTION),
                                counselOn(retained, CaseSide.DEFENSE),
                                exhibits.size(),
                                objections.size(),
                                services.money())));
    }

    /** The names of the advocates retained on one side, in the order they were read. */
    private List<String> counselOn(List<CaseLawyerDao.Retainer> retained, CaseSide side) {
        return retained.stream().filter(retainer -> retainer.side() == side)
                .map(retainer -> nameOf(retainer.lawyer())).toList();
    }

    /** Loads the case's filings with their lodged counts and opens the evidence screen. */
    public void openEvidence(CommandResponder to, Player viewer, CaseId caseId) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(caseId, "caseId");
        // Sequential: lodged counts are requested only after the case's exhibits have loaded, and
        // the screen is built from both.
        to.accept(
                services.evidence()
                        .forCase(caseId)
                        .thenCompose(exhibits -> services.evidence()
                                .lodgedCounts(caseId)
                                .thenApply(counts -> CaseEvidenceViewModel.of(caseId, exhibits, counts))),
                model -> open(
                        viewer,
                        new CaseEvidenceGui(
                                renderer, locale(to), model, (clicked, exhibit) -> describe(to, exhibit))));
    }

    /** Describes one exhibit to its reader as an {@code evidence.list.entry} line. */
    private void describe(CommandResponder to, Evidence exhibit) {
        // Side and status labels are translated in the responder's locale, not the exhibit's.
        to.send("evidence.list.entry", Placeholders.of("evidence", exhibit.id())
                .with("description", exhibit.description())
                .with("side", to.translate(GuiLabels.nameOf(exhibit.side())))
                .with("status", to.translate(GuiLabels.nameOf(exhibit.status()))));
    }

    /** Opens the bar directory over {@code roll}; retaining is one confirmed click away per row. */
    public void openBarDirectory(CommandResponder to, Player viewer, List<Lawyer> roll) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(roll, "roll");
        to.accept(
                standings(roll),
                rows -> open(
                        viewer,
                        new LawyerDirectoryGui(
                                renderer,
                                locale(to),
                                LawyerDirectoryViewModel.of(rows, services.money()),
                                (clicked, row) -> confirmRetainer(to, clicked, row))));
    }

    /** Each roll member's standing, fanned out together and joined once. */
    private CompletableFuture<List<LawyerDirectoryViewModel.LawyerRow>> standings(List<Lawyer> roll) {
        // toList() creates every reputation future up front, so all lookups are in flight
        // together. Rows keep the order of roll.
        List<CompletableFuture<LawyerDirectoryViewModel.LawyerRow>> pending = roll.stream()
                .map(lawyer -> services.reputations()
                        .recordFor(lawyer.playerId())
                        .thenApply(record -> new LawyerDirectoryViewModel.LawyerRow(
                                lawyer.playerId(),
                                nameOf(lawyer.playerId()),
                                lawyer.specialization(),
                                lawyer.hourlyFee(),
                                record)))
                .toList();
        // allOf completes only when every lookup has, so join() here never blocks, and one failed
        // lookup fails the whole list. An empty roll yields an empty list at once.
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> pending.stream().map(CompletableFuture::join).toList());
    }

    /** Confirms {@code row}'s retainer on the confirm box, then runs the retainer service and reports it. */
    private void confirmRetainer(CommandResponder to, Player viewer, LawyerDirectoryViewModel.LawyerRow row) {
        // The retainer is taken for the responder's actor, not the player who clicked. The "max"
        // placeholder reads settings when the confirmation fires, so it reflects a reload made
        // after the screen opened.
        confirm(
                to,
                viewer,
                GuiText.of("gui.item.retain", Placeholders.of("amount", services.money().format(row.fee()))),
                clicked -> to.resolve(
                        services.retainers().retain(to.actorId(), row.playerId()),
                        FailureMessages::of,
                        Placeholders.of("lawyer", row.name())
                                .with(
                                        "max",
                                        services.settings()
                                                .get()
                                                .court()
                                                .maxLawyersPerSide()),
                        retained -> to.send("lawyer.retained", Placeholders.of("lawyer", row.name())
                                .with("case", retained.caseId().display())
                                .with("amount", services.money().format(retained.fee())))));
    }

    /** The escrows awaiting review, one confirm away from resolving each row as paid. */
    public void openEscrowReview(CommandResponder to, Player viewer, List<Escrow> waiting) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(waiting, "waiting");
        // Payer names are resolved once, when the screen opens.
        List<EscrowReviewViewModel.EscrowRow> rows = waiting.stream()
                .map(escrow -> new EscrowReviewViewModel.EscrowRow(escrow, nameOf(escrow.payer())))
                .toList();
        open(
                viewer,
                new EscrowReviewGui(
                        renderer,
                        locale(to),
                        EscrowReviewViewModel.of(rows, services.money()),
                        (clicked, row) -> confirmResolution(to, clicked, row)));
    }

    /** Confirms one row's resolution, then resolves it as paid and reports the outcome. */
    private void confirmResolution(CommandResponder to, Player viewer, EscrowReviewViewModel.EscrowRow row) {
        // The true argument resolves the escrow as paid, and the reported outcome is the fixed
        // "paid". Change them together.
        long escrowId = row.escrow().id();
        confirm(
                to,
                viewer,
                GuiText.of("escrow.needs-review", Placeholders.of("escrow", escrowId)),
                clicked -> to.resolve(
                        services.escrows().resolveManually(escrowId, true, to.actorId()),
                        FailureMessages::of,
                        Placeholders.of("escrow", escrowId),
                        closed -> to.send("escrow.review.resolved", Placeholders.of("escrow", closed.id())
                                .with("outcome", "paid"))));
    }

    /** Loads the suggested verdict for the case and opens the verdict buttons. */
    public void openVerdict(CommandResponder to, Player viewer, CaseId caseId) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(caseId, "caseId");
        to.accept(
                services.verdicts().suggestionFor(caseId),
                suggestion -> open(
                        viewer,
                        new VerdictGui(
                                renderer,
                                locale(to),
                                new VerdictViewModel(caseId, suggestion),
                                (clicked, verdict) -> confirmVerdict(to, clicked, caseId, verdict))));
    }

    /** Confirms a verdict, then delivers it without a penalty and reports the outcome. */
    private void confirmVerdict(CommandResponder to, Player viewer, CaseId caseId, Verdict verdict) {
        // The prompt reuses the verdict.delivered text. Delivery always carries Penalty.NONE, so
        // this screen cannot attach a penalty.
        confirm(
                to,
                viewer,
                GuiText.of("verdict.delivered", Placeholders.of("case", caseId.display()))
                        .withNested("verdict", GuiLabels.forVerdict(verdict)),
                clicked -> to.resolve(
                        services.verdicts().deliver(caseId, to.actorId(), verdict, Penalty.NONE),
                        FailureMessages::of,
                        Placeholders.of("case", caseId.display()),
                        decided -> to.send("verdict.delivered", Placeholders.of("case", decided.id().display())
                                .with("verdict", to.translate(GuiLabels.forVerdict(verdict))))));
    }

    /** Shows the bench — each judge's name and status — as a read-only roll. */
    public void openJudgeRoll(CommandResponder to, Player viewer, List<Judge> roll) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(roll, "roll");
        List<JudgeRollViewModel.JudgeRow> rows =
                roll.stream()
                        .map(judge -> new JudgeRollViewModel.JudgeRow(
                                judge.playerId(), nameOf(judge.playerId()), judge.status()))
                        .toList();
        open(viewer, new JudgeRollGui(renderer, locale(to), JudgeRollViewModel.of(rows)));
    }

    /**
     * The bench's docket: open cases awaiting a judge, one click away from taken.
     *
     * <p>Taking a case assigns it to {@code judge}, who is also the one assigning.
     */
    public void openJudgeDocket(CommandResponder to, Player viewer, UUID judge) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(judge, "judge");
        // The docket shows only OPEN cases with no judge yet, as a snapshot taken when the screen
        // opens.
        to.accept(services.cases().list(Optional.of(CaseState.OPEN)), all -> {
            List<CaseListViewModel.CaseRow> waiting = all.stream()
                    .filter(courtCase -> courtCase.judgeId().isEmpty())
                    .map(this::rowFor)
                    .toList();
            open(
                    viewer,
                    new CaseListGui(
                            renderer,
                            locale(to),
                            CaseListViewModel.docket(waiting),
                            (clicked, row) -> take(to, row, judge)));
        });
    }

    /** The cases involving {@code player}, every row opening its case file. */
    public void openCaseList(CommandResponder to, Player viewer, UUID player) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(player, "player");
        // Each row opens its case file for whoever clicked. A row is a case the player is party,
        // counsel or judge on, so it opens as readable; /bcc case <id> keeps findFor's own rule.
        to.accept(
                services.cases().findInvolving(player),
                involved -> open(
                        viewer,
                        new CaseListGui(
                                renderer,
                                locale(to),
                                CaseListViewModel.causeList(involved.stream()
                                        .map(this::rowFor)
                                        .toList()),
                                (clicked, row) -> openCaseFile(to, clicked, row.id(), true))));
    }

    /** Assigns the clicked case to the judge, then tells the judge and notifies both parties. */
    private void take(CommandResponder to, CaseListViewModel.CaseRow row, UUID judge) {
        // The judge is passed as both the assignee and the one assigning.
        to.resolve(
                services.cases().assignJudge(row.id(), judge, judge),
                FailureMessages::of,
                Placeholders.of("case", row.id().display()),
                taken -> {
                    to.send("judge.case-taken", Placeholders.of("case", taken.id().display()));
                    // Both parties are notified only after the assignment succeeds and the judge
                    // has been told.
                    services.notices()
                            .tell(
                                    List.of(taken.plaintiff(), taken.defendant()),
                                    "judge.case-taken-notice",
                                    Placeholders.of(
                                            "judge", nameOf(judge)).with("case", taken.id().display()));
                });
    }

    /** One case as a row: id, both party names, and state. */
    private CaseListViewModel.CaseRow rowFor(CourtCase courtCase) {
        return new CaseListViewModel.CaseRow(
                courtCase.id(),
                nameOf(courtCase.plaintiff()),
                nameOf(courtCase.defendant()),
                courtCase.state());
    }

    /** Opens a confirm box that invokes {@code onYes} when confirmed. */
    private void confirm(CommandResponder to, Player viewer, GuiText prompt, Consumer<Player> onYes) {
        // Confirming runs onYes with the clicking player. Cancelling goes to forget, which has no
        // effect.
        open(viewer, new ConfirmGui(renderer, locale(to), ConfirmViewModel.of(prompt), onYes, this::forget));
    }

    /** The cancel funnel: acknowledges the close by doing nothing at all. */
    private void forget(Player viewer) {
        // Only the viewer's presence is checked. Closing without confirming changes nothing.
        Objects.requireNonNull(viewer, "viewer");
    }

    private void open(Player viewer, BccGui screen) {
        services.guis().open(viewer, screen);
    }

    /** The locale the screens render in. */
    private static Locale locale(CommandResponder to) {
        // Screens render in the locale of the responder's recipient, which may differ from the
        // viewer's.
        return to.recipient().locale();
    }

    private String nameOf(UUID player) {
        return CommandTargets.nameOf(services.players(), player);
    }
}
