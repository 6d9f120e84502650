/*
 * Builds a single CheckBox in code to serve as the view for a FilterCheckboxController. build
 * first settles which controller to use, then creates the box and writes it into the controller's
 * root field. It calls initialize last, so the controller already sees its node when that runs.
 * getController and getRoot return null until build has completed.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.FilterCheckboxController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CheckBox;

public class CheckboxFilterBuilder implements Fx2jBuilder<FilterCheckboxController, CheckBox> {

    private  FilterCheckboxController controller;
    private CheckBox root;

    public CheckboxFilterBuilder() {
    }

    @Override
    public FilterCheckboxController getController() {
        return controller;
    }

    private void setController(FilterCheckboxController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        // A controller passed in takes precedence, then the factory's instance, and otherwise a
        // fresh one is constructed, so controller is never null once this returns.
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (FilterCheckboxController) controllerFactory.apply(FilterCheckboxController.class);
        else
            controller = new FilterCheckboxController();
    }

    @Override
    public CheckBox getRoot() {
        return root;
    }

    private void setRoot(CheckBox root) {
        this.root = root;
    }

    @Override
    public void build(FilterCheckboxController builderProvidedController,
                      CheckBox builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final CheckBox root = new CheckBox();

        controller.root = root;

        root.setId("root");

        setRoot(root);
        controller.initialize();
    }

}
