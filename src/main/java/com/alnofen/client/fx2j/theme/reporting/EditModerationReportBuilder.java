/*
 * Builds an edit form for a moderation report as a four-row, two-column GridPane and hands its key
 * nodes to an EditModerationReportController. build first resolves the controller, then creates
 * the root and assigns it and each named control into the controller's fields. It wires the two
 * buttons to controller callbacks, stores the root and finally calls controller.initialize.
 * getController and getRoot return null until build has run, and build needs a controller from
 * either the argument or the factory before it touches any field.
 */
package com.alnofen.client.fx2j.theme.reporting;

import com.alnofen.client.reporting.EditModerationReportController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class EditModerationReportBuilder implements Fx2jBuilder<EditModerationReportController, GridPane> {
    
    private EditModerationReportController controller;
    private GridPane root;
    
    @Override
    public EditModerationReportController getController() {
        return controller;
    }
    
    /**
     * A controller passed in directly takes priority, and the factory is asked only when none was
     * passed. If both are null, the field keeps its current value, which is null on a new builder,
     * so build fails with a NullPointerException at its first controller field assignment. The
     * cast throws ClassCastException if the factory returns some other type.
     */
    private void setController(
            EditModerationReportController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (EditModerationReportController) controllerFactory.apply(EditModerationReportController.class);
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
    public void build(
            EditModerationReportController builderProvidedController,
            GridPane builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // The controller gets the root before any children are added, so it holds the same node
        // that the later steps fill in.
        GridPane root = new GridPane();
        controller.root = root;
        root.setId("root");
        root.setHgap(10.0);
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);
        root.setVgap(10.0);
        // Rows are indexed by the order of these add calls: 0 status header, 1 private note, 2
        // public note, 3 buttons. Reordering them would move the size rules onto the wrong
        // content.
        RowConstraints headerRowConstraints = new RowConstraints();
        headerRowConstraints.setMinHeight(10.0);
        headerRowConstraints.setPrefHeight(36.0);
        headerRowConstraints.setVgrow(Priority.NEVER);
        root.getRowConstraints().add(headerRowConstraints);
        // Only the two note rows use Vgrow ALWAYS, so extra height is shared between them while
        // the header and button rows stay at their preferred 36 and 44.
        RowConstraints privateNoteRowConstraints = new RowConstraints();
        privateNoteRowConstraints.setMinHeight(80.0);
        privateNoteRowConstraints.setPrefHeight(140.0);
        privateNoteRowConstraints.setVgrow(Priority.ALWAYS);
        root.getRowConstraints().add(privateNoteRowConstraints);
        RowConstraints publicNoteRowConstraints = new RowConstraints();
        publicNoteRowConstraints.setMinHeight(80.0);
        publicNoteRowConstraints.setPrefHeight(140.0);
        publicNoteRowConstraints.setVgrow(Priority.ALWAYS);
        root.getRowConstraints().add(publicNoteRowConstraints);
        RowConstraints buttonRowConstraints = new RowConstraints();
        buttonRowConstraints.setMinHeight(10.0);
        buttonRowConstraints.setPrefHeight(44.0);
        buttonRowConstraints.setVgrow(Priority.NEVER);
        root.getRowConstraints().add(buttonRowConstraints);
        // Column 0 holds the labels and stays between 120 and 220 wide. Column 1 holds the inputs
        // and takes all extra width, with a minimum of 200.
        ColumnConstraints labelColumnConstraints = new ColumnConstraints();
        labelColumnConstraints.setHgrow(Priority.NEVER);
        labelColumnConstraints.setMaxWidth(220.0);
        labelColumnConstraints.setMinWidth(120.0);
        labelColumnConstraints.setPrefWidth(160.0);
        root.getColumnConstraints().add(labelColumnConstraints);
        ColumnConstraints fieldColumnConstraints = new ColumnConstraints();
        fieldColumnConstraints.setHgrow(Priority.ALWAYS);
        fieldColumnConstraints.setMinWidth(200.0);
        fieldColumnConstraints.setPrefWidth(420.0);
        root.getColumnConstraints().add(fieldColumnConstraints);
        // No row or column index is set, so GridPane places this label at its default cell, column
        // 0, row 0. Its text comes from the bundle, and a missing key throws
        // MissingResourceException.
        Label statusLabel = new Label();
        statusLabel.setText(resources.getString("moderationReports.edit.status"));
        Insets statusLabelMargin = new Insets(10.0, 10.0, 10.0, 10.0);
        GridPane.setMargin(statusLabel, statusLabelMargin);
        root.getChildren().add(statusLabel);
        Label privateNoteLabel = new Label();
        privateNoteLabel.setText(resources.getString("moderationReports.edit.privateNote"));
        GridPane.setRowIndex(privateNoteLabel, 1);
        // TOP alignment keeps the label level with the first line of the tall text area beside it
        // instead of centred in the 140-high row.
        GridPane.setValignment(privateNoteLabel, VPos.TOP);
        Insets privateNoteLabelMargin = new Insets(10.0, 10.0, 10.0, 10.0);
        GridPane.setMargin(privateNoteLabel, privateNoteLabelMargin);
        root.getChildren().add(privateNoteLabel);
        Label publicNoteLabel = new Label();
        publicNoteLabel.setText(resources.getString("moderationReports.edit.publicNote"));
        GridPane.setRowIndex(publicNoteLabel, 2);
        GridPane.setValignment(publicNoteLabel, VPos.TOP);
        Insets publicNoteLabelMargin = new Insets(10.0, 10.0, 10.0, 10.0);
        GridPane.setMargin(publicNoteLabel, publicNoteLabelMargin);
        root.getChildren().add(publicNoteLabel);
        // Max size MAX_VALUE plus Hgrow and Vgrow ALWAYS let the area fill its whole cell. The 60
        // minimum sits below the row minimum of 80, so the row constraint sets the floor.
        TextArea privateNoteTextArea = new TextArea();
        controller.privateNoteTextArea = privateNoteTextArea;
        privateNoteTextArea.setId("privateNoteTextArea");
        privateNoteTextArea.setMaxHeight(Double.MAX_VALUE);
        privateNoteTextArea.setMaxWidth(Double.MAX_VALUE);
        privateNoteTextArea.setMinHeight(60.0);
        privateNoteTextArea.setPrefHeight(140.0);
        privateNoteTextArea.setWrapText(true);
        GridPane.setColumnIndex(privateNoteTextArea, 1);
        GridPane.setHgrow(privateNoteTextArea, Priority.ALWAYS);
        GridPane.setRowIndex(privateNoteTextArea, 1);
        GridPane.setVgrow(privateNoteTextArea, Priority.ALWAYS);
        root.getChildren().add(privateNoteTextArea);
        TextArea publicNoteTextArea = new TextArea();
        controller.publicNoteTextArea = publicNoteTextArea;
        publicNoteTextArea.setId("publicNoteTextArea");
        publicNoteTextArea.setMaxHeight(Double.MAX_VALUE);
        publicNoteTextArea.setMaxWidth(Double.MAX_VALUE);
        publicNoteTextArea.setMinHeight(60.0);
        publicNoteTextArea.setPrefHeight(140.0);
        publicNoteTextArea.setWrapText(true);
        GridPane.setColumnIndex(publicNoteTextArea, 1);
        GridPane.setHgrow(publicNoteTextArea, Priority.ALWAYS);
        GridPane.setRowIndex(publicNoteTextArea, 2);
        GridPane.setVgrow(publicNoteTextArea, Priority.ALWAYS);
        root.getChildren().add(publicNoteTextArea);
        // With only a column index set, the choice box lands in row 0 next to the status label.
        // MAX_VALUE width with LEFT alignment lets it stretch across column 1.
        ChoiceBox statusChoiceBox = new ChoiceBox();
        controller.statusChoiceBox = statusChoiceBox;
        statusChoiceBox.setId("statusChoiceBox");
        statusChoiceBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnIndex(statusChoiceBox, 1);
        GridPane.setHalignment(statusChoiceBox, HPos.LEFT);
        GridPane.setHgrow(statusChoiceBox, Priority.ALWAYS);
        root.getChildren().add(statusChoiceBox);
        // The box is placed in row 3 further down and spans both columns. CENTER_RIGHT pushes
        // cancel and save to the right edge in that order.
        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setMaxWidth(Double.MAX_VALUE);
        buttonBox.setSpacing(10.0);
        Button cancelButton = new Button();
        // Mnemonic parsing is off, so an underscore in the translated text is shown as written
        // instead of marking a shortcut key.
        cancelButton.setMnemonicParsing(false);
        cancelButton.setText(resources.getString("moderationReports.edit.cancel"));
        // The handler reads the controller field when the button fires, not when it is created.
        cancelButton.setOnAction(event -> controller.close());
        buttonBox.getChildren().add(cancelButton);
        Button saveButton = new Button();
        // As the default button, save also fires on Enter when the scene's focused node does not
        // consume that key.
        saveButton.setDefaultButton(true);
        saveButton.setMnemonicParsing(false);
        saveButton.setText(resources.getString("moderationReports.edit.save"));
        saveButton.setOnAction(event -> controller.onSave());
        buttonBox.getChildren().add(saveButton);
        // The 4-pixel top padding adds space above the buttons on top of the grid's 10-pixel vgap.
        Insets buttonBoxPadding = new Insets(4.0, 0.0, 0.0, 0.0);
        buttonBox.setPadding(buttonBoxPadding);
        GridPane.setColumnSpan(buttonBox, 2);
        GridPane.setHgrow(buttonBox, Priority.ALWAYS);
        GridPane.setRowIndex(buttonBox, 3);
        root.getChildren().add(buttonBox);
        Insets rootPadding = new Insets(10.0, 10.0, 10.0, 10.0);
        root.setPadding(rootPadding);
        // initialize runs last, after every injected field and the stored root are set, so it can
        // use all of them.
        setRoot(root);
        controller.initialize();
    }
}
