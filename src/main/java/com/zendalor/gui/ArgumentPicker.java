package com.zendalor.gui;

import java.util.Objects;

/**
 * Cómo se elige un argumento: de un catálogo, con un selector numérico a pasos, o escribiéndolo.
 *
 * <p>Cerrada, para que el despacho por tipo sea exhaustivo.
 */
public sealed interface ArgumentPicker
        permits ArgumentPicker.FromCatalogue, ArgumentPicker.Stepper, ArgumentPicker.Typed {

    /** Se elige de un {@link CatalogueKind}. */
    record FromCatalogue(CatalogueKind kind) implements ArgumentPicker {
        /**
         * A catalogue pick always needs its kind.
         */
        public FromCatalogue {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** Un número que se ajusta a pasos, empezando en {@code start} y acotado entre {@code min} y {@code max}. */
    record Stepper(StepperKind kind, long start, long min, long max) implements ArgumentPicker {
        public Stepper {
            Objects.requireNonNull(kind, "kind");
            // min equal to max is allowed and gives a stepper with a single value.
            if (min > max) {
                throw new IllegalArgumentException("a stepper cannot run from " + min + " down to " + max);
            }
            // Both bounds are inclusive, so start may equal min or max.
            if (start < min || start > max) {
                throw new IllegalArgumentException(
                        "a stepper cannot open at " + start + ", outside " + min + ".." + max);
            }
        }
    }

    /** Texto escrito, con su forma y una longitud máxima. */
    record Typed(TextShape shape, int maxLength) implements ArgumentPicker {
        public Typed {
            Objects.requireNonNull(shape, "shape");
            // Zero or negative lengths are rejected, so at least one character can always be
            // typed.
            if (maxLength < 1) {
                throw new IllegalArgumentException("a typed argument must allow at least one character");
            }
        }
    }
}
