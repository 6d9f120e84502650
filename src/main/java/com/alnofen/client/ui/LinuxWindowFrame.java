/*
 * Makes a stage undecorated and restores its bounds itself. Listeners record size and position
 * while the window is neither maximized nor full screen. A sync step runs on each change of either
 * state and once at setup: it toggles a "maximized" pseudo-class on the scene root, and on leaving
 * those states it writes the recorded bounds back. The one-element arrays hold state that the
 * lambdas share and change.
 */
package com.alnofen.client.ui;

import ch.micheljung.fxwindow.FxStage;
import ch.micheljung.fxwindow.WindowController;

import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class LinuxWindowFrame {

    private LinuxWindowFrame() {}

    /**
     * Must be called before the stage is shown, since JavaFX rejects initStyle on a visible stage,
     * and the stage must already have a scene with a root.
     */
    public static void configure(FxStage frame) {
        Stage stage = frame.getStage();

        stage.initStyle(StageStyle.UNDECORATED);
        stage.getScene().setFill(Color.web("#111318"));

        if (frame instanceof WindowController controller) {
            // Bound, so the button is hidden exactly while the stage is maximized, and its
            // visibility cannot be set anywhere else.
            controller.maximizeButton.visibleProperty().bind(stage.maximizedProperty().not());
        }

        // Last known bounds (x, y, width, height) while neither maximized nor full screen
        double[] normal = {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()};
        boolean[] restoring = {false};

        // Stage x, y, width and height are NaN before the stage is shown, so only finite positions
        // and positive sizes are kept; NaN fails the > 0 test. Each listener reads the properties,
        // which keeps them valid so later changes fire again.
        InvalidationListener remember = ignored -> {
            if (restoring[0] || stage.isMaximized() || stage.isFullScreen()) {
                return;
            }
            if (Double.isFinite(stage.getX())) {
                normal[0] = stage.getX();
            }
            if (Double.isFinite(stage.getY())) {
                normal[1] = stage.getY();
            }
            if (stage.getWidth() > 0) {
                normal[2] = stage.getWidth();
            }
            if (stage.getHeight() > 0) {
                normal[3] = stage.getHeight();
            }
        };
        stage.xProperty().addListener(remember);
        stage.yProperty().addListener(remember);
        stage.widthProperty().addListener(remember);
        stage.heightProperty().addListener(remember);

        PseudoClass maximized = PseudoClass.getPseudoClass("maximized");
        boolean[] expanded = {stage.isMaximized() || stage.isFullScreen()};
        Runnable sync = () -> {
            boolean next = stage.isMaximized() || stage.isFullScreen();
            stage.getScene().getRoot().pseudoClassStateChanged(maximized, next);
            // Leaving maximized/full screen: put the window back to its remembered bounds
            if (expanded[0] && !next && normal[2] > 0 && normal[3] > 0) {
                // Blocks remember while restoring. Otherwise the width listener fired by setWidth
                // would store the still-maximized x and y into normal before setX and setY read
                // them.
                restoring[0] = true;
                try {
                    stage.setWidth(normal[2]);
                    stage.setHeight(normal[3]);
                    if (Double.isFinite(normal[0])) {
                        stage.setX(normal[0]);
                    }
                    if (Double.isFinite(normal[1])) {
                        stage.setY(normal[1]);
                    }
                } finally {
                    restoring[0] = false;
                }
            }
            expanded[0] = next;
        };

        stage.maximizedProperty().addListener((InvalidationListener) ignored -> sync.run());
        stage.fullScreenProperty().addListener((InvalidationListener) ignored -> sync.run());
        sync.run();
    }
}
