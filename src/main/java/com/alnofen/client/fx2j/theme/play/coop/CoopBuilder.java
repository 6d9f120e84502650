/*
 * Builds the co-op play screen as a JavaFX node tree in code and hands each named node to a field
 * of a CoopController. Each button or clickable area calls a controller method. build first
 * resolves the controller, then fills a two-column GridPane. The left column holds mission
 * selection, a map preview, title, password and host controls, and a game view area. The right
 * column holds a leaderboard header and table, and two stacked layers span both columns for
 * loading and dialogs. The controller's initialize runs only after every field is assigned and the
 * root is stored, so it can rely on all of them.
 */
package com.alnofen.client.fx2j.theme.play.coop;

import com.alnofen.client.coop.CoopController;
import com.alnofen.client.ui.controls.LoadingSkeleton;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Builder for the co-op screen. getController and getRoot return null until build has run.
 */
public class CoopBuilder implements Fx2jBuilder<CoopController, GridPane> {

  /**
   * Controller that receives the created nodes. It is set once per build by setController and is
   * exposed through getController.
   */
  private CoopController controller;
  private GridPane root;

  @Override
  public CoopController getController() {
    return controller;
  }

  /**
   * A controller passed in by the caller takes precedence over the factory. If both are null the
   * field stays unset, so build then fails with a NullPointerException at the first field
   * assignment.
   */
  private void setController(
      CoopController builderProvidedController,
      Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      // The factory is asked for the CoopController type, and its result is cast. A factory
      // returning any other type throws ClassCastException here.
      controller = (CoopController) controllerFactory.apply(CoopController.class);
    }
  }

  @Override
  public GridPane getRoot() {
    return root;
  }

  /**
   * Stores the finished tree. build calls it only after every child is attached.
   */
  private void setRoot(GridPane root) {
    this.root = root;
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked", "unused"})
  public void build(
      CoopController builderProvidedController,
      GridPane builderProvidedRoot,
      ResourceBundle resources,
      Function<Class<?>, Object> controllerFactory) {
    // This must run before anything else in build, because every following step writes into
    // controller fields or binds handlers to it.
    setController(builderProvidedController, controllerFactory);
    // This local root shadows the field. A new GridPane is always created here, and the field sees
    // it only at setRoot near the end.
    final var root = new GridPane();
    controller.coopRoot = root;
    root.setId("coopRoot");
    root.setHgap(10.0);
    final var column0 = new ColumnConstraints();
    column0.setHgrow(Priority.SOMETIMES);
    column0.setMinWidth(10.0);
    // The two percent widths, 55 and 45, add to 100, so the outer grid splits its width between
    // the play panel and the leaderboard in that ratio rather than by content size.
    column0.setPercentWidth(55.0);
    root.getColumnConstraints().add(column0);
    final var column1 = new ColumnConstraints();
    column1.setHgrow(Priority.SOMETIMES);
    column1.setMinWidth(10.0);
    column1.setPercentWidth(45.0);
    column1.setPrefWidth(100.0);
    root.getColumnConstraints().add(column1);
    final var row0 = new RowConstraints();
    row0.setMinHeight(10.0);
    row0.setVgrow(Priority.SOMETIMES);
    root.getRowConstraints().add(row0);
    final var vbox0 = new VBox();
    vbox0.setSpacing(10.0);
    vbox0.getStyleClass().add("play-surface");
    // Inner grid for the top of the play panel. Column 0 does not grow and keeps at least 200 px,
    // matching the 200 px combo boxes and preview. Column 1 takes the spare width.
    final var gridPane0 = new GridPane();
    gridPane0.setHgap(4.0);
    gridPane0.setMinHeight(220.0);
    gridPane0.setMinWidth(500.0);
    gridPane0.setVgap(4.0);
    final var column0_0 = new ColumnConstraints();
    column0_0.setHalignment(HPos.CENTER);
    column0_0.setHgrow(Priority.NEVER);
    column0_0.setMinWidth(200.0);
    gridPane0.getColumnConstraints().add(column0_0);
    final var column1_0 = new ColumnConstraints();
    column1_0.setHgrow(Priority.SOMETIMES);
    column1_0.setMinWidth(10.0);
    gridPane0.getColumnConstraints().add(column1_0);
    final var row0_0 = new RowConstraints();
    row0_0.setMinHeight(25.0);
    row0_0.setVgrow(Priority.SOMETIMES);
    gridPane0.getRowConstraints().add(row0_0);
    final var row1 = new RowConstraints();
    row1.setMinHeight(10.0);
    row1.setPrefHeight(200.0);
    row1.setValignment(VPos.CENTER);
    row1.setVgrow(Priority.SOMETIMES);
    gridPane0.getRowConstraints().add(row1);
    final var vbox2 = new VBox();
    final var scenarioComboBox = new ComboBox();
    controller.scenarioComboBox = scenarioComboBox;
    scenarioComboBox.setId("scenarioComboBox");
    scenarioComboBox.setPrefHeight(25.0);
    scenarioComboBox.setPrefWidth(200.0);
    vbox2.getChildren().add(scenarioComboBox);
    final var missionComboBox = new ComboBox();
    controller.missionComboBox = missionComboBox;
    missionComboBox.setId("missionComboBox");
    missionComboBox.setPrefHeight(25.0);
    missionComboBox.setPrefWidth(200.0);
    vbox2.getChildren().add(missionComboBox);
    // The preview image and a transparent Pane are layered here. Clicks anywhere in the 200 by 200
    // area reach the handler even when the preserved ratio makes the image smaller than that box.
    final var stackPane = new StackPane();
    final var mapPreviewImageView = new ImageView();
    controller.mapPreviewImageView = mapPreviewImageView;
    mapPreviewImageView.setId("mapPreviewImageView");
    mapPreviewImageView.setFitHeight(200.0);
    mapPreviewImageView.setFitWidth(200.0);
    mapPreviewImageView.setPickOnBounds(true);
    mapPreviewImageView.setPreserveRatio(true);
    stackPane.getChildren().add(mapPreviewImageView);
    final var pane = new Pane();
    pane.setMaxHeight(200.0);
    pane.setMaxWidth(200.0);
    pane.getStyleClass().add("clickable");
    // The click handler calls controller.onMapPreviewImageClicked. What the click does is decided
    // there.
    pane.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());
    StackPane.setAlignment(pane, Pos.CENTER);
    stackPane.getChildren().add(pane);
    vbox2.getChildren().add(stackPane);
    final var uploadMissionButton = new Button();
    controller.uploadMissionButton = uploadMissionButton;
    uploadMissionButton.setId("uploadMissionButton");
    // Being unmanaged and invisible together means the upload button is hidden and takes no space
    // in vbox2 until the controller turns both back on.
    uploadMissionButton.setManaged(false);
    uploadMissionButton.setMaxWidth(Double.POSITIVE_INFINITY);
    uploadMissionButton.setText(resources.getString("coop.upload.title"));
    uploadMissionButton.setVisible(false);
    uploadMissionButton.setOnAction(event -> controller.onUploadMission());
    vbox2.getChildren().add(uploadMissionButton);
    vbox2.setSpacing(2.0);
    // vbox2 gets no column or row index, so it sits at column 0, row 0 of the inner grid.
    gridPane0.getChildren().add(vbox2);
    final var vbox1 = new VBox();
    final var hbox0 = new HBox();
    final var titleTextField = new TextField();
    controller.titleTextField = titleTextField;
    titleTextField.setId("titleTextField");
    titleTextField.setMaxWidth(Double.MAX_VALUE);
    titleTextField.setMinWidth(100.0);
    titleTextField.setPrefWidth(400.0);
    titleTextField.setPromptText(resources.getString("game.create.title"));
    hbox0.getChildren().add(titleTextField);
    final var passwordTextField = new PasswordField();
    controller.passwordTextField = passwordTextField;
    passwordTextField.setId("passwordTextField");
    passwordTextField.setMaxWidth(Double.MAX_VALUE);
    passwordTextField.setMinWidth(100.0);
    passwordTextField.setPrefWidth(350.0);
    passwordTextField.setPromptText(resources.getString("game.create.password"));
    hbox0.getChildren().add(passwordTextField);
    final var playButton = new Button();
    controller.playButton = playButton;
    playButton.setId("playButton");
    // As the default button, the play button fires when Enter is pressed in the scene, and it
    // calls onPlayButtonClicked like a click would.
    playButton.setDefaultButton(true);
    playButton.setMinWidth(100.0);
    // Mnemonic parsing is off so an underscore in the localized text shows literally instead of
    // marking a keyboard shortcut.
    playButton.setMnemonicParsing(false);
    playButton.setText(resources.getString("coop.host.button"));
    playButton.setTextOverrun(OverrunStyle.CLIP);
    playButton.setOnAction(event -> controller.onPlayButtonClicked());
    HBox.setHgrow(playButton, Priority.ALWAYS);
    hbox0.getChildren().add(playButton);
    hbox0.setSpacing(5.0);
    vbox1.getChildren().add(hbox0);
    // This StackPane is left empty here. The controller receives it through the field and can fill
    // it later. Unbounded max sizes let it take whatever space vbox1 gives it.
    final var descriptionWebViewContainer = new StackPane();
    controller.descriptionWebViewContainer = descriptionWebViewContainer;
    descriptionWebViewContainer.setId("descriptionWebViewContainer");
    descriptionWebViewContainer.setMaxHeight(Double.MAX_VALUE);
    descriptionWebViewContainer.setMaxWidth(Double.MAX_VALUE);
    descriptionWebViewContainer.setMinHeight(100.0);
    vbox1.getChildren().add(descriptionWebViewContainer);
    vbox1.setSpacing(2.0);
    // This places vbox1 in the growing column 1 of the inner grid, beside the selection column.
    GridPane.setColumnIndex(vbox1, 1);
    gridPane0.getChildren().add(vbox1);
    gridPane0.setPadding(new Insets(8.0, 8.0, 8.0, 8.0));
    vbox0.getChildren().add(gridPane0);
    final var separator0 = new Separator();
    vbox0.getChildren().add(separator0);
    // Vgrow ALWAYS lets this container take all spare height in vbox0 below the separator.
    // minWidth 0 lets it shrink with the 55% column instead of forcing the window wider.
    final var gameViewContainer = new AnchorPane();
    controller.gameViewContainer = gameViewContainer;
    gameViewContainer.setId("gameViewContainer");
    gameViewContainer.setMaxHeight(Double.MAX_VALUE);
    gameViewContainer.setMaxWidth(Double.MAX_VALUE);
    gameViewContainer.setMinWidth(0.0);
    VBox.setVgrow(gameViewContainer, Priority.ALWAYS);
    vbox0.getChildren().add(gameViewContainer);
    // vbox0 has no column index, so it fills column 0 of the outer grid, with a 10 px margin on
    // every side.
    GridPane.setMargin(vbox0, new Insets(10.0, 10.0, 10.0, 10.0));
    root.getChildren().add(vbox0);
    final var vbox3 = new VBox();
    vbox3.setSpacing(10.0);
    vbox3.getStyleClass().add("play-surface");
    final var hbox1 = new HBox();
    hbox1.setAlignment(Pos.CENTER_LEFT);
    hbox1.setMaxHeight(Double.MAX_VALUE);
    hbox1.setMaxWidth(Double.MAX_VALUE);
    final var label0 = new Label();
    label0.setContentDisplay(ContentDisplay.RIGHT);
    label0.setMaxWidth(Double.MAX_VALUE);
    label0.getStyleClass().add("h2");
    label0.setText(resources.getString("coop.leaderboard"));
    final var leaderboardInfoIcon = new Region();
    controller.leaderboardInfoIcon = leaderboardInfoIcon;
    leaderboardInfoIcon.setId("leaderboardInfoIcon");
    leaderboardInfoIcon.getStyleClass().add("icon");
    leaderboardInfoIcon.getStyleClass().add("icon16x16");
    leaderboardInfoIcon.getStyleClass().add("info-icon");
    label0.setGraphic(leaderboardInfoIcon);
    // With max width unbounded and Hgrow ALWAYS, the title label takes the free width of the row.
    // That pushes the search field and player count box to the right edge.
    HBox.setHgrow(label0, Priority.ALWAYS);
    hbox1.getChildren().add(label0);
    final var leaderboardSearchTextField = new TextField();
    controller.leaderboardSearchTextField = leaderboardSearchTextField;
    leaderboardSearchTextField.setId("leaderboardSearchTextField");
    leaderboardSearchTextField.setPromptText(resources.getString("leaderboard.searchPrompt"));
    HBox.setMargin(leaderboardSearchTextField, new Insets(0.0, 10.0, 0.0, 0.0));
    hbox1.getChildren().add(leaderboardSearchTextField);
    final var numberOfPlayersComboBox = new ComboBox();
    controller.numberOfPlayersComboBox = numberOfPlayersComboBox;
    numberOfPlayersComboBox.setId("numberOfPlayersComboBox");
    // The combo box holds the integers 0 to 4 as items. No value is selected here, so how each
    // choice filters the leaderboard is up to the controller.
    numberOfPlayersComboBox.setItems(FXCollections.observableArrayList(0,1,2,3,4));
    HBox.setHgrow(numberOfPlayersComboBox, Priority.NEVER);
    hbox1.getChildren().add(numberOfPlayersComboBox);
    hbox1.setPadding(new Insets(0.0, 10.0, 0.0, 10.0));
    vbox3.getChildren().add(hbox1);
    // The table and its columns are raw types. Cell value factories are not set here, so the
    // controller must supply them through the column fields before rows show any content.
    final var leaderboardTable = new TableView();
    controller.leaderboardTable = leaderboardTable;
    leaderboardTable.setId("leaderboardTable");
    leaderboardTable.setMaxHeight(Double.MAX_VALUE);
    leaderboardTable.setMaxWidth(Double.MAX_VALUE);
    final var rankColumn = new TableColumn();
    controller.rankColumn = rankColumn;
    rankColumn.setId("rankColumn");
    rankColumn.setEditable(false);
    rankColumn.setMaxWidth(64.0);
    rankColumn.setMinWidth(36.0);
    rankColumn.setPrefWidth(32.0);
    // Every leaderboard column is non-editable and non-sortable, so row order stays as the
    // controller supplies it.
    rankColumn.setSortable(false);
    rankColumn.setText(resources.getString("coop.leaderboard.rank"));
    leaderboardTable.getColumns().add(rankColumn);
    final var playerCountColumn = new TableColumn();
    controller.playerCountColumn = playerCountColumn;
    playerCountColumn.setId("playerCountColumn");
    playerCountColumn.setEditable(false);
    playerCountColumn.setMaxWidth(1000.0);
    playerCountColumn.setMinWidth(24.0);
    playerCountColumn.setPrefWidth(50.0);
    playerCountColumn.setSortable(false);
    playerCountColumn.setText(resources.getString("coop.leaderboard.players"));
    leaderboardTable.getColumns().add(playerCountColumn);
    final var playerNamesColumn = new TableColumn();
    controller.playerNamesColumn = playerNamesColumn;
    playerNamesColumn.setId("playerNamesColumn");
    playerNamesColumn.setEditable(false);
    playerNamesColumn.setMinWidth(24.0);
    playerNamesColumn.setPrefWidth(-1.0);
    playerNamesColumn.setSortable(false);
    playerNamesColumn.setText(resources.getString("coop.leaderboard.names"));
    leaderboardTable.getColumns().add(playerNamesColumn);
    final var secondaryObjectivesColumn = new TableColumn();
    controller.secondaryObjectivesColumn = secondaryObjectivesColumn;
    secondaryObjectivesColumn.setId("secondaryObjectivesColumn");
    secondaryObjectivesColumn.setEditable(false);
    secondaryObjectivesColumn.setMaxWidth(1000.0);
    secondaryObjectivesColumn.setMinWidth(24.0);
    secondaryObjectivesColumn.setPrefWidth(-1.0);
    secondaryObjectivesColumn.setSortable(false);
    secondaryObjectivesColumn.setText(resources.getString("coop.leaderboard.secondary"));
    leaderboardTable.getColumns().add(secondaryObjectivesColumn);
    final var dateColumn = new TableColumn();
    controller.dateColumn = dateColumn;
    dateColumn.setId("dateColumn");
    dateColumn.setEditable(false);
    dateColumn.setMaxWidth(1000.0);
    dateColumn.setMinWidth(24.0);
    dateColumn.setPrefWidth(-1.0);
    dateColumn.setSortable(false);
    dateColumn.setText(resources.getString("game.date"));
    leaderboardTable.getColumns().add(dateColumn);
    final var timeColumn = new TableColumn();
    controller.timeColumn = timeColumn;
    timeColumn.setId("timeColumn");
    timeColumn.setEditable(false);
    timeColumn.setMaxWidth(1000.0);
    timeColumn.setMinWidth(24.0);
    timeColumn.setPrefWidth(-1.0);
    timeColumn.setSortable(false);
    timeColumn.setText(resources.getString("coop.leaderboard.time"));
    leaderboardTable.getColumns().add(timeColumn);
    final var replayColumn = new TableColumn();
    controller.replayColumn = replayColumn;
    replayColumn.setId("replayColumn");
    replayColumn.setEditable(false);
    replayColumn.setMaxWidth(1000.0);
    replayColumn.setMinWidth(50.0);
    replayColumn.setPrefWidth(-1.0);
    replayColumn.setSortable(false);
    replayColumn.setText(resources.getString("coop.leaderboard.replay"));
    leaderboardTable.getColumns().add(replayColumn);
    // With the constrained resize policy, columns are stretched or shrunk to fill the table width
    // exactly instead of showing a horizontal scrollbar. Each column's min and max widths bound
    // its share.
    leaderboardTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    VBox.setVgrow(leaderboardTable, Priority.ALWAYS);
    vbox3.getChildren().add(leaderboardTable);
    // vbox3 goes into column 1 of the outer grid, the 45% column, with the same 10 px margin as
    // the play panel.
    GridPane.setColumnIndex(vbox3, 1);
    GridPane.setMargin(vbox3, new Insets(10.0, 10.0, 10.0, 10.0));
    root.getChildren().add(vbox3);
    // The overlay spans both columns and is added after the content, so it is drawn on top of the
    // whole screen. Being mouse transparent, it never blocks input to the controls beneath, even
    // while shown.
    final var coopLoadingOverlay = new StackPane();
    controller.coopLoadingOverlay = coopLoadingOverlay;
    coopLoadingOverlay.setId("coopLoadingOverlay");
    final var loadingSkeleton = new LoadingSkeleton();
    coopLoadingOverlay.getChildren().add(loadingSkeleton);
    coopLoadingOverlay.setMaxHeight(Double.MAX_VALUE);
    coopLoadingOverlay.setMaxWidth(Double.MAX_VALUE);
    coopLoadingOverlay.setMouseTransparent(true);
    GridPane.setColumnSpan(coopLoadingOverlay, 2);
    GridPane.setHgrow(coopLoadingOverlay, Priority.ALWAYS);
    GridPane.setVgrow(coopLoadingOverlay, Priority.ALWAYS);
    root.getChildren().add(coopLoadingOverlay);
    // The dialog layer is added last, so it is drawn above everything, including the loading
    // overlay. With pickOnBounds false, only its children catch clicks, and empty areas pass them
    // through to the screen below.
    final var coopDialogRoot = new StackPane();
    controller.coopDialogRoot = coopDialogRoot;
    coopDialogRoot.setId("coopDialogRoot");
    coopDialogRoot.setPickOnBounds(false);
    GridPane.setColumnSpan(coopDialogRoot, 2);
    GridPane.setHgrow(coopDialogRoot, Priority.ALWAYS);
    GridPane.setVgrow(coopDialogRoot, Priority.ALWAYS);
    root.getChildren().add(coopDialogRoot);
    // The root is stored before initialize, so getRoot already returns the tree if it is used
    // during initialization.
    setRoot(root);
    // This call comes last because initialize may read any field assigned above. Moving it earlier
    // would expose null nodes to the controller.
    controller.initialize();
  }
}
