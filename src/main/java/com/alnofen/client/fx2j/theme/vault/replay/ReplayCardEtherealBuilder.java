/*
 * Builds one replay card as a JavaFX node tree. A VBox root holds a content row above a bottom
 * bar. The content row has a fixed 128-pixel left column with the map thumbnail, star rating and
 * date, time and mod labels, plus a growing title column with title, map subtitle and a teams
 * container. The bottom bar holds stat labels, a replay id field and two buttons. build resolves
 * the controller first, then creates each node, stores the ones the controller needs in its
 * fields, nests a StarsEtherealBuilder for the stars, wires click handlers and calls
 * controller.initialize last.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.fx2j.theme.vault.review.StarsEtherealBuilder;
import com.alnofen.client.replay.ReplayCardController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ReplayCardEtherealBuilder implements Fx2jBuilder<ReplayCardController, VBox> {

    private ReplayCardController controller;
    private VBox root;

    @Override
    public ReplayCardController getController() {
        return controller;
    }

    /**
     * Picks the controller: a non-null supplied one wins, otherwise the factory is asked for a
     * ReplayCardController instance. If both are null the field keeps its current value, null on a
     * fresh builder, so build then throws a NullPointerException at its first controller field
     * assignment.
     */
    private void setController(ReplayCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReplayCardController) controllerFactory.apply(ReplayCardController.class);
        } 
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(ReplayCardController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox replayTileRoot = new VBox();
        // Each node the controller reads is stored in the controller field of the same name right
        // after creation, and its id repeats that name.
        controller.replayTileRoot = replayTileRoot;
        replayTileRoot.setId("replayTileRoot");

        HBox contentRow = new HBox();

        VBox leftColumn = new VBox();

        VBox thumbnailColumn = new VBox();

        ImageView mapThumbnailImageView = new ImageView();
        controller.mapThumbnailImageView = mapThumbnailImageView;
        mapThumbnailImageView.setId("mapThumbnailImageView");
        // A 128 by 128 fit box with preserved ratio scales the image to fit inside that square,
        // e.g. a 512 by 256 image shows at 128 by 64; the same 128 fixes the widths of the reviews
        // row and both columns below.
        mapThumbnailImageView.setFitHeight(128.0);
        mapThumbnailImageView.setFitWidth(128.0);
        mapThumbnailImageView.setPickOnBounds(true);
        mapThumbnailImageView.setPreserveRatio(true);

        thumbnailColumn.getChildren().add(mapThumbnailImageView);

        HBox reviewsRow = new HBox();

        Label numberOfReviewsLabel = new Label();
        controller.numberOfReviewsLabel = numberOfReviewsLabel;
        numberOfReviewsLabel.setId("numberOfReviewsLabel");
        numberOfReviewsLabel.setAlignment(Pos.CENTER);
        numberOfReviewsLabel.setContentDisplay(ContentDisplay.LEFT);
        numberOfReviewsLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        numberOfReviewsLabel.setText("(33)");
        numberOfReviewsLabel.setWrapText(false);

        HBox starsRow = new HBox();

        // The star rating gets its own builder, called with a null controller so its
        // StarsController comes from the same controllerFactory; its root and controller are then
        // hooked into this card's controller.
        StarsEtherealBuilder starsBuilder = new StarsEtherealBuilder();
        starsBuilder.build(null, null, resources, controllerFactory);
        HBox stars = starsBuilder.getRoot();
        StarsController starsController = starsBuilder.getController();
        controller.starsController = starsController;
        stars.setId("stars");

        starsRow.getChildren().add(stars);
        starsRow.getStyleClass().add("small-stars");

        // The stars row becomes the review count label's graphic, and ContentDisplay.LEFT puts it
        // left of the label text, so stars and count share one centered line under the thumbnail.
        numberOfReviewsLabel.setGraphic(starsRow);

        reviewsRow.getChildren().add(numberOfReviewsLabel);
        reviewsRow.setAlignment(Pos.CENTER);
        // Setting min, pref and max to 128 pins the width to the thumbnail's, whatever the label
        // text.
        reviewsRow.setMaxWidth(128.0);
        reviewsRow.setMinWidth(128.0);
        reviewsRow.setPrefWidth(128.0);

        thumbnailColumn.getChildren().add(reviewsRow);
        thumbnailColumn.setAlignment(Pos.TOP_CENTER);
        thumbnailColumn.setMaxWidth(128.0);
        thumbnailColumn.setMinWidth(128.0);
        thumbnailColumn.setPrefWidth(128.0);
        thumbnailColumn.setSpacing(8.0);

        leftColumn.getChildren().add(thumbnailColumn);

        VBox infoColumn = new VBox();

        Label dateLabel = new Label();
        controller.dateLabel = dateLabel;
        dateLabel.setId("dateLabel");
        dateLabel.setGraphicTextGap(14.0);
        dateLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        dateLabel.setMinWidth(0.0);
        dateLabel.setText("<Date>");
        dateLabel.setWrapText(true);

        Region dateIcon = new Region();
        dateIcon.getStyleClass().add("icon");
        dateIcon.getStyleClass().add("date-icon");

        dateLabel.setGraphic(dateIcon);

        infoColumn.getChildren().add(dateLabel);

        Label timeLabel = new Label();
        controller.timeLabel = timeLabel;
        timeLabel.setId("timeLabel");
        timeLabel.setGraphicTextGap(14.0);
        timeLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        timeLabel.setMinWidth(0.0);
        timeLabel.setText("<time>");
        timeLabel.setWrapText(true);

        Region timeIcon = new Region();
        timeIcon.getStyleClass().add("icon");
        timeIcon.getStyleClass().add("time-icon");

        timeLabel.setGraphic(timeIcon);

        infoColumn.getChildren().add(timeLabel);

        Label modLabel = new Label();
        controller.modLabel = modLabel;
        modLabel.setId("modLabel");
        modLabel.setGraphicTextGap(14.0);
        modLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        modLabel.setMinWidth(0.0);
        modLabel.setText("<Mod>");
        modLabel.setWrapText(true);

        Region modIcon = new Region();
        modIcon.getStyleClass().add("icon");
        modIcon.getStyleClass().add("mods-icon");

        modLabel.setGraphic(modIcon);

        infoColumn.getChildren().add(modLabel);
        infoColumn.setSpacing(8.0);

        leftColumn.getChildren().add(infoColumn);
        leftColumn.setAlignment(Pos.TOP_LEFT);
        // Pinning the left column to 128 keeps the info labels to the thumbnail's width; their
        // minWidth of 0 and wrapText make long date, time or mod text wrap instead of widening the
        // column.
        leftColumn.setMaxWidth(128.0);
        leftColumn.setMinWidth(128.0);
        leftColumn.setPrefWidth(128.0);
        leftColumn.setSpacing(8.0);

        contentRow.getChildren().add(leftColumn);

        VBox titleColumn = new VBox();

        Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        gameTitleLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("h2");
        gameTitleLabel.getStyleClass().add("replay-card-title");
        gameTitleLabel.setText("<Title>");
        gameTitleLabel.setWrapText(false);

        titleColumn.getChildren().add(gameTitleLabel);

        Label onMapLabel = new Label();
        controller.onMapLabel = onMapLabel;
        onMapLabel.setId("onMapLabel");
        onMapLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        onMapLabel.setMinWidth(0.0);
        onMapLabel.getStyleClass().add("secondary");
        onMapLabel.getStyleClass().add("replay-card-map-subtitle");
        // The subtitle text comes from the resource bundle, so a null bundle gives a
        // NullPointerException and a missing game.onMapFormat key a MissingResourceException
        // before the card is finished.
        onMapLabel.setText(resources.getString("game.onMapFormat"));
        onMapLabel.setWrapText(true);

        titleColumn.getChildren().add(onMapLabel);

        HBox teamsContainer = new HBox();
        controller.teamsContainer = teamsContainer;
        teamsContainer.setId("teamsContainer");
        teamsContainer.setAlignment(Pos.TOP_LEFT);
        teamsContainer.setFillHeight(true);
        teamsContainer.setMaxWidth(Double.MAX_VALUE);
        teamsContainer.setMinHeight(0.0);
        teamsContainer.setMinWidth(0.0);
        teamsContainer.setSpacing(10.0);
        // Vertical grow gives the teams container the title column's spare height below the title
        // and subtitle.
        VBox.setVgrow(teamsContainer, Priority.ALWAYS);

        titleColumn.getChildren().add(teamsContainer);
        titleColumn.setMaxWidth(Double.MAX_VALUE);
        titleColumn.setMinWidth(0.0);
        titleColumn.setSpacing(10.0);
        // The title column takes all width the fixed left column leaves: the 512 preferred width
        // minus 10 padding per side is 492, minus 128 for the left column and 22 of row spacing
        // leaves 342.
        HBox.setHgrow(titleColumn, Priority.ALWAYS);

        contentRow.getChildren().add(titleColumn);
        contentRow.setAlignment(Pos.TOP_LEFT);
        contentRow.setMinHeight(0.0);
        contentRow.setMinWidth(0.0);
        contentRow.setSpacing(22.0);
        // Growing the content row vertically absorbs the card's extra height, which keeps the
        // bottom bar at the bottom edge of the 300-pixel card.
        VBox.setVgrow(contentRow, Priority.ALWAYS);

        replayTileRoot.getChildren().add(contentRow);

        HBox bottomBar = new HBox();

        Label playerCountLabel = new Label();
        controller.playerCountLabel = playerCountLabel;
        playerCountLabel.setId("playerCountLabel");
        playerCountLabel.setGraphicTextGap(8.0);
        // A value of -1 equals Region.USE_COMPUTED_SIZE, so these stat labels size to their text
        // and icon, and Priority.NEVER keeps them from growing.
        playerCountLabel.setMaxWidth(-1.0);
        playerCountLabel.setMinWidth(-1.0);
        playerCountLabel.getStyleClass().add("replay-card-stat-label");
        playerCountLabel.setText("<PlayerCount>");
        playerCountLabel.setWrapText(false);

        Region playersIcon = new Region();
        playersIcon.getStyleClass().add("icon");
        playersIcon.getStyleClass().add("players-icon");

        playerCountLabel.setGraphic(playersIcon);
        HBox.setHgrow(playerCountLabel, Priority.NEVER);

        bottomBar.getChildren().add(playerCountLabel);

        Label ratingLabel = new Label();
        controller.ratingLabel = ratingLabel;
        ratingLabel.setId("ratingLabel");
        ratingLabel.setGraphicTextGap(8.0);
        ratingLabel.setMaxWidth(-1.0);
        ratingLabel.setMinWidth(-1.0);
        ratingLabel.getStyleClass().add("replay-card-stat-label");
        ratingLabel.setText("<AvgRating>");
        ratingLabel.setWrapText(false);

        Region statisticsIcon = new Region();
        statisticsIcon.getStyleClass().add("icon");
        statisticsIcon.getStyleClass().add("statistics-icon");

        ratingLabel.setGraphic(statisticsIcon);
        HBox.setHgrow(ratingLabel, Priority.NEVER);

        bottomBar.getChildren().add(ratingLabel);

        Label qualityLabel = new Label();
        controller.qualityLabel = qualityLabel;
        qualityLabel.setId("qualityLabel");
        qualityLabel.setGraphicTextGap(8.0);
        qualityLabel.setMaxWidth(-1.0);
        qualityLabel.setMinWidth(-1.0);
        qualityLabel.getStyleClass().add("replay-card-stat-label");
        qualityLabel.getStyleClass().add("replay-card-balance-stat");
        qualityLabel.setText("<Quality>");
        qualityLabel.setWrapText(false);

        Region balanceIcon = new Region();
        balanceIcon.getStyleClass().add("icon");
        balanceIcon.getStyleClass().add("balance-icon");

        qualityLabel.setGraphic(balanceIcon);
        HBox.setHgrow(qualityLabel, Priority.NEVER);

        bottomBar.getChildren().add(qualityLabel);

        // Only the spacer grows in the bottom bar, pushing the id field and both buttons to the
        // right edge; its 40 minimum keeps a gap after the stat labels even on a narrow card.
        Region spacer = new Region();
        spacer.setMaxWidth(Double.MAX_VALUE);
        spacer.setMinWidth(40.0);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        bottomBar.getChildren().add(spacer);

        TextField replayIdField = new TextField();
        controller.replayIdField = replayIdField;
        replayIdField.setId("replayIdField");
        replayIdField.setAlignment(Pos.CENTER_RIGHT);
        // A non-editable text field still lets its text be selected, while its content cannot be
        // typed over.
        replayIdField.setEditable(false);
        replayIdField.setMaxWidth(100.0);
        replayIdField.getStyleClass().add("replay-id-field");

        bottomBar.getChildren().add(replayIdField);

        Button deleteButton = new Button();
        controller.deleteButton = deleteButton;
        deleteButton.setId("deleteButton");
        // Unmanaged and invisible, the delete button takes no space in the bar's layout and stays
        // hidden until both flags are changed.
        deleteButton.setManaged(false);
        deleteButton.setMnemonicParsing(false);
        deleteButton.getStyleClass().add("uninstall-button");
        deleteButton.setVisible(false);

        Region uninstallIcon = new Region();
        uninstallIcon.getStyleClass().add("icon");
        uninstallIcon.getStyleClass().add("uninstall-icon");

        deleteButton.setGraphic(uninstallIcon);
        // Handlers read the controller field when the event fires and forward to the controller;
        // the builder keeps no other state for them.
        deleteButton.setOnAction(event -> controller.onDeleteButtonClicked());

        bottomBar.getChildren().add(deleteButton);

        Button watchButton = new Button();
        controller.watchButton = watchButton;
        watchButton.setId("watchButton");
        watchButton.setMnemonicParsing(false);
        watchButton.getStyleClass().add("primary-button");

        Region playIcon = new Region();
        playIcon.getStyleClass().add("icon");
        playIcon.getStyleClass().add("play-icon");

        watchButton.setGraphic(playIcon);
        watchButton.setOnAction(event -> controller.onWatchButtonClicked());

        bottomBar.getChildren().add(watchButton);

        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setMinWidth(0.0);
        bottomBar.setSpacing(14.0);
        bottomBar.getStyleClass().add("replay-bottom-bar");

        replayTileRoot.getChildren().add(bottomBar);
        replayTileRoot.setMinWidth(0.0);
        // Preferred size is 512 by 300, with 10 padding on every side added below; minWidth 0 lets
        // the card shrink inside narrow parents.
        replayTileRoot.setPrefHeight(300.0);
        replayTileRoot.setPrefWidth(512.0);
        replayTileRoot.setSpacing(10.0);
        replayTileRoot.getStyleClass().add("card");
        replayTileRoot.getStyleClass().add("replay-vault-card");
        replayTileRoot.getStyleClass().add("pointable");
        replayTileRoot.getStyleClass().add("hoverable");

        Insets padding = new Insets(10.0, 10.0, 10.0, 10.0);
        replayTileRoot.setPadding(padding);
        // A click that reaches the root's handler opens the replay detail through the controller.
        replayTileRoot.setOnMouseClicked(event -> controller.onShowReplayDetail());

        setRoot(replayTileRoot);
        // initialize runs last so every injected field, including starsController, and the root
        // are already set when the controller reads them.
        controller.initialize();
    }
}
