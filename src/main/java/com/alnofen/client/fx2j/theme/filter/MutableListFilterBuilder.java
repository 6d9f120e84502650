/*
 * Builds a MenuButton whose drop-down contains a text field above a ListView, the editable-list
 * view for MutableListFilterController. build resolves the controller, creates the nodes, writes
 * root, addItemTextField and listView into the controller, and hooks the field's action to
 * onAddItem. Recording the root and calling initialize come last, after every controller field has
 * been assigned.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.MutableListFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class MutableListFilterBuilder implements Fx2jBuilder<MutableListFilterController, MenuButton> {

    private  MutableListFilterController controller;
    private MenuButton root;

    public MutableListFilterBuilder() {
    }

    @Override
    public MutableListFilterController getController() {
        return controller;
    }

    private void setController(MutableListFilterController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        // No default controller exists here; if both arguments are null, controller remains null
        // and build throws NullPointerException on its first field write.
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (MutableListFilterController) controllerFactory.apply(MutableListFilterController.class);
    }

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(MutableListFilterController builderProvidedController,
                      MenuButton builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final MenuButton root = new MenuButton();

        controller.root = root;

        root.setId("root");
        root.getStyleClass().add("query-filter");

        final CustomMenuItem customMenuItem = new CustomMenuItem();

        // Keeping the menu open on click lets the user type in the field and select rows without
        // the popup closing after each interaction.
        customMenuItem.setHideOnClick(false);
        customMenuItem.getStyleClass().add("query-item");

        // Unlike the multi-checkbox view, this VBox is not assigned to the controller; only the
        // text field and list are.
        final VBox contentVBox = new VBox();

        final TextField addItemTextField = new TextField();

        controller.addItemTextField = addItemTextField;

        addItemTextField.setId("addItemTextField");
        addItemTextField.setPrefWidth(248.0);
        // A TextField fires its action on Enter, so pressing Enter in the field is what calls
        // onAddItem; no add button exists.
        addItemTextField.setOnAction(event -> controller.onAddItem());

        contentVBox.getChildren().add(addItemTextField);

        final ListView listView = new ListView();

        controller.listView = listView;

        listView.setId("listView");
        listView.setPrefHeight(150.0);

        contentVBox.getChildren().add(listView);

        contentVBox.setSpacing(4.0);

        customMenuItem.setContent(contentVBox);

        root.getItems().add(customMenuItem);

        setRoot(root);
        controller.initialize();
    }

}
