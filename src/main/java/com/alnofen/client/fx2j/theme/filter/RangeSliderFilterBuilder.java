/*
 * Builds the range filter view for AbstractRangeSliderFilterController: a MenuButton whose single
 * drop-down item holds a row with low and high text fields around a dash label, and beneath it a
 * RangeSlider. build resolves the controller, creates the nodes in layout order, and writes root,
 * contentVBox, both text fields and rangeSlider into the controller. It then records the root and
 * calls initialize last. Both prompt texts come from the resource bundle, so resources must be
 * non-null.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.AbstractRangeSliderFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.RangeSlider;

public class RangeSliderFilterBuilder implements Fx2jBuilder<AbstractRangeSliderFilterController, MenuButton> {

    private  AbstractRangeSliderFilterController controller;
    private MenuButton root;

    public RangeSliderFilterBuilder() {
    }

    @Override
    public AbstractRangeSliderFilterController getController() {
        return controller;
    }

    private void setController(AbstractRangeSliderFilterController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        // There is no default instance; with both arguments null, controller stays null and build
        // throws NullPointerException when it first assigns a field.
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (AbstractRangeSliderFilterController) controllerFactory.apply(AbstractRangeSliderFilterController.class);
    }

    @Override
    public MenuButton getRoot() {
        return root;
    }

    private void setRoot(MenuButton root) {
        this.root = root;
    }

    @Override
    public void build(AbstractRangeSliderFilterController builderProvidedController,
                      MenuButton builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final MenuButton root = new MenuButton();

        controller.root = root;

        root.setId("root");
        root.getStyleClass().add("query-filter");

        final CustomMenuItem customMenuItem = new CustomMenuItem();

        customMenuItem.setHideOnClick(false);
        // This item carries the filter-popup style class, the one the split-pane filter view uses,
        // rather than query-item as in the list-based views.
        customMenuItem.getStyleClass().add("filter-popup");

        final VBox contentVBox = new VBox();

        controller.contentVBox = contentVBox;

        contentVBox.setId("contentVBox");

        final HBox rangeHBox = new HBox();

        final TextField lowValueTextField = new TextField();

        controller.lowValueTextField = lowValueTextField;

        lowValueTextField.setId("lowValueTextField");
        // Only the low field is right-aligned, which puts its text against the dash label; the
        // high field keeps the default alignment.
        lowValueTextField.setAlignment(Pos.CENTER_RIGHT);
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so the
        // bundle needs both search.lowValue and search.highValue.
        lowValueTextField.setPromptText(resources.getString("search.lowValue"));

        rangeHBox.getChildren().add(lowValueTextField);

        final Label dashLabel = new Label();

        dashLabel.setText("-");

        rangeHBox.getChildren().add(dashLabel);

        final TextField highValueTextField = new TextField();

        controller.highValueTextField = highValueTextField;

        highValueTextField.setId("highValueTextField");
        highValueTextField.setPromptText(resources.getString("search.highValue"));

        rangeHBox.getChildren().add(highValueTextField);

        rangeHBox.setAlignment(Pos.CENTER);
        rangeHBox.setSpacing(6.0);

        contentVBox.getChildren().add(rangeHBox);

        final RangeSlider rangeSlider = new RangeSlider();

        // build sets no minimum, maximum or thumb values, so the slider starts with RangeSlider's
        // own defaults until other code configures it.
        controller.rangeSlider = rangeSlider;

        rangeSlider.setId("rangeSlider");

        contentVBox.getChildren().add(rangeSlider);

        contentVBox.setSpacing(6.0);

        final Insets insets = new Insets(8.0, 8.0, 8.0, 8.0);

        // Eight pixels of padding on every side separate the row and the slider from the menu
        // item's edges; the 6.0 spacing above matches the gap used inside the row.
        contentVBox.setPadding(insets);

        customMenuItem.setContent(contentVBox);

        root.getItems().add(customMenuItem);

        setRoot(root);
        controller.initialize();
    }

}
