/*
 * Builds an image view used as a picture preview; the controller is a plain Object taken from the
 * caller, the factory or a new instance, and nothing is wired to it.
 */
package com.alnofen.client.fx2j.theme;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.image.ImageView;

public class ImagePreviewEtherealBuilder implements Fx2jBuilder<Object, ImageView> {
    private Object controller;
    private ImageView root;

    @Override
    public Object getController() {
        return this.controller;
    }

    private void setController(Object builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = controllerFactory.apply(Object.class);
        }
        else {
            this.controller = new Object();
        }
    }

    @Override
    public ImageView getRoot() {
        return this.root;
    }

    private void setRoot(ImageView root) {

        this.root = root;
    }

    @Override
    public void build(Object builderProvidedController, ImageView builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final ImageView imageView = new ImageView();
        imageView.setId("imageView");
        // The fit box is 300 wide and 200 high, and preserveRatio scales by the smaller of the two
        // ratios, so a 1200 by 400 picture shrinks by a quarter to 300 by 100.
        imageView.setFitHeight(200.0);
        imageView.setFitWidth(300.0);
        imageView.setPreserveRatio(true);

        setRoot(imageView);

    }
}
