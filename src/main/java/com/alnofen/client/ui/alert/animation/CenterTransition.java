/*
 * Pop-in animation for an alert: the content scales from 0 to 1 around its centre while the
 * overlay fades from transparent to opaque.
 */
package com.alnofen.client.ui.alert.animation;

import com.alnofen.client.ui.transitions.CachedTransition;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public class CenterTransition extends CachedTransition {

    public CenterTransition(Node contentContainer, Node overlay) {
        this(contentContainer, overlay, Duration.seconds(0.4));
    }

    /**
     * The key frames sit on a 1000 ms scale, but the cycle duration is set separately from the
     * duration argument, 0.4 s by default. Scale eases out, so growth slows near full size, while
     * the overlay eases at both ends.
     */
    public CenterTransition(Node contentContainer, Node overlay, Duration duration) {
        super(contentContainer, new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(contentContainer.scaleXProperty(), 0, Interpolator.LINEAR),
                        new KeyValue(contentContainer.scaleYProperty(), 0, Interpolator.LINEAR),
                        new KeyValue(overlay.opacityProperty(), 0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(contentContainer.scaleXProperty(), 1, Interpolator.EASE_OUT),
                        new KeyValue(contentContainer.scaleYProperty(), 1, Interpolator.EASE_OUT),
                        new KeyValue(overlay.opacityProperty(), 1, Interpolator.EASE_BOTH))));

        setCycleDuration(duration);
        setDelay(Duration.seconds(0));
    }
}
