/*
 * Builds the entrance and exit animations for a content node and its overlay. Both are a
 * CenterTransition with the given duration; the exit is the same transition with its rate flipped,
 * so it plays the entrance backwards.
 */
package com.alnofen.client.ui.alert.animation;

import javafx.animation.Animation;
import javafx.scene.Node;
import javafx.util.Duration;

/** The animations of windows and alerts: the content grows from its centre while the overlay fades in. */
public final class AlertAnimation {

  private AlertAnimation() {
  }

  public static Animation createCenterEntranceAnimation(Node contentContainer, Node overlay, Duration duration) {
    return new CenterTransition(contentContainer, overlay, duration);
  }

  /** The entrance played backwards: the content shrinks to its centre while the overlay fades out. */
  public static Animation createCenterExitAnimation(Node contentContainer, Node overlay, Duration duration) {
    CenterTransition transition = new CenterTransition(contentContainer, overlay, duration);
    // With a negative rate, play() on a stopped animation starts at the end and runs towards the
    // start.
    transition.setRate(-1);
    return transition;
  }
}
