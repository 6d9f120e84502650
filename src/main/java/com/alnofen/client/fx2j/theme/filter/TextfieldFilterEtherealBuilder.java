/*
 * Creates a filter made of one TextField: the controller is resolved, receives the new field in
 * its root field, the field is kept for getRoot, and the controller's initialize runs last.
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
public class TextfieldFilterEtherealBuilder implements Fx2jBuilder<FilterTextFieldController, TextField> {
    private FilterTextFieldController controller;

    @Override
    public FilterTextFieldController getController() {
        return controller;
    }

    /**
     * Order of preference: the controller passed in, then the factory's object, cast to
     * FilterTextFieldController, then a newly constructed one when both arguments are null.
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
        // No bundle lookups happen in this build, so resources may be null.
        TextField root = new TextField();
        controller.root = root;
        root.setId("root");
        setRoot(root);
        // Kept last so the controller starts with its root in place.
        controller.initialize();
    }
}
