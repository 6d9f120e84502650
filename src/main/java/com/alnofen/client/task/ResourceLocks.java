/*
 * Two fair single-permit semaphores keep downloads and disk-heavy work each to one at a time;
 * every acquire must be paired with exactly one free, in a finally block, so a failing job still
 * releases it.
 */
package com.alnofen.client.task;

import java.util.concurrent.Semaphore;

/**
 * Keeps heavy tasks from competing: one download and one disk-intensive job (unpacking, applying
 * patches) at a time.
 */
public final class ResourceLocks {

  /**
   * Fairness hands the permit to waiting threads in arrival order.
   */
  private static final Semaphore DOWNLOAD_LOCK = new Semaphore(1, true);
  private static final Semaphore DISK_LOCK = new Semaphore(1, true);

  private ResourceLocks() {
  }

  public static void acquireDownloadLock() {
    DOWNLOAD_LOCK.acquireUninterruptibly();
  }

  public static void freeDownloadLock() {
    DOWNLOAD_LOCK.release();
  }

  public static void acquireDiskLock() {
    DISK_LOCK.acquireUninterruptibly();
  }

  public static void freeDiskLock() {
    DISK_LOCK.release();
  }
}
