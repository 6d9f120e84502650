/*
 * A JavaFX task that also exposes its outcome through a CompletableFuture and orders itself by
 * priority. When the task ends, done copies its result, failure or cancellation into the future,
 * so callers may wait on either the task or the future. compareTo puts higher priorities first,
 * for use in a sorted queue.
 */
package com.alnofen.client.task;

import javafx.concurrent.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * A background task whose result is also handed out as a {@link CompletableFuture}. Tasks of a
 * higher priority run first.
 */
public abstract class CompletableTask<V> extends Task<V> implements Comparable<CompletableTask<?>> {

  public enum Priority { LOW, MEDIUM, HIGH }

  private final Priority priority;
  private final CompletableFuture<V> future = new CompletableFuture<>();

  protected CompletableTask(Priority priority) {
    this.priority = priority;
  }

  /** Completes the future on the worker thread as soon as the task has ended. */
  @Override
  protected void done() {
    super.done();
    try {
      // get does not wait here because the task has already ended; a failure arrives as an
      // ExecutionException, and its cause completes the future so callers see the original
      // exception.
      future.complete(get());
    } catch (CancellationException e) {
      future.cancel(true);
    } catch (ExecutionException e) {
      future.completeExceptionally(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      future.completeExceptionally(e);
    }
  }

  public Priority getPriority() {
    return priority;
  }

  public CompletableFuture<V> getFuture() {
    return future;
  }

  @Override
  public int compareTo(CompletableTask<?> other) {
    // The comparison is reversed so higher priorities sort first: HIGH against LOW gives
    // LOW.compareTo(HIGH), which is negative.
    return other.priority.compareTo(priority);
  }
}
