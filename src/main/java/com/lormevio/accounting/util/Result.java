/*
 * Holds one value or nothing, and the presence checks and getters are all aliases over that one
 * field. A single shared EMPTY serves every type T; the unchecked cast cannot go wrong because it
 * holds null and so never yields a value.
 */
package com.lormevio.accounting.util;

/**
 * A value that may be absent, so that it can pass through Rx streams, which do not carry null.
 * of(null) gives an empty result.
 */
public final class Result<T> {

    private static final Result<?> EMPTY = new Result<>(null);

    private final T value;

    private Result(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> empty() {
        return (Result<T>) EMPTY;
    }

    public static <T> Result<T> of(T value) {
        // A null value never builds a second empty result, so every empty result is EMPTY.
        return value == null ? Result.<T>empty() : new Result<>(value);
    }

    public static <T> Result<T> ofNullable(T value) {
        return of(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isSuccess() {
        return isPresent();
    }

    /**
     * The value, or null when empty: callers check the result for null.
     */
    public T get() {
        return value;
    }

    public T getValue() {
        return get();
    }

    public T getData() {
        return get();
    }

    public T orNull() {
        return value;
    }
}
