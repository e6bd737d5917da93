package com.zendalor.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * One thing a prisoner can do to shorten a sentence: breaking certain blocks,
 * a fixed number of times.
 *
 * @param key        the catalogue key
 * @param displayKey the language key for the task's name
 * @param blocks     the canonical material keys (as {@code minecraft:stone}) a
 *                   break must be of for it to count
 * @param amount     how many qualifying breaks complete the task
 * @param reduction  the fraction of the original sentence one completion takes
 *                   off, in {@code (0, 1]}
 *
 */
public record WorkTask(
        String key,
        String displayKey,
        Set<String> blocks,
        int amount,
        double reduction) {

    /**
     * Checks run before any field is set; blocks is then replaced by its canonical, unmodifiable
     * copy, so counts compares like with like.
     */
    public WorkTask(String key, String displayKey, Set<String> blocks, int amount, double reduction) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(displayKey, "displayKey");
        Objects.requireNonNull(blocks, "blocks");
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
        // One completion may remove up to the whole original sentence; the finiteness test is what
        // rejects NaN.
        if (reduction <= 0.0 || reduction > 1.0 || !Double.isFinite(reduction)) {
            throw new IllegalArgumentException("reduction must be within (0, 1]");
        }
        this.blocks = normalise(blocks);
        this.key = key;
        this.displayKey = displayKey;
        this.amount = amount;
        this.reduction = reduction;
    }

    /**
     * Whether breaking {@code blockKey} advances this task.
     *
     */
    public boolean counts(String blockKey) {
        Objects.requireNonNull(blockKey, "blockKey");
        return blocks.contains(canonical(blockKey));
    }

    /**
     * Blank entries are dropped, and entries differing only in case or namespace, such as "Stone"
     * and "minecraft:stone", become one.
     */
    private static Set<String> normalise(Set<String> raw) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String block : raw) {
            String canonical = canonical(block);
            if (!canonical.isEmpty()) {
                cleaned.add(canonical);
            }
        }
        return Collections.unmodifiableSet(cleaned);
    }

    /** Lower-case a key and supply the {@code minecraft:} namespace when absent. */
    static String canonical(String blockKey) {
        String text = blockKey.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return text;
        }
        // A key with any colon keeps its own namespace; "Stone" becomes "minecraft:stone".
        return text.indexOf(':') >= 0 ? text : "minecraft:" + text;
    }
}
