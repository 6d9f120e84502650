/*
 * Ties one child process to its authentication pipe, a deadline and a command queue. start
 * schedules the deadline on a shared scheduler and runs the pipe on a daemon thread. The success
 * callback marks the run authenticated, cancels the deadline and forwards to onAuthenticated.
 * After that, send queues commands on a single worker that writes through the pipe. Failure,
 * deadline expiry and close all go through stop, which acts once; only a failure that performed
 * the stop runs onFailure.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.chat.nativechat.NativeChatHandoffClient.HandoffDenied;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Couples one native child process to its authentication pipe, its authentication deadline
 * and its command queue.
 */
public final class NativeChatAuthRun implements AutoCloseable {
    /**
     * One daemon scheduler shared by all runs, so pending deadlines never keep the JVM alive.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "gaf-chat-auth-deadline"); thread.setDaemon(true); return thread;
    });
    private final NativeChatAuthProtocol protocol; private final Process ownedChild; private final Runnable onAuthenticated;
    private final Runnable onFailure; private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean(); private volatile boolean authenticated;
    /**
     * Holds the child's exit code if it had already exited when stop ran; otherwise null.
     */
    private volatile Integer exitedBeforeCleanup;
    /**
     * pipe is assigned on the daemon thread and read by the command worker and by stop.
     */
    private volatile NativeChatAuthPipe pipe; private volatile ScheduledFuture<?> deadline;
    /**
     * A single writer with room for 64 waiting commands; when the queue is full, or after
     * shutdownNow, execute throws and send returns false.
     */
    private final ThreadPoolExecutor commands = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> { Thread t = new Thread(task, "gaf-chat-command-pipe"); t.setDaemon(true); return t; });

    public NativeChatAuthRun(NativeChatAuthProtocol protocol, Process ownedChild, Runnable onAuthenticated,
                             Runnable onFailure) {
        this.protocol = protocol; this.ownedChild = ownedChild;
        this.onAuthenticated = onAuthenticated; this.onFailure = onFailure;
    }

    public void start() {
        start(Duration.ofSeconds(120));
    }

    void start(Duration timeout) {
        // start succeeds only once, only before close, and only with a positive timeout;
        // Duration.ZERO is rejected.
        if (!started.compareAndSet(false, true) || closed.get() || timeout.isNegative() || timeout.isZero()) throw new HandoffDenied();
        protocol.requireCurrentSession();
        deadline = DEADLINES.schedule(() -> { if (!authenticated) fail(); }, timeout.toMillis(), TimeUnit.MILLISECONDS);
        daemon(() -> {
            try {
                // close() may run before the daemon reaches this point.
                if (closed.get()) return;
                pipe = new NativeChatAuthPipe(protocol, ownedChild.getInputStream(),
                        ownedChild.getOutputStream(), () -> { protocol.requireCurrentSession(); if (closed.get()) throw new HandoffDenied(); authenticated = true;
                    ScheduledFuture<?> timer = deadline; if (timer != null) timer.cancel(false); onAuthenticated.run(); });
                // close may have run after the check above while pipe was still null, in which
                // case stop closed only the protocol, so the streams are closed here.
                if (closed.get()) { pipe.close(); return; }
                pipe.run(); fail(); // terminal protocol/child failure; success already cancelled the deadline.
            } catch (Exception ignored) { fail(); }
        });
    }

    public void requireCurrent() {
        if (closed.get()) throw new HandoffDenied();
        protocol.requireCurrentSession();
    }

    /**
     * Throws rather than returning false when the run is closed or the session is stale.
     */
    public boolean isAuthenticated() { requireCurrent(); return authenticated; }
    public Integer exitedBeforeCleanup() { return exitedBeforeCleanup; }

    /** Queues the command without blocking; stale or closed sessions never address the child. */
    public boolean send(NativeChatHostCommand command) {
        try {
            if (!isAuthenticated()) return false;
            // The session is checked again because a queued command can outlive close. Invalid
            // metadata is logged and leaves the run alive, while any other failure ends it.
            commands.execute(() -> { try { requireCurrent(); pipe.send(command); }
                catch (IllegalArgumentException ignored) { System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING, "Native chat local command rejected (invalid metadata)"); }
                catch (Exception ignored) { if (!closed.get()) { protocol.transportFailure("HOST_COMMAND_IO"); fail(); } } });
            return true;
        } catch (HandoffDenied | RejectedExecutionException ignored) { return false; }
    }

    private void fail() {
        // A second failure, or a failure after close, is not reported.
        if (stop()) onFailure.run();
    }

    @Override
    public void close() {
        stop(); // Explicit teardown invalidates the session without reporting a failure.
    }

    private boolean stop() {
        // The exit code is read before destroyForcibly so that it reflects the child's own exit.
        // shutdownNow drops queued commands.
        if (!closed.compareAndSet(false, true)) return false; try { exitedBeforeCleanup = ownedChild.exitValue(); } catch (IllegalThreadStateException ignored) {} protocol.invalidateSession(); commands.shutdownNow(); ScheduledFuture<?> timer = deadline; if (timer != null) timer.cancel(false);
        if (ownedChild.isAlive()) ownedChild.destroyForcibly();
        // Closing the pipe also closes the protocol. This runs on a new daemon thread so that stop
        // does not wait for the streams.
        daemon(() -> { NativeChatAuthPipe streams = pipe; if (streams != null) streams.close(); else protocol.close(); });
        return true;
    }

    private static void daemon(Runnable task) { Thread thread = new Thread(task, "gaf-chat-auth-pipe"); thread.setDaemon(true); thread.start(); }

    @Override public String toString() { return "NativeChatAuthRun(REDACTED)"; }
}
