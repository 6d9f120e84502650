/*
 * Builds the map upload dialog's node tree in code and hands each named node to a
 * MapUploadController by writing the controller's fields directly. The build method first obtains
 * the controller. It then creates a root VBox holding four stacked sections, in this order: map
 * details with confirmation checkboxes and actions, a reading indicator, upload progress, and a
 * completion message. Visible text comes from the supplied ResourceBundle, except for the
 * angle-bracket placeholders. Button handlers are lambdas that call back into the controller. Only
 * after the whole tree is wired and stored as the root does build call controller.initialize().
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.map.MapUploadController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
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

/**
 * Implements the Fx2jBuilder contract for this controller type with a VBox root. An instance holds
 * one controller and one root, and both stay null until build runs.
 */
public class MapUploadBuilder implements Fx2jBuilder<MapUploadController, VBox> {

  private MapUploadController controller;
  private VBox root;

  @Override
  public MapUploadController getController() {
    return controller;
  }

  /**
   * Prefers a controller passed in by the caller over one made by the factory. The factory is
   * asked for MapUploadController.class and its result is cast, so a factory returning another
   * type fails with ClassCastException. If both arguments are null the field keeps its old value,
   * which is null on a fresh builder, and build then fails with a NullPointerException at its
   * first field write.
   */
  private void setController(MapUploadController builderProvidedController,
      Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      this.controller = builderProvidedController;
    } else if (controllerFactory != null) {
      this.controller = (MapUploadController) controllerFactory.apply(MapUploadController.class);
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
   * The resources bundle must hold every key looked up below, because ResourceBundle.getString
   * throws MissingResourceException for an absent key.
   */
  @Override
  public void build(MapUploadController builderProvidedController,
      VBox builderProvidedRoot,
      ResourceBundle resources,
      Function<Class<?>, Object> controllerFactory) {


    // This must come first, because every following block writes into controller. The button
    // lambdas also read the controller field when they fire.
    setController(builderProvidedController, controllerFactory);

    VBox mapUploadRoot = new VBox();
    // Each controller field is assigned right after its node is created, so the controller holds
    // the same object that is later placed in the tree.
    controller.mapUploadRoot = mapUploadRoot;
    mapUploadRoot.setId("mapUploadRoot");
    mapUploadRoot.setMinHeight(100.0);
    mapUploadRoot.setMinWidth(100.0);
    // The 20-pixel padding set at the end applies to all four sides, so a 900-pixel preferred
    // width leaves 860 pixels for the sections.
    mapUploadRoot.setPrefWidth(900.0);
    mapUploadRoot.getStyleClass().add("dialog-window");


    VBox mapInfoPane = new VBox();
    controller.mapInfoPane = mapInfoPane;
    mapInfoPane.setId("mapInfoPane");
    mapInfoPane.setMaxHeight(Double.MAX_VALUE);
    mapInfoPane.setMaxWidth(Double.MAX_VALUE);
    mapInfoPane.setMinHeight(500.0);
    mapInfoPane.setMinWidth(100.0);
    // This spacing adds to the top margins set below. The info grid and the action bar each sit 20
    // + 10 = 30 pixels below the node before them.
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

    // The icon is the label's graphic rather than a sibling, so it lays out beside the hint text
    // inside the same label.
    hintLabel.setGraphic(infoIcon);

    mapInfoPane.getChildren().add(hintLabel);

    Label mapNameLabel = new Label();
    controller.mapNameLabel = mapNameLabel;
    mapNameLabel.setId("mapNameLabel");
    mapNameLabel.setAlignment(javafx.geometry.Pos.CENTER);
    // TOP places the graphic, which is the thumbnail set below, above the name text.
    mapNameLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
    mapNameLabel.setMaxWidth(Double.MAX_VALUE);
    mapNameLabel.getStyleClass().add("h2");
    mapNameLabel.setText("<Name>");
    mapNameLabel.setWrapText(true);

    ImageView thumbnailImageView = new ImageView();
    controller.thumbnailImageView = thumbnailImageView;
    thumbnailImageView.setId("thumbnailImageView");
    thumbnailImageView.setFitHeight(256.0);
    thumbnailImageView.setFitWidth(256.0);
    thumbnailImageView.setPickOnBounds(true);
    // Scales the image to fit a 256 by 256 box without distortion. For example, a 512 by 256 image
    // is shown as 256 by 128.
    thumbnailImageView.setPreserveRatio(true);

    mapNameLabel.setGraphic(thumbnailImageView);
    // Together with the Vgrow on descriptionLabel, spare height in mapInfoPane goes to these two
    // labels rather than to the grid or the buttons.
    VBox.setVgrow(mapNameLabel, Priority.ALWAYS);

    mapInfoPane.getChildren().add(mapNameLabel);

    Label descriptionLabel = new Label();
    controller.descriptionLabel = descriptionLabel;
    descriptionLabel.setId("descriptionLabel");
    descriptionLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
    descriptionLabel.setMaxHeight(Double.MAX_VALUE);
    descriptionLabel.setMaxWidth(Double.MAX_VALUE);
    descriptionLabel.setText("<Description>");
    descriptionLabel.setWrapText(true);
    VBox.setVgrow(descriptionLabel, Priority.ALWAYS);

    mapInfoPane.getChildren().add(descriptionLabel);

    GridPane infoGrid = new GridPane();
    infoGrid.setHgap(10.0);

    ColumnConstraints firstColumn = new ColumnConstraints();
    firstColumn.setHgrow(Priority.SOMETIMES);
    firstColumn.setMinWidth(10.0);

    infoGrid.getColumnConstraints().add(firstColumn);

    ColumnConstraints secondColumn = new ColumnConstraints();
    // Only the value column grows ALWAYS. Each value label has unbounded maxWidth and CENTER_RIGHT
    // alignment, so values are pushed to the grid's right edge while the captions keep the left
    // column.
    secondColumn.setHgrow(Priority.ALWAYS);
    secondColumn.setMinWidth(10.0);

    infoGrid.getColumnConstraints().add(secondColumn);

    // Three identical rows follow, one per caption and value pair, at row indexes 0 to 2.
    RowConstraints firstRow = new RowConstraints();
    firstRow.setMinHeight(10.0);
    firstRow.setPrefHeight(30.0);
    firstRow.setVgrow(Priority.SOMETIMES);

    infoGrid.getRowConstraints().add(firstRow);

    RowConstraints secondRow = new RowConstraints();
    secondRow.setMinHeight(10.0);
    secondRow.setPrefHeight(30.0);
    secondRow.setVgrow(Priority.SOMETIMES);

    infoGrid.getRowConstraints().add(secondRow);

    RowConstraints thirdRow = new RowConstraints();
    thirdRow.setMinHeight(10.0);
    thirdRow.setPrefHeight(30.0);
    thirdRow.setVgrow(Priority.SOMETIMES);

    infoGrid.getRowConstraints().add(thirdRow);

    Label versionCaptionLabel = new Label();
    versionCaptionLabel.setText(resources.getString("mapVault.upload.mapVersion"));

    // No row or column index is set, so GridPane places this label at column 0, row 0.
    infoGrid.getChildren().add(versionCaptionLabel);

    Label versionLabel = new Label();
    controller.versionLabel = versionLabel;
    versionLabel.setId("versionLabel");
    versionLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
    versionLabel.setMaxWidth(Double.MAX_VALUE);
    versionLabel.setText("<Version>");
    GridPane.setColumnIndex(versionLabel, 1);

    infoGrid.getChildren().add(versionLabel);

    Label sizeCaptionLabel = new Label();
    sizeCaptionLabel.setText(resources.getString("mapVault.upload.mapSize"));
    GridPane.setRowIndex(sizeCaptionLabel, 1);

    infoGrid.getChildren().add(sizeCaptionLabel);

    Label sizeLabel = new Label();
    controller.sizeLabel = sizeLabel;
    sizeLabel.setId("sizeLabel");
    sizeLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
    sizeLabel.setMaxWidth(Double.MAX_VALUE);
    sizeLabel.setText("<Size>");
    GridPane.setColumnIndex(sizeLabel, 1);
    GridPane.setRowIndex(sizeLabel, 1);

    infoGrid.getChildren().add(sizeLabel);

    Label playersCaptionLabel = new Label();
    playersCaptionLabel.setText(resources.getString("mapVault.upload.players"));
    GridPane.setRowIndex(playersCaptionLabel, 2);

    infoGrid.getChildren().add(playersCaptionLabel);

    Label playersLabel = new Label();
    controller.playersLabel = playersLabel;
    playersLabel.setId("playersLabel");
    playersLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
    playersLabel.setMaxWidth(Double.MAX_VALUE);
    playersLabel.setText("<Max Players>");
    GridPane.setColumnIndex(playersLabel, 1);
    GridPane.setRowIndex(playersLabel, 2);

    infoGrid.getChildren().add(playersLabel);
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
    // This checkbox starts checked, while rulesCheckBox below starts unchecked.
    rankedCheckbox.setSelected(true);

    // The checkbox is the label's graphic, so it sits beside the wrapped confirmation text.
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

    HBox rulesButtons = new HBox();
    Button openRulesButton = new Button();
    openRulesButton.setText(resources.getString("mapVault.upload.openRules"));
    // setOnMouseClicked reacts only to mouse clicks, so activating this button from the keyboard
    // does not reach the controller. The action buttons below use setOnAction instead.
    openRulesButton.setOnMouseClicked(event -> controller.onShowRulesClicked());

    rulesButtons.getChildren().add(openRulesButton);

    Button openValidationButton = new Button();
    openValidationButton.setText(resources.getString("mapVault.upload.openValidation"));
    openValidationButton.setOnMouseClicked(event -> controller.onShowValidationClicked());

    rulesButtons.getChildren().add(openValidationButton);
    rulesButtons.setSpacing(10.0);

    mapInfoPane.getChildren().add(rulesButtons);

    ButtonBar actionBar = new ButtonBar();
    actionBar.setPrefHeight(40.0);
    actionBar.setPrefWidth(200.0);

    Button uploadNowButton = new Button();
    // As the default button it fires when Enter is pressed in its scene, and the setOnAction
    // handler below handles that the same as a click.
    uploadNowButton.setDefaultButton(true);
    // With mnemonic parsing off, an underscore in the translated text is shown as is rather than
    // marking a shortcut key.
    uploadNowButton.setMnemonicParsing(false);
    uploadNowButton.setText(resources.getString("mapVault.upload.uploadNow"));
    uploadNowButton.setOnAction(event -> controller.onUploadClicked());

    actionBar.getButtons().add(uploadNowButton);

    Button cancelButton = new Button();
    cancelButton.setMnemonicParsing(false);
    cancelButton.setText(resources.getString("cancel"));
    cancelButton.setOnAction(event -> controller.onCancelClicked());

    actionBar.getButtons().add(cancelButton);
    Insets actionMargin = new Insets(10.0, 0.0, 0.0, 0.0);
    VBox.setMargin(actionBar, actionMargin);

    mapInfoPane.getChildren().add(actionBar);
    // All four sections are added to mapUploadRoot in this order and each gets Vgrow ALWAYS, so
    // spare height is shared among them.
    VBox.setVgrow(mapInfoPane, Priority.ALWAYS);

    mapUploadRoot.getChildren().add(mapInfoPane);

    VBox parseProgressPane = new VBox();
    controller.parseProgressPane = parseProgressPane;
    parseProgressPane.setId("parseProgressPane");
    parseProgressPane.setAlignment(javafx.geometry.Pos.CENTER);
    parseProgressPane.setMaxHeight(Double.MAX_VALUE);
    parseProgressPane.setMaxWidth(Double.MAX_VALUE);

    Label readingLabel = new Label();
    readingLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
    readingLabel.getStyleClass().add("h2");
    readingLabel.setText(resources.getString("mapVault.upload.reading"));

    LoadingDots loadingDots = new LoadingDots();
    loadingDots.setPrefHeight(100.0);
    loadingDots.setPrefWidth(100.0);
    loadingDots.getStyleClass().add("loading-dots");

    // The reading label's TOP content display puts the dots above the reading text.
    readingLabel.setGraphic(loadingDots);

    parseProgressPane.getChildren().add(readingLabel);
    VBox.setVgrow(parseProgressPane, Priority.ALWAYS);

    mapUploadRoot.getChildren().add(parseProgressPane);

    VBox uploadProgressPane = new VBox();
    controller.uploadProgressPane = uploadProgressPane;
    uploadProgressPane.setId("uploadProgressPane");
    uploadProgressPane.setAlignment(javafx.geometry.Pos.CENTER);
    uploadProgressPane.setLayoutX(20.0);
    uploadProgressPane.setLayoutY(520.0);
    uploadProgressPane.setMaxHeight(Double.MAX_VALUE);
    uploadProgressPane.setMaxWidth(Double.MAX_VALUE);
    uploadProgressPane.setSpacing(20.0);

    Label uploadTaskTitleLabel = new Label();
    controller.uploadTaskTitleLabel = uploadTaskTitleLabel;
    uploadTaskTitleLabel.setId("uploadTaskTitleLabel");
    uploadTaskTitleLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
    uploadTaskTitleLabel.setLayoutX(108.0);
    uploadTaskTitleLabel.setLayoutY(30.0);
    uploadTaskTitleLabel.getStyleClass().add("h2");
    uploadTaskTitleLabel.setText(resources.getString("mapVault.upload.uploading"));

    uploadProgressPane.getChildren().add(uploadTaskTitleLabel);

    ProgressBar uploadProgressBar = new ProgressBar();
    controller.uploadProgressBar = uploadProgressBar;
    uploadProgressBar.setId("uploadProgressBar");
    uploadProgressBar.setMaxWidth(Double.MAX_VALUE);
    // Starts empty at 0.0. ProgressBar takes values from 0 to 1, and a negative value means
    // indeterminate.
    uploadProgressBar.setProgress(0.0);

    uploadProgressPane.getChildren().add(uploadProgressBar);

    Label uploadTaskMessageLabel = new Label();
    controller.uploadTaskMessageLabel = uploadTaskMessageLabel;
    uploadTaskMessageLabel.setId("uploadTaskMessageLabel");
    uploadTaskMessageLabel.setText("<bytes>");

    uploadProgressPane.getChildren().add(uploadTaskMessageLabel);

    Button cancelUploadButton = new Button();
    cancelUploadButton.setMnemonicParsing(false);
    cancelUploadButton.setText(resources.getString("cancel"));
    // This button is separate from cancelButton above: it calls onCancelUploadClicked, while the
    // other calls onCancelClicked.
    cancelUploadButton.setOnAction(event -> controller.onCancelUploadClicked());

    uploadProgressPane.getChildren().add(cancelUploadButton);
    VBox.setVgrow(uploadProgressPane, Priority.ALWAYS);

    mapUploadRoot.getChildren().add(uploadProgressPane);

    VBox uploadCompletePane = new VBox();
    controller.uploadCompletePane = uploadCompletePane;
    uploadCompletePane.setId("uploadCompletePane");
    uploadCompletePane.setAlignment(javafx.geometry.Pos.CENTER);
    uploadCompletePane.setLayoutX(20.0);
    uploadCompletePane.setLayoutY(648.0);
    uploadCompletePane.setMaxHeight(Double.MAX_VALUE);
    uploadCompletePane.setMaxWidth(Double.MAX_VALUE);
    uploadCompletePane.setSpacing(20.0);

    Label completeTitleLabel = new Label();
    completeTitleLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
    completeTitleLabel.getStyleClass().add("h1");
    completeTitleLabel.setText(resources.getString("mapVault.upload.complete"));

    uploadCompletePane.getChildren().add(completeTitleLabel);

    Label completeHintLabel = new Label();
    completeHintLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
    completeHintLabel.setMaxHeight(Double.MAX_VALUE);
    completeHintLabel.setMaxWidth(Double.MAX_VALUE);
    completeHintLabel.getStyleClass().add("hint");
    completeHintLabel.setText(resources.getString("mapVault.upload.complete.hint"));
    completeHintLabel.setWrapText(true);

    Label completeIconLabel = new Label();
    completeIconLabel.setContentDisplay(javafx.scene.control.ContentDisplay.RIGHT);
    completeIconLabel.setMaxHeight(Double.MAX_VALUE);
    completeIconLabel.setMaxWidth(Double.MAX_VALUE);
    completeIconLabel.setText("\ue002");
    completeIconLabel.setWrapText(true);
    completeIconLabel.getStyleClass().add("icon");
    completeIconLabel.getStyleClass().add("large");

    // Because completeHintLabel uses TOP content display, this icon label is drawn above the hint
    // text.
    completeHintLabel.setGraphic(completeIconLabel);

    uploadCompletePane.getChildren().add(completeHintLabel);
    VBox.setVgrow(uploadCompletePane, Priority.ALWAYS);

    mapUploadRoot.getChildren().add(uploadCompletePane);
    Insets padding = new Insets(20.0, 20.0, 20.0, 20.0);
    // These 20 pixels on each side surround all four sections. With the 100-pixel minimum width
    // set above, at least 60 pixels remain for content.
    mapUploadRoot.setPadding(padding);

    // The root is stored before initialize runs, so getRoot already returns the finished tree
    // during that call.
    setRoot(mapUploadRoot);
    // Called last, after every controller field above has been assigned, so initialize sees all of
    // them set.
    controller.initialize();
  }
}
