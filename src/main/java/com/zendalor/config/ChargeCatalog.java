package com.zendalor.config;

import com.zendalor.util.Durations;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The judge's list of charges, read out of {@code config.yml}.
 *
 * <p>Invalid entries are dropped and the reason recorded, so an operator editing a YAML file is
 * told why a charge is missing rather than left to guess.
 */
public final class ChargeCatalog {

    /**
     * This instance is returned for every absent section. Both of its collections are immutable,
     * so no caller can alter it for the others.
     */
    private static final ChargeCatalog EMPTY = new ChargeCatalog(Map.of(), List.of());

    private final Map<String, ChargeDefinition> charges;
    private final List<String> problems;

    private ChargeCatalog(final Map<String, ChargeDefinition> charges, final List<String> problems) {
        this.charges = charges;
        this.problems = problems;
    }

    /** The catalogue of a config that named no charges at all. */
    public static ChargeCatalog empty() {
        return EMPTY;
    }

    /**
     * Parses a {@code charges:} section — a mapping of key to the charge's settings.
     *
     * <p>Never throws on what it finds: a malformed entry is dropped, recorded in {@link
     * #problems()}, and the rest of the catalogue is kept.
     */
    public static ChargeCatalog parse(final @Nullable Object section) {
        // Problems accumulate across all entries and are frozen with List.copyOf once parsing
        // ends.
        final List<String> problems = new ArrayList<>();

        if (section == null) {
            // An absent section is the normal unconfigured case and records no problem.
            return EMPTY;
        }
        if (!(section instanceof Map<?, ?> map)) {
            problems.add("charges: expected a section, found " + section.getClass().getSimpleName());
            return new ChargeCatalog(Map.of(), List.copyOf(problems));
        }

        final Map<String, ChargeDefinition> parsed = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            // Locale.ROOT keeps lowercasing independent of the server's default locale. Keys that
            // differ only in case or surrounding whitespace collapse into one: a later valid entry
            // replaces the earlier charge but keeps the earlier position.
            final String key = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                problems.add("charges: an entry has a blank key and was ignored");
                continue;
            }
            if (!(entry.getValue() instanceof Map<?, ?> body)) {
                problems.add("charge '" + key + "': expected a section, ignored");
                continue;
            }
            // A rejected charge is simply left out here; parseOne has already recorded why.
            parseOne(key, body, problems).ifPresent(charge -> parsed.put(key, charge));
        }

        // This is an unmodifiable view over the LinkedHashMap, so charges() keeps the operator's
        // order and callers cannot change it.
        return new ChargeCatalog(Collections.unmodifiableMap(parsed), List.copyOf(problems));
    }

    private static Optional<ChargeDefinition> parseOne(
            final String key, final Map<?, ?> body, final List<String> problems) {

        final String display = ConfigValues.string(body, "display").orElse("charge." + key);

        // Missing bounds default to zero, so a charge that names no fines allows only a fine of 0,
        // and one with no jail bounds allows no imprisonment.
        final double minFine = ConfigValues.number(body, "min-fine").orElse(0.0d);
        final double maxFine = ConfigValues.number(body, "max-fine").orElse(0.0d);
        final Duration minJail = ConfigValues.duration(body, "min-jail").orElse(Duration.ZERO);
        final Duration maxJail = ConfigValues.duration(body, "max-jail").orElse(Duration.ZERO);
        // A blank permission counts as none, which offers the charge to every judge.
        final String permission = ConfigValues.string(body, "permission")
                .filter(value -> !value.isBlank())
                .orElse(null);

        // Every check runs before rejecting, so an entry with several mistakes reports all of them
        // at once.
        boolean usable = true;
        if (minFine < 0.0d || maxFine < 0.0d) {
            problems.add("charge '" + key + "': fines cannot be negative");
            usable = false;
        }
        if (minFine > maxFine) {
            problems.add("charge '" + key + "': min-fine " + minFine + " is above max-fine " + maxFine);
            usable = false;
        }
        if (minJail.compareTo(maxJail) > 0) {
            problems.add("charge '" + key + "': min-jail " + Durations.formatCompact(minJail)
                    + " is above max-jail " + Durations.formatCompact(maxJail));
            usable = false;
        }
        if (!usable) {
            return Optional.empty();
        }

        return Optional.of(new ChargeDefinition(key, display, minFine, maxFine, minJail, maxJail, permission));
    }

    /** All charges, in the order the operator wrote them. */
    public Map<String, ChargeDefinition> charges() {
        return charges;
    }

    /** The charge a key refers to; case and surrounding whitespace are not the judge's concern. */
    public Optional<ChargeDefinition> find(final String key) {
        Objects.requireNonNull(key, "key");
        // Keys are normalised exactly as parse normalises them; otherwise " Theft " would miss
        // "theft".
        return Optional.ofNullable(charges.get(key.trim().toLowerCase(Locale.ROOT)));
    }

    public Set<String> keys() {
        return charges.keySet();
    }

    /** The charges a judge holding these permissions may be offered. */
    public Set<String> keysFor(final Predicate<String> holds) {
        Objects.requireNonNull(holds, "holds");
        // The keys are collected into a LinkedHashSet to keep the catalogue's order.
        return charges.entrySet().stream()
                .filter(entry -> entry.getValue().mayBeLaidBy(holds))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public int size() {
        return charges.size();
    }

    /** Warnings worth showing an operator; empty for a healthy catalogue. */
    public List<String> problems() {
        return problems;
    }

    public boolean hasProblems() {
        return !problems.isEmpty();
    }

    @Override
    public String toString() {
        return "ChargeCatalog[" + charges.size() + " charges, " + problems.size() + " problems]";
    }
}
