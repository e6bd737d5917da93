/*
 * Builds every WizardArgument the menu forms are written from, so each question is defined once
 * with a fixed label key, icon material name and picker, and a form supplies only the argument
 * name plus, for a few, whether it is required. Pickers come in three shapes: a FromCatalogue
 * list, a numeric Stepper bounded by the limits below, and a Typed text input capped at a length.
 * The required flag matters downstream, because CommandForm rejects a required path hole after an
 * optional one and CommandLine.render ends the line at a blank optional hole. Because CommandForm
 * also rejects two arguments sharing a name, a form that asks the same kind of question twice must
 * pass each factory a different name.
 */
package com.zendalor.command.menu;

import com.zendalor.gui.ArgumentPicker;
import com.zendalor.gui.CatalogueKind;
import com.zendalor.gui.StepperKind;
import com.zendalor.gui.TextShape;
import com.zendalor.gui.WizardArgument;

/**
 * The vocabulary of questions the menu forms are written from: each argument has exactly one
 * definition, with one label, icon and picker.
 */
final class MenuArguments
{
    /** Upper bounds and text lengths for the steppers and typed inputs below. */
    private static final long    MOST_MONEY          = 1_000_000L;
    /**
     * Shared by both span steppers, duration and jailTerm, so changing it moves both ceilings.
     */
    private static final long    LONGEST_TERM        = 604_800L;
    /**
     * Used only by itemCount.
     */
    private static final long    MOST_ITEMS          = 54L;
    /**
     * Caps the single-word input in newName.
     */
    private static final int     NAME_LENGTH         = 32;
    /**
     * Shared by reason, optionalReason and description, so all three typed lines have the same
     * cap.
     */
    private static final int     PROSE_LENGTH        = 256;

    /**
     * Holds only static factories and is never instantiated.
     */
    private MenuArguments()
    {
    }

    /** One of the actor's own cases. */
    static WizardArgument myCase(
            final String name)
    {
        // myCase and anyCase share label and icon and differ only in catalogue kind, so both look
        // the same in the menu.
        return WizardArgument.required(name, "gui.argument.case", "WRITTEN_BOOK",
                new ArgumentPicker.FromCatalogue(CatalogueKind.MY_CASE));
    }

