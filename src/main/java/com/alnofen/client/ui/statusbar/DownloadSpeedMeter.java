/*
 * Keeps, between calls, the last sample that served as a base and the last speed computed. sample
 * updates them, and reset restores the starting state when a different task starts being measured.
 */
package com.alnofen.client.ui.statusbar;

/** Turns successive work-done samples (bytes) into a download speed in bytes per second. */
final class DownloadSpeedMeter {

  /** Samples come only when bytes arrive, often in bursts: the speed is measured over half a second at least. */
  private static final long MIN_INTERVAL_NANOS = 500_000_000L;

  private double lastWorkDone = -1;
  private long lastSampleNanos;
  private double speed;

  /** Speed since the sample half a second or more ago; the first sample, or one sooner, keeps the last value. */
  double sample(double workDone, long nowNanos) {
    // A lastWorkDone of -1 means no base sample is held yet. A workDone below the base, as when a
    // new count starts, skips the calculation and only restarts the base from this sample.
    if (lastWorkDone >= 0 && workDone >= lastWorkDone) {
      // A sample sooner than half a second returns early without moving the base, so the interval
      // keeps growing until it reaches the minimum.
      if (nowNanos - lastSampleNanos < MIN_INTERVAL_NANOS) {
        return speed;
      }
      // Example: 1,000,000 more bytes after 800,000,000 ns (0.8 s) gives 1,000,000 / 0.8 =
      // 1,250,000 bytes per second.
      speed = (workDone - lastWorkDone) / ((nowNanos - lastSampleNanos) / 1_000_000_000.0);
    }
    lastWorkDone = workDone;
    lastSampleNanos = nowNanos;
    return speed;
  }

  void reset() {
    lastWorkDone = -1;
    lastSampleNanos = 0;
    speed = 0;
  }
}
