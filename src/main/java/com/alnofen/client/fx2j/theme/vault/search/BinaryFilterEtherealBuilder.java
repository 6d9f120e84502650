/*
 * Builds a filter with two checkboxes side by side: an outer HBox holds two HBox wrappers, each
 * centring one checkbox with padding around it. Each node is passed to the BinaryFilterController
 * through a setter right after it is made. Both boxes begin selected, so both options count until
 * the user clears one. initialize runs only after the full tree is built and stored as root.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.BinaryFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

public class BinaryFilterEtherealBuilder implements Fx2jBuilder<BinaryFilterController,HBox> {
    private BinaryFilterController controller;
    private HBox root;

    @Override
    public BinaryFilterController getController() {
        return this.controller;
    }

    /**
     * Precedence is the caller's controller, then the factory's result, then a new
     * BinaryFilterController; the cast throws ClassCastException if the factory supplies another
     * type.
     */
    private void setController(
            BinaryFilterController builderProvidedController,
            Function<Class<?>, Object> controllerFactory
    ) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (BinaryFilterController) controllerFactory.apply(BinaryFilterController.class);
        } else {
            this.controller = new BinaryFilterController();
        }
    }

    @Override
    public HBox getRoot() {
        return this.root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void build(
            BinaryFilterController builderProvidedController,
            HBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory
    ) {
        this.setController(builderProvidedController, controllerFactory);
        final HBox binaryFilter = new HBox();
        this.controller.setBinaryFilter(binaryFilter);
        binaryFilter.setId("binaryFilter");
        final HBox firstCheckBoxWrap = new HBox();
        final CheckBox firstCheckBox = new CheckBox();
        this.controller.setFirstCheckBox(firstCheckBox);
        firstCheckBox.setId("firstCheckBox");
        // Turning off mnemonic parsing keeps an underscore in the label as plain text rather than
        // a shortcut marker.
        firstCheckBox.setMnemonicParsing(false);
        // Initially checked, like the second checkbox.
        firstCheckBox.setSelected(true);
        firstCheckBox.getStyleClass().add("binary-query-filter-checkbox");
        firstCheckBoxWrap.getChildren().add(firstCheckBox);
        firstCheckBoxWrap.setAlignment(Pos.CENTER);
        firstCheckBoxWrap.getStyleClass().add("binary-query-filter-checkbox-wrap");
        // Insets order is top, right, bottom, left, giving 3 vertically and 8 horizontally around
        // the checkbox.
        firstCheckBoxWrap.setPadding(new Insets(3,8,3,8));
        binaryFilter.getChildren().add(firstCheckBoxWrap);
        final HBox secondCheckBoxWrap = new HBox();
        final CheckBox secondCheckBox = new CheckBox();
        this.controller.setSecondCheckBox(secondCheckBox);
        secondCheckBox.setId("secondCheckBox");
        secondCheckBox.setMnemonicParsing(false);
        secondCheckBox.setSelected(true);
        secondCheckBox.getStyleClass().add("binary-query-filter-checkbox");
        secondCheckBoxWrap.getChildren().add(secondCheckBox);
        secondCheckBoxWrap.setAlignment(Pos.CENTER);
        secondCheckBoxWrap.getStyleClass().add("binary-query-filter-checkbox-wrap");
        secondCheckBoxWrap.setPadding(new Insets(3,8,3,8));
        binaryFilter.getChildren().add(secondCheckBoxWrap);
        // Both wrappers are centred and spaced 8 apart; padding of 2 vertically and 4 horizontally
        // makes the total width 4 + first wrapper + 8 + second wrapper + 4.
        binaryFilter.setAlignment(Pos.CENTER);
        binaryFilter.setSpacing(8.0D);
        binaryFilter.getStyleClass().add("query-filter");
        binaryFilter.getStyleClass().add("binary-query-filter");
        binaryFilter.setPadding(new Insets(2,4,2,4));
        this.setRoot(binaryFilter);
        // Runs last, once the outer box and both checkboxes are assigned to the controller.
        this.controller.initialize();
    }
}
