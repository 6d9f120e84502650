/*
 * Builds the maps management view in code as a 400-by-400 GridPane with a filter ChoiceBox, a
 * ListView and a close Button in three rows. Each node is stored in a MapsManagementController
 * field as soon as it is created. build resolves the controller first, then records the root and
 * calls initialize last, so that method sees every field filled in. getController and getRoot
 * return null until build has run.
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

public class MapsManagementEtherealBuilder implements Fx2jBuilder<MapsManagementController, GridPane> {

    private MapsManagementController controller;
    private GridPane root;

    @Override
    public MapsManagementController getController() {
        return controller;
    }

    /**
     * A supplied controller wins, and the factory is asked only when none is given. With both null
     * on a fresh builder, controller stays null and build throws NullPointerException at its first
     * field assignment.
     */
    private void setController(MapsManagementController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null){
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (MapsManagementController) controllerFactory.apply(com.alnofen.client.map.management.MapsManagementController.class);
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
    public void build(MapsManagementController builderProvidedController,  GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane root = new GridPane();
        controller.root = root;
        root.setId("root");
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so min and max collapse to the 400-pixel
        // preferred size set below.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.setPrefHeight(400.0);
        root.setPrefWidth(400.0);

        // The only column takes all spare width.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);

        root.getColumnConstraints().add(columnConstraints);

        // Row 0 holds the choice box and row 2 keeps at least 30 pixels for the button. Row 1 is
        // the only ALWAYS-grow row, so the list gets any extra height.
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(30.0);
        rowConstraints.setPrefHeight(40.0);

        root.getRowConstraints().add(rowConstraints);

        RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.ALWAYS);

        root.getRowConstraints().add(rowConstraints1);

        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(30.0);
        rowConstraints2.setVgrow(Priority.SOMETIMES);

        root.getRowConstraints().add(rowConstraints2);

        // No row index is set, so the choice box lands in row 0, column 0. Equal min and max fix
        // its width at 170.
        ChoiceBox choiceBox = new ChoiceBox();
        controller.filterMapsChoiceBox = choiceBox;
        choiceBox.setId("filterMapsChoiceBox");
        choiceBox.setMaxWidth(170.0);
        choiceBox.setMinWidth(170.0);

        GridPane.setMargin(choiceBox, new Insets(0.0));
        root.getChildren().add(choiceBox);

        ListView listView = new ListView();
        controller.listView = listView;
        listView.setId("listView");
        listView.setOpaqueInsets(new Insets(0.0));

        GridPane.setRowIndex(listView, 1);
        GridPane.setVgrow(listView, Priority.ALWAYS);
        // Insets run top, right, bottom, left, so the list gets 10 pixels of space above and
        // below.
        GridPane.setMargin(listView, new Insets(10.0, 0.0, 10.0, 0.0));
        root.getChildren().add(listView);

        Button button = new Button();
        controller.closeButton = button;
        button.setId("closeButton");
        button.setLayoutX(109.0);
        button.setLayoutY(384.0);
        // With mnemonic parsing off, underscores in the translated label show literally. The
        // bundle must hold the key, or getString throws MissingResourceException.
        button.setMnemonicParsing(false);
        button.setText(resources.getString("management.maps.closeButton.label"));
        // The handler reads the controller field at click time, so it calls whichever controller
        // the latest build set.
        button.setOnAction(evt -> {
            controller.onCloseButtonClicked();
        });

        GridPane.setHalignment(button, HPos.RIGHT);
        GridPane.setRowIndex(button, 2);
        GridPane.setMargin(button, new Insets(0.0, 10.0, 0.0, 0.0));
        root.getChildren().add(button);

        setRoot(root);

        controller.initialize();
    }

}
