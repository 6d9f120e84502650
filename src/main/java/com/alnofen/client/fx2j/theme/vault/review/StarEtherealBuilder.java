/*
 * Builds one review star: a StackPane holding two mouse-transparent Region layers, a background
 * and a fill above it, whose look comes only from their style classes. build first settles the
 * controller, then creates each node and stores it in the controller's field before styling it. It
 * then routes the pane's click to the controller and calls initialize last, so initialize sees
 * every field set. getController and getRoot return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.review;

import com.alnofen.client.vault.review.StarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class StarEtherealBuilder implements Fx2jBuilder<StarController,StackPane> {
    private StarController controller;
    private StackPane root;

    @Override
    public StarController getController() {
        return this.controller;
    }

    /**
     * Uses the caller's controller when given, else asks the factory for a StarController, else
     * constructs one, so build always has a controller to fill; a factory returning another type
     * makes the cast throw ClassCastException.
     */
    private void setController(
            StarController builderProvidedController,
            Function<Class<?>, Object> controllerFactory
    ) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (StarController) controllerFactory.apply(StarController.class);
        } else {
            this.controller = new StarController();
        }
    }

    @Override
    public StackPane getRoot() {
        return this.root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(
            StarController builderProvidedController,
            StackPane builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory
    ) {
        this.setController(builderProvidedController, controllerFactory);
        final StackPane starRoot = new StackPane();
        this.controller.starRoot = starRoot;
        starRoot.setId("starRoot");
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so these four calls make min and max
        // equal the preferred size and a parent can neither stretch nor shrink the star.
        starRoot.setMaxHeight(java.lang.Double.NEGATIVE_INFINITY);
        starRoot.setMaxWidth(java.lang.Double.NEGATIVE_INFINITY);
        starRoot.setMinHeight(java.lang.Double.NEGATIVE_INFINITY);
        starRoot.setMinWidth(java.lang.Double.NEGATIVE_INFINITY);
        starRoot.getStyleClass().add("review-star");
        final Region starBackground = new Region();
        this.controller.starBackground = starBackground;
        starBackground.setId("starBackground");
        // Mouse-transparent so clicks fall through both layers to starRoot and reach the handler
        // set below.
        starBackground.setMouseTransparent(true);
        starBackground.getStyleClass().add("icon");
        starBackground.getStyleClass().add("star-icon");
        starBackground.getStyleClass().add("review-star-background");
        starRoot.getChildren().add(starBackground);
        final Region starFill = new Region();
        this.controller.starFill = starFill;
        starFill.setId("starFill");
        starFill.setMouseTransparent(true);
        starFill.getStyleClass().add("icon");
        starFill.getStyleClass().add("star-icon");
        starFill.getStyleClass().add("review-star-fill");
        // Added after the background, so the fill is painted above it in the stack.
        starRoot.getChildren().add(starFill);
        starRoot.setOnMouseClicked((MouseEvent event) -> {
            this.controller.onMouseClicked();
        });
        this.setRoot(starRoot);
        // Runs only after every node is attached and assigned, so the controller can use all of
        // them here.
        this.controller.initialize();
    }
}
