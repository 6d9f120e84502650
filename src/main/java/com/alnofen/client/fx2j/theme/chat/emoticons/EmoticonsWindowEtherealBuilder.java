/*
 * Creates in code the root of the emoticons window: a bare VBox with zero spacing, the
 * emoticons-window style class and padding that is heavier at the bottom. It is handed to an
 * EmoticonsWindowController field, stored, and initialize is called last.
 */
package com.alnofen.client.fx2j.theme.chat.emoticons;

import com.alnofen.client.chat.emoticons.EmoticonsWindowController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class EmoticonsWindowEtherealBuilder implements Fx2jBuilder<EmoticonsWindowController, VBox> {
    private EmoticonsWindowController controller;

    @Override
    public EmoticonsWindowController getController() {
        return controller;
    }

    /**
     * Without a passed controller or a factory, no instance is made, so the field keeps its
     * earlier value, null initially, and build fails when it first writes to it.
     */
    private void setController(EmoticonsWindowController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (EmoticonsWindowController) controllerFactory.apply(EmoticonsWindowController.class);
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(EmoticonsWindowController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox();
        this.controller.root = root;
        root.setId("root");
        // Max size is tied to the preferred size while min is left alone, so the box may shrink
        // but never grows past its preferred size.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setSpacing(0.0);
        root.getStyleClass().add("emoticons-window");

        // Padding is 3 on the top, right and left and 10 below, so the empty box prefers 6 by 13
        // pixels.
        Insets padding = new Insets(3, 3, 10, 3);
        root.setPadding(padding);

        this.setRoot(root);

        this.controller.initialize();
    }
}
