package com.zendalor.command.menu;

import com.zendalor.command.CommandResponder;
import com.zendalor.command.CommandServices;
import com.zendalor.gui.ActionListGui;
import com.zendalor.gui.ActionListViewModel;
import com.zendalor.gui.ArgumentPicker;
import com.zendalor.gui.CatalogueKind;
import com.zendalor.gui.GuiRenderer;
import com.zendalor.gui.MenuCategory;
import com.zendalor.gui.PickerChoice;
import com.zendalor.gui.PickerGui;
import com.zendalor.gui.PickerViewModel;
import com.zendalor.gui.StepperChoice;
import com.zendalor.gui.StepperGui;
import com.zendalor.gui.StepperViewModel;
import com.zendalor.gui.TextShape;
import com.zendalor.gui.WizardArgument;
import com.zendalor.gui.WizardChoice;
import com.zendalor.gui.WizardGui;
import com.zendalor.gui.WizardViewModel;
import com.zendalor.i18n.Placeholders;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The heart of the menu: it walks a single command form through its arguments, asking for each
 * one by the picker the argument declares, and finally runs the finished line.
 *
 * <p>Every answer is recorded by building a further {@link WizardGui} with that value added.
 */
public final class WizardFlow {
    private final CommandServices services;
    private final CommandContext<CommandSourceStack> context;
    private final CommandResponder to;
    private final GuiRenderer renderer;
    private final PickerSources sources;
    private final Locale locale;
    private final UUID actor;

    public WizardFlow(
            final CommandServices services,
            final CommandContext<CommandSourceStack> context,
            final CommandResponder to,
            final UUID actor) {
        this.services = Objects.requireNonNull(services, "services");
        this.context = Objects.requireNonNull(context, "context");
        this.to = Objects.requireNonNull(to, "to");
        this.actor = Objects.requireNonNull(actor, "actor");
        this.renderer = new GuiRenderer(services.messages());
        this.sources = new PickerSources(services);
        // The locale is read once here, so every screen this flow opens uses the recipient's
        // locale as it was when the flow was built.
        this.locale = to.recipient().locale();
    }

    // ---------------------------------------------------------------- categories

    /** The categories that hold anything this actor may run, in their fixed order. */
    public List<MenuCategory> visibleCategories() {
        final List<MenuCategory> open = new ArrayList<>();
        for (final MenuCategory category : MenuCategory.values()) {
            if (!reachableIn(category).isEmpty()) {
                open.add(category);
            }
        }
        // Categories come out in MenuCategory's declaration order. A category appears only if at
        // least one of its forms passes the node check for this source.
        return List.copyOf(open);
    }

    /** The forms in a category that this actor may really run, reduced by what the server loaded. */
    private List<CommandForm> reachableIn(final MenuCategory category) {
        // Each form is checked against the live command tree, so forms whose nodes the server did
        // not load, or that the source may not use, drop out.
        final CommandNode<CommandSourceStack> root = MenuTree.rootOf(this.context);
        final List<CommandForm> open = new ArrayList<>();
        for (final CommandForm form : MenuCatalogue.inCategory(category)) {
            if (NodePaths.canUse(root, form.nodeNames(), this.context.getSource())) {
                open.add(form);
            }
        }
        return List.copyOf(open);
    }

    public void openCategory(final Player viewer, final MenuCategory category) {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(category, "category");

        // This one list both builds the actions and resolves clicks, so a click's index always
        // points at the form drawn in that slot.
        final List<CommandForm> forms = this.reachableIn(category);
        final List<ActionListViewModel.Action> actions = forms.stream()
                .map(form -> new ActionListViewModel.Action(
                        form.labelKey(),
                        form.descriptionKey(),
                        form.material(),
                        form.arguments().size()))
                .toList();

        this.services.guis().open(viewer, new ActionListGui(
                this.renderer,
                this.locale,
                ActionListViewModel.of(category.nameKey(), actions),
                (clicked, index) -> this.chose(clicked, forms.get(index)),
                // Stepping back from a category returns to the categories screen.
                this::openRoot));
    }

    /** Set by the owner: how to reopen the categories screen. */
    private Runnable reopenRoot = () -> {
        // Nothing to reopen until the owner tells us what reopening means.
    };

    /** Tell the flow how to get back to the categories screen. */
    public void onBackToRoot(final Runnable reopen) {
        // This replaces the default no-op. Until it is called, stepping back from a category does
        // nothing.
        this.reopenRoot = Objects.requireNonNull(reopen, "reopen");
    }

    private void openRoot(final Player viewer) {
        Objects.requireNonNull(viewer, "viewer");
        // The viewer is only null-checked. The owner's runnable decides what reopening means.
        this.reopenRoot.run();
    }

