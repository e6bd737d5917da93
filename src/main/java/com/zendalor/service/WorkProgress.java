package com.zendalor.service;

import java.util.Objects;

/**
 * What an event changed in the progress of a task.
 */
public sealed interface WorkProgress {

    /** The event concerned no tracked task. */
    record Ignored() implements WorkProgress {
    }

    /**
     * The task advanced: {@code done} of {@code required}.
     */
    record Counted(String taskKey, int done, int required) implements WorkProgress {
        /**
         * Only the key is checked. done and required are taken as given, with no check that done
         * stays within required.
         */
        public Counted {
            Objects.requireNonNull(taskKey, "taskKey");
        }
    }

    /** The task reached its {@code required} count. */
    record Finished(String taskKey, int required) implements WorkProgress {
        public Finished {
            Objects.requireNonNull(taskKey, "taskKey");
        }
    }
}
