/*
 * Builds the game detail panel as a GridPane and wires its nodes and click handlers into a
 * GameDetailController. build first resolves the controller, then creates each node and stores it
 * in the matching controller field. It then lays out a grid of ten rows and two columns, records
 * the grid as the root and calls controller.initialize() last. Every control is capped at 256 px
 * wide, so the panel stays a narrow column: the map preview is in row 0, metadata in rows 1 to 6,
 * playtime in row 7, buttons in row 8 and the team list in row 9. The watch button comes from a
 * nested WatchButtonEtherealBuilder, and both its root and its controller are handed to this
 * controller.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.fx2j.theme.vault.replay.WatchButtonEtherealBuilder;
import com.alnofen.client.game.GameDetailController;
import com.alnofen.client.vault.replay.WatchButtonController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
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
 * getController and getRoot return null until build has run. Each build call creates a new grid
 * and replaces the stored root with it.
 */
public class GameDetailEtherealBuilder implements Fx2jBuilder<GameDetailController, GridPane> {
    /**
     * Set by setController at the start of build. Every node assignment and event handler below
     * writes into or calls this object, so it must be non-null by the first field write.
     */
    private GameDetailController controller;
    private GridPane root;

    @Override
    public GameDetailController getController() {
        return controller;
    }

    /**
     * A passed-in controller wins over the factory, which is asked for GameDetailController.class
     * only when none is passed. The factory result is cast, so a factory returning another type
     * fails with ClassCastException. With both null the field keeps its earlier value, which is
     * null on a first build, and build then throws NullPointerException at its first controller
     * field write.
     */
    private void setController(GameDetailController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) this.controller = builderProvidedController;
        else if(controllerFactory != null) this.controller = (GameDetailController) controllerFactory.apply(GameDetailController.class);
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * resources must hold the keys game.create.generatedMap2, game.mods and game.join, because
     * ResourceBundle.getString throws MissingResourceException for an absent key.
     * controllerFactory is used here and is also passed on to the nested watch button builder.
     */
    @Override
    public void build(GameDetailController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane gameDetailRoot = new GridPane();
        // Each node is stored in the controller field of the same name right after creation. Its
        // id string matches that name, so CSS id selectors and lookups by id find the same node
        // the controller holds.
        controller.gameDetailRoot = gameDetailRoot;
        gameDetailRoot.setId("gameDetailRoot");
        VBox mapPreviewBox = new VBox();
        mapPreviewBox.setAlignment(Pos.CENTER);
        mapPreviewBox.setMaxWidth(256.0);
        mapPreviewBox.setPrefWidth(256.0);
        mapPreviewBox.setSpacing(5.0);
        StackPane mapPreviewContainer = new StackPane();
        controller.mapPreviewContainer = mapPreviewContainer;
        mapPreviewContainer.setId("mapPreviewContainer");
        ImageView mapImageView = new ImageView();
        controller.mapImageView = mapImageView;
        mapImageView.setId("mapImageView");
        mapImageView.setFitHeight(256.0);
        mapImageView.setFitWidth(256.0);
        // With a fit of 256 by 256 and the ratio preserved, the image scales to fit inside that
        // square. For example, a 1024 by 512 image is drawn at 256 by 128, since the scale is
        // min(256/1024, 256/512) = 0.25.
        mapImageView.setPreserveRatio(true);
        mapImageView.getStyleClass().add("map-preview");
        mapPreviewContainer.getChildren().add(mapImageView);
        // This overlay is added after the image, so the StackPane paints it on top and it receives
        // the clicks over the preview. Its 256 px max size keeps the click area within the
        // preview's box.
        Pane pane0 = new Pane();
        pane0.setMaxHeight(256.0);
        pane0.setMaxWidth(256.0);
        pane0.getStyleClass().add("clickable");
        // The lambda reads the controller field when the event fires, not when it is created.
        // Handlers therefore call whatever controller this builder holds at click time.
        pane0.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());
        StackPane.setAlignment(pane0, Pos.CENTER);
        mapPreviewContainer.getChildren().add(pane0);
        mapPreviewContainer.setMaxWidth(256.0);
        mapPreviewContainer.setPrefWidth(256.0);
        mapPreviewBox.getChildren().add(mapPreviewContainer);
        Button generateMapButton = new Button();
        controller.generateMapButton = generateMapButton;
        generateMapButton.setId("generateMapButton");
        // Mnemonic parsing is off, so an underscore in the translated text is shown literally
        // rather than marking a shortcut key.
        generateMapButton.setMnemonicParsing(false);
        generateMapButton.setPrefWidth(256.0);
        generateMapButton.setText(resources.getString("game.create.generatedMap2"));
        generateMapButton.setOnAction(event -> controller.onGenerateMapClicked());
        mapPreviewBox.getChildren().add(generateMapButton);
        // Integer.MAX_VALUE is the GridPane.REMAINING span, so this box, like every later grid
        // child, covers both columns. With no row index set, it sits in row 0.
        GridPane.setColumnSpan(mapPreviewBox, Integer.MAX_VALUE);
        GridPane.setHalignment(mapPreviewBox, HPos.CENTER);
        gameDetailRoot.getChildren().add(mapPreviewBox);
        VBox metaColumn = new VBox();
        HBox titleRow = new HBox();
        Region playsIcon = new Region();
        // Unlike the other icon regions, this one does not pick on its bounds, so mouse events
        // over its unpainted area reach the nodes beneath it.
        playsIcon.setPickOnBounds(false);
        playsIcon.getStyleClass().add("icon");
        playsIcon.getStyleClass().add("plays-icon");
        playsIcon.getStyleClass().add("icon16x16");
        titleRow.getChildren().add(playsIcon);
        Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        // The unbounded max width and Hgrow ALWAYS let the title take all width left in the 256 px
        // row after the icon and the 8 px spacing. The zero min width lets it shrink, so a long
        // title wraps instead of widening the row.
        gameTitleLabel.setMaxWidth(Double.MAX_VALUE);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("game-title");
        gameTitleLabel.setText("<A pretty long game title>");
        gameTitleLabel.setWrapText(true);
        HBox.setHgrow(gameTitleLabel, Priority.ALWAYS);
        titleRow.getChildren().add(gameTitleLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.setMaxWidth(256.0);
        titleRow.setSpacing(8.0);
        metaColumn.getChildren().add(titleRow);
        Label gameTypeLabel = new Label();
        controller.gameTypeLabel = gameTypeLabel;
        gameTypeLabel.setId("gameTypeLabel");
        // The icon region is set as the label's graphic with ContentDisplay.LEFT, so it sits 6 px
        // left of the text. The map, host, player count, rating and playtime labels use the same 6
        // px gap.
        gameTypeLabel.setAlignment(Pos.CENTER_LEFT);
        gameTypeLabel.setContentDisplay(ContentDisplay.LEFT);
        gameTypeLabel.setGraphicTextGap(6.0);
        gameTypeLabel.setMaxWidth(256.0);
        gameTypeLabel.setMinWidth(0.0);
        gameTypeLabel.setText("<Game type>");
        // Unlike the other labels, the game type does not wrap, so text longer than the 256 px cap
        // is cut with an ellipsis.
        gameTypeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        gameTypeLabel.setWrapText(false);
        Region modsIcon = new Region();
        modsIcon.getStyleClass().add("icon");
        modsIcon.getStyleClass().add("mods-icon");
        modsIcon.getStyleClass().add("icon16x16");
        gameTypeLabel.setGraphic(modsIcon);
        metaColumn.getChildren().add(gameTypeLabel);
        Label mapLabel = new Label();
        controller.mapLabel = mapLabel;
        mapLabel.setId("mapLabel");
        mapLabel.setAlignment(Pos.CENTER_LEFT);
        mapLabel.setContentDisplay(ContentDisplay.LEFT);
        mapLabel.setGraphicTextGap(6.0);
        mapLabel.setMaxWidth(256.0);
        mapLabel.setMinWidth(0.0);
        mapLabel.setText("<Map>");
        mapLabel.setWrapText(true);
        Region mapIcon = new Region();
        mapIcon.getStyleClass().add("icon");
        mapIcon.getStyleClass().add("map-icon");
        mapIcon.getStyleClass().add("icon16x16");
        mapLabel.setGraphic(mapIcon);
        metaColumn.getChildren().add(mapLabel);
        Label hostLabel = new Label();
        controller.hostLabel = hostLabel;
        hostLabel.setId("hostLabel");
        hostLabel.setAlignment(Pos.CENTER_LEFT);
        hostLabel.setContentDisplay(ContentDisplay.LEFT);
        hostLabel.setGraphicTextGap(6.0);
        hostLabel.setMaxWidth(256.0);
        hostLabel.setMinWidth(0.0);
        hostLabel.setText("<Host>");
        hostLabel.setWrapText(true);
        Region hostIcon = new Region();
        hostIcon.getStyleClass().add("icon");
        hostIcon.getStyleClass().add("host-icon");
        hostIcon.getStyleClass().add("icon16x16");
        hostLabel.setGraphic(hostIcon);
        metaColumn.getChildren().add(hostLabel);
        Label numberOfPlayersLabel = new Label();
        controller.numberOfPlayersLabel = numberOfPlayersLabel;
        numberOfPlayersLabel.setId("numberOfPlayersLabel");
        numberOfPlayersLabel.setAlignment(Pos.CENTER_LEFT);
        numberOfPlayersLabel.setContentDisplay(ContentDisplay.LEFT);
        numberOfPlayersLabel.setGraphicTextGap(6.0);
        numberOfPlayersLabel.setMaxWidth(256.0);
        numberOfPlayersLabel.setMinWidth(0.0);
        numberOfPlayersLabel.setText("<Number of players>");
        numberOfPlayersLabel.setWrapText(true);
        Region playersIcon = new Region();
        playersIcon.getStyleClass().add("icon");
        playersIcon.getStyleClass().add("players-icon");
        playersIcon.getStyleClass().add("icon16x16");
        numberOfPlayersLabel.setGraphic(playersIcon);
        metaColumn.getChildren().add(numberOfPlayersLabel);
        Label ratingRangeLabel = new Label();
        controller.ratingRangeLabel = ratingRangeLabel;
        ratingRangeLabel.setId("ratingRangeLabel");
        ratingRangeLabel.setAlignment(Pos.CENTER_LEFT);
        ratingRangeLabel.setContentDisplay(ContentDisplay.LEFT);
        ratingRangeLabel.setGraphicTextGap(6.0);
        // It starts both hidden and unmanaged, so the VBox leaves no gap for it. Showing it needs
        // both visible and managed set to true: visible alone draws it outside the layout, and
        // managed alone reserves empty space.
        ratingRangeLabel.setManaged(false);
        ratingRangeLabel.setMaxWidth(256.0);
        ratingRangeLabel.setMinWidth(0.0);
        ratingRangeLabel.setVisible(false);
        ratingRangeLabel.setWrapText(false);
        Region balanceIcon = new Region();
        balanceIcon.getStyleClass().add("icon");
        balanceIcon.getStyleClass().add("balance-icon");
        balanceIcon.getStyleClass().add("icon16x16");
        ratingRangeLabel.setGraphic(balanceIcon);
        metaColumn.getChildren().add(ratingRangeLabel);
        VBox simModsPane = new VBox();
        controller.simModsPane = simModsPane;
        simModsPane.setId("simModsPane");
        Label simModsTitleLabel = new Label();
        simModsTitleLabel.getStyleClass().add("game-title");
        simModsTitleLabel.setText(resources.getString("game.mods"));
        simModsPane.getChildren().add(simModsTitleLabel);
        Label simModsLabel = new Label();
        controller.simModsLabel = simModsLabel;
        simModsLabel.setId("simModsLabel");
        simModsLabel.setMaxWidth(256.0);
        simModsLabel.setMinWidth(0.0);
        simModsLabel.setWrapText(true);
        simModsPane.getChildren().add(simModsLabel);
        // The whole mods block, title included, starts hidden and unmanaged just like the rating
        // label, so none of its space is reserved until it is shown.
        simModsPane.setManaged(false);
        simModsPane.setMaxWidth(256.0);
        simModsPane.setSpacing(4.0);
        simModsPane.setVisible(false);
        metaColumn.getChildren().add(simModsPane);
        metaColumn.setAlignment(Pos.TOP_LEFT);
        metaColumn.setMaxWidth(256.0);
        // Min, pref and max width are all 256, so this column keeps exactly that width and the
        // labels inside wrap or truncate against it.
        metaColumn.setMinWidth(256.0);
        metaColumn.setPrefWidth(256.0);
        metaColumn.setSpacing(10.0);
        metaColumn.getStyleClass().add("game-detail-meta-column");
        // Placed at row index 1 with a span of 6, it occupies rows 1 through 6 as a single cell.
        // This leaves row 7 as the next free row, which the playtime label uses.
        GridPane.setColumnSpan(metaColumn, Integer.MAX_VALUE);
        GridPane.setHalignment(metaColumn, HPos.CENTER);
        GridPane.setRowIndex(metaColumn, 1);
        GridPane.setRowSpan(metaColumn, 6);
        gameDetailRoot.getChildren().add(metaColumn);
        Label playtimeLabel = new Label();
        controller.playtimeLabel = playtimeLabel;
        playtimeLabel.setId("playtimeLabel");
        playtimeLabel.setGraphicTextGap(6.0);
        playtimeLabel.setMaxWidth(256.0);
        playtimeLabel.setMinWidth(0.0);
        playtimeLabel.setPrefWidth(256.0);
        playtimeLabel.setText("<Playtime>");
        // Only visibility is turned off here and the label stays managed, so row 7 keeps its
        // height even while nothing is shown.
        playtimeLabel.setVisible(false);
        playtimeLabel.setWrapText(true);
        Region timeIcon = new Region();
        timeIcon.getStyleClass().add("icon");
        timeIcon.getStyleClass().add("time-icon");
        playtimeLabel.setGraphic(timeIcon);
        GridPane.setColumnSpan(playtimeLabel, Integer.MAX_VALUE);
        GridPane.setHalignment(playtimeLabel, HPos.CENTER);
        GridPane.setRowIndex(playtimeLabel, 7);
        gameDetailRoot.getChildren().add(playtimeLabel);
        VBox actionsBox = new VBox();
        // The nested builder gets no controller and no root, leaving that choice to it along with
        // the same controllerFactory. Afterwards, both its root Button and its controller are
        // stored in this controller.
        WatchButtonEtherealBuilder watchButtonBuilder = new WatchButtonEtherealBuilder();
        watchButtonBuilder.build(null, null, resources, controllerFactory);
        Button watchButton = watchButtonBuilder.getRoot();
        WatchButtonController watchButtonController = watchButtonBuilder.getController();
        controller.watchButtonController = watchButtonController;
        controller.watchButton = watchButton;
        // This id is set after the nested build has finished, so it replaces any id that builder
        // gave its root.
        watchButton.setId("watchButton");
        actionsBox.getChildren().add(watchButton);
        Button joinButton = new Button();
        controller.joinButton = joinButton;
        joinButton.setId("joinButton");
        joinButton.setMnemonicParsing(false);
        joinButton.getStyleClass().add("join-game-button");
        joinButton.setText(resources.getString("game.join"));
        joinButton.setOnAction(event -> controller.onJoinButtonClicked());
        actionsBox.getChildren().add(joinButton);
        // The watch and join buttons stack vertically and centred, 5 px apart, inside the 256 px
        // actions box in row 8.
        actionsBox.setAlignment(Pos.CENTER);
        actionsBox.setMaxWidth(256.0);
        actionsBox.setPrefWidth(256.0);
        actionsBox.setSpacing(5.0);
        actionsBox.getStyleClass().add("game-detail-actions");
        GridPane.setColumnSpan(actionsBox, Integer.MAX_VALUE);
        GridPane.setHalignment(actionsBox, HPos.CENTER);
        GridPane.setRowIndex(actionsBox, 8);
        gameDetailRoot.getChildren().add(actionsBox);
        // Created with no children and placed in row 9, the last of the ten rows.
        VBox teamListPane = new VBox();
        controller.teamListPane = teamListPane;
        teamListPane.setId("teamListPane");
        teamListPane.setMaxWidth(256.0);
        teamListPane.setPrefWidth(256.0);
        teamListPane.setSpacing(10.0);
        GridPane.setColumnSpan(teamListPane, Integer.MAX_VALUE);
        GridPane.setHalignment(teamListPane, HPos.CENTER);
        GridPane.setRowIndex(teamListPane, 9);
        gameDetailRoot.getChildren().add(teamListPane);
        gameDetailRoot.setMaxHeight(Double.MAX_VALUE);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the grid never grows
        // wider than its preferred width even when its parent offers more. Max height is
        // unbounded, so the grid can still stretch vertically.
        gameDetailRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
        gameDetailRoot.setMinWidth(50.0);
        gameDetailRoot.getStyleClass().add("game-detail");
        gameDetailRoot.getStyleClass().add("ethereal-game-detail");
        // Rows are separated by a 10 px vertical gap, and the grid also has 10 px padding on every
        // side.
        gameDetailRoot.setVgap(10.0);
        // Two columns of at least 10 px each. Because every child spans both columns, no child is
        // tied to a single column.
        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.SOMETIMES);
        columnConstraints0.setMinWidth(10.0);
        gameDetailRoot.getColumnConstraints().add(columnConstraints0);
        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMinWidth(10.0);
        gameDetailRoot.getColumnConstraints().add(columnConstraints1);
        // There is one constraint for each row index from 0 to 9, matching the rows used above.
        // Each may grow when spare height is available.
        RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMinHeight(10.0);
        rowConstraints0.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints0);
        RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints1);
        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints2);
        RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints3);
        RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints4);
        RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints5);
        RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints6);
        // Row 7, the playtime row, is the only one with no minimum height set, so its minimum
        // comes from its content.
        RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints7);
        RowConstraints rowConstraints8 = new RowConstraints();
        rowConstraints8.setMinHeight(10.0);
        rowConstraints8.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints8);
        RowConstraints rowConstraints9 = new RowConstraints();
        rowConstraints9.setMinHeight(10.0);
        rowConstraints9.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints9);
        Insets gameDetailRootPadding = new Insets(10.0, 10.0, 10.0, 10.0);
        gameDetailRoot.setPadding(gameDetailRootPadding);
        setRoot(gameDetailRoot);
        // initialize runs after every controller field above has been assigned and the grid has
        // been recorded as root, so it can rely on all of them being set.
        controller.initialize();
    }

}
