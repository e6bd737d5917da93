// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.block.BlockPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The block predicates an adventure-mode item is allowed to act on; any one matching is enough. */
public record ItemAdventurePredicate(List<BlockPredicate> predicates) {

    public ItemAdventurePredicate {
        predicates = List.copyOf(predicates);
    }

    public static Builder itemAdventurePredicate() {
        return new Builder();
    }

    /** Collects predicates in order. */
    public static final class Builder {

        private final List<BlockPredicate> predicates = new ArrayList<>();

        private Builder() {
        }

        public Builder addPredicate(BlockPredicate predicate) {
            predicates.add(Objects.requireNonNull(predicate, "predicate"));
            return this;
        }

        public ItemAdventurePredicate build() {
            return new ItemAdventurePredicate(predicates);
        }
    }
}
