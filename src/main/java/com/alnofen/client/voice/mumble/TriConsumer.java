package com.alnofen.client.voice.mumble;

/**
 * A consumer of three values.
 *
 * @param <A> type of the first argument
 * @param <B> type of the second argument
 * @param <C> type of the third argument
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    /**
     * Like BiConsumer with a third argument; returns nothing.
     */
    void accept(A a, B b, C c);
}
