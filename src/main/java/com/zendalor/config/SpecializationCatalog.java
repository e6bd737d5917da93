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
 * The regulated areas of practice.
 *
 * <pre>{@code
 * specializations:
 *   corporate-law:
 *     display: "specialization.corporate-law"
 *     license-fee: 1500.0      # optional; unset means the general fee
 * }</pre>
 *
 * The {@code license-fee} is what qualifying to practise the area costs; unset,
 * the general fee applies.
 *
 */
public final class SpecializationCatalog {

    private static final SpecializationCatalog EMPTY =
            new SpecializationCatalog(Map.of(), List.of());

    private final Map<String, Specialization> specializations;
    private final List<String> problems;

    private SpecializationCatalog(Map<String, Specialization> specializations,
                                  List<String> problems) {
        this.specializations = specializations;
        this.problems = problems;
    }

    /**
     * The catalogue with no areas at all.
     *
     */
    public static SpecializationCatalog empty() {
        return EMPTY;
    }

    /**
     * Parse the {@code specializations} section of a loaded configuration.
     *
     */
    public static SpecializationCatalog parse(@Nullable Object section) {
        List<String> problems = new ArrayList<>();
        // An absent section is not a defect: it yields the shared empty catalogue with no
        // problems.
        if (section == null) {
            return EMPTY;
        }
        // A section of the wrong shape records one problem and offers no areas at all.
        if (!(section instanceof Map<?, ?> map)) {
            problems.add("specializations: expected a section, found "
                    + section.getClass().getSimpleName());
            return new SpecializationCatalog(Map.of(), List.copyOf(problems));
        }
        Map<String, Specialization> parsed = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are trimmed and lower-cased, so "Corporate-Law" and "corporate-law" are the
            // same area; the later entry replaces the earlier one without a problem being
            // recorded.
            String key = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                problems.add("specializations: an entry has a blank key and was ignored");
                continue;
            }
            Object value = entry.getValue();
            if (value == null) {
                // A bare key is an area with the default display and no fee
                // of its own.
                parsed.put(key, new Specialization(key, "specialization." + key, null));
                continue;
            }
            if (!(value instanceof Map<?, ?> body)) {
                problems.add("specialization '" + key + "': expected a section, ignored");
                continue;
            }
            parseOne(key, body, problems).ifPresent(area -> parsed.put(key, area));
        }
        // Both the map and the problem list are unmodifiable, so the accessors can hand them out
        // as they are.
        return new SpecializationCatalog(Collections.unmodifiableMap(parsed), List.copyOf(problems));
    }

    /**
     * Always returns an area; a bad fee is reported and dropped, leaving the area on the general
     * fee.
     */
    private static Optional<Specialization> parseOne(String key, Map<?, ?> body, List<String> problems) {
        String display = ConfigValues.string(body, "display").orElse("specialization." + key);
        Double fee = null;
        if (ConfigValues.at(body, "license-fee").isPresent()) {
            Optional<Double> parsed = ConfigValues.number(body, "license-fee");
            if (parsed.isEmpty()) {
                problems.add("specialization '" + key + "': license-fee is not a number, using the general fee");
            } else if (parsed.get() < 0.0) {
                problems.add("specialization '" + key + "': license-fee cannot be negative, using the general fee");
            } else {
                fee = parsed.get();
            }
        }
        return Optional.of(new Specialization(key, display, fee));
    }

    /**
     * Every area, in declaration order.
     *
     */
    public Map<String, Specialization> specializations() {
        return specializations;
    }

    /**
     * The named area, if the catalogue offers one.
     *
     */
    public Optional<Specialization> find(String key) {
        Objects.requireNonNull(key, "key");
        // Normalised the same way as parse, so lookups ignore case and surrounding spaces.
        return Optional.ofNullable(specializations.get(key.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * The keys, in declaration order.
     *
     */
    public Set<String> keys() {
        return specializations.keySet();
    }

    /**
     * How many areas the catalogue offers.
     */
    public int size() {
        return specializations.size();
    }

    /**
     * Defects found while parsing, in file order.
     *
     */
    public List<String> problems() {
        return problems;
    }

    public boolean hasProblems() {
        return !problems.isEmpty();
    }

    @Override
    public String toString() {
        return "SpecializationCatalog[" + specializations.size() + " areas, "
                + problems.size() + " problems]";
    }
}
