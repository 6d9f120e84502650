/*
 * Merges single-id player lookups into batched calls to a loader. get registers a shared future
 * per id in pending and queues the id, and schedule arms one timer on the scheduler. When the
 * timer fires, flush takes up to 32 queued ids, calls the loader, and finish completes each
 * caller's future from the returned map. At most two batches run at once, starts are spaced at
 * least 250 ms apart, and no more than 2048 ids may wait. reset bumps a generation counter so late
 * results are dropped, then cancels every outstanding future. All fields are guarded by the
 * instance monitor, while the loader call and future completion happen outside it.
 */
package com.alnofen.client.player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import reactor.core.Disposable;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

final class PlayerLookupBatcher<T> {
    static final int BATCH_SIZE = 32;
    static final int MAX_PENDING = 2048;
    private static final int MAX_IN_FLIGHT = 2;
    private static final Duration WINDOW = Duration.ofMillis(50);
    private static final Duration MIN_REQUEST_INTERVAL = Duration.ofMillis(250);
    private final Function<List<Integer>, CompletableFuture<Map<Integer, T>>> loader;
    private final Scheduler scheduler;
    /**
     * Each requested id maps to one future shared by all its callers until its batch finishes, so
     * duplicate requests are merged.
     */
    private final Map<Integer, CompletableFuture<Optional<T>>> pending = new LinkedHashMap<>();
    /**
     * Ids not yet sent, in request order, so batches go out oldest first.
     */
    private final Set<Integer> queued = new LinkedHashSet<>();
    /**
     * Loader futures currently running, kept so reset can cancel them.
     */
    private final Set<CompletableFuture<?>> requests = new HashSet<>();
    private Disposable scheduled;
    /**
     * active counts batches started but not finished, generation rises on each reset, and
     * nextStartNanos is the earliest scheduler time the next batch may start.
     */
    private int active; private long generation; private long nextStartNanos;

    PlayerLookupBatcher(Function<List<Integer>, CompletableFuture<Map<Integer, T>>> loader) {
        this(loader, Schedulers.parallel());
    }

    PlayerLookupBatcher(Function<List<Integer>, CompletableFuture<Map<Integer, T>>> loader,
                        Scheduler scheduler) {
        this.loader = loader;
        this.scheduler = scheduler;
    }

    synchronized CompletableFuture<Optional<T>> get(int id) {
        CompletableFuture<Optional<T>> result = pending.get(id);
        if (result == null) {
            // The cap applies only to new ids; an id already pending still returns its existing
            // future when the map is full.
            if (pending.size() >= MAX_PENDING) {
                return CompletableFuture.failedFuture(
                        new java.util.concurrent.RejectedExecutionException(
                                "Too many pending player lookups"));
            }
            result = new CompletableFuture<>();
            pending.put(id, result);
            queued.add(id);
            schedule();
        }
        // Callers get a dependent future, so cancelling or completing their copy leaves the shared
        // one for other callers untouched.
        return result.thenApply(Function.identity());
    }

    private void schedule() {
        // Only one timer exists at a time, and none is armed while two batches run; finish calls
        // schedule again when a slot frees.
        if (scheduled == null && active < MAX_IN_FLIGHT && !queued.isEmpty()) {
            // Example: the last batch started at t=0, so nextStartNanos is 250 ms; a get at 100 ms
            // gives max(50, 150), and the flush runs at 250 ms. With no earlier batch, the delay
            // is the 50 ms window.
            long delay = Math.max(WINDOW.toNanos(),
                    nextStartNanos - scheduler.now(TimeUnit.NANOSECONDS));
            scheduled = scheduler.schedule(this::flush, delay, TimeUnit.NANOSECONDS);
        }
    }

    private void flush() {
        List<Integer> ids; long expected;
        synchronized (this) {
            scheduled = null;
            // State may have changed between arming the timer and its firing, so the conditions
            // are checked again.
            if (queued.isEmpty() || active >= MAX_IN_FLIGHT) return;
            ids = queued.stream().limit(BATCH_SIZE).toList();
            queued.removeAll(ids);
            expected = generation;
            active++;
            nextStartNanos = scheduler.now(TimeUnit.NANOSECONDS)
                    + MIN_REQUEST_INTERVAL.toNanos();
            // Re-arms for leftover ids: with 40 queued, 32 are sent now and the other 8 wait until
            // nextStartNanos.
            schedule();
        }
        final CompletableFuture<Map<Integer, T>> request;
        try {
            request = loader.apply(ids);
        } catch (Exception ex) {
            // A synchronous throw from the loader fails every id in the batch with that exception
            // and frees the slot.
            finish(ids, expected, Map.of(), ex);
            return;
        }
        synchronized (this) {
            // A reset happened while the request was being started; drop it.
            if (expected != generation) { request.cancel(true); return; }
            requests.add(request);
        }
        // The callback may run on the loader's thread, or at once if the future has already
        // completed.
        request.whenComplete((values, error) -> {
            synchronized (this) { requests.remove(request); }
            finish(ids, expected, values, error);
        });
    }

    private void finish(List<Integer> ids, long expected, Map<Integer, T> values,
                        Throwable error) {
        Map<Integer, CompletableFuture<Optional<T>>> completed = new HashMap<>();
        synchronized (this) {
            // A stale batch must not touch state, because reset already cleared the maps, zeroed
            // active and cancelled the callers' futures.
            if (expected != generation) return;
            ids.forEach(id -> completed.put(id, pending.remove(id)));
            active--;
            schedule();
        }
        completed.forEach((id, future) -> {
            // The error is checked first because values is null when the loader's future fails.
            if (error != null) future.completeExceptionally(error);
            else future.complete(Optional.ofNullable(values.get(id)));
        });
    }

    void reset() {
        List<CompletableFuture<?>> cancelled;
        synchronized (this) {
            // Raising the generation makes every earlier flush and finish callback drop its
            // results.
            generation++;
            if (scheduled != null) { scheduled.dispose(); scheduled = null; }
            cancelled = new ArrayList<>(pending.values());
            cancelled.addAll(requests);
            pending.clear(); queued.clear(); requests.clear();
            active = 0; nextStartNanos = 0;
        }
        // Cancelling a loader future runs its whenComplete callback, which finish then ignores as
        // stale; callers' dependent futures complete exceptionally.
        cancelled.forEach(future -> future.cancel(true));
    }
}
