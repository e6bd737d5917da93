package com.zendalor.domain.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Work an inmate is assigned against a sentence, reducing it once done.
 *
 * <p>Whether the work is still outstanding is the question {@link #isOpen} answers rather than
 * a null the caller must decode.
 */
public record WorkAssignment(
    long id,
    long sentenceId,
    UUID inmate,
    String taskKey,
    int required,
    double reduction,
    int progress,
    Instant assignedAt,
    @Nullable Instant completedAt,
    @Nullable Long grantedMillis
) {

    /**
     * Rules: required > 0, reduction in (0, 1], progress >= 0. Progress may pass required, and
     * completedAt and grantedMillis are not checked against progress.
     */
    public WorkAssignment(
        final long id,
        final long sentenceId,
        final UUID inmate,
        final String taskKey,
        final int required,
        final double reduction,
        final int progress,
        final Instant assignedAt,
        @Nullable final Instant completedAt,
        @Nullable final Long grantedMillis
    ) {
        Objects.requireNonNull(inmate, "inmate");
        Objects.requireNonNull(taskKey, "taskKey");
        Objects.requireNonNull(assignedAt, "assignedAt");
        if (required <= 0) {
            throw new IllegalArgumentException("required must be positive");
        }
        // NaN fails both range comparisons, so the finite test is what refuses it.
        if (reduction <= 0.0D || reduction > 1.0D || !Double.isFinite(reduction)) {
            throw new IllegalArgumentException("reduction must be within (0, 1]");
        }
        if (progress < 0) {
            throw new IllegalArgumentException("progress cannot be negative");
        }
        this.id = id;
        this.sentenceId = sentenceId;
        this.inmate = inmate;
        this.taskKey = taskKey;
        this.required = required;
        this.reduction = reduction;
        this.progress = progress;
        this.assignedAt = assignedAt;
        this.completedAt = completedAt;
        this.grantedMillis = grantedMillis;
    }

    /** True until the assignment has been completed. */
    public boolean isOpen() {
        return this.completedAt == null;
    }

    /** True once every unit has been counted. */
    public boolean isComplete() {
        // This counts units, while isOpen reads completedAt, so the two can disagree until
        // completion is recorded.
        return this.progress >= this.required;
    }

    /** The work still to be done, never negative. */
    public int remaining() {
        // Progress 12 against a requirement of 10 gives 0, not -2.
        return Math.max(0, this.required - this.progress);
    }

    /** The time granted for this work, empty when none is recorded. */
    public Optional<Duration> granted() {
        // The time is stored as milliseconds, so 90000 becomes PT1M30S.
        return Optional.ofNullable(this.grantedMillis).map(Duration::ofMillis);
    }

    /** This assignment with its progress set to {@code counted} and nothing else moved. */
    public WorkAssignment advancedTo(final int counted) {
        // A negative count throws through the constructor. completedAt is left as it was even when
        // the count reaches required.
        return new WorkAssignment(
            this.id,
            this.sentenceId,
            this.inmate,
            this.taskKey,
            this.required,
            this.reduction,
            counted,
            this.assignedAt,
            this.completedAt,
            this.grantedMillis
        );
    }
}
