package com.zendalor.domain.rules;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * The outcome of a rule or a command: the value it produced, or the reason it was refused.
 *
 * <p>A refusal is an expected answer, so it travels as a value the caller must look at rather
 * than as an exception.
 *
 * @param <T> the value on success
 * @param <E> the reason on failure
 */
public sealed interface Result<T, E> permits Result.Ok, Result.Err {

    /** A success carrying {@code value}. */
    static <T, E> Result<T, E> ok(final T value) {
        return new Ok<>(value);
    }

    /** A failure carrying {@code error}. */
    static <T, E> Result<T, E> err(final E error) {
        return new Err<>(error);
    }

    /**
     * A success with nothing to return. Typed like {@link #ok}, so a caller can name the witness
     * as {@code Result.<Unit, Failure>unit()}.
     */
    @SuppressWarnings("unchecked")
    static <T extends Unit, E> Result<T, E> unit() {
        // Unit is an enum, so T can only be Unit itself and the cast always holds.
        return new Ok<>((T) Unit.INSTANCE);
    }

    /**
     * Collapses both outcomes into one value. Only the branch that matches is called; it may
     * throw, and the exception passes through.
     */
    <R> R fold(Function<? super T, ? extends R> onOk, Function<? super E, ? extends R> onErr);

    /** The value, or empty on failure. */
    default Optional<T> success() {
        return fold(Optional::ofNullable, error -> Optional.empty());
    }

    /** The reason, or empty on success. */
    default Optional<E> failure() {
        return fold(value -> Optional.empty(), Optional::ofNullable);
    }

    default boolean isOk() {
        return this instanceof Ok;
    }

    default boolean isErr() {
        return this instanceof Err;
    }

    /** Transforms the value; a failure passes through unchanged. */
    default <U> Result<U, E> map(final Function<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper, "mapper");
        return fold(value -> ok(mapper.apply(value)), Result::err);
    }

    /** Runs the next step on the value; a failure skips it and passes through unchanged. */
    default <U> Result<U, E> flatMap(final Function<? super T, ? extends Result<U, E>> next) {
        Objects.requireNonNull(next, "next");
        return fold(next, Result::err);
    }

    /** @param value what the command produced */
    record Ok<T, E>(T value) implements Result<T, E> {

        @Override
        public <R> R fold(final Function<? super T, ? extends R> onOk, final Function<? super E, ? extends R> onErr) {
            return onOk.apply(value);
        }
    }

    /** @param error why the command was refused */
    record Err<T, E>(E error) implements Result<T, E> {

        public Err {
            Objects.requireNonNull(error, "error");
        }

        @Override
        public <R> R fold(final Function<? super T, ? extends R> onOk, final Function<? super E, ? extends R> onErr) {
            return onErr.apply(error);
        }
    }
}
