/*
 * Builds a MenuButton with a single CustomMenuItem whose content is a CheckListView, giving a
 * checkable list that drops down from the button. Both the menu and the list are passed to the
 * CategoryFilterController by setters before initialize runs. Because the item does not hide on
 * click, the user can check several entries before closing the menu.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.CategoryFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;

import org.controlsfx.control.CheckListView;

public class CategoryFilterEtherealBuilder implements Fx2jBuilder<CategoryFilterController,MenuButton> {
    private CategoryFilterController controller;
    private MenuButton root;

    @Override
    public CategoryFilterController getController() {
        return this.controller;
    }

    /**
     * Uses the caller's controller, otherwise the factory's; with neither there is no fallback
     * instance, and on a fresh builder the later setMenu call throws NullPointerException, so
     * callers must supply one.
     */
    private void setController(
            CategoryFilterController builderProvidedController,
            Function<Class<?>, Object> controllerFactory
    ) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (CategoryFilterController) controllerFactory.apply(CategoryFilterController.class);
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
            CategoryFilterController builderProvidedController,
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
                // Clicks inside the list leave the menu open, so more than one entry can be
                // toggled per opening.
                menuItem.setHideOnClick(false);
                menuItem.getStyleClass().add("query-item");
                // Created empty; no items are added anywhere in this builder.
                final CheckListView checkListView = new CheckListView();
                this.controller.setCheckListView(checkListView);
                checkListView.setId("checkListView");
                // Fixes the list's preferred height at 150 inside the popup, with longer lists
                // scrolling within that space.
                checkListView.setPrefHeight(150.0D);
                menuItem.setContent(checkListView);
                menu.getItems().add(menuItem);
        this.setRoot(menu);
        // Runs last, with the menu and list already in the controller.
        this.controller.initialize();
    }
}
