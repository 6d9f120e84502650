/*
 * Keeps one single-threaded executor per session id, created on the first task for that session,
 * so each session's tasks run in the order they were submitted. Removing a session or closing the
 * dispatcher stops its executors, and once closed, new tasks are ignored.
 */
package com.alnofen.client.voice;

import lombok.extern.slf4j.Slf4j;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the decoding and playback work of each speaker in order on a worker of its own, so one
 * slow speaker does not hold up another.
 */
@Slf4j
public class VoiceAudioDispatcher implements AutoCloseable {

  private final Map<Integer, ExecutorService> workers = new ConcurrentHashMap<>();
  private volatile boolean closed;

  public void execute(int sessionId, Runnable task) {
    if (closed) {
      return;
    }
    // computeIfAbsent creates at most one executor per session. Its daemon thread, named like
    // voice-playback-7, does not keep the JVM alive.
    workers.computeIfAbsent(sessionId, id -> Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "voice-playback-" + id);
      thread.setDaemon(true);
      return thread;
    })).execute(() -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        log.warn("Voice frame of session {} failed", sessionId, e);
      }
    });
  }

  public void removeSession(int sessionId) {
    ExecutorService worker = workers.remove(sessionId);
    if (worker != null) {
      // shutdownNow interrupts the running task and drops the queued ones.
      worker.shutdownNow();
    }
  }

  public void clear() {
    workers.keySet().forEach(this::removeSession);
  }

  @Override
  public void close() {
    closed = true;
    clear();
  }
}