    private void chose(final Player viewer, final CommandForm form) {
        // Immediate forms run with no answers at all and never show a wizard screen.
        if (form.isImmediate()) {
            // Nothing to ask for, so the form runs straight away without a wizard.
            this.runNow(viewer, form, Map.of());
            return;
        }
        this.openWizard(viewer, form, Map.of());
    }

    // ---------------------------------------------------------------- the wizard

    /** Opens the wizard for a form, pre-answered with the values given so far. */
    public void openWizard(
            final Player viewer, final CommandForm form, final Map<String, String> answers) {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(answers, "answers");

        final WizardViewModel model = new WizardViewModel(
                form.labelKey(), form.arguments(), answers, true);
        final WizardGui screen = new WizardGui(
                this.renderer, this.locale, model,
                (clicked, choice) -> this.onWizardChoice(clicked, form, choice));
        this.services.guis().open(viewer, screen);
    }

    private void onWizardChoice(
            final Player viewer, final CommandForm form, final WizardChoice choice) {
        // If the viewer no longer has a wizard on screen, the click is dropped.
        final WizardViewModel model = this.currentModel(viewer).orElse(null);
        if (model == null) {
            return;
        }
        // This pattern switch must be exhaustive, so a new WizardChoice variant will not compile
        // until it has a case here.
        switch (choice) {
            // The on-screen values are passed on, not the answers the wizard was opened with, so
            // earlier fills are kept.
            case WizardChoice.Fill fill -> this.ask(viewer, form, model.values(), fill.argument());
            case WizardChoice.Run ignored -> this.run(viewer, form, model);
            case WizardChoice.GoBack ignored -> this.openCategory(viewer, form.category());
            case WizardChoice.Dismiss ignored -> viewer.closeInventory();
        }
    }

    /** The wizard actually on this viewer's screen: its own answers, not the ones given at open. */
    private Optional<WizardViewModel> currentModel(final Player viewer) {
        return this.services.guis().openFor(viewer.getUniqueId())
                .filter(WizardGui.class::isInstance)
                .map(screen -> ((WizardGui) screen).model());
    }

    // ---------------------------------------------------------------- filling an argument

    private void ask(
            final Player viewer,
            final CommandForm form,
            final Map<String, String> answers,
            final WizardArgument argument) {
        // An exhaustive switch: every ArgumentPicker variant needs a branch.
        switch (argument.picker()) {
            case ArgumentPicker.FromCatalogue catalogue ->
                    this.openPicker(viewer, form, answers, argument, catalogue.kind());
            case ArgumentPicker.Stepper stepper ->
                    this.openStepper(viewer, form, answers, argument, stepper);
            case ArgumentPicker.Typed typed ->
                    this.askInChat(viewer, form, answers, argument, typed);
        }
    }

    // ---------------------------------------------------------------- picker

    private void openPicker(
            final Player viewer,
            final CommandForm form,
            final Map<String, String> answers,
            final WizardArgument argument,
            final CatalogueKind kind) {
        // The picker screen is built once the candidates have been collected.
        this.to.accept(
                this.sources.candidatesFor(kind, this.context, this.actor, answers),
                candidates -> this.showPicker(
                        viewer, form, answers, argument,
                        PickerViewModel.of(argument.labelKey(), candidates,
                                !argument.required())));
    }

    /**
     * Each choice reopens the wizard from the answers captured when the picker opened. Clear is
     * offered only for arguments that are not required.
     */
    private void showPicker(
            final Player viewer,
            final CommandForm form,
            final Map<String, String> answers,
            final WizardArgument argument,
            final PickerViewModel model) {
        this.services.guis().open(viewer, new PickerGui(
                this.renderer, this.locale, model,
                (clicked, choice) -> {
                    switch (choice) {
                        case PickerChoice.Pick pick ->
                                this.openWizard(clicked, form,
                                        with(answers, argument, pick.token()));
                        // The command runs without this argument, exactly as if it had never
                        // been asked for.
                        case PickerChoice.Clear ignored ->
                                this.openWizard(clicked, form, without(answers, argument));
                        case PickerChoice.GoBack ignored ->
                                this.openWizard(clicked, form, answers);
                    }
                }));
    }

    // ---------------------------------------------------------------- stepper

