/*
 * Builds the ethereal-theme changelog view. build resolves the controller, creates a BorderPane
 * with id changelogRoot and two theme style classes, and injects it into the controller. It then
 * records the pane as the root and calls initialize. No children are added, so the pane is empty
 * when initialize runs.
 */
package com.alnofen.client.fx2j.theme.update;

import com.alnofen.client.update.ChangelogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.BorderPane;

public class ChangelogEtherealBuilder implements Fx2jBuilder<ChangelogController, BorderPane> {

    private ChangelogController controller;
    private BorderPane root;

    @Override
    public ChangelogController getController() {
        return controller;
    }

    /**
     * Prefers the passed controller, then the factory's result for ChangelogController.class. With
     * neither available, build throws a NullPointerException on the injection line.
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

    @Override
    public void build(ChangelogController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        BorderPane changelogRoot = new BorderPane();
        controller.changelogRoot = changelogRoot;
        changelogRoot.setId("changelogRoot");
        // These two style classes are the only difference from ChangelogBuilder, letting
        // stylesheet rules target this variant's root.
        changelogRoot.getStyleClass().add("changelog-ethereal");
        changelogRoot.getStyleClass().add("play-surface");
        setRoot(changelogRoot);
        controller.initialize();
    }
}
