/*
 * Validates raw bridge messages and handles them in order on one daemon worker with a 128-slot
 * queue, writing protocol replies through output. "GAFWEB/1 HELLO" must arrive before anything
 * else. When protocol.isAuthenticated() becomes true the session is admitted: the 120-second
 * deadline is cancelled, authenticated runs, and only from then on does send queue host commands.
 * A bad message, a full queue, a runtime exception, "GAFWEB/1 CLOSE" or the deadline all call
 * fail. fail closes the session once, invalidates and closes the protocol, stops the worker and
 * runs failed. close does the same without logging or running failed.
 */
package com.alnofen.client.chat.nativechat;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Runs all chat bridge protocol work on a single worker thread. */
final class LinuxChatSession implements AutoCloseable {
  /**
   * The timer thread is shared by every session. It fires deadlines and runs protocol.close.
   */
  private static final ScheduledExecutorService TIMERS =
      Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "linux-chat-deadline");
        thread.setDaemon(true);
        return thread;
      });
  private final NativeChatAuthProtocol protocol;
  private final Consumer<String> output;
  private final Runnable authenticated;
  private final Runnable failed;
  /**
   * A single thread keeps messages in arrival order. Once 128 tasks are waiting, execute rejects
   * the next one, and submit then fails the session.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), r -> {
        Thread thread = new Thread(r, "linux-chat-bridge");
        thread.setDaemon(true);
        return thread;
      });
  private final AtomicBoolean closed = new AtomicBoolean();
  private final ScheduledFuture<?> timeout;
  /**
   * hello is touched only on the worker thread. admitted is volatile because send and isAdmitted
   * read it from other threads.
   */
  private boolean hello;
  private volatile boolean admitted;

  LinuxChatSession(NativeChatAuthProtocol protocol, Consumer<String> output,
      Runnable authenticated, Runnable failed) {
    this.protocol = protocol;
    this.output = output;
    this.authenticated = authenticated;
    this.failed = failed;
    timeout = TIMERS.schedule(this::fail, 120, TimeUnit.SECONDS);
  }

  boolean receive(String wire) {
    // The size limit is 32 KiB measured in UTF-8 bytes. A null message, or one containing '\n' or
    // '\r', fails the session immediately.
    if (wire == null || wire.getBytes(StandardCharsets.UTF_8).length > 32 * 1024 ||
        wire.indexOf('\n') >= 0 || wire.indexOf('\r') >= 0) {
      fail();
      return false;
    }
    return submit(() -> {
      protocol.requireCurrentSession();
      // A repeated HELLO is not treated as a handshake and goes to protocol.receive like any other
      // message.
      if (wire.equals("GAFWEB/1 HELLO") && !hello) {
        hello = true;
        output.accept(protocol.bootstrap());
        return;
      }
      // Any other message before HELLO throws, and submit turns that exception into fail.
      if (!hello) throw new NativeChatHandoffClient.HandoffDenied();
      if (wire.equals("GAFWEB/1 MEDIA_IDLE") || wire.equals("GAFWEB/1 MEDIA_BUSY")) return;
      if (wire.equals("GAFWEB/1 CLOSE")) {
        fail();
        return;
      }
      // Blocks the worker for up to 20 seconds waiting for the protocol's reply.
      String reply = protocol.receive(wire).block(Duration.ofSeconds(20));
      if (reply != null) deliverFrames(reply);
      // The closed check keeps authenticated from running after the session has already failed.
      if (!admitted && protocol.isAuthenticated() && !closed.get()) {
        admitted = true;
        timeout.cancel(false);
        authenticated.run();
      }
    });
  }

  boolean send(NativeChatHostCommand command) {
    // Before admission this returns false without queuing anything.
    return admitted && submit(() -> {
      protocol.requireCurrentSession();
      String frame;
      try {
        frame = protocol.command(command);
      } catch (IllegalArgumentException ignored) { return; }
      if (!closed.get()) output.accept(frame);
    });
  }

  private boolean submit(Runnable task) {
    if (closed.get()) return false;
    try {
      worker.execute(() -> {
        if (closed.get()) return;
        try {
          task.run();
        } catch (RuntimeException error) {
          System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
              "Linux chat bridge failure: " + error.getClass().getSimpleName());
          fail();
        }
      });
      return true;
    } catch (RejectedExecutionException ignored) {
      fail();
      return false;
    }
  }

  boolean isAdmitted() { return admitted && !closed.get(); }

  void deliverFrames(String frames) {
    // A reply can hold several frames separated by '\n'. Each is written separately, and writing
    // stops as soon as the session closes.
    for (String frame : frames.split("\n")) {
      if (closed.get()) break;
      protocol.requireCurrentSession();
      output.accept(frame);
    }
  }

  private void fail() {
    if (closed.compareAndSet(false, true)) {
      System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
          "Linux chat bridge ended at " + protocol.diagnosticStage());
      protocol.invalidateSession();
      worker.shutdownNow();
      if (timeout != null) timeout.cancel(false);
      // protocol.close is handed to the shared timer thread rather than run by the caller.
      TIMERS.execute(protocol::close);
      failed.run();
    }
  }

  @Override public void close() {
    if (closed.compareAndSet(false, true)) {
      protocol.invalidateSession();
      timeout.cancel(false);
      worker.shutdownNow();
      TIMERS.execute(protocol::close);
    }
  }
}
