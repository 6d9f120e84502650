/*
 * Builds a date range filter as a menu button whose single popup item holds two date pickers side
 * by side, and hands the menu and both pickers to the controller. The build method resolves the
 * controller first, because every later step writes to it. It then creates and nests the nodes,
 * stores the menu as the root and calls initialize only after the controller holds every node.
 * getRoot and getController return null until build has stored them.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.DateRangeFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class DateRangeFilterEtherealBuilder implements Fx2jBuilder<DateRangeFilterController, MenuButton> {

    private DateRangeFilterController controller;
    private MenuButton root;

    @Override
    public DateRangeFilterController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller when one is given; otherwise it asks the factory for an
     * instance keyed by the controller class.
     */
    private void setController(DateRangeFilterController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (DateRangeFilterController) controllerFactory.apply(DateRangeFilterController.class);
        }
    }

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(DateRangeFilterController builderProvidedController, MenuButton builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        MenuButton menu = new MenuButton();
        controller.setMenu(menu);
        menu.setId("menu");
        menu.getStyleClass().add("query-filter");

        CustomMenuItem menuItem = new CustomMenuItem();
        // Keeps the popup open when the user clicks inside the item, so choosing a date in either
        // picker does not close the menu.
        menuItem.setHideOnClick(false);
        menuItem.getStyleClass().add("query-item");

        HBox dateBox = new HBox();

        DatePicker afterDate = new DatePicker();
        controller.afterDate = afterDate;
        afterDate.setId("afterDate");
        // ResourceBundle.getString throws MissingResourceException when the key is absent, which
        // ends the build before the controller is initialized.
        afterDate.setPromptText(resources.getString("search.afterDate"));
        // With ALWAYS set on both pickers, the box splits any extra width between them.
        HBox.setHgrow(afterDate, Priority.ALWAYS);
        dateBox.getChildren().add(afterDate);

        DatePicker beforeDate = new DatePicker();
        controller.beforeDate = beforeDate;
        beforeDate.setId("beforeDate");
        beforeDate.setPromptText(resources.getString("search.beforeDate"));
        HBox.setHgrow(beforeDate, Priority.ALWAYS);
        dateBox.getChildren().add(beforeDate);

        menuItem.setContent(dateBox);
        menu.getItems().add(menuItem);

        setRoot(menu);

        // Runs last so initialize sees the menu and both pickers already assigned.
        controller.initialize();
    }
}
