/*
 * Builds a game card's JavaFX node tree in code. The root is a two-column GridPane: a fixed
 * 128-pixel map preview on the left and a widening body on the right. The body holds a title, a
 * four-column stats grid, a row of flag labels, a spacer and a host row. build resolves the
 * controller first, then creates each node, writes the named ones into the controller's public
 * fields and assembles the tree. Caption texts come from the ResourceBundle, while value labels
 * get placeholder text. Finally it wires mouse clicks to the controller, records the root and
 * calls initialize(), so every controller field is set by then.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GameTileController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Builder class for GameCard
 */
public class GameCardBuilder implements Fx2jBuilder<GameTileController, GridPane> {

    /**
     * Assigned only through setController; stays null until build runs, and getController returns
     * it as is.
     */
    private GameTileController controller;

    public GameTileController getController() {
        return controller;
    }

    /**
     * A controller passed in takes precedence over the factory; otherwise the factory is asked for
     * GameTileController and the result is cast, so a factory returning another type throws
     * ClassCastException here. When both arguments are null the field keeps its previous value,
     * which on a first build is null, and build then fails with a NullPointerException at its
     * first controller field write.
     */
    private void setController(GameTileController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (GameTileController) controllerFactory.apply(GameTileController.class);
        }
    }

    /**
     * Set only as the last layout step of build, so getRoot returns null before build and also
     * when build throws partway.
     */
    private GridPane root;

    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * The controller must be resolved before any node is made, because each node is stored into a
     * controller field right after creation. The bundle must hold the keys game.players,
     * game.averageRating, game.version, game.lifetime and game.host; getString throws
     * MissingResourceException for a missing key, partway through the build.
     */
    @Override
    public void build(GameTileController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane gameCardRoot = new GridPane();
        controller.gameCardRoot = gameCardRoot;
        gameCardRoot.setId("gameCardRoot");
        gameCardRoot.setHgap(0.0);
        gameCardRoot.setPrefHeight(128.0);
        gameCardRoot.getStyleClass().add("card");
        gameCardRoot.getStyleClass().add("game-card");
        gameCardRoot.getStyleClass().add("pointable");
        gameCardRoot.getStyleClass().add("hoverable");
        // Min, pref and max all equal 128 and hgrow is NEVER, so this column never changes width
        // and any extra card width goes to the body column.
        ColumnConstraints mapColumn = new ColumnConstraints();
        mapColumn.setHgrow(Priority.NEVER);
        mapColumn.setMaxWidth(128.0);
        mapColumn.setMinWidth(128.0);
        mapColumn.setPrefWidth(128.0);
        gameCardRoot.getColumnConstraints().add(mapColumn);
        // With hgap 0 the card's minimum width is 128 + 262 = 390 pixels; only this column takes
        // added width.
        ColumnConstraints bodyColumn = new ColumnConstraints();
        bodyColumn.setHgrow(Priority.ALWAYS);
        bodyColumn.setMinWidth(262.0);
        bodyColumn.setPrefWidth(262.0);
        gameCardRoot.getColumnConstraints().add(bodyColumn);
        // The single row is pinned to 128 pixels, so the card height stays fixed whatever the body
        // content asks for.
        RowConstraints cardRow = new RowConstraints();
        cardRow.setMaxHeight(128.0);
        cardRow.setMinHeight(128.0);
        cardRow.setPrefHeight(128.0);
        gameCardRoot.getRowConstraints().add(cardRow);

        AnchorPane mapPreviewRoot = new AnchorPane();
        controller.mapPreviewRoot = mapPreviewRoot;
        mapPreviewRoot.setId("mapPreviewRoot");
        mapPreviewRoot.setPrefHeight(128.0);
        mapPreviewRoot.setPrefWidth(128.0);

        ImageView mapImageView = new ImageView();
        controller.mapImageView = mapImageView;
        mapImageView.setId("mapImageView");
        mapImageView.setFitHeight(128.0);
        mapImageView.setFitWidth(128.0);
        // Preserving ratio inside a 128 by 128 fit box scales the image to fit within it, e.g. a
        // 256 by 128 image is shown at 128 by 64.
        mapImageView.setPreserveRatio(true);
        mapPreviewRoot.getChildren().add(mapImageView);

        Label gameMapLabel = new Label();
        controller.gameMapLabel = gameMapLabel;
        gameMapLabel.setId("gameMapLabel");
        // The left anchor 5 plus max width 118 ends at 123, leaving 5 pixels to the 128-pixel
        // edge. Min width 0 with ELLIPSIS lets a long map name shrink and end in an ellipsis
        // instead of overflowing the preview.
        gameMapLabel.setMaxWidth(118.0);
        gameMapLabel.setMinWidth(0.0);
        gameMapLabel.getStyleClass().add("game-tile-map-name");
        gameMapLabel.setText("<Map>");
        gameMapLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        AnchorPane.setBottomAnchor(gameMapLabel, 5.0);
        AnchorPane.setLeftAnchor(gameMapLabel, 5.0);
        mapPreviewRoot.getChildren().add(gameMapLabel);

        // A Region, not a Label, drawn only through its CSS classes. Added after the image and map
        // label, so it paints above them in the top-left corner.
        Region lockIconLabel = new Region();
        controller.lockIconLabel = lockIconLabel;
        lockIconLabel.setId("lockIconLabel");
        lockIconLabel.setPrefHeight(24.0);
        lockIconLabel.setPrefWidth(24.0);
        lockIconLabel.getStyleClass().add("lock-icon");
        lockIconLabel.getStyleClass().add("icon");
        AnchorPane.setLeftAnchor(lockIconLabel, 6.0);
        AnchorPane.setTopAnchor(lockIconLabel, 6.0);
        mapPreviewRoot.getChildren().add(lockIconLabel);

        // Keeps the preview at the top of the 128-pixel row if its own height ever differs from
        // the row's.
        GridPane.setValignment(mapPreviewRoot, VPos.TOP);
        gameCardRoot.getChildren().add(mapPreviewRoot);

        // Its column index is set only just before it is added to the root; without that it would
        // land in column 0 over the map preview.
        VBox gameTileBody = new VBox();
        controller.gameTileBody = gameTileBody;
        gameTileBody.setId("gameTileBody");

        Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        // Max width MAX_VALUE lets the title fill the body width, and min width 0 lets it shrink
        // below its text width so ELLIPSIS can apply.
        gameTitleLabel.setMaxWidth(Double.MAX_VALUE);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("card-title");
        gameTitleLabel.setText("<Game title>");
        gameTitleLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        gameTileBody.getChildren().add(gameTitleLabel);

        GridPane primaryStatsGrid = new GridPane();
        controller.primaryStatsGrid = primaryStatsGrid;
        primaryStatsGrid.setId("primaryStatsGrid");

        // Each stat is a VBox with the value label above its localized caption, 1 pixel apart.
        // This one has no column index, so it sits in column 0; the next three take columns 1, 2
        // and 3, all in row 0.
        VBox playersStat = new VBox();
        Label numberOfPlayersLabel = new Label();
        controller.numberOfPlayersLabel = numberOfPlayersLabel;
        numberOfPlayersLabel.setId("numberOfPlayersLabel");
        numberOfPlayersLabel.setMaxWidth(Double.MAX_VALUE);
        numberOfPlayersLabel.setMinWidth(0.0);
        numberOfPlayersLabel.getStyleClass().add("game-tile-stat-value");
        numberOfPlayersLabel.setText("<Players>");
        numberOfPlayersLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        playersStat.getChildren().add(numberOfPlayersLabel);

        Label playersCaptionLabel = new Label();
        controller.playersCaptionLabel = playersCaptionLabel;
        playersCaptionLabel.setId("playersCaptionLabel");
        playersCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        playersCaptionLabel.setMinWidth(0.0);
        playersCaptionLabel.getStyleClass().add("secondary");
        playersCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        // Captions are localized from the bundle, while the value labels above them start with
        // placeholder text.
        playersCaptionLabel.setText(resources.getString("game.players"));
        playersCaptionLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        playersStat.getChildren().add(playersCaptionLabel);
        playersStat.setSpacing(1.0);
        primaryStatsGrid.getChildren().add(playersStat);

        VBox ratingStat = new VBox();
        Label avgRatingLabel = new Label();
        controller.avgRatingLabel = avgRatingLabel;
        avgRatingLabel.setId("avgRatingLabel");
        avgRatingLabel.setMaxWidth(Double.MAX_VALUE);
        avgRatingLabel.setMinWidth(0.0);
        avgRatingLabel.getStyleClass().add("game-tile-stat-value");
        avgRatingLabel.setText("<Rating>");
        avgRatingLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        ratingStat.getChildren().add(avgRatingLabel);

        Label ratingCaptionLabel = new Label();
        controller.ratingCaptionLabel = ratingCaptionLabel;
        ratingCaptionLabel.setId("ratingCaptionLabel");
        ratingCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        ratingCaptionLabel.setMinWidth(0.0);
        ratingCaptionLabel.getStyleClass().add("secondary");
        ratingCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        ratingCaptionLabel.setText(resources.getString("game.averageRating"));
        ratingCaptionLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        ratingStat.getChildren().add(ratingCaptionLabel);
        ratingStat.setSpacing(1.0);
        // Column indexes must be set before adding; without them all four stats would stack in
        // column 0.
        GridPane.setColumnIndex(ratingStat, 1);
        primaryStatsGrid.getChildren().add(ratingStat);

        VBox versionStat = new VBox();
        Label gameTypeLabel = new Label();
        controller.gameTypeLabel = gameTypeLabel;
        gameTypeLabel.setId("gameTypeLabel");
        gameTypeLabel.setMaxWidth(Double.MAX_VALUE);
        gameTypeLabel.setMinWidth(0.0);
        gameTypeLabel.getStyleClass().add("game-tile-stat-value");
        gameTypeLabel.setText("<Version>");
        gameTypeLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        versionStat.getChildren().add(gameTypeLabel);

        Label versionCaptionLabel = new Label();
        controller.versionCaptionLabel = versionCaptionLabel;
        versionCaptionLabel.setId("versionCaptionLabel");
        versionCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        versionCaptionLabel.setMinWidth(0.0);
        versionCaptionLabel.getStyleClass().add("secondary");
        versionCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        versionCaptionLabel.setText(resources.getString("game.version"));
        versionCaptionLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        versionStat.getChildren().add(versionCaptionLabel);
        versionStat.setSpacing(1.0);
        GridPane.setColumnIndex(versionStat, 2);
        primaryStatsGrid.getChildren().add(versionStat);

        VBox lifetimeStat = new VBox();
        Label lifetimeLabel = new Label();
        controller.lifetimeLabel = lifetimeLabel;
        lifetimeLabel.setId("lifetimeLabel");
        lifetimeLabel.setMaxWidth(Double.MAX_VALUE);
        lifetimeLabel.setMinWidth(0.0);
        lifetimeLabel.getStyleClass().add("game-tile-stat-value");
        lifetimeLabel.setText("<Age>");
        lifetimeLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        lifetimeStat.getChildren().add(lifetimeLabel);

        Label lifetimeCaptionLabel = new Label();
        controller.lifetimeCaptionLabel = lifetimeCaptionLabel;
        lifetimeCaptionLabel.setId("lifetimeCaptionLabel");
        lifetimeCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        lifetimeCaptionLabel.setMinWidth(0.0);
        lifetimeCaptionLabel.getStyleClass().add("secondary");
        lifetimeCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        lifetimeCaptionLabel.setText(resources.getString("game.lifetime"));
        lifetimeCaptionLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        lifetimeStat.getChildren().add(lifetimeCaptionLabel);
        lifetimeStat.setSpacing(1.0);
        GridPane.setColumnIndex(lifetimeStat, 3);
        primaryStatsGrid.getChildren().add(lifetimeStat);
        primaryStatsGrid.setHgap(8.0);
        primaryStatsGrid.setMaxWidth(Double.MAX_VALUE);
        // Four percentages, 17 + 18 + 45 + 20, sum to 100. They are added in order, so the i-th
        // constraint applies to column i and the version stat gets the widest share.
        ColumnConstraints firstStatColumn = new ColumnConstraints();
        firstStatColumn.setPercentWidth(17.0);
        primaryStatsGrid.getColumnConstraints().add(firstStatColumn);
        ColumnConstraints secondStatColumn = new ColumnConstraints();
        secondStatColumn.setPercentWidth(18.0);
        primaryStatsGrid.getColumnConstraints().add(secondStatColumn);
        ColumnConstraints thirdStatColumn = new ColumnConstraints();
        thirdStatColumn.setPercentWidth(45.0);
        primaryStatsGrid.getColumnConstraints().add(thirdStatColumn);
        ColumnConstraints fourthStatColumn = new ColumnConstraints();
        fourthStatColumn.setPercentWidth(20.0);
        primaryStatsGrid.getColumnConstraints().add(fourthStatColumn);
        // The 7-pixel top margin separates the stats grid from the title; the flags row reuses the
        // same spacing.
        Insets statsMargin = new Insets(7.0, 0.0, 0.0, 0.0);
        VBox.setMargin(primaryStatsGrid, statsMargin);
        gameTileBody.getChildren().add(primaryStatsGrid);

        // Flags are laid out left to right in this order, 4 pixels apart and vertically centered.
        HBox flagsRow = new HBox();
        controller.flagsRow = flagsRow;
        flagsRow.setId("flagsRow");

        Label modsLabel = new Label();
        controller.modsLabel = modsLabel;
        modsLabel.setId("modsLabel");
        modsLabel.getStyleClass().add("game-tile-flag");
        modsLabel.setText("<SIM Mods>");
        flagsRow.getChildren().add(modsLabel);

        Label unrankedLabel = new Label();
        controller.unrankedLabel = unrankedLabel;
        unrankedLabel.setId("unrankedLabel");
        unrankedLabel.getStyleClass().add("game-tile-flag");
        unrankedLabel.getStyleClass().add("game-tile-flag-unranked");
        // Starts with empty text, unlike the neighbouring flags that carry placeholder text.
        unrankedLabel.setText("");
        flagsRow.getChildren().add(unrankedLabel);

        Label friendsLabel = new Label();
        controller.friendsLabel = friendsLabel;
        friendsLabel.setId("friendsLabel");
        friendsLabel.getStyleClass().add("game-tile-flag");
        friendsLabel.getStyleClass().add("game-tile-flag-friend");
        friendsLabel.setText("");
        flagsRow.getChildren().add(friendsLabel);

        Label foesLabel = new Label();
        controller.foesLabel = foesLabel;
        foesLabel.setId("foesLabel");
        foesLabel.getStyleClass().add("game-tile-flag");
        foesLabel.getStyleClass().add("game-tile-flag-foe");
        foesLabel.setText("");
        flagsRow.getChildren().add(foesLabel);

        Label ratingRangeLabel = new Label();
        controller.ratingRangeLabel = ratingRangeLabel;
        ratingRangeLabel.setId("ratingRangeLabel");
        ratingRangeLabel.getStyleClass().add("game-tile-flag");
        ratingRangeLabel.setText("<Rating range>");
        flagsRow.getChildren().add(ratingRangeLabel);
        flagsRow.setAlignment(Pos.CENTER_LEFT);
        flagsRow.setSpacing(4.0);
        Insets flagsMargin = new Insets(7.0, 0.0, 0.0, 0.0);
        VBox.setMargin(flagsRow, flagsMargin);
        gameTileBody.getChildren().add(flagsRow);

        // The spacer's Vgrow ALWAYS takes all leftover vertical space in the body, so the host row
        // sits at the bottom of the card.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        gameTileBody.getChildren().add(spacer);

        HBox hostRow = new HBox();
        controller.hostRow = hostRow;
        hostRow.setId("hostRow");

        Label hostCaptionLabel = new Label();
        controller.hostCaptionLabel = hostCaptionLabel;
        hostCaptionLabel.setId("hostCaptionLabel");
        hostCaptionLabel.getStyleClass().add("secondary");
        hostCaptionLabel.getStyleClass().add("game-tile-host-caption");
        hostCaptionLabel.setText(resources.getString("game.host"));
        hostRow.getChildren().add(hostCaptionLabel);

        Label hostLabel = new Label();
        controller.hostLabel = hostLabel;
        hostLabel.setId("hostLabel");
        hostLabel.setMaxWidth(Double.MAX_VALUE);
        hostLabel.setMinWidth(0.0);
        hostLabel.getStyleClass().add("game-tile-host-value");
        hostLabel.setText("<Host>");
        hostLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        // A plain Pane does not position its children, so the default icon and the avatar both sit
        // at its top-left corner. The avatar, added second, paints over the icon. The pane is the
        // host label's graphic, not a child of the row.
        Pane hostIconPane = new Pane();
        Region defaultHostIcon = new Region();
        controller.defaultHostIcon = defaultHostIcon;
        defaultHostIcon.setId("defaultHostIcon");
        defaultHostIcon.getStyleClass().add("icon");
        defaultHostIcon.getStyleClass().add("host-icon");
        hostIconPane.getChildren().add(defaultHostIcon);
        ImageView avatarImageView = new ImageView();
        controller.avatarImageView = avatarImageView;
        avatarImageView.setId("avatarImageView");
        avatarImageView.setFitHeight(22.0);
        avatarImageView.setFitWidth(22.0);
        // With pickOnBounds true, mouse events over transparent pixels of the avatar still target
        // it.
        avatarImageView.setPickOnBounds(true);
        avatarImageView.setPreserveRatio(true);
        hostIconPane.getChildren().add(avatarImageView);
        hostLabel.setGraphic(hostIconPane);
        hostRow.getChildren().add(hostLabel);
        // BASELINE_LEFT lines up the caption text with the host name text even though the host
        // label also carries a graphic.
        hostRow.setAlignment(Pos.BASELINE_LEFT);
        hostRow.setSpacing(5.0);
        gameTileBody.getChildren().add(hostRow);
        gameTileBody.setMinWidth(0.0);
        gameTileBody.setPrefHeight(128.0);
        gameTileBody.setSpacing(0.0);
        // With pref height 128 and 10 top plus 9 bottom padding, the children get 109 pixels of
        // height.
        Insets bodyPadding = new Insets(10.0, 12.0, 9.0, 12.0);
        gameTileBody.setPadding(bodyPadding);
        GridPane.setColumnIndex(gameTileBody, 1);
        gameCardRoot.getChildren().add(gameTileBody);
        // The local copy is captured by the click lambda, fixing the controller resolved in this
        // build. requireNonNull makes a missing controller fail here rather than later on a click.
        GameTileController controller = this.controller;
        Objects.requireNonNull(controller);
        gameCardRoot.setOnMouseClicked(event -> controller.onClick(event));

        // initialize runs only after the root is recorded, all controller fields are assigned and
        // the click handler is attached.
        setRoot(gameCardRoot);
        this.controller.initialize();
    }
}
