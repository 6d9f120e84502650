/*
 * Builds a single Button as the root, stores it in the controller's watchButton field, and calls
 * controller.initialize after the field and root are set.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.vault.replay.WatchButtonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;

public class WatchButtonEtherealBuilder implements Fx2jBuilder<WatchButtonController, Button> {

    private WatchButtonController controller;
    private Button root;

    @Override
    public WatchButtonController getController() {
        return controller;
    }

    /**
     * The supplied controller takes precedence over the factory; if both are null the controller
     * stays null and build throws a NullPointerException.
     */
    private void setController(WatchButtonController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (WatchButtonController) controllerFactory.apply(WatchButtonController.class);
        } 
    }

    @Override
    public Button getRoot() {
        return root;
    }

    private void setRoot(Button root) {
        this.root = root;
    }

    @Override
    public void build(WatchButtonController builderProvidedController, Button builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        Button watchButton = new Button();
        controller.watchButton = watchButton;
        watchButton.setId("watchButton");
        watchButton.setMaxHeight(Double.MAX_VALUE);
        watchButton.setMaxWidth(Double.MAX_VALUE);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, keeping the button at least its
        // preferred height, and the MAX_VALUE maxima let a parent stretch it both ways; its width
        // never drops below 80.
        watchButton.setMinHeight(Double.NEGATIVE_INFINITY);
        watchButton.setMinWidth(80.0);
        watchButton.getStyleClass().add("watch-button");

        setRoot(watchButton);
        controller.initialize();
    }
}
