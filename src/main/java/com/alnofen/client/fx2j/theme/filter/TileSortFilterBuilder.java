/*
 * Lays out a sort control as a VBox with a wrapping Label above a ComboBox. build resolves a
 * FilterTileSortController from the caller, a factory or direct construction, in that order. It
 * then injects the box, label and combo box into it and calls its initialize once the tree is
 * complete.
 */
package com.alnofen.client.fx2j.theme.filter;

import com.alnofen.client.filter.FilterTileSortController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
<pre>{@code
<VBox fx:id="root" spacing="4.0" xmlns:fx="http://javafx.com/fxml" xmlns="http://javafx.com/javafx" fx:controller="com.alnofen.client.filter.FilterTileSortController">
     <children>
          <Label fx:id="sectionLabel" wrapText="true" />
          <ComboBox fx:id="comboBox" maxWidth="1.7976931348623157E308" />
     </children>
     <padding>
          <Insets bottom="2.0" />
     </padding>
</VBox>
}</pre>
*/
public class TileSortFilterBuilder implements Fx2jBuilder<FilterTileSortController, VBox> {
    private FilterTileSortController controller;

    @Override
    public FilterTileSortController getController() {
        return controller;
    }

    /**
     * Caller's controller wins, then the factory's, cast so a wrong type throws
     * ClassCastException; without either a new FilterTileSortController is made.
     */
    private void setController(FilterTileSortController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (FilterTileSortController) controllerFactory.apply(FilterTileSortController.class);
        } else {
            controller = new FilterTileSortController();
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(FilterTileSortController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        controller.root = root;
        root.setId("root");
        root.setSpacing(4.0);
        Label sectionLabel = new Label();
        controller.sectionLabel = sectionLabel;
        sectionLabel.setId("sectionLabel");
        // Long section text breaks onto further lines instead of being cut off with an ellipsis.
        sectionLabel.setWrapText(true);
        root.getChildren().add(sectionLabel);
        ComboBox comboBox = new ComboBox();
        controller.comboBox = comboBox;
        comboBox.setId("comboBox");
        // Double.MAX_VALUE lifts the width cap, so the VBox, which fills child widths by default,
        // can stretch the combo box across the whole column.
        comboBox.setMaxWidth(Double.MAX_VALUE);
        root.getChildren().add(comboBox);
        // Insets order is top, right, bottom, left, so this adds 2 px below the combo box and
        // nothing elsewhere.
        Insets padding = new Insets(0.0, 0.0, 2.0, 0.0);
        root.setPadding(padding);
        setRoot(root);
        // Last step, after the root and both injected nodes are set.
        controller.initialize();
    }
}
