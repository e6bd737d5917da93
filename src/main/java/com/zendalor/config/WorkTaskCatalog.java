package com.zendalor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The ladder of work tasks defined under {@code jail.work.tasks}.
 *
 * <p>The resource is a plain {@link java.util.Map} assembled by the caller. {@link #parse}
 * never throws. A malformed task is recorded in {@link #problems()} and left out of
 * the catalogue, so one bad entry cannot stop the remaining tasks from loading.
 *
 * <p>Immutable after construction. Thread-safe for reads; {@link #parse} builds the
 * whole value before returning it.
 */
public final class WorkTaskCatalog {

    /**
     * Shared instance returned both by empty() and by parse(null), so an absent section reports no
     * problems.
     */
    private static final WorkTaskCatalog EMPTY = new WorkTaskCatalog(Map.of(), List.of());

    private final Map<String, WorkTask> tasks;
    private final List<String> problems;

    private WorkTaskCatalog(final Map<String, WorkTask> tasks, final List<String> problems) {
        this.tasks = tasks;
        this.problems = problems;
    }

    /** The catalogue with no tasks. */
    public static WorkTaskCatalog empty() {
        return EMPTY;
    }

    /**
     * Parses the {@code jail.work.tasks} section.
     *
     * @param section The raw section, or {@code null} when absent. Expected to be a
     *                map of task key to a nested section.
     * @return A catalogue, possibly with {@link #problems()} describing what was skipped.
     */
    public static WorkTaskCatalog parse(@Nullable final Object section) {
        if (section == null) {
            return EMPTY;
        }
        final List<String> problems = new ArrayList<>();
        // A section that is not a map gives an empty catalogue with one problem, not EMPTY, so
        // hasProblems() is true.
        if (!(section instanceof Map<?, ?> entries)) {
            problems.add("jail.work.tasks: expected a section, found " + section.getClass().getSimpleName());
            return new WorkTaskCatalog(Map.of(), List.copyOf(problems));
        }

        final Map<String, WorkTask> parsed = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : entries.entrySet()) {
            // Keys are trimmed and lower-cased with Locale.ROOT so find() can match them; " Mine "
            // becomes "mine". A null key becomes "null". Two raw keys that normalise alike leave
            // the later task in the first one's position, and no problem is recorded.
            final String key = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                problems.add("jail.work.tasks: an entry has a blank key and was ignored");
                continue;
            }
            final Object raw = entry.getValue();
            if (!(raw instanceof Map<?, ?> body)) {
                problems.add("work task '" + key + "': expected a section, ignored");
                continue;
            }
            // Only a task that passed every check is stored; a rejected one is left out, but its
            // problems stay.
            parseOne(key, body, problems).ifPresent(task -> parsed.put(key, task));
        }
        // The map wraps a local that nothing else holds, and problems is copied, so the catalogue
        // cannot change after it is returned.
        return new WorkTaskCatalog(Collections.unmodifiableMap(parsed), List.copyOf(problems));
    }

    private static Optional<WorkTask> parseOne(final String key, final Map<?, ?> body, final List<String> problems) {
        // The display falls back to a key such as "jail.work.task.mine". Amount and reduction
        // default to 0, which then fail their checks, so in practice both are required.
        final String display = ConfigValues.string(body, "display").orElse("jail.work.task." + key);
        final Set<String> blocks = ConfigValues.stringSet(body, "blocks").orElse(Set.of());
        final int amount = ConfigValues.integer(body, "amount").orElse(0);
        final double reduction = ConfigValues.number(body, "reduction").orElse(0.0);

        // Every check runs before returning, so all of a task's faults are reported together
        // rather than only the first.
        boolean usable = true;
        if (blocks.stream().allMatch(String::isBlank)) {
            problems.add("work task '" + key + "': names no blocks");
            usable = false;
        }
        if (amount <= 0) {
            problems.add("work task '" + key + "': amount " + amount + " is not a quota");
            usable = false;
        }
        // Reduction must lie in (0, 1]: 0.25 and 1.0 pass, while 0.0 and 1.5 are rejected.
        if (!(reduction > 0.0 && reduction <= 1.0)) {
            problems.add("work task '" + key + "': reduction " + reduction + " is not within (0, 1]");
            usable = false;
        }
        if (!usable) {
            return Optional.empty();
        }
        return Optional.of(new WorkTask(key, display, blocks, amount, reduction));
    }

    /** Every catalogued task, keyed by id, in declaration order. */
    public Map<String, WorkTask> tasks() {
        return tasks;
    }

    /**
     * The task with the given key. Matching is case-insensitive, mirroring how the
     * catalogue was keyed when it was parsed.
     */
    public Optional<WorkTask> find(final String key) {
        Objects.requireNonNull(key, "key");
        // Same trim and lower-casing as parse, so "MINE" finds the task keyed "mine".
        return Optional.ofNullable(tasks.get(key.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * The task a player must do next, given how many they have already finished.
     *
     * <p>Tasks are issued in declaration order. Past the end, the ladder wraps to the
     * beginning rather than running dry. An empty catalogue yields
     * {@link Optional#empty()}.
     *
     * @param completedCount tasks finished so far; negative values wrap from the end
     * @return the next task, or empty when none are defined
     */
    public Optional<WorkTask> nextAfter(final int completedCount) {
        if (tasks.isEmpty()) {
            return Optional.empty();
        }
        // Over-completing the ladder wraps back to the start rather than throwing.
        final int index = Math.floorMod(completedCount, tasks.size());
        // With three tasks, 4 completed gives index 1 and -1 gives index 2. The values are copied
        // to a list on every call so they can be indexed in declaration order.
        return Optional.of(List.copyOf(tasks.values()).get(index));
    }

    /** The set of defined task keys. */
    public Set<String> keys() {
        // A view of the unmodifiable map, so it is read-only.
        return tasks.keySet();
    }

    /** Number of defined tasks. */
    public int size() {
        return tasks.size();
    }

    /** Problems encountered while parsing, empty when the section was clean. */
    public List<String> problems() {
        return problems;
    }

    /** Whether {@link #parse} had to skip anything. */
    public boolean hasProblems() {
        return !problems.isEmpty();
    }

    @Override
    public String toString() {
        return "WorkTaskCatalog[" + tasks.size() + " tasks, " + problems.size() + " problems]";
    }
}
