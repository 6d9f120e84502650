/*
 * Builds a MenuButton whose one entry holds an HBox of two DatePickers, after and before, that
 * bound a date range. The pickers go into the controller's afterDate and beforeDate fields and the
 * menu through setMenu. Both prompt texts are read from the resource bundle, so a null bundle or a
 * missing key throws before the root is set. initialize runs last, with every node assigned.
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

public class DateRangeFilterBuilder implements Fx2jBuilder<DateRangeFilterController,MenuButton> {
    private DateRangeFilterController controller;
    private MenuButton root;

    @Override
    public DateRangeFilterController getController() {
        return this.controller;
    }

    /**
     * Uses the caller's controller, else the factory's; there is no default instance, so with both
     * null on a fresh builder the setMenu call below throws NullPointerException.
     */
    private void setController(
            DateRangeFilterController builderProvidedController,
            Function<Class<?>, Object> controllerFactory
    ) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (DateRangeFilterController) controllerFactory.apply(DateRangeFilterController.class);
        }
    }

    @Override
    public MenuButton getRoot() {
        return this.root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(
            DateRangeFilterController builderProvidedController,
            MenuButton builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory
    ) {
        this.setController(builderProvidedController, controllerFactory);
        final MenuButton menu = new MenuButton();
        this.controller.setMenu(menu);
        menu.setId("menu");
        menu.getStyleClass().add("query-filter");
                final CustomMenuItem menuItem = new CustomMenuItem();
                // Keeps the menu open while the user works in the pickers, so both dates can be
                // set in one visit.
                menuItem.setHideOnClick(false);
                menuItem.getStyleClass().add("query-item");
                final HBox dateBox = new HBox();
                final DatePicker afterDate = new DatePicker();
                this.controller.afterDate = afterDate;
                afterDate.setId("afterDate");
                // ResourceBundle.getString throws MissingResourceException when the key is absent,
                // aborting build.
                afterDate.setPromptText(resources.getString("search.afterDate"));
                // Both pickers grow ALWAYS, so extra width in dateBox is split between them rather
                // than left empty.
                HBox.setHgrow(afterDate, Priority.ALWAYS);
                dateBox.getChildren().add(afterDate);
                final DatePicker beforeDate = new DatePicker();
                this.controller.beforeDate = beforeDate;
                beforeDate.setId("beforeDate");
                beforeDate.setPromptText(resources.getString("search.beforeDate"));
                HBox.setHgrow(beforeDate, Priority.ALWAYS);
                // Added second, so the before picker sits to the right of the after picker.
                dateBox.getChildren().add(beforeDate);
                menuItem.setContent(dateBox);
                menu.getItems().add(menuItem);
        this.setRoot(menu);
        // Called once the menu, both pickers and the root are in place.
        this.controller.initialize();
    }
}
