/*
 * Placeholder of four fixed-width bars whose whole column pulses in opacity while it is in a
 * scene, visible and managed, and is stopped otherwise.
 */
package com.alnofen.client.ui.controls;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class LoadingSkeleton extends VBox {

    private final Timeline pulse;

    public LoadingSkeleton() {
        setAlignment(Pos.CENTER);
        setSpacing(12);
        setMaxWidth(340);
        getStyleClass().add("loading-skeleton");

        getChildren().addAll(
                line(260, "skeleton-line", "skeleton-line-wide"),
                line(210, "skeleton-line"),
                line(290, "skeleton-line", "skeleton-line-wide"),
                line(170, "skeleton-line")
        );

        // Opacity goes from 0.42 to 0.82 and back over 1.5 s, easing at both ends of each half,
        // and repeats until stopped.
        pulse = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(opacityProperty(), 0.42)),
                new KeyFrame(Duration.millis(750), new KeyValue(opacityProperty(), 0.82, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.millis(1500), new KeyValue(opacityProperty(), 0.42, Interpolator.EASE_BOTH))
        );
        pulse.setCycleCount(Timeline.INDEFINITE);
        sceneProperty().addListener((obs, oldScene, newScene) -> updateAnimationState());
        visibleProperty().addListener((obs, oldVisible, newVisible) -> updateAnimationState());
        managedProperty().addListener((obs, oldManaged, newManaged) -> updateAnimationState());
        updateAnimationState();
    }

    /**
     * Setting min, pref and max width to the same value keeps the VBox from stretching or
     * shrinking a bar; the height is only a preferred 16 px.
     */
    private Region line(double width, String... styleClasses) {
        Region line = new Region();
        line.setPrefWidth(width);
        line.setMinWidth(width);
        line.setMaxWidth(width);
        line.setPrefHeight(16);
        line.getStyleClass().addAll(styleClasses);
        return line;
    }

    private void updateAnimationState() {
        boolean shouldRun = getScene() != null && isVisible() && isManaged();
        if (shouldRun) {
            // playFromStart restarts at 0.42 each time the node becomes shown, and this check
            // keeps repeated events from restarting a pulse already under way.
            if (pulse.getStatus() != Animation.Status.RUNNING) {
                pulse.playFromStart();
            }
        } else {
            pulse.stop();
        }
    }
}
