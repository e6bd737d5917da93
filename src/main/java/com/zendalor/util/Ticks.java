package com.zendalor.util;

import java.time.Duration;
import java.util.Objects;

/**
 * Server-tick conversion for the module's durations: Bukkit timing is in ticks while stored and
 * configured values are {@link Duration}s. One tick is exactly 50 ms. One place performs both
 * directions so the conversion semantics cannot diverge: the truncating division below is what
 * makes {@link #atLeastOne} necessary - a sub-tick delay would otherwise become zero.
 */
public final class Ticks {

    /** Server ticks per real second. */
    public static final long PER_SECOND = 20L;

    /**
     * 50 ms per tick. Nanos divided by this give 0 to 19 extra ticks within a second.
     */
    private static final long NANOS_PER_TICK = 50_000_000L;
    private static final long MILLIS_PER_TICK = 50L;
    // Largest second count whose tick conversion fits a long: the overflow guard.
    private static final long MAX_SECONDS = Long.MAX_VALUE / PER_SECOND;
    // Largest tick count whose exact millisecond conversion fits a long.
    private static final long MAX_TICKS = Long.MAX_VALUE / MILLIS_PER_TICK;

    /**
     * The delay {@code duration} represents as whole ticks, truncated; negative durations map
     * to zero (run immediately). Durations too large to convert saturate at the longest
     * representable delay rather than overflowing.
     */
    public static long from(Duration duration) {
        Objects.requireNonNull(duration, "duration");
        if (duration.isNegative()) return 0L;
        long seconds = duration.getSeconds();
        // At or past MAX_SECONDS the multiplication below would overflow long, so the result
        // saturates instead.
        if (seconds >= MAX_SECONDS) return Long.MAX_VALUE;
        // Truncating: 1.234 s is 20 + 4 = 24 ticks, and 30 ms is 0 ticks.
        return seconds * PER_SECOND + duration.getNano() / NANOS_PER_TICK;
    }

    /**
     * A truncating delay with the 1-tick floor applied: truncation leaves sub-tick remainders
     * as 0, which Bukkit would treat as run-now.
     */
    public static long atLeastOne(Duration duration) {
        // 30 ms becomes 1 tick here instead of 0.
        return Math.max(1L, from(duration));
    }

    /** The whole-millisecond delay {@code ticks} represents (one tick is exactly 50 ms), for the async scheduler. */
    public static Duration toDuration(long ticks) {
        // Clamp to [0, MAX_TICKS]: the ms product below overflows for any larger count, and a
        // negative count would yield a negative delay.
        long clamped = Math.min(Math.max(0L, ticks), MAX_TICKS);
        // 24 ticks give 1200 ms. A negative tick count gives zero.
        return Duration.ofMillis(clamped * MILLIS_PER_TICK);
    }
}
