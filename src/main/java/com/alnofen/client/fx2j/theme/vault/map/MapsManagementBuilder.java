/*
 * Builds the maps management view: a single-column GridPane with a filter choice box on top, a
 * list in the middle and a close button at the bottom right. build obtains the controller, then
 * stores the root and the three controls in its fields and wires the button to
 * onCloseButtonClicked. It calls controller.initialize() last, after every field is set.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.map.management.MapsManagementController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class MapsManagementBuilder implements Fx2jBuilder<MapsManagementController, GridPane> {
    private MapsManagementController controller;
    private GridPane root;

    @Override
    public MapsManagementController getController() {
        return controller;
    }

    /**
     * The caller's controller wins; only when it is null is the factory asked for an instance,
     * which is cast. If both are null the field stays null.
     */
    private void setController(MapsManagementController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (MapsManagementController) controllerFactory.apply(MapsManagementController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(MapsManagementController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane root = new GridPane();
        controller.root = root;
        root.setId("root");
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the min and max sizes
        // both resolve to the 400 by 400 preferred size.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.setPrefHeight(400.0);
        root.setPrefWidth(400.0);
        // A single column that grows ALWAYS, so each child can span the full width.
        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.ALWAYS);
        root.getColumnConstraints().add(columnConstraints0);
        RowConstraints filterRowConstraints = new RowConstraints();
        filterRowConstraints.setMinHeight(30.0);
        filterRowConstraints.setPrefHeight(40.0);
        root.getRowConstraints().add(filterRowConstraints);
        // Only this middle row grows ALWAYS. The filter row prefers 40 pixels and the button row
        // grows only SOMETIMES, so extra height goes to the list first.
        RowConstraints listRowConstraints = new RowConstraints();
        listRowConstraints.setMinHeight(10.0);
        listRowConstraints.setVgrow(Priority.ALWAYS);
        root.getRowConstraints().add(listRowConstraints);
        RowConstraints buttonRowConstraints = new RowConstraints();
        buttonRowConstraints.setMinHeight(30.0);
        buttonRowConstraints.setVgrow(Priority.SOMETIMES);
        root.getRowConstraints().add(buttonRowConstraints);
        ChoiceBox filterMapsChoiceBox = new ChoiceBox();
        controller.filterMapsChoiceBox = filterMapsChoiceBox;
        filterMapsChoiceBox.setId("filterMapsChoiceBox");
        // Equal min and max widths pin the choice box at 170 pixels.
        filterMapsChoiceBox.setMaxWidth(170.0);
        filterMapsChoiceBox.setMinWidth(170.0);
        Insets filterMargin = new Insets(0.0);
        GridPane.setMargin(filterMapsChoiceBox, filterMargin);
        root.getChildren().add(filterMapsChoiceBox);
        ListView listView = new ListView();
        controller.listView = listView;
        listView.setId("listView");
        Insets listOpaqueInsets = new Insets(0.0);
        listView.setOpaqueInsets(listOpaqueInsets);
        // Row 1, with the column left at 0; the 10-pixel margins above and below separate the list
        // from the filter and button rows.
        GridPane.setRowIndex(listView, 1);
        GridPane.setVgrow(listView, Priority.ALWAYS);
        Insets listMargin = new Insets(10.0, 0.0, 10.0, 0.0);
        GridPane.setMargin(listView, listMargin);
        root.getChildren().add(listView);
        Button closeButton = new Button();
        controller.closeButton = closeButton;
        closeButton.setId("closeButton");
        closeButton.setLayoutX(109.0);
        closeButton.setLayoutY(384.0);
        closeButton.setMnemonicParsing(false);
        closeButton.setText(resources.getString("management.maps.closeButton.label"));
        closeButton.setOnAction(event -> controller.onCloseButtonClicked());
        // Right alignment plus a 10-pixel right margin places the button just inside the right
        // edge of row 2.
        GridPane.setHalignment(closeButton, HPos.RIGHT);
        GridPane.setRowIndex(closeButton, 2);
        Insets closeButtonMargin = new Insets(0.0, 10.0, 0.0, 0.0);
        GridPane.setMargin(closeButton, closeButtonMargin);
        root.getChildren().add(closeButton);
        setRoot(root);
        controller.initialize();
    }
}
