/*
 * Builds the changelog view in code. build resolves the controller, creates a BorderPane with id
 * changelogRoot, injects it into the controller and records it as the root, then calls initialize.
 * No children are added here, so the pane is empty when initialize runs.
 */
package com.alnofen.client.fx2j.theme.update;

import com.alnofen.client.update.ChangelogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.BorderPane;

public class ChangelogBuilder implements Fx2jBuilder<ChangelogController, BorderPane> {

    private ChangelogController controller;
    private BorderPane root;

    @Override
    public ChangelogController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller wins; otherwise the factory's result for
     * ChangelogController.class is cast. If both are null, build fails at its first controller
     * field assignment.
     */
    private void setController(ChangelogController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null)
            controller = builderProvidedController;
        else if(controllerFactory != null)
            controller = (ChangelogController)controllerFactory.apply(ChangelogController.class);
    }

    @Override
    public BorderPane getRoot() {
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    /**
     * builderProvidedRoot is ignored; each call makes a new BorderPane.
     */
    @Override
    public void build(ChangelogController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        BorderPane changelogRoot = new BorderPane();
        controller.changelogRoot = changelogRoot;
        changelogRoot.setId("changelogRoot");
        setRoot(changelogRoot);
        controller.initialize();
    }
}
