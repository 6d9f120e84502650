/*
 * Slides alert content in from above or below while the overlay fades in, over a 0.4 s cycle.
 */
package com.alnofen.client.ui.alert.animation;

import com.alnofen.client.ui.transitions.CachedTransition;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public class VerticalTransition extends CachedTransition {

    public VerticalTransition(boolean topDirection, Node contentContainer, Node overlay) {
        // The start offset is layoutY plus the bottom of the layout bounds, read at construction.
        // A layoutY of 50 and a maxY of 200 give 250, or -250 when coming from the top, easing out
        // to 0.
        super(contentContainer, new Timeline(new KeyFrame(Duration.ZERO,
                        new KeyValue(contentContainer.translateYProperty(), (contentContainer.getLayoutY() + contentContainer.getLayoutBounds().getMaxY()) * (topDirection ? -1 : 1), Interpolator.LINEAR),
                        new KeyValue(overlay.opacityProperty(), 0, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(overlay.opacityProperty(), 1, Interpolator.EASE_BOTH),
                        new KeyValue(contentContainer.translateYProperty(), 0, Interpolator.EASE_OUT))));

        setCycleDuration(Duration.seconds(0.4));
        setDelay(Duration.seconds(0));
    }
}
