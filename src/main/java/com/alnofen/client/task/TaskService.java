/*
 * Wraps tasks so the executor's priority queue can order them, runs them on four daemon threads,
 * and lists each one on the FX thread from submission until its future completes. submitTask is
 * the only way in, and destroy stops the pool when the Spring context closes.
 */
package com.alnofen.client.task;

import com.alnofen.client.fx.JavaFxUtil;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the client's background tasks, a few at a time, the higher priority first. */
@Service
public class TaskService implements DisposableBean {

  private static final int THREADS = 4;

  private final AtomicInteger threadNumber = new AtomicInteger();
  /**
   * Core and maximum size are both four, so the pool never grows and the keep-alive never applies.
   * While fewer than four threads exist, a new task starts a thread at once, so priority only
   * orders the tasks that wait.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS,
      new PriorityBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "task-" + threadNumber.incrementAndGet());
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
      });

  /** Tasks queued or running, oldest first; changed on the FX thread (the status bar shows them). */
  private final ObservableList<Worker<?>> activeTasks = FXCollections.observableArrayList();
  private final ObservableList<Worker<?>> readOnlyActiveTasks = FXCollections.unmodifiableObservableList(activeTasks);

  /** Queues the task and returns it, so its future can be taken. */
  public <T extends CompletableTask<?>> T submitTask(T task) {
    JavaFxUtil.runLater(() -> activeTasks.add(task));
    // whenComplete fires on success and on failure, so every task leaves the list.
    task.getFuture().whenComplete((result, error) -> JavaFxUtil.runLater(() -> activeTasks.remove(task)));
    executor.execute(new PrioritizedTask(task));
    return task;
  }

  public ObservableList<Worker<?>> getActiveTasks() {
    return readOnlyActiveTasks;
  }

  @Override
  public void destroy() {
    // Interrupts running tasks and discards the queued ones.
    executor.shutdownNow();
  }

  /** Orders the queued tasks by their priority. */
  private record PrioritizedTask(CompletableTask<?> task) implements Runnable, Comparable<PrioritizedTask> {
    @Override
    public void run() {
      task.run();
    }

    @Override
    public int compareTo(PrioritizedTask other) {
      // Delegates to the task's own ordering; the queue takes its least element first.
      return task.compareTo(other.task);
    }
  }
}