    private void openStepper(
            final Player viewer,
            final CommandForm form,
            final Map<String, String> answers,
            final WizardArgument argument,
            final ArgumentPicker.Stepper stepper) {
        // The handler adjusts its own screen, so it needs that screen in hand before it exists;
        // an array local to this call holds it.
        final StepperGui[] holder = new StepperGui[1];
        final StepperGui screen = new StepperGui(
                this.renderer, this.locale, argument.labelKey(), StepperViewModel.from(stepper),
                (clicked, choice) -> {
                    // holder[0] is filled before the screen is opened, so it is set by the time
                    // any click arrives.
                    final StepperGui counter = holder[0];
                    switch (choice) {
                        // Adjusting changes this screen in place. The wizard is not reopened until
                        // Accept or GoBack.
                        case StepperChoice.Adjust adjust -> counter.adjust(adjust.delta());
                        case StepperChoice.Accept ignored ->
                                this.openWizard(clicked, form,
                                        with(answers, argument, counter.model().token()));
                        // The override: an exact figure may be typed, and the stepper's bounds
                        // are not enforced for it.
                        case StepperChoice.TypeIt ignored ->
                                this.askInChat(clicked, form, answers, argument, exactFigure(stepper));
                        case StepperChoice.GoBack ignored ->
                                this.openWizard(clicked, form, answers);
                    }
                });
        // This must stay before open(): a click handled with an empty holder would fail on
        // counter.
        holder[0] = screen;
        this.services.guis().open(viewer, screen);
    }

    /** A free exact figure, asked for without re-imposing the stepper's own bounds. */
    private static ArgumentPicker.Typed exactFigure(final ArgumentPicker.Stepper stepper) {
        // The stepper is only null-checked. Its bounds are deliberately not carried over.
        Objects.requireNonNull(stepper, "stepper");
        // A bare word, up to 24 characters; the server decides whether it was in range.
        return new ArgumentPicker.Typed(TextShape.WORD, 24);
    }

    // ---------------------------------------------------------------- free input

    private void askInChat(
            final Player viewer,
            final CommandForm form,
            final Map<String, String> answers,
            final WizardArgument argument,
            final ArgumentPicker.Typed typed) {
        // The inventory is closed before the question, so the answer is typed in chat.
        viewer.closeInventory();
        // The answers map is captured now. The reply is added to it and the wizard reopens with
        // the result.
        this.services.prompts().ask(this.actor, argument.labelKey(), typed.shape(), typed.maxLength(),
                token -> this.openWizard(viewer, form, with(answers, argument, token)));
        // The cancel instruction is printed with the question.
        this.to.send("menu.prompt.ask", Placeholders.of("cancel", PendingPrompts.cancelWord())
                .with("argument", this.to.translate(argument.labelKey())));
    }

    // ---------------------------------------------------------------- running

    private void run(final Player viewer, final CommandForm form, final WizardViewModel model) {
        // An unrunnable wizard only gets an error, and its screen stays open.
        if (!model.isRunnable()) {
            this.to.send("error.gui-value-unusable");
            return;
        }
        this.runNow(viewer, form, model.values());
    }

    private void runNow(
            final Player viewer, final CommandForm form, final Map<String, String> answers) {
        // The claim comes before rendering, so even a click that fails to render uses up the
        // claim.
        if (!this.claim(viewer)) {
            // Two activations close together can both reach here before either has closed its
            // screen; the second is a double click, not a second run.
            return;
        }
        // Empty means the answers could not form a command line. An error is sent and the screen
        // is left open.
        final Optional<String> line = CommandLine.render(form, answers);
        if (line.isEmpty()) {
            this.to.send("error.gui-value-unusable");
            return;
        }

        final String command = line.orElseThrow();
        // The screen closes at once, but the command runs later on the actor's entity scheduler.
        viewer.closeInventory();
        // The command is dispatched on the actor's entity scheduler.
        this.services.scheduler().forEntity(this.actor).execute(() -> {
            this.services.dispatch().run(this.actor, command);
            // The confirmation is sent inside the same task, after dispatch, with the command
            // prefixed by "/".
            this.to.send("menu.ran", Placeholders.of("command", "/" + command));
        });
    }

    /** @see WizardGui#claimRun() */
    private boolean claim(final Player viewer) {
        // With no wizard on screen, as for an immediate form run from the action list, the run is
        // always allowed.
        return this.services.guis().openFor(viewer.getUniqueId())
                .filter(WizardGui.class::isInstance)
                .map(screen -> ((WizardGui) screen).claimRun())
                .orElse(Boolean.TRUE);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> with(
            final Map<String, String> answers, final WizardArgument argument, final String token) {
        // An existing answer for the same argument name is replaced. Map.copyOf throws on a null
        // token and keeps no iteration order.
        final Map<String, String> updated = new LinkedHashMap<>(answers);
        updated.put(argument.name(), token);
        return Map.copyOf(updated);
    }

    private static Map<String, String> without(
            final Map<String, String> answers, final WizardArgument argument) {
        final Map<String, String> updated = new LinkedHashMap<>(answers);
        // Removing an argument that was never answered leaves the map unchanged.
        updated.remove(argument.name());
        return Map.copyOf(updated);
    }
}
