/*
 * Builds a single icon-only Button in plain Java and injects it into a ReplayButtonController,
 * whose onClicked handles presses. build chooses the controller, gives the button a CSS-styled
 * Region as its graphic, stores it as root, then calls initialize. getController and getRoot
 * return null before build.
 */
package com.alnofen.client.fx2j.theme.play.coop;

import com.alnofen.client.coop.ReplayButtonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.layout.Region;

public class ReplayButtonBuilder implements Fx2jBuilder<ReplayButtonController, Button> {
    private ReplayButtonController controller;
    private Button                 root;

    @Override
    public ReplayButtonController getController() {
        return controller;
    }

    /**
     * Falls back from the passed controller to the factory and then to a new
     * ReplayButtonController, so a controller is always set unless the factory itself returns
     * null.
     */
    private void setController(ReplayButtonController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReplayButtonController) controllerFactory.apply(ReplayButtonController.class);
        } else {
            controller = new ReplayButtonController();
        }
    }

    @Override
    public Button getRoot() {
        return root;
    }

    private void setRoot(Button root) {
        this.root = root;
    }

    /**
     * Neither builderProvidedRoot nor resources is read; a new Button is built on every call.
     */
    @Override
    public void build(ReplayButtonController builderProvidedController, Button builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        var replayButtonRoot = new Button();
        controller.replayButtonRoot = replayButtonRoot;
        replayButtonRoot.setId("replayButtonRoot");
        // Turns off underscore mnemonics for any text the button gets later; none is set here.
        replayButtonRoot.setMnemonicParsing(false);
        // An empty Region whose look comes only from the icon and play-icon CSS classes.
        var iconRegion = new Region();
        iconRegion.getStyleClass().add("icon");
        iconRegion.getStyleClass().add("play-icon");
        replayButtonRoot.setGraphic(iconRegion);
        // The lambda reads the controller field when pressed.
        replayButtonRoot.setOnAction(event -> controller.onClicked());
        setRoot(replayButtonRoot);
        // Runs after the button is injected, wired and stored.
        controller.initialize();
    }
}
