/*
 * Builds a MenuButton whose drop-down holds one CustomMenuItem containing a VBox with a
 * CheckListView, the multi-select view for FilterMultiCheckboxController. build resolves the
 * controller and creates the nodes. It stores root, contentVBox and listView in the controller's
 * fields, then records the root and calls initialize as the final step, after every field is set.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.FilterMultiCheckboxController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckListView;

public class MulticheckboxFilterBuilder implements Fx2jBuilder<FilterMultiCheckboxController, MenuButton> {

    private  FilterMultiCheckboxController controller;
    private MenuButton root;

    public MulticheckboxFilterBuilder() {
    }

    @Override
    public FilterMultiCheckboxController getController() {
        return controller;
    }

    private void setController(FilterMultiCheckboxController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        // No default controller is created here; with both arguments null, controller stays null
        // and build throws NullPointerException at its first field write.
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (FilterMultiCheckboxController) controllerFactory.apply(FilterMultiCheckboxController.class);
    }

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(FilterMultiCheckboxController builderProvidedController,
                      MenuButton builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final MenuButton root = new MenuButton();

        controller.root = root;

        root.setId("root");
        root.getStyleClass().add("query-filter");

        final CustomMenuItem customMenuItem = new CustomMenuItem();

        // Turning off hide-on-click keeps the menu open while the user ticks entries in the list;
        // otherwise every click inside the custom content would close the popup.
        customMenuItem.setHideOnClick(false);
        customMenuItem.getStyleClass().add("query-item");

        final VBox contentVBox = new VBox();

        controller.contentVBox = contentVBox;

        contentVBox.setId("contentVBox");

        final CheckListView listView = new CheckListView();

        controller.listView = listView;

        listView.setId("listView");
        // A preferred height of 150 bounds the list, and it scrolls once its rows need more room.
        listView.setPrefHeight(150.0);

        contentVBox.getChildren().add(listView);

        contentVBox.setSpacing(4.0);

        customMenuItem.setContent(contentVBox);

        root.getItems().add(customMenuItem);

        setRoot(root);
        controller.initialize();
    }

}
