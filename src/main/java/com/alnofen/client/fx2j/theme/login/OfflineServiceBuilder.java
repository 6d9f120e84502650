/*
 * Builds a single Label as the whole view, stores it in the controller's offlineServiceRoot field
 * and in the root field, and then calls controller.initialize().
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.OfflineServiceController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;

public class OfflineServiceBuilder implements Fx2jBuilder<OfflineServiceController, Label> {

    private OfflineServiceController controller;

    private Label root;

    public OfflineServiceBuilder() {
    }

    public OfflineServiceController getController() {
        return controller;
    }

    /**
     * A non-null controller from the caller is kept. Only if it is null is the factory consulted,
     * and its result is cast to OfflineServiceController. If both are null and no earlier build
     * set the field, the assignment that follows throws NullPointerException.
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
        // Literal text, not taken from the resource bundle.
        offlineServiceRoot.setText("Label");
        setRoot(offlineServiceRoot);
        // Last step, so initialize already finds offlineServiceRoot set.
        controller.initialize();
    }

}
