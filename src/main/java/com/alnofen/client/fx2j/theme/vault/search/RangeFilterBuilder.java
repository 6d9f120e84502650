/*
 * Builds a numeric range filter as a menu button whose popup item stacks a range slider above a
 * row of two text fields for the low and high values. Each node reaches the controller through a
 * setter that is called right after the node is created. build resolves the controller first,
 * assembles the menu and its content, stores the menu as the root and calls initialize last, so
 * the controller already has the menu, the slider and both fields.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.RangeFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.RangeSlider;

public class RangeFilterBuilder implements Fx2jBuilder<RangeFilterController, MenuButton> {

    private RangeFilterController controller;
    private MenuButton root;

    @Override
    public RangeFilterController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller if one is passed; otherwise the factory supplies one for the
     * controller class.
     */
    private void setController(RangeFilterController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RangeFilterController) controllerFactory.apply(RangeFilterController.class);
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
    public void build(RangeFilterController builderProvidedController, MenuButton builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        MenuButton menu = new MenuButton();
        controller.setMenu(menu);
        menu.setId("menu");
        menu.getStyleClass().add("query-filter");

        CustomMenuItem menuItem = new CustomMenuItem();
        // Keeps the popup open while the user drags the slider thumbs or types in the fields.
        menuItem.setHideOnClick(false);
        menuItem.getStyleClass().add("query-item");

        // The vertical box puts the slider on top and, once both text fields are in it, the value
        // row underneath.
        VBox contentBox = new VBox();

        RangeSlider rangeSlider = new RangeSlider();
        controller.setRangeSlider(rangeSlider);
        rangeSlider.setId("rangeSlider");
        contentBox.getChildren().add(rangeSlider);

        HBox valueBox = new HBox();

        TextField lowValue = new TextField();
        controller.setLowValue(lowValue);
        lowValue.setId("lowValue");
        // getString throws MissingResourceException if the bundle lacks this key, stopping the
        // build before initialize runs.
        lowValue.setPromptText(resources.getString("search.lowValue"));
        valueBox.getChildren().add(lowValue);

        TextField highValue = new TextField();
        controller.setHighValue(highValue);
        highValue.setId("highValue");
        highValue.setPromptText(resources.getString("search.highValue"));
        valueBox.getChildren().add(highValue);

        contentBox.getChildren().add(valueBox);

        menuItem.setContent(contentBox);
        menu.getItems().add(menuItem);

        setRoot(menu);

        // Called after every setter so the controller's initialize works with the complete set of
        // nodes.
        controller.initialize();
    }
}
