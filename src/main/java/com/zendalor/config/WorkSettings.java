package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;

/**
 * How field work behaves: how often it is recorded, and the cap on how much a
 * case may ever be shortened.
 *
 * @param enabled           whether field work counts at all
 * @param toolMaterial      the material of the pickaxe a barrister must hold,
 *                          as the plugin writes it
 * @param regenDelay        how long a broken block stays gone before it returns
 * @param flushInterval     how often accrued work is recorded against the
 *                          sentence
 * @param maxTotalReduction the most of the original sentence work may ever take
 *                          off, as a fraction
 * @param progressEvery     how many qualifying breaks pass between the bar
 *                          updating
 *
 */
public record WorkSettings(
        boolean enabled,
        String toolMaterial,
        Duration regenDelay,
        Duration flushInterval,
        double maxTotalReduction,
        int progressEvery) {

    public static final WorkSettings DEFAULTS = new WorkSettings(
            true,
            "STONE_PICKAXE",
            Duration.ofSeconds(5),
            Duration.ofSeconds(15),
            0.5,
            10);

    /**
     * Only the material name's presence is checked; whether it names a real pickaxe is not decided
     * here.
     */
    public WorkSettings {
        Objects.requireNonNull(toolMaterial, "toolMaterial");
        Objects.requireNonNull(regenDelay, "regenDelay");
        Objects.requireNonNull(flushInterval, "flushInterval");
        if (regenDelay.isNegative() || regenDelay.isZero()) {
            throw new IllegalArgumentException("regenDelay must be positive");
        }
        if (flushInterval.isNegative() || flushInterval.isZero()) {
            throw new IllegalArgumentException("flushInterval must be positive");
        }
        // With the default 0.5, work may take at most thirty minutes off a sixty-minute sentence.
        // NaN fails both comparisons, so the finiteness test is what catches it.
        if (maxTotalReduction < 0.0 || maxTotalReduction > 1.0 || !Double.isFinite(maxTotalReduction)) {
            throw new IllegalArgumentException("maxTotalReduction must be within [0, 1]");
        }
        if (progressEvery < 1) {
            throw new IllegalArgumentException("progressEvery must be at least one");
        }
    }
}
