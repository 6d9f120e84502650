/*
 * Collapses any number of request calls, from any thread, into one runLater callback until that
 * callback starts; the flag clears before update runs, so a request made during update schedules
 * one more run.
 */
package com.alnofen.client.lobby.client;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/** Coalesces repeated requests into a single FX-thread callback. */
final class FxPulseCoalescer {
    private final Runnable update;
    private final AtomicBoolean pending = new AtomicBoolean();

    FxPulseCoalescer(Runnable update) {
        this.update = Objects.requireNonNull(update);
    }

    void request() {
        if (pending.compareAndSet(false, true)) {
            Platform.runLater(() -> {
                pending.set(false);
                update.run();
            });
        }
    }
}
