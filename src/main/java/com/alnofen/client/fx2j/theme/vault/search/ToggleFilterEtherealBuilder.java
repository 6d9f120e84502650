/*
 * Builds a two-column GridPane filter row in code, with a Label in column 0 and a CheckBox in
 * column 1, and wires both into a ToggleFilterController. build settles the controller first,
 * because every node created afterwards is handed to it. It then lays out the grid, stores it as
 * the root and calls controller.initialize() last, so that method sees every injected node.
 * getController and getRoot return whatever the most recent build left in the two fields.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.ToggleFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Programmatic builder for ToggleFilter.
 * Builds the boolean filter row with a label and checkbox.
 */
public class ToggleFilterEtherealBuilder implements Fx2jBuilder<ToggleFilterController, GridPane> {

    private ToggleFilterController controller;
    private GridPane root;

    @Override
    public ToggleFilterController getController() {
        return controller;
    }

    /**
     * Picks the controller in priority order: the caller's instance, else whatever the factory
     * returns for ToggleFilterController, else a fresh instance. The factory result is cast, so a
     * factory returning another type throws ClassCastException. After this runs the controller
     * field is never null.
     */
    private void setController(ToggleFilterController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ToggleFilterController) controllerFactory.apply(ToggleFilterController.class);
        } else {
            this.controller = new ToggleFilterController();
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane builderProvidedRoot) {
        this.root = builderProvidedRoot;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void build(ToggleFilterController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final GridPane toggleFilter = new GridPane();
        controller.setToggleFilter(toggleFilter);
        toggleFilter.setId("toggleFilter");

        final Label title = new Label();
        controller.title = title;
        title.setId("title");
        GridPane.setColumnIndex(title, 0);
        GridPane.setHalignment(title, HPos.CENTER);
        toggleFilter.getChildren().add(title);

        final CheckBox checkBox = new CheckBox();
        controller.setCheckBox(checkBox);
        checkBox.setId("checkBox");
        GridPane.setColumnIndex(checkBox, 1);
        GridPane.setHalignment(checkBox, HPos.CENTER);
        toggleFilter.getChildren().add(checkBox);

        toggleFilter.setAlignment(Pos.CENTER_LEFT);
        toggleFilter.setHgap(15.0);
        toggleFilter.getStyleClass().add("query-filter");

        // Both columns grow with Priority.ALWAYS, so spare width is shared between the label
        // column and the checkbox column rather than all going to one, while the 15px hgap stays
        // fixed between them.
        final ColumnConstraints column0 = new ColumnConstraints();
        column0.setHgrow(Priority.ALWAYS);
        toggleFilter.getColumnConstraints().add(column0);

        final ColumnConstraints column1 = new ColumnConstraints();
        column1.setHgrow(Priority.ALWAYS);
        toggleFilter.getColumnConstraints().add(column1);

        setRoot(toggleFilter);

        controller.initialize();
    }

}
