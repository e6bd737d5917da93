// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Which components' lines the tooltip hides. */
public record TooltipDisplay(Set<DataComponentType> hiddenComponents) {

    public TooltipDisplay {
        hiddenComponents = Collections.unmodifiableSet(new LinkedHashSet<>(hiddenComponents));
    }

    public static Builder tooltipDisplay() {
        return new Builder();
    }

    /** Collects the hidden components. */
    public static final class Builder {

        private final Set<DataComponentType> hidden = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder addHiddenComponents(DataComponentType... types) {
            for (DataComponentType type : types) {
                hidden.add(Objects.requireNonNull(type, "type"));
            }
            return this;
        }

        /**
         * Builds only the hidden set: Paper's TooltipDisplay also carries a hideTooltip flag,
         * which this stub cannot set.
         */
        public TooltipDisplay build() {
            return new TooltipDisplay(hidden);
        }
    }
}
