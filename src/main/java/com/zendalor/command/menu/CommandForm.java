package com.zendalor.command.menu;

import com.zendalor.gui.MenuCategory;
import com.zendalor.gui.WizardArgument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One menu action: the command line it renders into, its guide page, and the arguments the menu
 * gathers before the line can run.
 *
 * <p>The constructor keeps required path arguments ahead of optional ones and requires every
 * argument name to be unique across the path and the scope.
 *
 * @param path        the command line to render, as literal words and argument holes
 * @param scope       arguments the menu gathers FIRST and the command line renders NOTHING for
 */
public record CommandForm(
        MenuCategory category,
        String labelKey,
        String descriptionKey,
        String material,
        List<PathStep> path,
        List<WizardArgument> scope)
{
    public CommandForm
    {
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(labelKey, "labelKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(scope, "scope");

        // Checked before copying, so an empty list fails with its own message instead of reaching
        // the order and name checks.
        if (path.isEmpty())
        {
            // "bcc" with nothing after it is not a command anyone could have meant.
            throw new IllegalArgumentException("an action must name at least one word of a command");
        }

        // The copies make the record's lists unmodifiable and separate from the caller's, and
        // List.copyOf rejects null elements. Both checks below run on these copies.
        path = List.copyOf(path);
        scope = List.copyOf(scope);
        requireNoRequiredAfterOptional(path);
        requireDistinctNames(path, scope);
    }

    /** An action that needs nothing besides the command line itself. */
    public static CommandForm of(
            final MenuCategory category,
            final String labelKey,
            final String descriptionKey,
            final String material,
            final List<PathStep> path)
    {
        // The scope is empty, so any arguments come only from the path's holes.
        return new CommandForm(category, labelKey, descriptionKey, material, path, List.of());
    }

    /**
     * The same action, with the given scope arguments in place of the current ones.
     */
    public CommandForm scopedBy(final WizardArgument... wanted)
    {
        // This replaces the scope rather than adding to it. It goes back through the constructor,
        // so the order and name checks run again against the new scope.
        return new CommandForm(this.category, this.labelKey, this.descriptionKey,
                               this.material, this.path, List.of(wanted));
    }

    /**
     * The name of every step of the path, in order.
     */
    public List<String> nodeNames()
    {
        final List<String> names = new ArrayList<>(this.path.size());
        for (final var step : this.path)
        {
            names.add(step.name());
        }
        return List.copyOf(names);
    }

    /** Every argument the menu gathers: scope first, then the path's holes in order. */
    public List<WizardArgument> arguments()
    {
        // Scope comes first, so the menu asks for it before any hole. The scope list is copied
        // here and never changed.
        final List<WizardArgument> all = new ArrayList<>(this.scope);
        for (final var step : this.path)
        {
            if (step instanceof PathStep.Value value)
            {
                all.add(value.argument());
            }
        }
        return List.copyOf(all);
    }

    /**
     * Whether there is nothing to fill in before the command can run.
     */
    public boolean isImmediate()
    {
        // Builds the full list on every call. This is true only when the scope is empty and the
        // path has no Value steps.
        return arguments().isEmpty();
    }

    /**
     * A line cannot skip a word and come back for it, so once an optional argument appears in the
     * path, no required one may follow it.
     */
    private static void requireNoRequiredAfterOptional(final List<PathStep> path)
    {
        // Only path holes are checked. Scope arguments render nothing, so their order cannot break
        // a line. For example, holes [required, optional] pass, but [optional, required] throws.
        boolean seenOptional = false;
        for (final var step : path)
        {
            if (step instanceof PathStep.Value value)
            {
                if (!value.argument().required())
                {
                    seenOptional = true;
                }
                else if (seenOptional)
                {
                    throw new IllegalArgumentException(
                            "a command line cannot skip a word and come back for it, so '"
                            + value.argument().name()
                            + "' cannot be required after an optional argument");
                }
            }
        }
    }

    /** Two holes with one name is one hole the lawyer fills twice, each time overwriting the other. */
    private static void requireDistinctNames(
            final List<PathStep> path,
            final List<WizardArgument> scope)
    {
        final Set<String> seen = new HashSet<>();
        for (final var step : path)
        {
            // Path holes are checked before the scope. A clash between a hole and a scope argument
            // is therefore reported with the scope message.
            if (step instanceof PathStep.Value value && !seen.add(value.argument().name()))
            {
                throw new IllegalArgumentException("two arguments cannot both be called '"
                        + value.argument().name() + "'");
            }
        }
        for (final var argument : scope)
        {
            if (!seen.add(argument.name()))
            {
                throw new IllegalArgumentException("the scope argument '" + argument.name()
                        + "' shares its name with one the command line writes out, so filling one "
                        + "would fill both");
            }
        }
    }
}
