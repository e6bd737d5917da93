package com.zendalor.command.menu;

import com.zendalor.command.CommandServices;
import com.zendalor.command.CommandTargets;
import com.zendalor.command.suggestion.CaseStateSuggestions;
import com.zendalor.command.suggestion.CourtRoleSuggestions;
import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.CourtRole;
import com.zendalor.domain.model.Courtroom;
import com.zendalor.domain.model.Escrow;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.JailCell;
import com.zendalor.domain.model.Judge;
import com.zendalor.domain.model.Lawyer;
import com.zendalor.domain.model.Objection;
import com.zendalor.gui.CatalogueKind;
import com.zendalor.gui.GuiLabels;
import com.zendalor.gui.GuiText;
import com.zendalor.gui.PickerViewModel;
import com.zendalor.i18n.Placeholders;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Turns a {@link CatalogueKind} into the {@link PickerViewModel.Candidate candidates} a picker lists for it, read from the
 * plugin's services.
 *
 * <p>This class only lists what a command might be given; it does not decide whether the command will accept it. Holds no
 * state.
 */
public final class PickerSources {

  private final CommandServices services;

  public PickerSources(CommandServices services) {
    this.services = Objects.requireNonNull(services, "services");
  }

  /**
   * The candidates for one catalogue kind.
   *
   * @param kind the thing being chosen
   * @param context the dispatch, for the sender's permissions — a charge is offered only if the sender may raise it
   * @param actor the player holding the picker
   * @param answered the tokens gathered on earlier pages; exhibits and objections are scoped to the case under
   *     {@link #SCOPE_CASE}
   * @return a future of the candidates
   */
  public CompletableFuture<List<PickerViewModel.Candidate>> candidatesFor(
      CatalogueKind kind, CommandContext<CommandSourceStack> context, UUID actor, Map<String, String> answered) {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(actor, "actor");
    Objects.requireNonNull(answered, "answered");
    // The switch expression has no default, so a new CatalogueKind fails to compile until it gets
    // a source here.
    return switch (kind) {
      case ONLINE_PLAYER -> done(people(services.players().onlinePlayers()));
      case LAWYER -> services.lawyers().list(Optional.empty()).thenApply(this::advocates);
      case ELIGIBLE_JUDGE -> eligibleJudges();
      case INMATE -> done(people(services.jail().jailedSnapshot()));
      case FLOOR_CANDIDATE -> done(floorCandidates(actor));
      case MY_CASE -> services.cases().findInvolving(actor).thenApply(this::cases);
      case ANY_CASE -> services.cases().list(Optional.empty()).thenApply(this::cases);
      case CHARGE -> done(charges(context));
      case SPECIALIZATION -> done(specializations());
      case COURT_ROLE -> done(labelled(CourtRoleSuggestions.roleNames(), "OAK_STAIRS", this::roleLabel));
      case CASE_STATE -> done(labelled(CaseStateSuggestions.stateNames(), "CLOCK", this::stateLabel));
      case COURTROOM -> done(courtrooms());
      case CELL -> services.cells().all().thenApply(this::cells);
      // Exhibits and objections depend on a case chosen earlier; see scoped for what happens
      // without one.
      case EXHIBIT -> scoped(answered, caseId -> services.evidence().forCase(caseId).thenApply(this::exhibits));
      case OBJECTION -> scoped(answered, caseId -> services.evidence().pendingObjections(caseId).thenApply(this::objections));
      case ESCROW_HOLD -> services.escrows().needingReview().thenApply(this::holds);
    };
  }

  // === the sources =======================================================================================================================

  private List<PickerViewModel.Candidate> people(Collection<UUID> players) {
    // Players whose name is unknown or not a word are left out. The rest are sorted by name, so
    // the order does not depend on the order of the collection.
    List<PickerViewModel.Candidate> out = new ArrayList<>(players.size());
    for (UUID player : players) {
      nameOf(player).ifPresent(name -> out.add(plain(name, "PLAYER_HEAD")));
    }
    out.sort(Comparator.comparing(PickerViewModel.Candidate::token));
    return List.copyOf(out);
  }

  private List<PickerViewModel.Candidate> advocates(List<Lawyer> roll) {
    return people(roll.stream().map(Lawyer::playerId).toList());
  }

