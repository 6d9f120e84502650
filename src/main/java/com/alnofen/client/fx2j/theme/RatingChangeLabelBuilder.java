/*
 * Builds a single JavaFX label that serves as the root and hands it to a
 * RatingChangeLabelController. build resolves the controller and creates the label. It stores the
 * label both in the controller's ratingChangeLabelRoot field and as this builder's root, then
 * calls initialize.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.game.RatingChangeLabelController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;

public class RatingChangeLabelBuilder implements Fx2jBuilder<RatingChangeLabelController, Label> {

    private RatingChangeLabelController controller;

    @Override
    public RatingChangeLabelController getController() {
        return controller;
    }

    /**
     * A controller passed in wins over the factory. The factory's result is cast, so it must
     * return a RatingChangeLabelController.
     */
    private void setController(RatingChangeLabelController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RatingChangeLabelController) controllerFactory.apply(RatingChangeLabelController.class);
        }
    }

    private Label root;

    @Override
    public Label getRoot() {
        return root;
    }

    private void setRoot(Label root) {
        this.root = root;
    }

    @Override
    public void build(RatingChangeLabelController builderProvidedController, Label builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        {
            javafx.scene.control.Label label = new javafx.scene.control.Label();
            controller.ratingChangeLabelRoot = label;
            label.setId("ratingChangeLabelRoot");
            // USE_PREF_SIZE as the minimum keeps the label from being narrowed below its preferred
            // width.
            label.setMinWidth(Double.NEGATIVE_INFINITY);
            label.getStyleClass().add("rating-change-label");
            setRoot(label);
        }

        // Runs after the label is injected, so initialize can work with it.
        controller.initialize();
    }
}
