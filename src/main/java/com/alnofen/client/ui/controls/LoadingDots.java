/*
 * Label that appends a cycling one-to-three-dot suffix to its text while it is in a scene, visible
 * and managed. Text set from outside is stored as the base, and each tick writes base plus dots. A
 * flag marks the control's own writes so the text listener does not mistake them for new base
 * text.
 */
package com.alnofen.client.ui.controls;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class LoadingDots extends Label {

    private static final Duration FRAME = Duration.millis(350);

    private final Timeline timeline;
    private int frame;
    private String baseText;
    private boolean internalTextUpdate;

    public LoadingDots() {
        getStyleClass().add("loading-dots");
        setText("");
        setMinWidth(24);

        timeline = new Timeline(new KeyFrame(FRAME, e -> tick()));
        timeline.setCycleCount(Timeline.INDEFINITE);

        // While animating, new text stays as set until the next tick adds dots; otherwise a null
        // value is written back as an empty string.
        textProperty().addListener((obs, oldVal, newVal) -> {
            if (internalTextUpdate) {
                return;
            }
            baseText = newVal == null ? "" : newVal;
            if (timeline.getStatus() != Animation.Status.RUNNING) {
                internalTextUpdate = true;
                try {
                    super.setText(baseText);
                } finally {
                    internalTextUpdate = false;
                }
            }
        });

        ChangeListener<Object> startStopListener = (obs, oldVal, newVal) -> updateRunningState();
        sceneProperty().addListener(startStopListener);
        visibleProperty().addListener(startStopListener);
        managedProperty().addListener(startStopListener);
        updateRunningState();
    }

    private void tick() {
        if (baseText == null) {
            baseText = getText() == null ? "" : getText();
        }

        // Frames run 1, 2, 3, 0 at 350 ms each, so one cycle takes 1.4 s. Every suffix is three
        // characters, padded with spaces, so the text length stays the same.
        frame = (frame + 1) % 4;
        String dots = switch (frame) {
            case 1 -> ".  ";
            case 2 -> ".. ";
            case 3 -> "...";
            default -> "   ";
        };

        internalTextUpdate = true;
        try {
            super.setText(baseText + dots);
        } finally {
            internalTextUpdate = false;
        }
    }

    private void updateRunningState() {
        boolean shouldRun = getScene() != null && isVisible() && isManaged();
        if (shouldRun) {
            if (timeline.getStatus() != Animation.Status.RUNNING) {
                // baseText is still null if no text was set after construction, so the current
                // text is used instead. frame is reset so the first tick, 350 ms in, shows one
                // dot.
                baseText = baseText != null ? baseText : (getText() == null ? "" : getText());
                frame = 0;
                timeline.playFromStart();
            }
        } else if (timeline.getStatus() == Animation.Status.RUNNING) {
            timeline.stop();
        }
    }
}
