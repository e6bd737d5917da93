package com.zendalor.command.menu;

import com.zendalor.gui.WizardArgument;

import java.util.Objects;

/**
 * One step of a command path: either a literal word that names a node of the
 * command tree, or a value step carrying the argument that fills it.
 */
public sealed interface PathStep {

    /** The step's node name: the literal word, or the argument's name. */
    String name();

    /** A literal word; must not be blank. */
    record Word(String literal) implements PathStep {
        public Word {
            Objects.requireNonNull(literal, "literal");
            // isBlank also rejects words made only of whitespace.
            if (literal.isBlank()) {
                throw new IllegalArgumentException("a step must be a word");
            }
        }

        @Override
        public String name() {
            return literal;
        }
    }

    /** A value step, named after its argument. */
    record Value(WizardArgument argument) implements PathStep {
        public Value {
            // Rejecting null here keeps name() from failing later.
            Objects.requireNonNull(argument, "argument");
        }

        @Override
        public String name() {
            return argument.name();
        }
    }

    /**
     * Both factories return the interface type, so words and values mix in one PathStep varargs
     * list.
     */
    static PathStep word(String literal) {
        return new Word(literal);
    }

    static PathStep value(WizardArgument argument) {
        return new Value(argument);
    }
}
