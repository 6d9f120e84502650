/*
 * Builds the mod view in code: build resolves a ModController, creates one StackPane with id
 * "root", writes it into the controller's root field, keeps it for getRoot and only then calls the
 * controller's initialize.
 */
package com.alnofen.client.fx2j.theme.vault;

import com.alnofen.client.vault.ModController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.StackPane;

public class ModBuilder implements Fx2jBuilder<ModController, StackPane> {

    private ModController controller;
    private StackPane root;

    @Override
    public ModController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller takes precedence; otherwise the factory is asked for a
     * ModController. If both are null the field keeps its previous value.
     */
    private void setController(ModController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ModController) controllerFactory.apply(ModController.class);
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
    public void build(ModController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        StackPane root = new StackPane();
        // The controller receives the same StackPane instance that getRoot later returns.
        controller.root = root;

        root.setId("root");

        setRoot(root);
        // Called last so that initialize runs after the root field has been assigned.
        controller.initialize();
    }
}
