// Stand-in for Mojang's com.mojang.serialization.DataResult, written from this mod's callers.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or an error message with an optional partial value. */
public final class DataResult<R> {
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    static <R> DataResult<R> error(Supplier<String> message, Optional<R> partial) {
        return new DataResult<>(null, new Error<>(message, partial));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial() {
        return error == null ? Optional.ofNullable(value) : error.partialValue();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error.message());
            return error.partialValue();
        }
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionFactory) throws E {
        if (error != null) {
            throw exceptionFactory.apply(error.message());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (error == null) {
            return success(function.apply(value));
        }
        return error(error.messageSupplier(), error.partialValue().map(function));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (error == null) {
            return function.apply(value);
        }
        if (error.partialValue().isEmpty()) {
            return error(error.messageSupplier());
        }
        DataResult<T> next = function.apply(error.partialValue().get());
        if (next.error == null) {
            return error(error.messageSupplier(), next.value);
        }
        Supplier<String> first = error.messageSupplier();
        Supplier<String> second = next.error.messageSupplier();
        return error(() -> first.get() + "; " + second.get(), next.error.partialValue());
    }

    public DataResult<R> mapError(Function<String, String> function) {
        if (error == null) {
            return this;
        }
        Supplier<String> message = error.messageSupplier();
        return error(() -> function.apply(message.get()), error.partialValue());
    }

    public DataResult<R> setPartial(R partial) {
        return error == null ? this : error(error.messageSupplier(), Optional.ofNullable(partial));
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (error != null) {
            consumer.accept(error);
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // Error results are unequal to every object, themselves included; in DataFixerUpper
        // results are records, so an error result equals itself.
        return other instanceof DataResult<?> that && error == null && that.error == null && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error.message() + "]";
    }
}
