package com.alnofen.client.ui.statusbar;

/** Turns successive work-done samples (bytes) into a download speed in bytes per second. */
final class DownloadSpeedMeter {

  private double lastWorkDone = -1;
  private long lastSampleNanos;
  private double speed;

  /** Speed since the previous sample; the first sample, or one without elapsed time, keeps the last value. */
  double sample(double workDone, long nowNanos) {
    if (lastWorkDone >= 0 && nowNanos > lastSampleNanos && workDone >= lastWorkDone) {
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
