/*
 * Creates a lone Label as the root node, hands it to the controller's offlineServiceRoot field,
 * records it as the root and then calls controller.initialize().
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.OfflineServiceController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;

public class OfflineServiceEtherealBuilder implements Fx2jBuilder<OfflineServiceController, Label> {

    private OfflineServiceController controller;

    private Label root;

    public OfflineServiceEtherealBuilder() {
    }

    public OfflineServiceController getController() {
        return controller;
    }

    /**
     * Uses the passed controller when it is present and falls back to casting the factory's result
     * for OfflineServiceController.class. If both are null on a fresh builder, the controller
     * stays null and the next line throws NullPointerException.
     */
    private void setController(OfflineServiceController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (OfflineServiceController) controllerFactory.apply(OfflineServiceController.class);
        }
    }

    public Label getRoot() {
        return root;
    }

    private void setRoot(Label root) {
        this.root = root;
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public void build(OfflineServiceController builderProvidedController, Label builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        Label offlineServiceRoot = new Label();
        controller.offlineServiceRoot = offlineServiceRoot;
        offlineServiceRoot.setId("offlineServiceRoot");
        // Fixed text set here rather than read from resources.
        offlineServiceRoot.setText("Label");
        setRoot(offlineServiceRoot);
        // Runs after both the controller field and the root are assigned.
        controller.initialize();
    }

}
