package com.zendalor.domain.model;

/**
 * A lawyer's standing in actual outcomes.
 *
 * <p>Stored as raw tallies; the win rate is derived on each read. {@link #EMPTY} starts the
 * reputation at a neutral 0.5.
 */
public record LawyerRecord(int wins, int losses, int settled, double reputation) {

    /**
     * Reputation starts at 0.5, but winRate() for EMPTY is 0, not 0.5.
     */
    public static final LawyerRecord EMPTY = new LawyerRecord(0, 0, 0, 0.5);

    public LawyerRecord {
        if (wins < 0 || losses < 0 || settled < 0) {
            throw new IllegalArgumentException("case counts cannot be negative");
        }
    }

    /** Won plus lost, excluding settlements. */
    public int totalCases() {
        return wins + losses;
    }

    /** Every completed case, however it ended. */
    public int casesConcluded() {
        return wins + losses + settled;
    }

    /** Share of decided (non-settled) cases won. */
    public double winRate() {
        final var total = totalCases();
        // No decided cases gives 0 instead of dividing by zero. For example, 3 wins, 1 loss and 5
        // settled gives 0.75.
        return total == 0 ? 0d : (double) wins / total;
    }
}