    /** Any case, not only the actor's own. */
    static WizardArgument anyCase(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.case", "WRITTEN_BOOK",
                new ArgumentPicker.FromCatalogue(CatalogueKind.ANY_CASE));
    }

    /**
     * Every person picker built here is required and shows a head icon; only the label key and the
     * catalogue vary.
     */
    private static WizardArgument person(
            final String name,
            final String labelKey,
            final CatalogueKind who)
    {
        return WizardArgument.required(name, labelKey, "PLAYER_HEAD",
                new ArgumentPicker.FromCatalogue(who));
    }

    /** Anyone online. */
    static WizardArgument player(
            final String name)
    {
        return person(name, "gui.argument.player", CatalogueKind.ONLINE_PLAYER);
    }

    static WizardArgument advocate(
            final String name)
    {
        return person(name, "gui.argument.advocate", CatalogueKind.LAWYER);
    }

    /** Someone who may actually be named a judge, so the lawyer never picks one in vain. */
    static WizardArgument eligibleJudge(
            final String name)
    {
        return person(name, "gui.argument.judge", CatalogueKind.ELIGIBLE_JUDGE);
    }

    static WizardArgument inmate(
            final String name)
    {
        return person(name, "gui.argument.inmate", CatalogueKind.INMATE);
    }

    /** Someone who may be given the floor. */
    static WizardArgument speaker(
            final String name)
    {
        return person(name, "gui.argument.speaker", CatalogueKind.FLOOR_CANDIDATE);
    }

    static WizardArgument charge(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.charge", "IRON_SWORD",
                new ArgumentPicker.FromCatalogue(CatalogueKind.CHARGE));
    }

    static WizardArgument specialization(
            final String name,
            final boolean required)
    {
        // The flag is passed straight through, so one definition can be required in one form and
        // optional in another; when optional in a path it must come after every required hole.
        return new WizardArgument(name, "gui.argument.specialization", "BOOK",
                new ArgumentPicker.FromCatalogue(CatalogueKind.SPECIALIZATION), required);
    }

    static WizardArgument courtroom(
            final String name,
            final boolean required)
    {
        return new WizardArgument(name, "gui.argument.courtroom", "LECTERN",
                new ArgumentPicker.FromCatalogue(CatalogueKind.COURTROOM), required);
    }

    static WizardArgument cell(
            final String name,
            final boolean required)
    {
        return new WizardArgument(name, "gui.argument.cell", "IRON_BARS",
                new ArgumentPicker.FromCatalogue(CatalogueKind.CELL), required);
    }

    static WizardArgument courtRole(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.role", "OAK_STAIRS",
                new ArgumentPicker.FromCatalogue(CatalogueKind.COURT_ROLE));
    }

    static WizardArgument caseState(
            final String name,
            final boolean required)
    {
        return new WizardArgument(name, "gui.argument.state", "CLOCK",
                new ArgumentPicker.FromCatalogue(CatalogueKind.CASE_STATE), required);
    }

    static WizardArgument exhibit(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.exhibit", "PAPER",
                new ArgumentPicker.FromCatalogue(CatalogueKind.EXHIBIT));
    }

    static WizardArgument objection(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.objection", "YELLOW_DYE",
                new ArgumentPicker.FromCatalogue(CatalogueKind.OBJECTION));
    }

    static WizardArgument escrowHold(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.escrow", "CHEST",
                new ArgumentPicker.FromCatalogue(CatalogueKind.ESCROW_HOLD));
    }

    static WizardArgument amount(
            final String name)
    {
        // Puts 1 in the position where dailyRate and fine put 0, the value their comments tie to
        // reaching zero.
        return WizardArgument.required(name, "gui.argument.amount", "GOLD_INGOT",
                new ArgumentPicker.Stepper(StepperKind.AMOUNT, 100L, 1L, MOST_MONEY));
    }

    /** Per day; the stepper reaches zero. */
    static WizardArgument dailyRate(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.daily-fee", "GOLD_INGOT",
                new ArgumentPicker.Stepper(StepperKind.AMOUNT, 0L, 0L, MOST_MONEY));
    }

    /** Optional; the stepper starts at zero. */
    static WizardArgument fine(
            final String name)
    {
        // As an optional hole, a blank fine stops the rendered line here, dropping every later
        // path step.
        return WizardArgument.optional(name, "gui.argument.fine", "GOLD_INGOT",
                new ArgumentPicker.Stepper(StepperKind.AMOUNT, 0L, 0L, MOST_MONEY));
    }

    static WizardArgument duration(
            final String name)
    {
        // Uses 1800 and 60 where jailTerm uses 0 and 0, under the same LONGEST_TERM ceiling.
        return WizardArgument.required(name, "gui.argument.duration", "CLOCK",
                new ArgumentPicker.Stepper(StepperKind.SPAN, 1800L, 60L, LONGEST_TERM));
    }

    /** Optional; the stepper starts at zero. */
    static WizardArgument jailTerm(
            final String name)
    {
        // A blank jail term ends the line just as a blank fine does, so a path may place it only
        // after its required holes.
        return WizardArgument.optional(name, "gui.argument.jail-term", "IRON_BARS",
                new ArgumentPicker.Stepper(StepperKind.SPAN, 0L, 0L, LONGEST_TERM));
    }

    static WizardArgument itemCount(
            final String name)
    {
        // The only COUNT stepper here, using 1 and 1 under the MOST_ITEMS ceiling.
        return WizardArgument.required(name, "gui.argument.count", "CHEST",
                new ArgumentPicker.Stepper(StepperKind.COUNT, 1L, 1L, MOST_ITEMS));
    }

    static WizardArgument reason(
            final String name)
    {
        // reason and optionalReason are identical except for the required flag, so they share a
        // label and render alike.
        return WizardArgument.required(name, "gui.argument.reason", "WRITABLE_BOOK",
                new ArgumentPicker.Typed(TextShape.LINE, PROSE_LENGTH));
    }

    static WizardArgument optionalReason(
            final String name)
    {
        return WizardArgument.optional(name, "gui.argument.reason", "WRITABLE_BOOK",
                new ArgumentPicker.Typed(TextShape.LINE, PROSE_LENGTH));
    }

    static WizardArgument description(
            final String name)
    {
        return WizardArgument.required(name, "gui.argument.description", "WRITABLE_BOOK",
                new ArgumentPicker.Typed(TextShape.LINE, PROSE_LENGTH));
    }

    static WizardArgument newName(
            final String name)
    {
        // Uses the WORD shape with NAME_LENGTH, unlike the prose inputs, which take a LINE of up
        // to PROSE_LENGTH.
        return WizardArgument.required(name, "gui.argument.name", "WRITABLE_BOOK",
                new ArgumentPicker.Typed(TextShape.WORD, NAME_LENGTH));
    }
}
