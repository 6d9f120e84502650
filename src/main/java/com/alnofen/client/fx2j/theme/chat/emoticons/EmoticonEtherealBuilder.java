/*
 * Creates, without loading markup, a tile made of a StackPane with 8 pixels of padding around a
 * 32-pixel ImageView, and injects both nodes into an EmoticonController. The controller is chosen
 * before any node exists, because each node is written into it as soon as it is made, and
 * initialize runs only once the tree is complete.
 */
package com.alnofen.client.fx2j.theme.chat.emoticons;

import com.alnofen.client.chat.emoticons.EmoticonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

public class EmoticonEtherealBuilder implements Fx2jBuilder<EmoticonController, StackPane> {
    private EmoticonController controller;

    @Override
    public EmoticonController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller, else the factory's, else a no-argument EmoticonController; a
     * factory that returns null leaves the field null, and the next write in build throws.
     */
    private void setController(EmoticonController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (EmoticonController) controllerFactory.apply(EmoticonController.class);
        } else {
            this.controller = new EmoticonController();
        }
    }

    private StackPane root;

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(EmoticonController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        javafx.scene.layout.StackPane root = new javafx.scene.layout.StackPane();
        this.controller.root = root;
        root.setId("root");
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the tile neither stretches nor
        // shrinks inside its parent.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.getStyleClass().addAll("emoticon-tile", "card", "pointable", "hoverable");

        javafx.scene.image.ImageView emoticonImageView = new javafx.scene.image.ImageView();
        this.controller.emoticonImageView = emoticonImageView;
        emoticonImageView.setId("emoticonImageView");
        emoticonImageView.setFitHeight(32);
        emoticonImageView.setFitWidth(32);
        emoticonImageView.setPickOnBounds(true);
        // Because the ratio is kept, a 64 by 32 image is drawn at 32 by 16 within the 32-pixel
        // box.
        emoticonImageView.setPreserveRatio(true);
        root.getChildren().add(emoticonImageView);

        Insets padding = new Insets(8, 8, 8, 8);
        root.setPadding(padding);

        this.setRoot(root);

        this.controller.initialize();
    }
}
