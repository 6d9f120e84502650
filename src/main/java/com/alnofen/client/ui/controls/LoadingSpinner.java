/*
 * Spinner drawn as an open 270-degree arc, leaving a 90-degree gap, that turns in 30-degree steps
 * while the pane is in a scene, visible and managed.
 */
package com.alnofen.client.ui.controls;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.scene.CacheHint;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.util.Duration;

public class LoadingSpinner extends StackPane {

    private final Arc arc;
    private final Timeline rotateSteps;

    public LoadingSpinner() {
        getStyleClass().add("loading-spinner");
        setMinSize(16, 16);
        setPrefSize(48, 48);

        arc = new Arc();
        arc.setType(ArcType.OPEN);
        arc.setStartAngle(45);
        arc.setLength(270);
        arc.getStyleClass().add("loading-spinner-arc");

        // Centre and radii follow the pane's size, with 2 px kept free on each side: at the
        // preferred 48 x 48 the radius is 22, and at the 16 x 16 minimum it is 6.
        arc.centerXProperty().bind(widthProperty().divide(2));
        arc.centerYProperty().bind(heightProperty().divide(2));
        arc.radiusXProperty().bind(widthProperty().divide(2).subtract(2));
        arc.radiusYProperty().bind(heightProperty().divide(2).subtract(2));
        arc.setCache(true);
        // The ROTATE hint lets the cached image be rotated instead of redrawn on each step.
        arc.setCacheHint(CacheHint.ROTATE);

        getChildren().add(arc);

        // Every 100 ms the arc turns 30 degrees, so a full turn takes twelve steps or 1.2 s; the
        // modulo keeps the angle between 0 and 330.
        rotateSteps = new Timeline(
                new KeyFrame(Duration.millis(100), e -> arc.setRotate((arc.getRotate() + 30) % 360))
        );
        rotateSteps.setCycleCount(Timeline.INDEFINITE);

        ChangeListener<Object> startStopListener = (obs, oldVal, newVal) -> updateRunningState();
        sceneProperty().addListener(startStopListener);
        visibleProperty().addListener(startStopListener);
        managedProperty().addListener(startStopListener);
        updateRunningState();
    }

    private void updateRunningState() {
        boolean shouldRun = getScene() != null && isVisible() && isManaged();
        if (shouldRun) {
            if (rotateSteps.getStatus() != Animation.Status.RUNNING) {
                rotateSteps.playFromStart();
            }
        } else if (rotateSteps.getStatus() == Animation.Status.RUNNING) {
            rotateSteps.stop();
        }
    }
}
