/*
 * Builds the map upload dialog in plain Java: one VBox root holding four stacked panes, for map
 * details, parsing progress, upload progress and upload completion. build first obtains a
 * controller, then creates each node, copies the nodes the controller needs into its public
 * fields, and wires button events to controller methods. It calls controller.initialize() only
 * once every field is filled. Captions come from the supplied ResourceBundle, while placeholder
 * texts such as "<Name>" are set as literals. The controller and root are kept in fields so the
 * Fx2jBuilder getters can return them after build.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.map.MapUploadController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class MapUploadEtherealBuilder implements Fx2jBuilder<MapUploadController, VBox> {
    /**
     * Set by setController at the start of build; it is null before build and stays null if
     * neither a controller nor a factory is given.
     */
    private MapUploadController controller;
    /**
     * Null until build reaches setRoot near its end.
     */
    private VBox root;

    @Override
    public MapUploadController getController() {
        return controller;
    }

    /**
     * Prefers the caller's controller, and asks the factory for a MapUploadController only when
     * that argument is null, casting the result. If both arguments are null the field stays unset,
     * and build then throws a NullPointerException at its first write to a controller field.
     */
    private void setController(MapUploadController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (MapUploadController) controllerFactory.apply(MapUploadController.class);
        }
    }

    /**
     * Returns the mapUploadRoot VBox created in build, or null if build has not run.
     */
    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Constructs the whole tree top-down in one pass. resources must hold every key read here,
     * because ResourceBundle.getString throws MissingResourceException when a key is missing.
     */
    @Override
    public void build(MapUploadController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must run first, because every later step either writes a controller field or registers a
        // lambda that calls the controller.
        setController(builderProvidedController, controllerFactory);
        VBox mapUploadRoot = new VBox();
        controller.mapUploadRoot = mapUploadRoot;
        mapUploadRoot.setId("mapUploadRoot");
        mapUploadRoot.setMinHeight(100.0);
        mapUploadRoot.setMinWidth(100.0);
        mapUploadRoot.setPrefWidth(900.0);
        // This style class, like the others added below, only changes the look through a
        // stylesheet applied to the scene.
        mapUploadRoot.getStyleClass().add("dialog-window");
        VBox mapInfoPane = new VBox();
        controller.mapInfoPane = mapInfoPane;
        mapInfoPane.setId("mapInfoPane");
        mapInfoPane.setMaxHeight(Double.MAX_VALUE);
        mapInfoPane.setMaxWidth(Double.MAX_VALUE);
        mapInfoPane.setMinHeight(500.0);
        mapInfoPane.setMinWidth(100.0);
        mapInfoPane.setSpacing(20.0);
        Label hintLabel = new Label();
        hintLabel.setMaxHeight(Double.MAX_VALUE);
        hintLabel.setMaxWidth(Double.MAX_VALUE);
        hintLabel.getStyleClass().add("info");
        hintLabel.setText(resources.getString("mapVault.upload.hint"));
        hintLabel.setWrapText(true);
        Region infoIcon = new Region();
        infoIcon.setMaxHeight(Double.MAX_VALUE);
        infoIcon.setMaxWidth(Double.MAX_VALUE);
        infoIcon.getStyleClass().add("icon");
        infoIcon.getStyleClass().add("info-icon");
        // The Region has no content of its own; its look comes entirely from the icon and
        // info-icon style classes, and as the label's graphic it sits beside the wrapped hint
        // text.
        hintLabel.setGraphic(infoIcon);
        mapInfoPane.getChildren().add(hintLabel);
        Label mapNameLabel = new Label();
        controller.mapNameLabel = mapNameLabel;
        mapNameLabel.setId("mapNameLabel");
        mapNameLabel.setAlignment(Pos.CENTER);
        mapNameLabel.setContentDisplay(ContentDisplay.TOP);
        mapNameLabel.setMaxWidth(Double.MAX_VALUE);
        mapNameLabel.getStyleClass().add("h2");
        // Literal placeholder text rather than a bundle lookup; the description, version, size,
        // players and bytes labels below do the same.
        mapNameLabel.setText("<Name>");
        mapNameLabel.setWrapText(true);
        ImageView thumbnailImageView = new ImageView();
        controller.thumbnailImageView = thumbnailImageView;
        thumbnailImageView.setId("thumbnailImageView");
        // With preserveRatio on, the image is scaled to fit inside 256 by 256, so a 512 by 256
        // image shows as 256 by 128.
        thumbnailImageView.setFitHeight(256.0);
        thumbnailImageView.setFitWidth(256.0);
        thumbnailImageView.setPickOnBounds(true);
        thumbnailImageView.setPreserveRatio(true);
        // ContentDisplay.TOP, set above, places this thumbnail above the map name text.
        mapNameLabel.setGraphic(thumbnailImageView);
        // This label and descriptionLabel both have Vgrow ALWAYS, so extra height in mapInfoPane
        // is shared between the two.
        VBox.setVgrow(mapNameLabel, Priority.ALWAYS);
        mapInfoPane.getChildren().add(mapNameLabel);
        Label descriptionLabel = new Label();
        controller.descriptionLabel = descriptionLabel;
        descriptionLabel.setId("descriptionLabel");
        descriptionLabel.setAlignment(Pos.TOP_LEFT);
        descriptionLabel.setMaxHeight(Double.MAX_VALUE);
        descriptionLabel.setMaxWidth(Double.MAX_VALUE);
        descriptionLabel.setText("<Description>");
        descriptionLabel.setWrapText(true);
        VBox.setVgrow(descriptionLabel, Priority.ALWAYS);
        mapInfoPane.getChildren().add(descriptionLabel);
        // Two-column grid of caption and value pairs, one row per property. The value column grows
        // ALWAYS and the caption column only SOMETIMES, so spare width goes to the values, which
        // are right-aligned to the far edge.
        GridPane infoGrid = new GridPane();
        infoGrid.setHgap(10.0);
        ColumnConstraints labelColumnConstraints = new ColumnConstraints();
        labelColumnConstraints.setHgrow(Priority.SOMETIMES);
        labelColumnConstraints.setMinWidth(10.0);
        infoGrid.getColumnConstraints().add(labelColumnConstraints);
        ColumnConstraints valueColumnConstraints = new ColumnConstraints();
        valueColumnConstraints.setHgrow(Priority.ALWAYS);
        valueColumnConstraints.setMinWidth(10.0);
        infoGrid.getColumnConstraints().add(valueColumnConstraints);
        // Row constraints apply in the order they are added: this one to row 0 (version), then
        // size to row 1 and players to row 2.
        RowConstraints versionRowConstraints = new RowConstraints();
        versionRowConstraints.setMinHeight(10.0);
        versionRowConstraints.setPrefHeight(30.0);
        versionRowConstraints.setVgrow(Priority.SOMETIMES);
        infoGrid.getRowConstraints().add(versionRowConstraints);
        RowConstraints sizeRowConstraints = new RowConstraints();
        sizeRowConstraints.setMinHeight(10.0);
        sizeRowConstraints.setPrefHeight(30.0);
        sizeRowConstraints.setVgrow(Priority.SOMETIMES);
        infoGrid.getRowConstraints().add(sizeRowConstraints);
        RowConstraints playersRowConstraints = new RowConstraints();
        playersRowConstraints.setMinHeight(10.0);
        playersRowConstraints.setPrefHeight(30.0);
        playersRowConstraints.setVgrow(Priority.SOMETIMES);
        infoGrid.getRowConstraints().add(playersRowConstraints);
        Label mapVersionCaptionLabel = new Label();
        mapVersionCaptionLabel.setText(resources.getString("mapVault.upload.mapVersion"));
        // No index is set, so this caption stays at the GridPane defaults, column 0 and row 0.
        infoGrid.getChildren().add(mapVersionCaptionLabel);
        Label versionLabel = new Label();
        controller.versionLabel = versionLabel;
        versionLabel.setId("versionLabel");
        versionLabel.setAlignment(Pos.CENTER_RIGHT);
        versionLabel.setMaxWidth(Double.MAX_VALUE);
        versionLabel.setText("<Version>");
        // Only the column is set; the row stays 0, which pairs the version value with its caption.
        GridPane.setColumnIndex(versionLabel, 1);
        infoGrid.getChildren().add(versionLabel);
        Label mapSizeCaptionLabel = new Label();
        mapSizeCaptionLabel.setText(resources.getString("mapVault.upload.mapSize"));
        GridPane.setRowIndex(mapSizeCaptionLabel, 1);
        infoGrid.getChildren().add(mapSizeCaptionLabel);
        Label sizeLabel = new Label();
        controller.sizeLabel = sizeLabel;
        sizeLabel.setId("sizeLabel");
        sizeLabel.setAlignment(Pos.CENTER_RIGHT);
        sizeLabel.setMaxWidth(Double.MAX_VALUE);
        sizeLabel.setText("<Size>");
        GridPane.setColumnIndex(sizeLabel, 1);
        // Column 1, row 1 puts the size value beside its caption in the second row.
        GridPane.setRowIndex(sizeLabel, 1);
        infoGrid.getChildren().add(sizeLabel);
        Label playersCaptionLabel = new Label();
        playersCaptionLabel.setText(resources.getString("mapVault.upload.players"));
        GridPane.setRowIndex(playersCaptionLabel, 2);
        infoGrid.getChildren().add(playersCaptionLabel);
        Label playersLabel = new Label();
        controller.playersLabel = playersLabel;
        playersLabel.setId("playersLabel");
        playersLabel.setAlignment(Pos.CENTER_RIGHT);
        playersLabel.setMaxWidth(Double.MAX_VALUE);
        playersLabel.setText("<Max Players>");
        GridPane.setColumnIndex(playersLabel, 1);
        GridPane.setRowIndex(playersLabel, 2);
        infoGrid.getChildren().add(playersLabel);
        // A top margin only: 10 pixels above the grid and none on the other sides.
        Insets gridMargin = new Insets(10.0, 0.0, 0.0, 0.0);
        VBox.setMargin(infoGrid, gridMargin);
        mapInfoPane.getChildren().add(infoGrid);
        Label rankedLabel = new Label();
        controller.rankedLabel = rankedLabel;
        rankedLabel.setId("rankedLabel");
        rankedLabel.setMaxHeight(Double.MAX_VALUE);
        rankedLabel.setMaxWidth(Double.MAX_VALUE);
        rankedLabel.setText(resources.getString("mapVault.upload.rankedConfirm"));
        rankedLabel.setWrapText(true);
        CheckBox rankedCheckbox = new CheckBox();
        controller.rankedCheckbox = rankedCheckbox;
        rankedCheckbox.setId("rankedCheckbox");
        rankedCheckbox.setMnemonicParsing(false);
        // Starts checked, unlike the rules checkbox below, which is left unselected.
        rankedCheckbox.setSelected(true);
        // As the label's graphic, the checkbox sits beside the confirmation text while that text
        // wraps.
        rankedLabel.setGraphic(rankedCheckbox);
        mapInfoPane.getChildren().add(rankedLabel);
        Label rulesLabel = new Label();
        controller.rulesLabel = rulesLabel;
        rulesLabel.setId("rulesLabel");
        rulesLabel.setMaxHeight(Double.MAX_VALUE);
        rulesLabel.setMaxWidth(Double.MAX_VALUE);
        rulesLabel.setText(resources.getString("mapVault.upload.rules"));
        rulesLabel.setWrapText(true);
        CheckBox rulesCheckBox = new CheckBox();
        controller.rulesCheckBox = rulesCheckBox;
        rulesCheckBox.setId("rulesCheckBox");
        rulesCheckBox.setMnemonicParsing(false);
        rulesLabel.setGraphic(rulesCheckBox);
        mapInfoPane.getChildren().add(rulesLabel);
        HBox ruleButtonsBox = new HBox();
        Button openRulesButton = new Button();
        openRulesButton.setText(resources.getString("mapVault.upload.openRules"));
        // These two buttons use setOnMouseClicked, while the dialog buttons below use setOnAction.
        // Each lambda reads the controller field when the event fires.
        openRulesButton.setOnMouseClicked(event -> controller.onShowRulesClicked());
        ruleButtonsBox.getChildren().add(openRulesButton);
        Button openValidationButton = new Button();
        openValidationButton.setText(resources.getString("mapVault.upload.openValidation"));
        openValidationButton.setOnMouseClicked(event -> controller.onShowValidationClicked());
        ruleButtonsBox.getChildren().add(openValidationButton);
        ruleButtonsBox.setSpacing(10.0);
        mapInfoPane.getChildren().add(ruleButtonsBox);
        ButtonBar actionButtonBar = new ButtonBar();
        actionButtonBar.setPrefHeight(40.0);
        actionButtonBar.setPrefWidth(200.0);
        Button uploadNowButton = new Button();
        // As the default button, it fires when Enter is pressed in the scene, unless the focused
        // control consumes the key.
        uploadNowButton.setDefaultButton(true);
        uploadNowButton.setMnemonicParsing(false);
        uploadNowButton.setText(resources.getString("mapVault.upload.uploadNow"));
        uploadNowButton.setOnAction(event -> controller.onUploadClicked());
        actionButtonBar.getButtons().add(uploadNowButton);
        Button cancelButton = new Button();
        cancelButton.setMnemonicParsing(false);
        cancelButton.setText(resources.getString("cancel"));
        cancelButton.setOnAction(event -> controller.onCancelClicked());
        actionButtonBar.getButtons().add(cancelButton);
        Insets buttonBarMargin = new Insets(10.0, 0.0, 0.0, 0.0);
        VBox.setMargin(actionButtonBar, buttonBarMargin);
        mapInfoPane.getChildren().add(actionButtonBar);
        VBox.setVgrow(mapInfoPane, Priority.ALWAYS);
        // mapInfoPane is the first of four panes added to the root in order: details, parsing,
        // upload progress, completion. The builder sets no visibility on any of them, so all four
        // are children of the root at once.
        mapUploadRoot.getChildren().add(mapInfoPane);
        VBox parseProgressPane = new VBox();
        controller.parseProgressPane = parseProgressPane;
        parseProgressPane.setId("parseProgressPane");
        parseProgressPane.setAlignment(Pos.CENTER);
        parseProgressPane.setMaxHeight(Double.MAX_VALUE);
        parseProgressPane.setMaxWidth(Double.MAX_VALUE);
        Label readingLabel = new Label();
        readingLabel.setContentDisplay(ContentDisplay.TOP);
        readingLabel.getStyleClass().add("h2");
        readingLabel.setText(resources.getString("mapVault.upload.reading"));
        LoadingDots loadingDots0 = new LoadingDots();
        loadingDots0.setPrefHeight(100.0);
        loadingDots0.setPrefWidth(100.0);
        loadingDots0.getStyleClass().add("loading-dots");
        // readingLabel uses ContentDisplay.TOP, so the dots appear above the reading text at a
        // preferred size of 100 by 100.
        readingLabel.setGraphic(loadingDots0);
        parseProgressPane.getChildren().add(readingLabel);
        VBox.setVgrow(parseProgressPane, Priority.ALWAYS);
        mapUploadRoot.getChildren().add(parseProgressPane);
        VBox uploadProgressPane = new VBox();
        controller.uploadProgressPane = uploadProgressPane;
        uploadProgressPane.setId("uploadProgressPane");
        uploadProgressPane.setAlignment(Pos.CENTER);
        uploadProgressPane.setLayoutX(20.0);
        uploadProgressPane.setLayoutY(520.0);
        uploadProgressPane.setMaxHeight(Double.MAX_VALUE);
        uploadProgressPane.setMaxWidth(Double.MAX_VALUE);
        uploadProgressPane.setSpacing(20.0);
        Label uploadTaskTitleLabel = new Label();
        controller.uploadTaskTitleLabel = uploadTaskTitleLabel;
        uploadTaskTitleLabel.setId("uploadTaskTitleLabel");
        uploadTaskTitleLabel.setContentDisplay(ContentDisplay.TOP);
        uploadTaskTitleLabel.setLayoutX(108.0);
        uploadTaskTitleLabel.setLayoutY(30.0);
        uploadTaskTitleLabel.getStyleClass().add("h2");
        uploadTaskTitleLabel.setText(resources.getString("mapVault.upload.uploading"));
        uploadProgressPane.getChildren().add(uploadTaskTitleLabel);
        ProgressBar uploadProgressBar = new ProgressBar();
        controller.uploadProgressBar = uploadProgressBar;
        uploadProgressBar.setId("uploadProgressBar");
        uploadProgressBar.setMaxWidth(Double.MAX_VALUE);
        // Starts as an empty determinate bar; JavaFX treats a negative progress value as
        // indeterminate.
        uploadProgressBar.setProgress(0.0);
        uploadProgressPane.getChildren().add(uploadProgressBar);
        Label uploadTaskMessageLabel = new Label();
        controller.uploadTaskMessageLabel = uploadTaskMessageLabel;
        uploadTaskMessageLabel.setId("uploadTaskMessageLabel");
        uploadTaskMessageLabel.setText("<bytes>");
        uploadProgressPane.getChildren().add(uploadTaskMessageLabel);
        Button uploadCancelButton = new Button();
        uploadCancelButton.setMnemonicParsing(false);
        uploadCancelButton.setText(resources.getString("cancel"));
        // Separate from cancelButton in the details pane: this button calls onCancelUploadClicked,
        // while that one calls onCancelClicked.
        uploadCancelButton.setOnAction(event -> controller.onCancelUploadClicked());
        uploadProgressPane.getChildren().add(uploadCancelButton);
        VBox.setVgrow(uploadProgressPane, Priority.ALWAYS);
        mapUploadRoot.getChildren().add(uploadProgressPane);
        VBox uploadCompletePane = new VBox();
        controller.uploadCompletePane = uploadCompletePane;
        uploadCompletePane.setId("uploadCompletePane");
        uploadCompletePane.setAlignment(Pos.CENTER);
        uploadCompletePane.setLayoutX(20.0);
        uploadCompletePane.setLayoutY(648.0);
        uploadCompletePane.setMaxHeight(Double.MAX_VALUE);
        uploadCompletePane.setMaxWidth(Double.MAX_VALUE);
        uploadCompletePane.setSpacing(20.0);
        Label completeLabel = new Label();
        completeLabel.setContentDisplay(ContentDisplay.TOP);
        completeLabel.getStyleClass().add("h1");
        completeLabel.setText(resources.getString("mapVault.upload.complete"));
        uploadCompletePane.getChildren().add(completeLabel);
        Label completeHintLabel = new Label();
        completeHintLabel.setContentDisplay(ContentDisplay.TOP);
        completeHintLabel.setMaxHeight(Double.MAX_VALUE);
        completeHintLabel.setMaxWidth(Double.MAX_VALUE);
        completeHintLabel.getStyleClass().add("hint");
        completeHintLabel.setText(resources.getString("mapVault.upload.complete.hint"));
        completeHintLabel.setWrapText(true);
        Label completeIconLabel = new Label();
        completeIconLabel.setContentDisplay(ContentDisplay.RIGHT);
        completeIconLabel.setMaxHeight(Double.MAX_VALUE);
        completeIconLabel.setMaxWidth(Double.MAX_VALUE);
        completeIconLabel.setText("\ue002");
        completeIconLabel.setWrapText(true);
        String iconStyleClass = "icon";
        completeIconLabel.getStyleClass().add(iconStyleClass);
        String largeStyleClass = "large";
        completeIconLabel.getStyleClass().add(largeStyleClass);
        // completeHintLabel keeps the default ContentDisplay of LEFT, so completeIconLabel is
        // drawn left of the hint text.
        completeHintLabel.setGraphic(completeIconLabel);
        uploadCompletePane.getChildren().add(completeHintLabel);
        VBox.setVgrow(uploadCompletePane, Priority.ALWAYS);
        mapUploadRoot.getChildren().add(uploadCompletePane);
        // 20 pixels of padding on every side of the root, set after all children are added.
        Insets rootPadding = new Insets(20.0, 20.0, 20.0, 20.0);
        mapUploadRoot.setPadding(rootPadding);
        // Stored before initialize runs, so getRoot returns the finished tree from then on.
        setRoot(mapUploadRoot);
        // Called last, once every controller field above has been assigned and every node is in
        // the tree.
        controller.initialize();
    }
}
