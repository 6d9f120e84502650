/*
 * Builds a filter that is a single TextField. build picks or creates a FilterTextFieldController,
 * gives it the new field as its root, stores the field for getRoot and then runs the controller's
 * initialize, in that order.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.FilterTextFieldController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.TextField;

/**
<pre>{@code
<TextField fx:id="root" xmlns:fx="http://javafx.com/fxml" xmlns="http://javafx.com/javafx" fx:controller="com.alnofen.client.filter.FilterTextFieldController" />
}</pre>
*/
public class TextfieldFilterBuilder implements Fx2jBuilder<FilterTextFieldController, TextField> {
    private FilterTextFieldController controller;

    @Override
    public FilterTextFieldController getController() {
        return controller;
    }

    /**
     * Takes the caller's controller first, then one from the factory, cast so a wrong type throws
     * ClassCastException, and otherwise constructs a FilterTextFieldController directly.
     */
    private void setController(FilterTextFieldController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (FilterTextFieldController) controllerFactory.apply(FilterTextFieldController.class);
        } else {
            controller = new FilterTextFieldController();
        }
    }

    private TextField root;

    @Override
    public TextField getRoot() {
        return root;
    }

    private void setRoot(TextField root) {
        this.root = root;
    }

    @Override
    public void build(FilterTextFieldController builderProvidedController, TextField builderProvidedRoot, ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // The bundle is not read anywhere in this build, so a null resources argument does no harm
        // here.
        TextField root = new TextField();
        controller.root = root;
        root.setId("root");
        setRoot(root);
        // Called after the root is injected and stored, so initialize can rely on it.
        controller.initialize();
    }
}
