package com.zendalor.config;

import com.zendalor.util.Durations;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Typed reads out of the untyped tree SnakeYAML produces, by dotted path ({@code jail.work.tasks}).
 *
 * <p>Each read is empty when the path is absent or its value is the wrong shape; telling the two
 * apart, and warning, is the caller's business.
 */
public final class ConfigValues {

    private ConfigValues() {
    }

    /**
     * The raw value at a dotted path.
     *
     * @param root the tree, or {@code null} for an empty file
     * @param path section names joined by dots
     * @return the value, or empty when any step is missing, null, or not a section
     */
    public static Optional<Object> at(final @Nullable Map<?, ?> root, final String path) {
        Objects.requireNonNull(path, "path");
        Object current = root;
        for (final String step : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return Optional.empty();
            }
            current = section.get(step);
        }
        return Optional.ofNullable(current);
    }

    /** A scalar as text; numbers and booleans are taken as they were written. */
    public static Optional<String> string(final @Nullable Map<?, ?> root, final String path) {
        return at(root, path)
                .filter(ConfigValues::isScalar)
                .map(String::valueOf);
    }

    public static Optional<Boolean> bool(final @Nullable Map<?, ?> root, final String path) {
        return at(root, path).filter(Boolean.class::isInstance).map(Boolean.class::cast);
    }

    /** Any number, so a YAML integer such as {@code 250} reads as {@code 250.0}. */
    public static Optional<Double> number(final @Nullable Map<?, ?> root, final String path) {
        return at(root, path).filter(Number.class::isInstance).map(value -> ((Number) value).doubleValue());
    }

    /** A whole number within int range; {@code 3.0} counts, {@code 3.5} does not. */
    public static Optional<Integer> integer(final @Nullable Map<?, ?> root, final String path) {
        return number(root, path)
                .filter(value -> value == Math.rint(value)
                        && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
                .map(Double::intValue);
    }

    /** A duration in the {@link Durations} grammar, such as {@code 2d12h}. */
    public static Optional<Duration> duration(final @Nullable Map<?, ?> root, final String path) {
        return string(root, path).flatMap(Durations::parse);
    }

    /**
     * A list read as text, in the order written, without repeats; empty when the path is absent or
     * not a list. Null and section entries are skipped.
     */
    public static Optional<Set<String>> stringSet(final @Nullable Map<?, ?> root, final String path) {
        return at(root, path)
                .filter(List.class::isInstance)
                .map(value -> {
                    final Set<String> read = new LinkedHashSet<>();
                    for (final Object entry : (List<?>) value) {
                        if (isScalar(entry)) {
                            read.add(String.valueOf(entry));
                        }
                    }
                    return Collections.unmodifiableSet(read);
                });
    }

    /** Whether a YAML value reads as text: a string, a number or a boolean. */
    private static boolean isScalar(final @Nullable Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
