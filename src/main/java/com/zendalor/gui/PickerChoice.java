package com.zendalor.gui;

import java.util.Objects;

/** What one click on the picker means. */
public sealed interface PickerChoice permits PickerChoice.Pick, PickerChoice.Clear, PickerChoice.GoBack {

    /**
     * Choose the candidate behind this slot.
     *
     * @param token what the command line would have named
     */
    record Pick(String token) implements PickerChoice {
        /**
         * A blank token is refused here, matching Candidate, so every Pick names a value.
         */
        public Pick {
            Objects.requireNonNull(token, "token");
            if (token.isBlank()) {
                throw new IllegalArgumentException("a pick must carry the value the command line takes");
            }
        }
    }

    /** Leave the slot blank. Only ever offered when the slot is optional. */
    record Clear() implements PickerChoice {

    }

    /** Go back. */
    record GoBack() implements PickerChoice {

    }
}
