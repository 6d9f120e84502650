/*
 * Builds the game detail panel as a JavaFX GridPane in code rather than from markup: a map preview
 * with a generate button in row 0, a column of metadata labels across rows 1–6, a playtime label
 * in row 7, watch and join buttons in row 8 and a team list in row 9. `build` resolves the
 * controller first, then creates each node, stores the named ones in the controller's fields and
 * wires click and action handlers to controller methods. It finishes by recording the grid as the
 * root and calling `controller.initialize()`. The watch button comes from a nested
 * `WatchButtonBuilder` that shares the same resources and controller factory.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.fx2j.theme.vault.replay.WatchButtonBuilder;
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

public class GameDetailBuilder implements Fx2jBuilder<GameDetailController, GridPane> {
    /**
     * Set only through `setController`; if both the supplied controller and the factory are null
     * on the first build, it stays null and `build` fails with a NullPointerException at the first
     * field assignment.
     */
    private GameDetailController controller;

    @Override
    public GameDetailController getController() {
        return controller;
    }

    /**
     * A supplied controller takes precedence over the factory. The factory is asked for
     * `GameDetailController.class` and its result is cast, so a factory returning another type
     * raises ClassCastException. With both arguments null, the field keeps whatever value it
     * already had.
     */
    private void setController(final GameDetailController builderProvidedController,
            final Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (GameDetailController) controllerFactory.apply(GameDetailController.class);
        }
    }

    /**
     * Assigned only at the end of `build`, so `getRoot` returns null before `build` runs or if
     * `build` throws before reaching `setRoot`.
     */
    private GridPane root;

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(final GridPane root) {
        this.root = root;
    }

    @Override
    public void build(final GameDetailController builderProvidedController, final GridPane builderProvidedRoot,
            final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
        // The controller must be resolved before any node is created, because almost every
        // following step writes a node into one of its fields.
        setController(builderProvidedController, controllerFactory);
        final GridPane gameDetailRoot = new GridPane();
        // Every node stored in the controller here and below is in place before `initialize()` is
        // called at the end, so `initialize` can rely on these fields being non-null.
        controller.gameDetailRoot = gameDetailRoot;
        gameDetailRoot.setId("gameDetailRoot");
        final VBox vBox0 = new VBox();
        vBox0.setAlignment(Pos.CENTER);
        vBox0.setMaxWidth(256.0);
        vBox0.setPrefWidth(256.0);
        vBox0.setSpacing(5.0);
        final StackPane mapPreviewContainer = new StackPane();
        controller.mapPreviewContainer = mapPreviewContainer;
        mapPreviewContainer.setId("mapPreviewContainer");
        final ImageView mapImageView = new ImageView();
        controller.mapImageView = mapImageView;
        mapImageView.setId("mapImageView");
        mapImageView.setFitHeight(256.0);
        mapImageView.setFitWidth(256.0);
        // The image is scaled to fit within a 256×256 box while keeping its aspect ratio. For
        // example, a 512×256 image is drawn at 256×128.
        mapImageView.setPreserveRatio(true);
        mapImageView.getStyleClass().add("map-preview");
        mapPreviewContainer.getChildren().add(mapImageView);
        // This pane is stacked above the image in the StackPane and carries the click handler and
        // the "clickable" style class. Its 256 maximum matches the image's fit size, so the
        // clickable area covers at most the preview.
        final Pane pane0 = new Pane();
        pane0.setMaxHeight(256.0);
        pane0.setMaxWidth(256.0);
        pane0.getStyleClass().add("clickable");
        // The lambda reads the `controller` field when the click happens, not when the handler is
        // built. The same holds for the other handlers in this method.
        pane0.setOnMouseClicked(event -> controller.onMapPreviewImageClicked());
        StackPane.setAlignment(pane0, Pos.CENTER);
        mapPreviewContainer.getChildren().add(pane0);
        mapPreviewContainer.setMaxWidth(256.0);
        mapPreviewContainer.setPrefWidth(256.0);
        vBox0.getChildren().add(mapPreviewContainer);
        final Button generateMapButton = new Button();
        controller.generateMapButton = generateMapButton;
        generateMapButton.setId("generateMapButton");
        generateMapButton.setMnemonicParsing(false);
        generateMapButton.setPrefWidth(256.0);
        // `getString` throws MissingResourceException if the bundle lacks this key, which aborts
        // the build before the root is set.
        generateMapButton.setText(resources.getString("game.create.generatedMap2"));
        generateMapButton.setOnAction(event -> controller.onGenerateMapClicked());
        vBox0.getChildren().add(generateMapButton);
        // A column span of Integer.MAX_VALUE stretches the box over every column. With no row
        // index set, the box sits in row 0.
        GridPane.setColumnSpan(vBox0, Integer.MAX_VALUE);
        GridPane.setHalignment(vBox0, HPos.CENTER);
        gameDetailRoot.getChildren().add(vBox0);
        final VBox vBox1 = new VBox();
        final HBox hBox0 = new HBox();
        final Region region0 = new Region();
        // With pick-on-bounds off, a mouse event is delivered to this icon only over its painted
        // shape rather than over its whole rectangle.
        region0.setPickOnBounds(false);
        region0.getStyleClass().add("icon");
        region0.getStyleClass().add("plays-icon");
        region0.getStyleClass().add("icon16x16");
        hBox0.getChildren().add(region0);
        final Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        // A zero minimum width with an unbounded maximum and `Hgrow` ALWAYS lets the title fill
        // the row's leftover width and wrap instead of forcing the row wider. For example, in the
        // 256-wide row a 16px icon plus the 8px spacing leaves 232px for the title.
        gameTitleLabel.setMaxWidth(Double.MAX_VALUE);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("game-title");
        // The text is a literal placeholder, not a resource lookup.
        gameTitleLabel.setText("<A pretty long game title>");
        gameTitleLabel.setWrapText(true);
        HBox.setHgrow(gameTitleLabel, Priority.ALWAYS);
        hBox0.getChildren().add(gameTitleLabel);
        hBox0.setAlignment(Pos.CENTER_LEFT);
        hBox0.setMaxWidth(256.0);
        hBox0.setSpacing(8.0);
        vBox1.getChildren().add(hBox0);
        final Label gameTypeLabel = new Label();
        controller.gameTypeLabel = gameTypeLabel;
        gameTypeLabel.setId("gameTypeLabel");
        gameTypeLabel.setAlignment(Pos.CENTER_LEFT);
        gameTypeLabel.setContentDisplay(ContentDisplay.LEFT);
        gameTypeLabel.setGraphicTextGap(6.0);
        gameTypeLabel.setMaxWidth(256.0);
        gameTypeLabel.setMinWidth(0.0);
        gameTypeLabel.setText("<Game type>");
        // This label does not wrap, unlike its neighbours, so a long game type is cut off with an
        // ellipsis at the 256 limit.
        gameTypeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        gameTypeLabel.setWrapText(false);
        final Region region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("mods-icon");
        region1.getStyleClass().add("icon16x16");
        gameTypeLabel.setGraphic(region1);
        vBox1.getChildren().add(gameTypeLabel);
        final Label mapLabel = new Label();
        controller.mapLabel = mapLabel;
        mapLabel.setId("mapLabel");
        mapLabel.setAlignment(Pos.CENTER_LEFT);
        mapLabel.setContentDisplay(ContentDisplay.LEFT);
        mapLabel.setGraphicTextGap(6.0);
        mapLabel.setMaxWidth(256.0);
        mapLabel.setMinWidth(0.0);
        mapLabel.setText("<Map>");
        mapLabel.setWrapText(true);
        final Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("map-icon");
        region2.getStyleClass().add("icon16x16");
        mapLabel.setGraphic(region2);
        vBox1.getChildren().add(mapLabel);
        final Label hostLabel = new Label();
        controller.hostLabel = hostLabel;
        hostLabel.setId("hostLabel");
        hostLabel.setAlignment(Pos.CENTER_LEFT);
        hostLabel.setContentDisplay(ContentDisplay.LEFT);
        hostLabel.setGraphicTextGap(6.0);
        hostLabel.setMaxWidth(256.0);
        hostLabel.setMinWidth(0.0);
        hostLabel.setText("<Host>");
        hostLabel.setWrapText(true);
        final Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("host-icon");
        region3.getStyleClass().add("icon16x16");
        hostLabel.setGraphic(region3);
        vBox1.getChildren().add(hostLabel);
        final Label numberOfPlayersLabel = new Label();
        controller.numberOfPlayersLabel = numberOfPlayersLabel;
        numberOfPlayersLabel.setId("numberOfPlayersLabel");
        numberOfPlayersLabel.setAlignment(Pos.CENTER_LEFT);
        numberOfPlayersLabel.setContentDisplay(ContentDisplay.LEFT);
        numberOfPlayersLabel.setGraphicTextGap(6.0);
        numberOfPlayersLabel.setMaxWidth(256.0);
        numberOfPlayersLabel.setMinWidth(0.0);
        numberOfPlayersLabel.setText("<Number of players>");
        numberOfPlayersLabel.setWrapText(true);
        final Region region4 = new Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("players-icon");
        region4.getStyleClass().add("icon16x16");
        numberOfPlayersLabel.setGraphic(region4);
        vBox1.getChildren().add(numberOfPlayersLabel);
        final Label ratingRangeLabel = new Label();
        controller.ratingRangeLabel = ratingRangeLabel;
        ratingRangeLabel.setId("ratingRangeLabel");
        ratingRangeLabel.setAlignment(Pos.CENTER_LEFT);
        ratingRangeLabel.setContentDisplay(ContentDisplay.LEFT);
        ratingRangeLabel.setGraphicTextGap(6.0);
        // Unmanaged and invisible: the label takes no space in the VBox and is not drawn. Both
        // flags must be set back to true for it to appear. Setting only `visible` would draw it
        // over its siblings without reserving space.
        ratingRangeLabel.setManaged(false);
        ratingRangeLabel.setMaxWidth(256.0);
        ratingRangeLabel.setMinWidth(0.0);
        ratingRangeLabel.setVisible(false);
        ratingRangeLabel.setWrapText(false);
        final Region region5 = new Region();
        region5.getStyleClass().add("icon");
        region5.getStyleClass().add("balance-icon");
        region5.getStyleClass().add("icon16x16");
        ratingRangeLabel.setGraphic(region5);
        vBox1.getChildren().add(ratingRangeLabel);
        // The mods section starts hidden and unmanaged, like the rating label. It holds a
        // resource-keyed header above a wrapping label that the controller receives as
        // `simModsLabel`.
        final VBox simModsPane = new VBox();
        controller.simModsPane = simModsPane;
        simModsPane.setId("simModsPane");
        final Label modsHeaderLabel = new Label();
        modsHeaderLabel.getStyleClass().add("game-title");
        modsHeaderLabel.setText(resources.getString("game.mods"));
        simModsPane.getChildren().add(modsHeaderLabel);
        final Label simModsLabel = new Label();
        controller.simModsLabel = simModsLabel;
        simModsLabel.setId("simModsLabel");
        simModsLabel.setMaxWidth(256.0);
        simModsLabel.setMinWidth(0.0);
        simModsLabel.setWrapText(true);
        simModsPane.getChildren().add(simModsLabel);
        simModsPane.setManaged(false);
        simModsPane.setMaxWidth(256.0);
        simModsPane.setSpacing(4.0);
        simModsPane.setVisible(false);
        vBox1.getChildren().add(simModsPane);
        vBox1.setAlignment(Pos.TOP_LEFT);
        vBox1.setMaxWidth(256.0);
        // Equal minimum, preferred and maximum widths pin the metadata column at 256px, whatever
        // the grid's column widths are.
        vBox1.setMinWidth(256.0);
        vBox1.setPrefWidth(256.0);
        vBox1.setSpacing(10.0);
        vBox1.getStyleClass().add("game-detail-meta-column");
        GridPane.setColumnSpan(vBox1, Integer.MAX_VALUE);
        GridPane.setHalignment(vBox1, HPos.CENTER);
        GridPane.setRowIndex(vBox1, 1);
        // Starting at row 1 with a span of 6, the column occupies rows 1 through 6, so the next
        // child is placed at row 7.
        GridPane.setRowSpan(vBox1, 6);
        gameDetailRoot.getChildren().add(vBox1);
        final Label playtimeLabel = new Label();
        controller.playtimeLabel = playtimeLabel;
        playtimeLabel.setId("playtimeLabel");
        playtimeLabel.setGraphicTextGap(6.0);
        playtimeLabel.setMaxWidth(256.0);
        playtimeLabel.setMinWidth(0.0);
        playtimeLabel.setPrefWidth(256.0);
        playtimeLabel.setText("<Playtime>");
        // Invisible but still managed, so the label keeps its space in row 7 while hidden. This
        // differs from the rating label and the mods pane, which are also unmanaged.
        playtimeLabel.setVisible(false);
        playtimeLabel.setWrapText(true);
        final Region region6 = new Region();
        region6.getStyleClass().add("icon");
        region6.getStyleClass().add("time-icon");
        // Unlike the other label icons, this region has no "icon16x16" class, so its size depends
        // on the other style classes.
        playtimeLabel.setGraphic(region6);
        GridPane.setColumnSpan(playtimeLabel, Integer.MAX_VALUE);
        GridPane.setHalignment(playtimeLabel, HPos.CENTER);
        GridPane.setRowIndex(playtimeLabel, 7);
        gameDetailRoot.getChildren().add(playtimeLabel);
        final VBox vBox2 = new VBox();
        final WatchButtonBuilder watchButtonBuilder = new WatchButtonBuilder();
        // Passing null for the controller and root makes the nested builder obtain its own
        // controller from the shared factory. It also creates its own Button, which is then read
        // back as the root.
        watchButtonBuilder.build(null, null, resources, controllerFactory);
        final Button watchButton = watchButtonBuilder.getRoot();
        final WatchButtonController watchButtonController = watchButtonBuilder.getController();
        // Both the nested controller and its button are exposed to this controller, so the watch
        // button keeps its own controller while the game detail controller can still reach it.
        controller.watchButtonController = watchButtonController;
        controller.watchButton = watchButton;
        watchButton.setId("watchButton");
        vBox2.getChildren().add(watchButton);
        final Button joinButton = new Button();
        controller.joinButton = joinButton;
        joinButton.setId("joinButton");
        joinButton.setMnemonicParsing(false);
        joinButton.getStyleClass().add("join-game-button");
        joinButton.setText(resources.getString("game.join"));
        joinButton.setOnAction(event -> controller.onJoinButtonClicked());
        vBox2.getChildren().add(joinButton);
        vBox2.setAlignment(Pos.CENTER);
        vBox2.setMaxWidth(256.0);
        vBox2.setPrefWidth(256.0);
        vBox2.setSpacing(5.0);
        vBox2.getStyleClass().add("game-detail-actions");
        GridPane.setColumnSpan(vBox2, Integer.MAX_VALUE);
        GridPane.setHalignment(vBox2, HPos.CENTER);
        GridPane.setRowIndex(vBox2, 8);
        gameDetailRoot.getChildren().add(vBox2);
        final VBox teamListPane = new VBox();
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
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the grid never grows wider than its
        // preferred width. The 50px minimum is the other bound.
        gameDetailRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
        gameDetailRoot.setMinWidth(50.0);
        gameDetailRoot.getStyleClass().add("game-detail");
        gameDetailRoot.setVgap(10.0);
        // Two columns are declared, each with a 10px minimum. Every child spans Integer.MAX_VALUE
        // columns, so each child covers both.
        final ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.SOMETIMES);
        columnConstraints0.setMinWidth(10.0);
        gameDetailRoot.getColumnConstraints().add(columnConstraints0);
        final ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMinWidth(10.0);
        gameDetailRoot.getColumnConstraints().add(columnConstraints1);
        // Ten row constraints match rows 0–9 used above. Each row grows only when spare vertical
        // height is available, since the priority is SOMETIMES.
        final RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMinHeight(10.0);
        rowConstraints0.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints0);
        final RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints1);
        final RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints2);
        final RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints3);
        final RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints4);
        final RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints5);
        final RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints6);
        // Row 7, the playtime row, gets no explicit minimum height, so its minimum is computed
        // from its content rather than fixed at 10px.
        final RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints7);
        final RowConstraints rowConstraints8 = new RowConstraints();
        rowConstraints8.setMinHeight(10.0);
        rowConstraints8.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints8);
        final RowConstraints rowConstraints9 = new RowConstraints();
        rowConstraints9.setMinHeight(10.0);
        rowConstraints9.setVgrow(Priority.SOMETIMES);
        gameDetailRoot.getRowConstraints().add(rowConstraints9);
        // A 10px inset on every side. Together with the 10px vertical gap, the 256px content
        // column sits inside a visible margin.
        final Insets insets0 = new Insets(10.0, 10.0, 10.0, 10.0);
        gameDetailRoot.setPadding(insets0);
        // The root is recorded before `initialize()` runs, so `getRoot` already returns the grid
        // if `initialize` accesses the builder or throws.
        setRoot(gameDetailRoot);
        controller.initialize();
    }
}
