/*
 * Builds one replay card as a tree of JavaFX nodes. A 128-pixel left column holds a map thumbnail,
 * a review count with a nested star rating, and date, time and mod labels. To its right sit a
 * title, a map subtitle and a teams container, and below them a bar with player count, rating and
 * quality labels, a read-only replay id field, and delete and watch buttons. The star rating is
 * produced by a separate StarsBuilder run inside this build, and its controller is handed to the
 * card controller. The controller is chosen first and its initialize is called last, after every
 * node is assigned and the root is recorded.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.fx2j.theme.vault.review.StarsBuilder;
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

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class ReplayCardBuilder implements Fx2jBuilder<ReplayCardController, VBox> {
    // Receives the created nodes and the nested stars controller; the button and card click
    // handlers read it each time they fire.
    private ReplayCardController controller;
    private VBox root;

    @Override
    public ReplayCardController getController() {
        return controller;
    }

    // A controller passed by the caller takes precedence, and the factory is asked for a
    // ReplayCardController only when none is passed. If both arguments are null the field keeps
    // its previous value, so a first call needs at least one of them, because build writes into
    // the controller at once.
    private void setController(ReplayCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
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
        // This must happen before anything else, since each following node is stored into a field
        // of the chosen controller.
        setController(builderProvidedController, controllerFactory);
        VBox replayTileRoot = new VBox();
        controller.replayTileRoot = replayTileRoot;
        replayTileRoot.setId("replayTileRoot");
        HBox cardBody = new HBox();
        VBox thumbnailColumn = new VBox();
        VBox thumbnailBox = new VBox();
        // A 128 by 128 fit box with the ratio preserved scales the image until its longer side
        // reaches 128; for example, a 512 x 256 image is shown at 128 x 64. With pickOnBounds set,
        // clicks on transparent parts of the image still count as hits on it.
        ImageView mapThumbnailImageView = new ImageView();
        controller.mapThumbnailImageView = mapThumbnailImageView;
        mapThumbnailImageView.setId("mapThumbnailImageView");
        mapThumbnailImageView.setFitHeight(128.0);
        mapThumbnailImageView.setFitWidth(128.0);
        mapThumbnailImageView.setPickOnBounds(true);
        mapThumbnailImageView.setPreserveRatio(true);
        thumbnailBox.getChildren().add(mapThumbnailImageView);
        HBox reviewsRow = new HBox();
        Label numberOfReviewsLabel = new Label();
        controller.numberOfReviewsLabel = numberOfReviewsLabel;
        numberOfReviewsLabel.setId("numberOfReviewsLabel");
        numberOfReviewsLabel.setAlignment(Pos.CENTER);
        // ContentDisplay.LEFT places the graphic, which is the star row set further down, to the
        // left of the count text within this one label. Centered alignment and an unbounded
        // maximum width center that pair inside the 128-pixel row.
        numberOfReviewsLabel.setContentDisplay(ContentDisplay.LEFT);
        numberOfReviewsLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        numberOfReviewsLabel.setText("(33)");
        numberOfReviewsLabel.setWrapText(false);
        HBox starsRow = new HBox();
        // The stars are built by their own builder and controller
        StarsBuilder starsBuilder = new StarsBuilder();
        // The nested builder gets null for both its controller and its root, and shares this
        // build's resources and controllerFactory. It finishes, and its controller is read back,
        // before this card's controller is initialized.
        starsBuilder.build(null, null, resources, controllerFactory);
        HBox stars = starsBuilder.getRoot();
        StarsController starsController = starsBuilder.getController();
        controller.starsController = starsController;
        stars.setId("stars");
        starsRow.getChildren().add(stars);
        // The small-stars style class is set on the wrapping row rather than on the stars node, so
        // stylesheet rules reach the stars through this parent.
        starsRow.getStyleClass().add("small-stars");
        numberOfReviewsLabel.setGraphic(starsRow);
        reviewsRow.getChildren().add(numberOfReviewsLabel);
        reviewsRow.setAlignment(Pos.CENTER);
        // Every 128 in this column matches the thumbnail's fit size, keeping the review row, the
        // thumbnail box and the column all exactly one image wide.
        reviewsRow.setMaxWidth(128.0);
        reviewsRow.setMinWidth(128.0);
        reviewsRow.setPrefWidth(128.0);
        thumbnailBox.getChildren().add(reviewsRow);
        thumbnailBox.setAlignment(Pos.TOP_CENTER);
        thumbnailBox.setMaxWidth(128.0);
        thumbnailBox.setMinWidth(128.0);
        thumbnailBox.setPrefWidth(128.0);
        thumbnailBox.setSpacing(8.0);
        thumbnailColumn.getChildren().add(thumbnailBox);
        VBox metaBox = new VBox();
        Label dateLabel = new Label();
        controller.dateLabel = dateLabel;
            // Each icon is an empty Region whose look comes only from stylesheet rules on the
            // shared icon class plus a specific class such as date-icon.
            Region dateIcon = new Region();
            dateIcon.getStyleClass().add("icon");
            dateIcon.getStyleClass().add("date-icon");
            dateLabel.setGraphic(dateIcon);
        dateLabel.setId("dateLabel");
        dateLabel.setGraphicTextGap(14.0);
        dateLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        // A zero minimum width with an unbounded maximum lets these labels shrink below their text
        // width and wrap inside the 128-pixel column instead of forcing the column wider.
        dateLabel.setMinWidth(0.0);
        dateLabel.setText("<Date>");
        dateLabel.setWrapText(true);
        metaBox.getChildren().add(dateLabel);
        Label timeLabel = new Label();
        controller.timeLabel = timeLabel;
            Region timeIcon = new Region();
            timeIcon.getStyleClass().add("icon");
            timeIcon.getStyleClass().add("time-icon");
            timeLabel.setGraphic(timeIcon);
        timeLabel.setId("timeLabel");
        timeLabel.setGraphicTextGap(14.0);
        timeLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        timeLabel.setMinWidth(0.0);
        timeLabel.setText("<time>");
        timeLabel.setWrapText(true);
        metaBox.getChildren().add(timeLabel);
        Label modLabel = new Label();
        controller.modLabel = modLabel;
            Region modIcon = new Region();
            modIcon.getStyleClass().add("icon");
            modIcon.getStyleClass().add("mods-icon");
            modLabel.setGraphic(modIcon);
        modLabel.setId("modLabel");
        modLabel.setGraphicTextGap(14.0);
        modLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        modLabel.setMinWidth(0.0);
        modLabel.setText("<Mod>");
        modLabel.setWrapText(true);
        metaBox.getChildren().add(modLabel);
        metaBox.setSpacing(8.0);
        thumbnailColumn.getChildren().add(metaBox);
        thumbnailColumn.setAlignment(Pos.TOP_LEFT);
        thumbnailColumn.setMaxWidth(128.0);
        thumbnailColumn.setMinWidth(128.0);
        thumbnailColumn.setPrefWidth(128.0);
        thumbnailColumn.setSpacing(8.0);
        cardBody.getChildren().add(thumbnailColumn);
        // With a preferred card width of 512 and 10 of padding on each side, the card body gets
        // 492. After the 128 column and 22 of spacing, the title box, which always grows
        // horizontally, takes the remaining 342.
        VBox titleBox = new VBox();
        Label gameTitleLabel = new Label();
        controller.gameTitleLabel = gameTitleLabel;
        gameTitleLabel.setId("gameTitleLabel");
        gameTitleLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        gameTitleLabel.setMinWidth(0.0);
        gameTitleLabel.getStyleClass().add("h2");
        gameTitleLabel.getStyleClass().add("replay-card-title");
        gameTitleLabel.setText("<Title>");
        // The title does not wrap, so a long title is clipped to the available width using the
        // label's default overrun style instead of taking extra lines.
        gameTitleLabel.setWrapText(false);
        titleBox.getChildren().add(gameTitleLabel);
        Label onMapLabel = new Label();
        controller.onMapLabel = onMapLabel;
        onMapLabel.setId("onMapLabel");
        onMapLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        onMapLabel.setMinWidth(0.0);
        onMapLabel.getStyleClass().add("secondary");
        onMapLabel.getStyleClass().add("replay-card-map-subtitle");
        onMapLabel.setText(resources.getString("game.onMapFormat"));
        onMapLabel.setWrapText(true);
        titleBox.getChildren().add(onMapLabel);
        HBox teamsContainer = new HBox();
        controller.teamsContainer = teamsContainer;
        teamsContainer.setId("teamsContainer");
        teamsContainer.setAlignment(Pos.TOP_LEFT);
        teamsContainer.setFillHeight(true);
        teamsContainer.setMaxWidth(Double.MAX_VALUE);
        teamsContainer.setMinHeight(0.0);
        teamsContainer.setMinWidth(0.0);
        teamsContainer.setSpacing(10.0);
        // Vgrow ALWAYS gives the title box's spare height to the teams container, and with
        // fillHeight set, its children are stretched to that height.
        javafx.scene.layout.VBox.setVgrow(teamsContainer, Priority.ALWAYS);
        titleBox.getChildren().add(teamsContainer);
        titleBox.setMaxWidth(Double.MAX_VALUE);
        titleBox.setMinWidth(0.0);
        titleBox.setSpacing(10.0);
        javafx.scene.layout.HBox.setHgrow(titleBox, Priority.ALWAYS);
        cardBody.getChildren().add(titleBox);
        cardBody.setAlignment(Pos.TOP_LEFT);
        cardBody.setMinHeight(0.0);
        cardBody.setMinWidth(0.0);
        cardBody.setSpacing(22.0);
        // The card body takes the card's spare vertical space, so the bottom bar stays at the
        // bottom of the 300-pixel preferred height.
        javafx.scene.layout.VBox.setVgrow(cardBody, Priority.ALWAYS);
        replayTileRoot.getChildren().add(cardBody);
        HBox bottomBar = new HBox();
        Label playerCountLabel = new Label();
        controller.playerCountLabel = playerCountLabel;
            Region playersIcon = new Region();
            playersIcon.getStyleClass().add("icon");
            playersIcon.getStyleClass().add("players-icon");
            playerCountLabel.setGraphic(playersIcon);
        playerCountLabel.setId("playerCountLabel");
        playerCountLabel.setGraphicTextGap(8.0);
        // -1.0 equals Region.USE_COMPUTED_SIZE, so the minimum and maximum widths follow the
        // label's text and icon. With Hgrow NEVER, the three stat labels keep their natural width
        // and leave spare space to the spacer.
        playerCountLabel.setMaxWidth(-1.0);
        playerCountLabel.setMinWidth(-1.0);
        playerCountLabel.getStyleClass().add("replay-card-stat-label");
        playerCountLabel.setText("<PlayerCount>");
        playerCountLabel.setWrapText(false);
        javafx.scene.layout.HBox.setHgrow(playerCountLabel, Priority.NEVER);
        bottomBar.getChildren().add(playerCountLabel);
        Label ratingLabel = new Label();
        controller.ratingLabel = ratingLabel;
            Region ratingIcon = new Region();
            ratingIcon.getStyleClass().add("icon");
            ratingIcon.getStyleClass().add("statistics-icon");
            ratingLabel.setGraphic(ratingIcon);
        ratingLabel.setId("ratingLabel");
        ratingLabel.setGraphicTextGap(8.0);
        ratingLabel.setMaxWidth(-1.0);
        ratingLabel.setMinWidth(-1.0);
        ratingLabel.getStyleClass().add("replay-card-stat-label");
        ratingLabel.setText("<AvgRating>");
        ratingLabel.setWrapText(false);
        javafx.scene.layout.HBox.setHgrow(ratingLabel, Priority.NEVER);
        bottomBar.getChildren().add(ratingLabel);
        Label qualityLabel = new Label();
        controller.qualityLabel = qualityLabel;
            Region qualityIcon = new Region();
            qualityIcon.getStyleClass().add("icon");
            qualityIcon.getStyleClass().add("balance-icon");
            qualityLabel.setGraphic(qualityIcon);
        qualityLabel.setId("qualityLabel");
        qualityLabel.setGraphicTextGap(8.0);
        qualityLabel.setMaxWidth(-1.0);
        qualityLabel.setMinWidth(-1.0);
        qualityLabel.getStyleClass().add("replay-card-stat-label");
        qualityLabel.getStyleClass().add("replay-card-balance-stat");
        qualityLabel.setText("<Quality>");
        qualityLabel.setWrapText(false);
        javafx.scene.layout.HBox.setHgrow(qualityLabel, Priority.NEVER);
        bottomBar.getChildren().add(qualityLabel);
        Region bottomSpacer = new Region();
        bottomSpacer.setMaxWidth(Double.MAX_VALUE);
        // The spacer keeps at least 40 pixels between the stat labels and the controls on the
        // right, and its ALWAYS grow pushes the id field and buttons to the bar's right edge.
        bottomSpacer.setMinWidth(40.0);
        javafx.scene.layout.HBox.setHgrow(bottomSpacer, Priority.ALWAYS);
        bottomBar.getChildren().add(bottomSpacer);
        TextField replayIdField = new TextField();
        controller.replayIdField = replayIdField;
        replayIdField.setId("replayIdField");
        replayIdField.setAlignment(Pos.CENTER_RIGHT);
        // Being non-editable still leaves the field's text selectable, so the id can be selected
        // and copied; the field is at most 100 wide.
        replayIdField.setEditable(false);
        replayIdField.setMaxWidth(100.0);
        replayIdField.getStyleClass().add("replay-id-field");
        bottomBar.getChildren().add(replayIdField);
        Button deleteButton = new Button();
        controller.deleteButton = deleteButton;
            Region uninstallIcon = new Region();
            uninstallIcon.getStyleClass().add("icon");
            uninstallIcon.getStyleClass().add("uninstall-icon");
            deleteButton.setGraphic(uninstallIcon);
        deleteButton.setId("deleteButton");
        // Unmanaged and invisible, the delete button takes no space in the bar and is not drawn.
        // Setting visible alone would draw it without the bar laying it out, so showing it
        // properly needs managed set back to true as well.
        deleteButton.setManaged(false);
        deleteButton.setMnemonicParsing(false);
        deleteButton.getStyleClass().add("uninstall-button");
        deleteButton.setVisible(false);
        // As with every handler here, the controller field is read when the event fires, not when
        // the lambda is created.
        deleteButton.setOnAction((event) -> {controller.onDeleteButtonClicked();});
        bottomBar.getChildren().add(deleteButton);
        Button watchButton = new Button();
        controller.watchButton = watchButton;
            Region playIcon = new Region();
            playIcon.getStyleClass().add("icon");
            playIcon.getStyleClass().add("play-icon");
            watchButton.setGraphic(playIcon);
        watchButton.setId("watchButton");
        watchButton.setMnemonicParsing(false);
        watchButton.getStyleClass().add("primary-button");
        watchButton.setOnAction((event) -> {controller.onWatchButtonClicked();});
        bottomBar.getChildren().add(watchButton);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        bottomBar.setMinWidth(0.0);
        bottomBar.setSpacing(14.0);
        bottomBar.getStyleClass().add("replay-bottom-bar");
        replayTileRoot.getChildren().add(bottomBar);
        replayTileRoot.setMinWidth(0.0);
        replayTileRoot.setPrefHeight(300.0);
        replayTileRoot.setPrefWidth(512.0);
        replayTileRoot.setSpacing(10.0);
        replayTileRoot.getStyleClass().add("card");
        replayTileRoot.getStyleClass().add("replay-vault-card");
        replayTileRoot.getStyleClass().add("pointable");
        replayTileRoot.getStyleClass().add("hoverable");
        // Ten pixels on every side; this padding is the 20 subtracted from the 512 preferred width
        // when sizing the card body.
        Insets padding = new Insets(10.0, 10.0, 10.0, 10.0);
        replayTileRoot.setPadding(padding);
        // The click handler sits on the card root and calls onShowReplayDetail on whichever
        // controller the builder holds when the click arrives.
        replayTileRoot.setOnMouseClicked((event) -> {controller.onShowReplayDetail();});
        setRoot(replayTileRoot);
        // By this point the stars controller has been handed over, every field is set and the root
        // is recorded, so initialize sees the complete card.
        controller.initialize();
    }

}
