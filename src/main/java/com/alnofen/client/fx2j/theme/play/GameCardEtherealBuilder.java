/*
 * Builds a fixed-height game card as a JavaFX node tree in code. The card is a two-column GridPane
 * with a 128px map preview on the left and a stretchable body on the right. build first resolves
 * the controller, then creates each node, stores it in the matching controller field, styles it
 * and nests it, and finally registers a click handler, stores the root and calls
 * controller.initialize(). Every controller field is filled before initialize runs, so that method
 * can rely on them, and getController and getRoot return null until build has run. Caption texts
 * come from the supplied ResourceBundle, while the other labels get placeholder text.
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
 * One instance keeps the controller and root from its last build call, so building again with the
 * same instance overwrites both.
 */
public class GameCardEtherealBuilder implements Fx2jBuilder<GameTileController, GridPane> {

    /**
     * Resolved in setController, and null until build runs; build stores every named node into
     * this object right after creating it.
     */
    private GameTileController controller;
    /**
     * Root grid of the card, set only by setRoot at the end of build.
     */
    private GridPane ethereal;

    @Override
    public GameTileController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller wins over the factory. If both are null the field keeps
     * its current value, which is null on a fresh builder, and build then fails at its first field
     * assignment.
     */
    private void setController(GameTileController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory result is cast, so a factory that returns some other type throws
            // ClassCastException here.
            controller = (GameTileController) controllerFactory.apply(GameTileController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return ethereal;
    }

    private void setRoot(GridPane ethereal) {
        this.ethereal = ethereal;
    }

    /**
     * Order matters here: the controller must exist before any node is created, because each node
     * is assigned to it at once, and initialize comes last so it sees the complete tree.
     */
    @Override
    public void build(GameTileController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane gameCardRoot = new GridPane();
        // Throws NullPointerException here if no controller could be resolved, before any node is
        // attached.
        controller.gameCardRoot = gameCardRoot;
        // Node ids match the controller field names, so stylesheets and id lookups can find the
        // same nodes.
        gameCardRoot.setId("gameCardRoot");
        // With no gap the preview touches the body, and the card's minimum width is 128 + 262 =
        // 390px.
        gameCardRoot.setHgap(0.0);
        gameCardRoot.setPrefHeight(128.0);
        gameCardRoot.getStyleClass().add("card");
        gameCardRoot.getStyleClass().add("game-card");
        gameCardRoot.getStyleClass().add("pointable");
        gameCardRoot.getStyleClass().add("hoverable");
        // Min, pref and max are all 128 and Hgrow is NEVER, so this column stays exactly as wide
        // as the map image.
        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.NEVER);
        columnConstraints0.setMaxWidth(128.0);
        columnConstraints0.setMinWidth(128.0);
        columnConstraints0.setPrefWidth(128.0);
        gameCardRoot.getColumnConstraints().add(columnConstraints0);
        // This column has no max and Hgrow ALWAYS, so any card width beyond 390px goes to the
        // body, which never drops below 262px.
        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.ALWAYS);
        columnConstraints1.setMinWidth(262.0);
        columnConstraints1.setPrefWidth(262.0);
        gameCardRoot.getColumnConstraints().add(columnConstraints1);
        // The single row is locked to 128px, so taller content is not given more room by the grid.
        RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMaxHeight(128.0);
        rowConstraints0.setMinHeight(128.0);
        rowConstraints0.setPrefHeight(128.0);
        gameCardRoot.getRowConstraints().add(rowConstraints0);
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
        // preserveRatio scales the image to fit inside 128x128, so a non-square map ends up
        // shorter than 128 on one side.
        mapImageView.setPreserveRatio(true);
        mapPreviewRoot.getChildren().add(mapImageView);
        Label gameMapLabel = new Label();
        controller.gameMapLabel = gameMapLabel;
        gameMapLabel.setId("gameMapLabel");
        // 118 is 128 minus the 5px left anchor and a matching 5px on the right, so a long map name
        // ends in an ellipsis inside the preview.
        gameMapLabel.setMaxWidth(118.0);
        gameMapLabel.setMinWidth(0.0);
        gameMapLabel.getStyleClass().add("game-tile-map-name");
        gameMapLabel.setText("<Map>");
        gameMapLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        AnchorPane.setBottomAnchor(gameMapLabel, 5.0);
        AnchorPane.setLeftAnchor(gameMapLabel, 5.0);
        mapPreviewRoot.getChildren().add(gameMapLabel);
        // A plain Region with no content, so its look comes from the lock-icon and icon style
        // classes. It is added after the image, so it is drawn above it near the top-left corner.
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
        // With no index set, the preview lands in column 0, row 0, and VPos.TOP pins it to the top
        // of that cell.
        GridPane.setValignment(mapPreviewRoot, VPos.TOP);
        gameCardRoot.getChildren().add(mapPreviewRoot);
        VBox gameTileBody = new VBox();
        controller.gameTileBody = gameTileBody;
        gameTileBody.setId("gameTileBody");
        Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        // A max of MAX_VALUE with a min of 0 lets the label stretch across its container and also
        // shrink below its text width, which is what lets the ELLIPSIS overrun take effect; the
        // stat and host labels below use the same pair.
        gameTitleLabel.setMaxWidth(Double.MAX_VALUE);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("card-title");
        gameTitleLabel.setText("<Game title>");
        gameTitleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        gameTileBody.getChildren().add(gameTitleLabel);
        // Holds four stat boxes, each a VBox with a value label above a caption label. playersBox
        // gets no column index so it lands in column 0, and the others are placed in columns 1, 2
        // and 3.
        GridPane primaryStatsGrid = new GridPane();
        controller.primaryStatsGrid = primaryStatsGrid;
        primaryStatsGrid.setId("primaryStatsGrid");
        VBox playersBox = new VBox();
        Label numberOfPlayersLabel = new Label();
        controller.numberOfPlayersLabel = numberOfPlayersLabel;
        numberOfPlayersLabel.setId("numberOfPlayersLabel");
        numberOfPlayersLabel.setMaxWidth(Double.MAX_VALUE);
        numberOfPlayersLabel.setMinWidth(0.0);
        numberOfPlayersLabel.getStyleClass().add("game-tile-stat-value");
        numberOfPlayersLabel.setText("<Players>");
        numberOfPlayersLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        playersBox.getChildren().add(numberOfPlayersLabel);
        Label playersCaptionLabel = new Label();
        controller.playersCaptionLabel = playersCaptionLabel;
        playersCaptionLabel.setId("playersCaptionLabel");
        playersCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        playersCaptionLabel.setMinWidth(0.0);
        playersCaptionLabel.getStyleClass().add("secondary");
        playersCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        // Reads localized text. getString throws MissingResourceException for an absent key and
        // NullPointerException if resources is null, which aborts the build partway.
        playersCaptionLabel.setText(resources.getString("game.players"));
        playersCaptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        playersBox.getChildren().add(playersCaptionLabel);
        // Leaves 1px between value and caption in each stat box.
        playersBox.setSpacing(1.0);
        primaryStatsGrid.getChildren().add(playersBox);
        VBox ratingBox = new VBox();
        Label avgRatingLabel = new Label();
        controller.avgRatingLabel = avgRatingLabel;
        avgRatingLabel.setId("avgRatingLabel");
        avgRatingLabel.setMaxWidth(Double.MAX_VALUE);
        avgRatingLabel.setMinWidth(0.0);
        avgRatingLabel.getStyleClass().add("game-tile-stat-value");
        avgRatingLabel.setText("<Rating>");
        avgRatingLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        ratingBox.getChildren().add(avgRatingLabel);
        Label ratingCaptionLabel = new Label();
        controller.ratingCaptionLabel = ratingCaptionLabel;
        ratingCaptionLabel.setId("ratingCaptionLabel");
        ratingCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        ratingCaptionLabel.setMinWidth(0.0);
        ratingCaptionLabel.getStyleClass().add("secondary");
        ratingCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        ratingCaptionLabel.setText(resources.getString("game.averageRating"));
        ratingCaptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        ratingBox.getChildren().add(ratingCaptionLabel);
        ratingBox.setSpacing(1.0);
        GridPane.setColumnIndex(ratingBox, 1);
        primaryStatsGrid.getChildren().add(ratingBox);
        VBox versionBox = new VBox();
        Label gameTypeLabel = new Label();
        controller.gameTypeLabel = gameTypeLabel;
        gameTypeLabel.setId("gameTypeLabel");
        gameTypeLabel.setMaxWidth(Double.MAX_VALUE);
        gameTypeLabel.setMinWidth(0.0);
        gameTypeLabel.getStyleClass().add("game-tile-stat-value");
        gameTypeLabel.setText("<Version>");
        gameTypeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        versionBox.getChildren().add(gameTypeLabel);
        Label versionCaptionLabel = new Label();
        controller.versionCaptionLabel = versionCaptionLabel;
        versionCaptionLabel.setId("versionCaptionLabel");
        versionCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        versionCaptionLabel.setMinWidth(0.0);
        versionCaptionLabel.getStyleClass().add("secondary");
        versionCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        versionCaptionLabel.setText(resources.getString("game.version"));
        versionCaptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        versionBox.getChildren().add(versionCaptionLabel);
        versionBox.setSpacing(1.0);
        GridPane.setColumnIndex(versionBox, 2);
        primaryStatsGrid.getChildren().add(versionBox);
        VBox lifetimeBox = new VBox();
        Label lifetimeLabel = new Label();
        controller.lifetimeLabel = lifetimeLabel;
        lifetimeLabel.setId("lifetimeLabel");
        lifetimeLabel.setMaxWidth(Double.MAX_VALUE);
        lifetimeLabel.setMinWidth(0.0);
        lifetimeLabel.getStyleClass().add("game-tile-stat-value");
        lifetimeLabel.setText("<Age>");
        lifetimeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        lifetimeBox.getChildren().add(lifetimeLabel);
        Label lifetimeCaptionLabel = new Label();
        controller.lifetimeCaptionLabel = lifetimeCaptionLabel;
        lifetimeCaptionLabel.setId("lifetimeCaptionLabel");
        lifetimeCaptionLabel.setMaxWidth(Double.MAX_VALUE);
        lifetimeCaptionLabel.setMinWidth(0.0);
        lifetimeCaptionLabel.getStyleClass().add("secondary");
        lifetimeCaptionLabel.getStyleClass().add("game-tile-stat-caption");
        lifetimeCaptionLabel.setText(resources.getString("game.lifetime"));
        lifetimeCaptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        lifetimeBox.getChildren().add(lifetimeCaptionLabel);
        lifetimeBox.setSpacing(1.0);
        GridPane.setColumnIndex(lifetimeBox, 3);
        primaryStatsGrid.getChildren().add(lifetimeBox);
        primaryStatsGrid.setHgap(8.0);
        primaryStatsGrid.setMaxWidth(Double.MAX_VALUE);
        // The percent widths 17, 18, 45 and 20 add up to 100, so the columns scale with the grid
        // rather than with their text: of each 100px shared out, version gets 45 and players 17.
        // Constraints match columns by the order they are added.
        ColumnConstraints playersColumn = new ColumnConstraints();
        playersColumn.setPercentWidth(17.0);
        primaryStatsGrid.getColumnConstraints().add(playersColumn);
        ColumnConstraints ratingColumn = new ColumnConstraints();
        ratingColumn.setPercentWidth(18.0);
        primaryStatsGrid.getColumnConstraints().add(ratingColumn);
        ColumnConstraints versionColumn = new ColumnConstraints();
        versionColumn.setPercentWidth(45.0);
        primaryStatsGrid.getColumnConstraints().add(versionColumn);
        ColumnConstraints lifetimeColumn = new ColumnConstraints();
        lifetimeColumn.setPercentWidth(20.0);
        primaryStatsGrid.getColumnConstraints().add(lifetimeColumn);
        // A 7px top margin separates the stats grid from the title; the flags row gets the same
        // margin below it.
        Insets primaryStatsMargin = new Insets(7.0, 0.0, 0.0, 0.0);
        VBox.setMargin(primaryStatsGrid, primaryStatsMargin);
        gameTileBody.getChildren().add(primaryStatsGrid);
        // Five flag labels sit in a left-aligned row with 4px spacing. The unranked, friends and
        // foes labels start with empty text and differ only by their extra style classes.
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
        Insets flagsRowMargin = new Insets(7.0, 0.0, 0.0, 0.0);
        VBox.setMargin(flagsRow, flagsRowMargin);
        gameTileBody.getChildren().add(flagsRow);
        // The spacer takes all spare vertical space in the body, which pushes the host row to the
        // bottom of the card whatever sits above it.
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
        hostLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        // A plain Pane does not reposition its children, so the default icon and the avatar both
        // sit at its top-left and overlap. The Pane becomes hostLabel's graphic, shown beside its
        // text.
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
        // Makes the image view's whole bounds receive mouse events, including transparent parts of
        // the avatar.
        avatarImageView.setPickOnBounds(true);
        avatarImageView.setPreserveRatio(true);
        hostIconPane.getChildren().add(avatarImageView);
        hostLabel.setGraphic(hostIconPane);
        hostRow.getChildren().add(hostLabel);
        // BASELINE_LEFT lines up the caption text with the host name text even though hostLabel
        // carries a graphic.
        hostRow.setAlignment(Pos.BASELINE_LEFT);
        hostRow.setSpacing(5.0);
        gameTileBody.getChildren().add(hostRow);
        gameTileBody.setMinWidth(0.0);
        gameTileBody.setPrefHeight(128.0);
        gameTileBody.setSpacing(0.0);
        // The padding is 10 top, 12 right, 9 bottom and 12 left, so with prefHeight 128 there are
        // 109px left for the rows inside.
        Insets gameTileBodyPadding = new Insets(10.0, 12.0, 9.0, 12.0);
        gameTileBody.setPadding(gameTileBodyPadding);
        // Places the body in the growing column 1.
        GridPane.setColumnIndex(gameTileBody, 1);
        gameCardRoot.getChildren().add(gameTileBody);
        {
            // The controller is copied to a local and null-checked before the method reference is
            // bound, so the handler is tied to this exact controller instance.
            GameTileController tileController = controller;
            Objects.requireNonNull(tileController);
            // Registered on the card root, so a click anywhere on the card, including on child
            // nodes whose events bubble up, reaches onClick unless a child consumes it.
            gameCardRoot.setOnMouseClicked(tileController::onClick);
        }
        // Stored before initialize runs, so getRoot already returns the card even if initialize
        // then throws.
        setRoot(gameCardRoot);
        // Called last, once every controller field above is assigned and the click handler is in
        // place.
        controller.initialize();
    }

}