  /**
   * Judges on the roll able to preside, when the court requires an enrolled judge; everyone online otherwise.
   */
  private CompletableFuture<List<PickerViewModel.Candidate>> eligibleJudges() {
    // Settings are read on every call, so changing requireEnrolledJudge affects the next picker
    // opened.
    var court = services.settings().get().court();
    if (!court.requireEnrolledJudge()) {
      return done(people(services.players().onlinePlayers()));
    }
    // One canPreside check per enrolled judge, all started together. If any check fails, allOf
    // fails and no judges are listed.
    return services.judges().roll().thenCompose(roll -> {
      var checks = roll.stream()
          .map(Judge::playerId)
          .map(id -> services.judges().canPreside(id).thenApply(may -> may ? Optional.of(id) : none()))
          .toList();
      // join cannot block here because allOf has already completed every check. Judges who may not
      // preside drop out as empty Optionals.
      return CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new))
          .thenApply(ignored -> people(
              checks.stream().map(CompletableFuture::join).flatMap(Optional::stream).toList()));
    });
  }

  /**
   * This gives the ternary above an Optional<UUID> type, so both of its arms agree.
   */
  private static Optional<UUID> none() {
    return Optional.empty();
  }

  /**
   * The participants of the court session the actor is in, or nobody when they are in none.
   */
  private List<PickerViewModel.Candidate> floorCandidates(UUID actor) {
    // An actor in no session gets an empty list, not everyone online.
    return services.sessions().sessionOf(actor)
        .map(session -> people(session.participants()))
        .orElseGet(List::of);
  }

  /**
   * Charges the sender has permission to raise.
   */
  private List<PickerViewModel.Candidate> charges(CommandContext<CommandSourceStack> context) {
    // Only charges the sender holds permission for are offered. The label lookup reads settings
    // again, and a key it cannot find falls back to the bare token.
    var sender = context.getSource().getSender();
    return labelled(
        List.copyOf(services.settings().get().charges()
            .keysFor(sender::hasPermission)),
        "IRON_SWORD",
        key -> services.settings().get().charges().find(key)
            .map(charge -> charge.displayKey()));
  }

  private List<PickerViewModel.Candidate> specializations() {
    return labelled(List.copyOf(services.settings().get().specializations().keys()), "BOOK", key ->
        services.settings().get().specializations().find(key).map(area -> area.displayKey()));
  }

  // === the labelled vocabularies =========================================================================================================

  /**
   * A {@link CourtRole} shown by its label, for tokens that are known role names.
   */
  private Optional<String> roleLabel(String token) {
    // Only listed role names reach valueOf, which would throw IllegalArgumentException for any
    // name it does not know.
    return CourtRoleSuggestions.roleNames().contains(token)
        ? Optional.of(GuiLabels.nameOf(CourtRole.valueOf(token.toUpperCase(Locale.ROOT))))
        : Optional.empty();
  }

  /**
   * A case state shown by its label, parsed through {@link CaseStateSuggestions}.
   */
  private Optional<String> stateLabel(String token) {
    return CaseStateSuggestions.parse(token).map(GuiLabels::nameOf);
  }

  private List<PickerViewModel.Candidate> courtrooms() {
    // Names that are not words are dropped, so every token offered passes the word rule when typed
    // back. The sort is plain String order, so upper case comes before lower case.
    return services.courtrooms().list().stream()
        .map(Courtroom::name)
        .filter(TextValues::isWord)
        .sorted()
        .map(name -> plain(name, "LECTERN"))
        .toList();
  }

  private List<PickerViewModel.Candidate> cells(List<JailCell> all) {
    return all.stream()
        .map(JailCell::name)
        .filter(TextValues::isWord)
        .sorted()
        .map(name -> plain(name, "IRON_BARS"))
        .toList();
  }

  // === the case-scoped halves ============================================================================================================

  private List<PickerViewModel.Candidate> cases(List<CourtCase> found) {
    // Cases keep the order the service returned them in; they are not sorted.
    return found.stream().map(this::caseCandidate).toList();
  }

  /**
   * One case as a candidate: the case number as token, labelled with the parties and the state.
   */
  private PickerViewModel.Candidate caseCandidate(CourtCase courtCase) {
    GuiText label = GuiText.of("gui.item.case", Placeholders.of("case", courtCase.id().display()))
        .with("plaintiff", nameOr(courtCase.plaintiff()))
        .with("defendant", nameOr(courtCase.defendant()))
        .withNested("state", GuiLabels.nameOf(courtCase.state()));
    return new PickerViewModel.Candidate(courtCase.id().display(), label, "WRITTEN_BOOK");
  }

  private List<PickerViewModel.Candidate> exhibits(List<Evidence> filed) {
    // The token is the numeric id, for example "42", kept in service order.
    return filed.stream()
        .map(exhibit -> new PickerViewModel.Candidate(
            Long.toString(exhibit.id()),
            GuiText.of("evidence.list.entry", Placeholders.of("evidence", exhibit.id()))
                .with("description", exhibit.description())
                .withNested("side", GuiLabels.nameOf(exhibit.side()))
                .withNested("status", GuiLabels.nameOf(exhibit.status())),
            "PAPER"))
        .toList();
  }

  private List<PickerViewModel.Candidate> objections(List<Objection> pending) {
    return pending.stream()
        .map(objection -> new PickerViewModel.Candidate(
            Long.toString(objection.id()),
            GuiText.of("gui.pick.objection", Placeholders.of("objection", objection.id()).with("evidence", objection.evidenceId()))
                .with("reason", objection.reason()),
            "YELLOW_DYE"))
        .toList();
  }

  private List<PickerViewModel.Candidate> holds(List<Escrow> waiting) {
    return waiting.stream()
        .map(escrow -> new PickerViewModel.Candidate(
            Long.toString(escrow.id()),
            GuiText.of("gui.pick.escrow", Placeholders.of("escrow", escrow.id())
                .with("amount", services.money().format(escrow.amount()))),
            "CHEST"))
        .toList();
  }

  // === helpers ===========================================================================================================================

  /**
   * Scope a case-relative source to the case already named under {@link #SCOPE_CASE}. Without a parseable case there is nothing to
   * scope to, so nothing is offered.
   */
  private CompletableFuture<List<PickerViewModel.Candidate>> scoped(
      Map<String, String> answered, Function<CaseId, CompletableFuture<List<PickerViewModel.Candidate>>> load) {
    // A missing or unparseable case yields an empty list without calling the loader at all.
    return Optional.ofNullable(answered.get(SCOPE_CASE)).flatMap(CaseId::parse)
        .map(load)
        .orElseGet(() -> done(List.of()));
  }

  /** Where a {@link CatalogueKind#EXHIBIT}/{@link CatalogueKind#OBJECTION} picker reads the case it is scoped to. */
  public static final String SCOPE_CASE = "scopeCase";

  /**
   * Sorted candidates labelled with their label key when one is found, falling back to the bare token.
   */
  private List<PickerViewModel.Candidate> labelled(List<String> tokens, String material, Function<String, Optional<String>> labelKey) {
    // Tokens are sorted before labelling. A token whose label key is not found is still offered,
    // shown under gui.pick.entry.
    return tokens.stream()
        .sorted()
        .map(token -> new PickerViewModel.Candidate(
            token,
            labelKey.apply(token)
                .map(key -> GuiText.of("gui.pick.labelled", Placeholders.of("value", token)).withNested("label", key))
                .orElseGet(() -> GuiText.of("gui.pick.entry", Placeholders.of("value", token))),
            material))
        .toList();
  }

  /**
   * A candidate labelled by its own token.
   */
  private static PickerViewModel.Candidate plain(String token, String material) {
    return new PickerViewModel.Candidate(token, GuiText.of("gui.pick.entry", Placeholders.of("value", token)), material);
  }

  /**
   * A player's current name, if it is a valid word; players without one are not offered.
   */
  private Optional<String> nameOf(UUID player) {
    // An empty name filters to empty too, because the word rule needs at least one character.
    return services.players().nameOf(player).filter(TextValues::isWord);
  }

  private String nameOr(UUID player) {
    return CommandTargets.nameOf(services.players(), player);
  }

  private static <T> CompletableFuture<T> done(T value) {
    return CompletableFuture.completedFuture(value);
  }
}
