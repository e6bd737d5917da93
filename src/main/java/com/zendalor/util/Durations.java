package com.zendalor.util;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and rendering of the module's human-entered and human-shown durations.
 *
 * <p>The grammar is a sequence of {@code <count><unit>} tokens with units from the fixed set
 * {@code s m h d w}, for example {@code 90m}, {@code 12h}, {@code 2d12h}, {@code 8h30m}. The
 * token values are summed. Components are contiguous: whitespace is allowed only between a count
 * and its unit and after a unit (so {@code "12h 30m"} and {@code "3 d"} both parse). Anything
 * else - bare numbers, unknown units, signs, empty or overflowing input - yields
 * {@link Optional#empty()} rather than an exception.
 */
public final class Durations {

    /**
     * UNITS and UNIT_SECONDS are parallel: a unit's position in UNITS picks its seconds. Keep both
     * in the same order.
     */
    private static final String UNITS = "smhdw";
    private static final long[] UNIT_SECONDS = {1L, 60L, 3_600L, 86_400L, 604_800L};
    /**
     * Rendering never emits weeks. Fourteen days render as "14d", which still parses.
     */
    private static final char[] RENDER_UNITS = {'d', 'h', 'm', 's'};
    private static final long[] RENDER_SECONDS = {86_400L, 3_600L, 60L, 1L};
    /**
     * Counts are ASCII digits only, so signs and decimals never match.
     */
    private static final Pattern TOKEN = Pattern.compile("(\\d+)\\s*([smhdw])\\s*");
    private static final String ZERO = "0s";

    /**
     * Parses a duration string in the fixed {@code <count><unit>} grammar.
     *
     * @param text the candidate string, for example {@code 2d12h}
     * @return the summed duration, or empty when the string is not in the grammar
     */
    public static Optional<Duration> parse(String text) {
        Objects.requireNonNull(text, "text");
        // Stripping keeps leading spaces from failing the first start check. Lowercasing lets "2D"
        // parse.
        String cleaned = text.strip().toLowerCase(Locale.ROOT);
        Matcher matcher = TOKEN.matcher(cleaned);
        long seconds = 0L;
        int consumed = 0;
        try {
            while (matcher.find()) {
                // find() skips unmatched text, so a gap shows up as a start past consumed. In
                // "2dx3h", "3h" starts at 3 while consumed is 2.
                if (matcher.start() != consumed) {
                    return Optional.empty(); // unmatched text between tokens: not the grammar
                }
                // Over nineteen digits, parseLong throws NumberFormatException.
                long amount = Long.parseLong(matcher.group(1));
                long unit = UNIT_SECONDS[UNITS.indexOf(matcher.group(2).charAt(0))];
                // Exact arithmetic: "2d12h" is 172800 + 43200 = 216000 seconds. An overflow throws
                // instead of wrapping.
                seconds = Math.addExact(seconds, Math.multiplyExact(amount, unit));
                consumed = matcher.end();
            }
        } catch (NumberFormatException | ArithmeticException tooLarge) {
            return Optional.empty(); // a count too large for an exact second total
        }
        // consumed > 0 rejects empty or blank input and bare numbers like "90". The length check
        // rejects trailing junk such as "3h x".
        return consumed == cleaned.length() && consumed > 0
                ? Optional.of(Duration.ofSeconds(seconds))
                : Optional.empty();
    }

    /**
     * Renders a duration in the largest-units canonical form shown to humans, separating
     * components with single spaces: {@code PT90M} renders {@code 1h 30m}, {@code PT30S} renders
     * {@code 30s}.
     *
     * @param duration the duration to render
     * @return {@code "0s"} for a zero or negative duration, otherwise the components, largest
     *     unit first, zero components omitted
     */
    public static String formatCompact(Duration duration) {
        return render(duration, true);
    }

    /**
     * Renders a duration as a spaceless duration string, for example {@code 1h30m}. Round-trips
     * through {@link #parse(String)}; non-positive durations render as {@code "0s"}.
     *
     * @param duration the duration to render
     * @return the components, largest unit first, zero components omitted, no separators
     */
    public static String formatToken(Duration duration) {
        return render(duration, false);
    }

    private static String render(Duration duration, boolean spaced) {
        Objects.requireNonNull(duration, "duration");
        // Truncates, so 1.9 s renders "1s". A round trip through parse is exact only for whole
        // seconds.
        long remaining = duration.toSeconds(); // sub-second precision is not part of the grammar
        // A zero, negative or sub-second duration renders "0s".
        if (remaining <= 0L) return ZERO;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < RENDER_UNITS.length; i++) {
            // Largest unit first: 90061 s renders "1d 1h 1m 1s", or "1d1h1m1s" unspaced.
            long part = remaining / RENDER_SECONDS[i];
            remaining -= part * RENDER_SECONDS[i];
            if (part > 0L) {
                if (spaced && out.length() > 0) out.append(' ');
                out.append(part).append(RENDER_UNITS[i]);
            }
        }
        return out.toString();
    }
}
