/*
 * Creates one Button with no text, whose graphic is a Region styled only by CSS classes, and hands
 * it to a ReplayButtonController. build picks the controller, injects and wires the button, stores
 * it as root and calls initialize last. The getters return whatever build stored, which is null
 * beforehand.
 */
package com.alnofen.client.fx2j.theme.play.coop;

import com.alnofen.client.coop.ReplayButtonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.layout.Region;

public class ReplayButtonEtherealBuilder implements Fx2jBuilder<ReplayButtonController, Button> {
    private ReplayButtonController controller;
    private Button                 root;

    @Override
    public ReplayButtonController getController() {
        return controller;
    }

    /**
     * Tries the passed controller, then the factory, then a new ReplayButtonController. The field
     * is therefore set after this call unless the factory returns null.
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
     * Ignores builderProvidedRoot and never reads resources; every call makes a new Button.
     */
    @Override
    public void build(ReplayButtonController builderProvidedController, Button builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        var replayButtonRoot = new Button();
        controller.replayButtonRoot = replayButtonRoot;
        replayButtonRoot.setId("replayButtonRoot");
        // Underscores in any text set later are shown as-is instead of marking a mnemonic.
        replayButtonRoot.setMnemonicParsing(false);
        // Carries no content of its own; its look comes from the icon and play-icon style classes.
        var iconRegion = new Region();
        iconRegion.getStyleClass().add("icon");
        iconRegion.getStyleClass().add("play-icon");
        replayButtonRoot.setGraphic(iconRegion);
        // Presses go to onClicked, with the controller field read at press time.
        replayButtonRoot.setOnAction(event -> controller.onClicked());
        setRoot(replayButtonRoot);
        // Called once the button is injected, wired and stored as root.
        controller.initialize();
    }
}
