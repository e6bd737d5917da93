package com.zendalor.command.menu;

import com.zendalor.gui.WizardArgument;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * Renders a {@link CommandForm} and a lawyer's answers into the line the dispatcher runs.
 *
 * <p>Each {@link PathStep.Word} adds its literal and each {@link PathStep.Value} hole adds its
 * answer, in the order the path declares them. Hole names are unique within a form, and
 * {@code CommandForm} keeps required arguments ahead of optional ones.
 *
 * <p>{@link #render} RETURNS rather than throws, because not every missing answer is a mistake: an
 * answer may not have been gathered yet, or it may be an optional argument the lawyer left blank.
 */
public final class CommandLine
{
    /** The root literal each line begins with. */
    private static final String ROOT = "bcc";

    /**
     * Only the static render is used.
     */
    private CommandLine()
    {
    }

    /**
     * The command the lawyer would have typed, or empty when a required argument is still missing.
     *
     * <p>{@code values} maps argument names to what was typed or picked. A blank value is absent:
     * a text input the lawyer left empty and a picker that was never touched look the same here.
     * A missing optional argument ends the line at that point.
     */
    public static Optional<String> render(
            final CommandForm form,
            final Map<String, String> values)
    {
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(values, "values");

        final StringJoiner line = new StringJoiner(" ");
        line.add(ROOT);

        for (final var step : form.path())
        {
            switch (step)
            {
                case PathStep.Word word ->
                {
                    line.add(word.literal());
                }

                case PathStep.Value slot ->
                {
                    final var argument = slot.argument();
                    // Because hole names are unique, each hole reads its own entry. Entries for
                    // scope arguments are never read here.
                    final var answer = values.get(argument.name());

                    // Only null or blank counts as missing, so an answer of "0" is still written
                    // out. A blank optional hole drops everything after it, including later words
                    // and later filled optional answers.
                    if (answer == null || answer.isBlank())
                    {
                        // A required argument still missing yields nothing; an optional one
                        // ends the line here.
                        return argument.required() ? Optional.empty() : Optional.of(line.toString());
                    }

                    // The answer is added as given, so an answer containing spaces becomes several
                    // words of the line.
                    line.add(answer);
                }
            }
        }

        return Optional.of(line.toString());
    }
}
