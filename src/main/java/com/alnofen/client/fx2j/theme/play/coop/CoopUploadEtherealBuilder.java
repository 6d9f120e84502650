/*
 * Creates, in plain Java, a VBox form of wrapped hints, archive chooser, target filters, target
 * picker, new-mission inputs, progress bar, status label and Cancel/Upload buttons, and gives most
 * nodes to a CoopUploadController through its fields. build does everything in order: choose the
 * controller, build and inject nodes, attach handlers, store the root, then call initialize. The
 * getters just return the stored controller and root, which are null before build.
 */
package com.alnofen.client.fx2j.theme.play.coop;

import com.alnofen.client.coop.CoopUploadController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CoopUploadEtherealBuilder implements Fx2jBuilder<CoopUploadController, VBox> {
    /**
     * Source of every injected field and button handler. The lambdas look it up when a button is
     * pressed, not when it is wired.
     */
    private CoopUploadController controller;
    /**
     * The VBox made by build; the builderProvidedRoot argument is not kept.
     */
    private VBox                 root;

    @Override
    public CoopUploadController getController() {
        return controller;
    }

    /**
     * Uses the given controller when non-null, otherwise the factory's result cast to
     * CoopUploadController. With neither, nothing is assigned, so on a new builder the field stays
     * null and build needs one of the two.
     */
    private void setController(CoopUploadController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (CoopUploadController) controllerFactory.apply(CoopUploadController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Each getString call below throws MissingResourceException if its key is missing, so the
     * bundle must contain all of them. A fresh VBox is built on every call, whatever root is
     * passed in.
     */
    @Override
    public void build(CoopUploadController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Comes before any node is made, since each following step assigns into controller fields.
        setController(builderProvidedController, controllerFactory);
        var coopUploadRoot = new VBox();
        controller.coopUploadRoot = coopUploadRoot;
        coopUploadRoot.setId("coopUploadRoot");
        // Intro label kept only in the tree, not on the controller.
        var hintLabel = new Label();
        // The 600-pixel preferred root width minus 16 pixels of padding on each side leaves 568,
        // so a 560 maximum keeps the wrapped text inside.
        hintLabel.setMaxWidth(560.0);
        hintLabel.setText(resources.getString("coop.upload.hint"));
        hintLabel.setWrapText(true);
        coopUploadRoot.getChildren().add(hintLabel);
        // Not injected; only its button and label reach the controller.
        var archiveRow = new HBox();
        var chooseArchiveButton = new Button();
        controller.chooseArchiveButton = chooseArchiveButton;
        chooseArchiveButton.setId("chooseArchiveButton");
        chooseArchiveButton.setText(resources.getString("coop.upload.choose"));
        // Pressing calls onChooseArchive; the event argument is dropped.
        chooseArchiveButton.setOnAction(event -> controller.onChooseArchive());
        archiveRow.getChildren().add(chooseArchiveButton);
        var archiveLabel = new Label();
        controller.archiveLabel = archiveLabel;
        archiveLabel.setId("archiveLabel");
        // Initial no-archive text; the controller holds this label and can replace the text.
        archiveLabel.setText(resources.getString("coop.upload.noArchive"));
        archiveLabel.setWrapText(true);
        archiveRow.getChildren().add(archiveLabel);
        archiveRow.setAlignment(Pos.CENTER_LEFT);
        archiveRow.setSpacing(10.0);
        coopUploadRoot.getChildren().add(archiveRow);
        var updateExistingCheckBox = new CheckBox();
        controller.updateExistingCheckBox = updateExistingCheckBox;
        updateExistingCheckBox.setId("updateExistingCheckBox");
        updateExistingCheckBox.setText(resources.getString("coop.upload.updateExisting"));
        coopUploadRoot.getChildren().add(updateExistingCheckBox);
        // The controller receives this row as well as the combo box and search field inside it.
        var targetFilters = new HBox();
        controller.targetFilters = targetFilters;
        targetFilters.setId("targetFilters");
        // Untyped ComboBox, so its items are whatever the controller adds.
        var targetCategoryComboBox = new ComboBox();
        controller.targetCategoryComboBox = targetCategoryComboBox;
        targetCategoryComboBox.setId("targetCategoryComboBox");
        // Holds the combo box between a 180-pixel minimum and a 200-pixel preference, leaving the
        // remaining width to the search field.
        targetCategoryComboBox.setMinWidth(180.0);
        targetCategoryComboBox.setPrefWidth(200.0);
        targetFilters.getChildren().add(targetCategoryComboBox);
        var targetSearchTextField = new TextField();
        controller.targetSearchTextField = targetSearchTextField;
        targetSearchTextField.setId("targetSearchTextField");
        targetSearchTextField.setPromptText(resources.getString("coop.upload.searchMission"));
        // ALWAYS lets the search field absorb any width the row has beyond the combo box and the
        // 8-pixel spacing.
        HBox.setHgrow(targetSearchTextField, Priority.ALWAYS);
        targetFilters.getChildren().add(targetSearchTextField);
        targetFilters.setSpacing(8.0);
        coopUploadRoot.getChildren().add(targetFilters);
        var targetComboBox = new ComboBox();
        controller.targetComboBox = targetComboBox;
        targetComboBox.setId("targetComboBox");
        // An infinite maximum lets the VBox widen the combo box to the full content width.
        targetComboBox.setMaxWidth(Double.POSITIVE_INFINITY);
        targetComboBox.setPromptText(resources.getString("coop.upload.selectTarget"));
        // Up to 8 entries are visible in the popup before scrolling.
        targetComboBox.setVisibleRowCount(8);
        coopUploadRoot.getChildren().add(targetComboBox);
        // The name, category and description inputs share this VBox, which is itself injected as
        // newMissionFields.
        var newMissionFields = new VBox();
        controller.newMissionFields = newMissionFields;
        newMissionFields.setId("newMissionFields");
        var nameTextField = new TextField();
        controller.nameTextField = nameTextField;
        nameTextField.setId("nameTextField");
        nameTextField.setPromptText(resources.getString("coop.upload.name"));
        newMissionFields.getChildren().add(nameTextField);
        var categoryComboBox = new ComboBox();
        controller.categoryComboBox = categoryComboBox;
        categoryComboBox.setId("categoryComboBox");
        categoryComboBox.setMaxWidth(Double.POSITIVE_INFINITY);
        newMissionFields.getChildren().add(categoryComboBox);
        var descriptionTextArea = new TextArea();
        controller.descriptionTextArea = descriptionTextArea;
        descriptionTextArea.setId("descriptionTextArea");
        // Asks for a height of five text rows.
        descriptionTextArea.setPrefRowCount(5);
        descriptionTextArea.setPromptText(resources.getString("coop.upload.description"));
        descriptionTextArea.setWrapText(true);
        newMissionFields.getChildren().add(descriptionTextArea);
        newMissionFields.setSpacing(8.0);
        coopUploadRoot.getChildren().add(newMissionFields);
        // Injected hint, unlike the intro label at the top.
        var updateHint = new Label();
        controller.updateHint = updateHint;
        updateHint.setId("updateHint");
        updateHint.setMaxWidth(560.0);
        updateHint.setText(resources.getString("coop.upload.updateHint"));
        updateHint.setWrapText(true);
        coopUploadRoot.getChildren().add(updateHint);
        var uploadProgress = new ProgressBar();
        controller.uploadProgress = uploadProgress;
        uploadProgress.setId("uploadProgress");
        uploadProgress.setMaxWidth(Double.POSITIVE_INFINITY);
        // Switches the bar from its default indeterminate state (-1) to an empty determinate one
        // at 0.0.
        uploadProgress.setProgress(0.0);
        coopUploadRoot.getChildren().add(uploadProgress);
        // Given no text, so it is empty until the controller sets one.
        var statusLabel = new Label();
        controller.statusLabel = statusLabel;
        statusLabel.setId("statusLabel");
        statusLabel.setMaxWidth(560.0);
        statusLabel.setWrapText(true);
        coopUploadRoot.getChildren().add(statusLabel);
        var buttonRow = new HBox();
        var closeButton = new Button();
        controller.closeButton = closeButton;
        closeButton.setId("closeButton");
        // Reads the shared cancel key, not a coop.upload one.
        closeButton.setText(resources.getString("cancel"));
        // Pressing calls onClose on the controller.
        closeButton.setOnAction(event -> controller.onClose());
        buttonRow.getChildren().add(closeButton);
        var uploadButton = new Button();
        controller.uploadButton = uploadButton;
        uploadButton.setId("uploadButton");
        // Extra style class for stylesheets, added alongside the default Button classes.
        uploadButton.getStyleClass().add("highlighted-button");
        uploadButton.setText(resources.getString("coop.upload.submit"));
        uploadButton.setOnAction(event -> controller.onUpload());
        buttonRow.getChildren().add(uploadButton);
        // Keeps both buttons at the right edge, Cancel before Upload.
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setSpacing(10.0);
        coopUploadRoot.getChildren().add(buttonRow);
        // Children get 568 pixels of this 600-pixel preferred width after 16 pixels of padding on
        // each side.
        coopUploadRoot.setPrefWidth(600.0);
        // Ten direct children, so nine 10-pixel gaps.
        coopUploadRoot.setSpacing(10.0);
        var insets = new Insets(16.0, 16.0, 16.0, 16.0);
        coopUploadRoot.setPadding(insets);
        // From here on getRoot returns this VBox.
        setRoot(coopUploadRoot);
        // Must stay last: initialize may use any injected field, and each one is only set above.
        controller.initialize();
    }
}
