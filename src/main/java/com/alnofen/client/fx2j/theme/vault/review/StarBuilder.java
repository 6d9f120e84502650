/*
 * Builds one clickable star as a StackPane holding two layered icon regions and wires them into a
 * StarController. When neither a controller nor a factory is given, it falls back to a new
 * StarController. build then injects the nodes, routes clicks on the root to the controller's
 * onMouseClicked, stores the root and calls initialize last, once every field is set.
 */
package com.alnofen.client.fx2j.theme.vault.review;

import com.alnofen.client.vault.review.StarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class StarBuilder implements Fx2jBuilder<StarController, StackPane> {
    private StarController controller;
    private StackPane root;

    @Override
    public StarController getController() {
        return controller;
    }

    /**
     * Order of choice: the caller's controller, then the factory's result (cast, so a wrong type
     * throws ClassCastException), then a plain new instance.
     */
    private void setController(StarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (StarController) controllerFactory.apply(StarController.class);
        } else {
            controller = new StarController();
        }
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(StarController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        StackPane starRoot = new StackPane();
        this.controller.starRoot = starRoot;

        starRoot.setId("starRoot");
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so min and max both equal the preferred size,
        // and the star neither grows nor shrinks in its parent.
        starRoot.setMaxHeight(Double.NEGATIVE_INFINITY);
        starRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
        starRoot.setMinHeight(Double.NEGATIVE_INFINITY);
        starRoot.setMinWidth(Double.NEGATIVE_INFINITY);
        starRoot.getStyleClass().add("review-star");

        Region starBackground = new Region();
        this.controller.starBackground = starBackground;

        starBackground.setId("starBackground");
        // Both regions ignore the mouse, so clicks pass through them to starRoot, whose handler is
        // the only one.
        starBackground.setMouseTransparent(true);
        starBackground.getStyleClass().add("icon");
        starBackground.getStyleClass().add("star-icon");
        starBackground.getStyleClass().add("review-star-background");
        starRoot.getChildren().add(starBackground);

        // Added after the background, so the StackPane draws the fill on top of it.
        Region starFill = new Region();
        this.controller.starFill = starFill;

        starFill.setId("starFill");
        starFill.setMouseTransparent(true);
        starFill.getStyleClass().add("icon");
        starFill.getStyleClass().add("star-icon");
        starFill.getStyleClass().add("review-star-fill");
        starRoot.getChildren().add(starFill);
        starRoot.setOnMouseClicked(event -> this.controller.onMouseClicked());

        setRoot(starRoot);
        this.controller.initialize();
    }
}
