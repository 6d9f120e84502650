/*
 * Drives a Timeline from this Transition's own timing: each interpolation step moves the timeline
 * to the same fraction of its total duration. A status listener turns on speed caching for the
 * node when the transition starts running and restores the saved cache settings when it pauses or
 * stops.
 */
package com.alnofen.client.ui.transitions;

import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.scene.CacheHint;
import javafx.scene.Node;

/**
 * A transition that plays a timeline over its own cycle duration and keeps the node cached as a
 * bitmap while it runs, so the animation stays smooth.
 */
public class CachedTransition extends Transition {

  private final Node node;
  private final Timeline timeline;
  private boolean oldCache;
  private CacheHint oldCacheHint;

  public CachedTransition(Node node, Timeline timeline) {
    this.node = node;
    this.timeline = timeline;
    // The listener fires on every status change, so a pause followed by a resume saves and
    // restores the node's settings once for each run.
    statusProperty().addListener((observable, oldStatus, newStatus) -> {
      switch (newStatus) {
        case RUNNING -> starting();
        default -> stopping();
      }
    });
  }

  protected void starting() {
    if (node != null) {
      oldCache = node.isCache();
      oldCacheHint = node.getCacheHint();
      node.setCache(true);
      node.setCacheHint(CacheHint.SPEED);
    }
  }

  protected void stopping() {
    // oldCacheHint is set only in starting, so a stop that comes before any run leaves the node's
    // settings untouched.
    if (node != null && oldCacheHint != null) {
      node.setCache(oldCache);
      node.setCacheHint(oldCacheHint);
    }
  }

  @Override
  protected void interpolate(double fraction) {
    // Example: with a total duration of 400 ms and a fraction of 0.25, the timeline plays from 100
    // ms and is paused at once, so only this transition's clock moves it.
    timeline.playFrom(timeline.getTotalDuration().multiply(fraction));
    timeline.pause();
  }
}
