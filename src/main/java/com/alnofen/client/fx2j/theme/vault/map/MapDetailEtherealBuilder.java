/*
 * Builds the map detail view in code: a full-size AnchorPane styled as a dimmer holds a modal
 * popup, whose scroll pane shows a grid of map details, a separator and a nested reviews view.
 * build first obtains the controller, then creates each node, stores many of them in the
 * controller's fields, and wires button and mouse handlers to controller methods. It finishes by
 * recording the root and calling the controller's initialize. The controller and the root live in
 * two fields that the getters return, so both read null until build has run. Fixed captions come
 * from the ResourceBundle passed to build, which must hold every key used here.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsEtherealBuilder;
import com.alnofen.client.map.MapDetailController;
import com.alnofen.client.vault.review.ReviewsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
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
 * Implements the fx2j builder contract for a MapDetailController with an AnchorPane root; one
 * build call fills both fields that the getters expose.
 */
public class MapDetailEtherealBuilder
        implements Fx2jBuilder<MapDetailController, AnchorPane> {
    /**
     * Only setController writes this field. The handler lambdas in build read it when their event
     * fires, not when the lambda is created.
     */
    private MapDetailController controller;
    /**
     * Only setRoot writes this field, near the end of build.
     */
    private AnchorPane root;

    /**
     * Returns null if build has not run or was given neither a controller nor a factory.
     */
    @Override
    public MapDetailController getController() {
        return this.controller;
    }

    /**
     * A controller passed in wins, and the factory is not consulted. Otherwise the factory is
     * asked for a MapDetailController and the result is cast, so a factory that returns another
     * type fails with ClassCastException. If both arguments are null the field keeps its earlier
     * value, which is null on a new builder.
     */
    private void setController(MapDetailController controller,
            Function<Class<?>, Object> controllerFactory) {
        if (controller != null) {
            this.controller = controller;
        }
        else if (controllerFactory != null) {
            this.controller = (MapDetailController) controllerFactory.apply(MapDetailController.class);
        }
    }

    @Override
    public AnchorPane getRoot() {
        return this.root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    @Override
    public void build(MapDetailController builderProvidedController, AnchorPane builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        // build needs a controller from one of the two sources, because every later step writes
        // into this.controller or calls it.
        setController(builderProvidedController, controllerFactory);
        AnchorPane mapDetailRoot = new AnchorPane();
        // Each node the controller needs is stored in its field straight after creation, before it
        // is configured or attached.
        this.controller.mapDetailRoot = mapDetailRoot;
        mapDetailRoot.setId("mapDetailRoot");
        AnchorPane modalPopup = new AnchorPane();
        this.controller.modalPopup = modalPopup;
        modalPopup.setId("modalPopup");
        ScrollPane scrollPane = new ScrollPane();
        this.controller.scrollPane = scrollPane;
        scrollPane.setId("scrollPane");
        VBox contentBox = new VBox();
        GridPane detailsGrid = new GridPane();
        StackPane thumbnailPane = new StackPane();
        ImageView thumbnailImageView = new ImageView();
        this.controller.thumbnailImageView = thumbnailImageView;
        thumbnailImageView.setId("thumbnailImageView");
        // The image is scaled to fit a 256 by 256 box while keeping its aspect ratio; a 512 by 256
        // source, for example, is drawn at 256 by 128.
        thumbnailImageView.setFitHeight(256.0);
        thumbnailImageView.setFitWidth(256.0);
        thumbnailImageView.setPreserveRatio(true);
        thumbnailPane.getChildren().add(thumbnailImageView);
        // The click area is added after the image, so it sits above it in the StackPane and
        // receives the clicks. Its 256 maximum matches the image's fit box, and the clickable
        // style class goes on this pane, not on the image.
        Pane thumbnailClickArea = new Pane();
        thumbnailClickArea.setMaxHeight(256.0);
        thumbnailClickArea.setMaxWidth(256.0);
        thumbnailClickArea.getStyleClass().add("clickable");
        thumbnailClickArea.setOnMouseClicked(event -> {
            controller.onMapPreviewImageClicked();
        });
        StackPane.setAlignment(thumbnailClickArea, Pos.CENTER);
        thumbnailPane.getChildren().add(thumbnailClickArea);
        // No column or row index is set, so the thumbnail sits at column 0, row 0. A row span of
        // Integer.MAX_VALUE (GridPane.REMAINING) makes it cover every row, leaving all other
        // details to its right.
        GridPane.setHalignment(thumbnailPane, HPos.CENTER);
        GridPane.setRowSpan(thumbnailPane, Integer.MAX_VALUE);
        GridPane.setValignment(thumbnailPane, VPos.TOP);
        detailsGrid.getChildren().add(thumbnailPane);
        VBox titleBox = new VBox();
        Label nameLabel = new Label();
        this.controller.nameLabel = nameLabel;
        nameLabel.setId("nameLabel");
        nameLabel.getStyleClass().add("h1");
        nameLabel.setText("<Title>");
        titleBox.getChildren().add(nameLabel);
        Label mapIdLabel = new Label();
        this.controller.mapIdLabel = mapIdLabel;
        mapIdLabel.setId("mapIdLabel");
        mapIdLabel.setText("#<id>");
        titleBox.getChildren().add(mapIdLabel);
        // The title occupies row 0 from column 1 to the last column; it shares row 0 with
        // actionBox, which also has no row index.
        GridPane.setColumnIndex(titleBox, 1);
        GridPane.setColumnSpan(titleBox, Integer.MAX_VALUE);
        GridPane.setHgrow(titleBox, Priority.ALWAYS);
        GridPane.setRowIndex(titleBox, 0);
        detailsGrid.getChildren().add(titleBox);
        // Dimensions, max players and date sit on row 2. A span of 5 starting at column 1 covers
        // columns 1 to 5, the last of the six defined columns.
        HBox infoBox = new HBox();
        Label dimensionsLabel = new Label();
        this.controller.dimensionsLabel = dimensionsLabel;
        dimensionsLabel.setId("dimensionsLabel");
        dimensionsLabel.setText("<Dimensions>");
        Region dimensionsIcon = new Region();
        dimensionsIcon.getStyleClass().add("icon");
        dimensionsIcon.getStyleClass().add("map-size-icon");
        dimensionsLabel.setGraphic(dimensionsIcon);
        infoBox.getChildren().add(dimensionsLabel);
        Label maxPlayersLabel = new Label();
        this.controller.maxPlayersLabel = maxPlayersLabel;
        maxPlayersLabel.setId("maxPlayersLabel");
        maxPlayersLabel.setGraphicTextGap(10.0);
        maxPlayersLabel.setText("<Max Players>");
        Region maxPlayersIcon = new Region();
        maxPlayersIcon.getStyleClass().add("icon");
        maxPlayersIcon.getStyleClass().add("players-icon");
        maxPlayersLabel.setGraphic(maxPlayersIcon);
        infoBox.getChildren().add(maxPlayersLabel);
        Label dateLabel = new Label();
        this.controller.dateLabel = dateLabel;
        dateLabel.setId("dateLabel");
        dateLabel.setGraphicTextGap(10.0);
        dateLabel.setText("<Date>");
        Region dateIcon = new Region();
        dateIcon.getStyleClass().add("icon");
        dateIcon.getStyleClass().add("date-icon");
        dateLabel.setGraphic(dateIcon);
        infoBox.getChildren().add(dateLabel);
        infoBox.setSpacing(10.0);
        GridPane.setColumnIndex(infoBox, 1);
        GridPane.setColumnSpan(infoBox, 5);
        GridPane.setRowIndex(infoBox, 2);
        detailsGrid.getChildren().add(infoBox);
        // No row index is set, so the action box lands in row 0. It sits in column 5, the only
        // column that grows, and spans to the end, with its content aligned to the top right.
        VBox actionBox = new VBox();
        HBox buttonBox = new HBox();
        Button createGameButton = new Button();
        // A default button fires when Enter is pressed in its scene.
        createGameButton.setDefaultButton(true);
        // With mnemonic parsing off, an underscore in the translated text is shown as written
        // instead of marking a shortcut key.
        createGameButton.setMnemonicParsing(false);
        // getString throws MissingResourceException when the bundle lacks a key, which stops build
        // partway; the same holds for every caption key below.
        createGameButton.setText(resources.getString("games.create"));
        createGameButton.setOnAction(event -> {
            controller.onCreateGameButtonClicked();
        });
        buttonBox.getChildren().add(createGameButton);
        Button installButton = new Button();
        this.controller.installButton = installButton;
        installButton.setId("installButton");
        installButton.setDefaultButton(true);
        installButton.setMnemonicParsing(false);
        installButton.setText(resources.getString("mapVault.installButtonFormat"));
        installButton.setOnAction(event -> {
            controller.onInstallButtonClicked();
        });
        buttonBox.getChildren().add(installButton);
        Button uninstallButton = new Button();
        this.controller.uninstallButton = uninstallButton;
        uninstallButton.setId("uninstallButton");
        uninstallButton.setMnemonicParsing(false);
        uninstallButton.getStyleClass().add("uninstall-button");
        uninstallButton.setText(resources.getString("mapVault.uninstall"));
        uninstallButton.setOnAction(event -> {
            controller.onUninstallButtonClicked();
        });
        buttonBox.getChildren().add(uninstallButton);
        buttonBox.setAlignment(Pos.TOP_RIGHT);
        buttonBox.setSpacing(10.0);
        actionBox.getChildren().add(buttonBox);
        // The progress label and bar are exposed to the controller. The bar starts at 0 and, with
        // an unbounded max width, stretches to the container's 300 cap.
        VBox loadingContainer = new VBox();
        this.controller.loadingContainer = loadingContainer;
        loadingContainer.setId("loadingContainer");
        Label progressLabel = new Label();
        this.controller.progressLabel = progressLabel;
        progressLabel.setId("progressLabel");
        loadingContainer.getChildren().add(progressLabel);
        ProgressBar progressBar = new ProgressBar();
        this.controller.progressBar = progressBar;
        progressBar.setId("progressBar");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setProgress(0.0);
        loadingContainer.getChildren().add(progressBar);
        loadingContainer.setAlignment(Pos.TOP_RIGHT);
        loadingContainer.setMaxWidth(300.0);
        actionBox.getChildren().add(loadingContainer);
        actionBox.setAlignment(Pos.TOP_RIGHT);
        actionBox.setSpacing(10.0);
        GridPane.setColumnIndex(actionBox, 5);
        GridPane.setColumnSpan(actionBox, Integer.MAX_VALUE);
        detailsGrid.getChildren().add(actionBox);
        // Row 1 holds the author, the fixed version caption and the version value. mapVersionLabel
        // may shrink to zero width and wraps, so a long version string breaks onto more lines
        // instead of widening the grid.
        HBox authorBox = new HBox();
        Label authorLabel = new Label();
        this.controller.authorLabel = authorLabel;
        authorLabel.setId("authorLabel");
        authorLabel.getStyleClass().add("secondary");
        authorLabel.setText("<Author>");
        authorBox.getChildren().add(authorLabel);
        Label versionTextLabel = new Label();
        versionTextLabel.setMaxWidth(Double.MAX_VALUE);
        versionTextLabel.getStyleClass().add("secondary");
        versionTextLabel.setText(resources.getString("map.version"));
        authorBox.getChildren().add(versionTextLabel);
        Label mapVersionLabel = new Label();
        this.controller.mapVersionLabel = mapVersionLabel;
        mapVersionLabel.setId("mapVersionLabel");
        mapVersionLabel.setMaxWidth(Double.MAX_VALUE);
        mapVersionLabel.setMinWidth(0.0);
        mapVersionLabel.getStyleClass().add("secondary");
        mapVersionLabel.setText("<Version>");
        mapVersionLabel.setWrapText(true);
        authorBox.getChildren().add(mapVersionLabel);
        authorBox.setAlignment(Pos.CENTER_LEFT);
        authorBox.setSpacing(5.0);
        GridPane.setColumnIndex(authorBox, 1);
        GridPane.setColumnSpan(authorBox, 5);
        GridPane.setRowIndex(authorBox, 1);
        detailsGrid.getChildren().add(authorBox);
        // The description heading takes row 6 from column 1 to the end and grows horizontally.
        Label descriptionTitleLabel = new Label();
        descriptionTitleLabel.setMaxWidth(Double.MAX_VALUE);
        descriptionTitleLabel.getStyleClass().add("h2");
        descriptionTitleLabel.setText(resources.getString("map.description"));
        GridPane.setColumnIndex(descriptionTitleLabel, 1);
        GridPane.setColumnSpan(descriptionTitleLabel, Integer.MAX_VALUE);
        GridPane.setHgrow(descriptionTitleLabel, Priority.ALWAYS);
        GridPane.setRowIndex(descriptionTitleLabel, 6);
        detailsGrid.getChildren().add(descriptionTitleLabel);
        // The description body on row 7 may grow without a height limit, is top-aligned, and wraps
        // at whatever width the grid gives it, because its min width is 0.
        Label mapDescriptionLabel = new Label();
        this.controller.mapDescriptionLabel = mapDescriptionLabel;
        mapDescriptionLabel.setId("mapDescriptionLabel");
        mapDescriptionLabel.setMaxHeight(Double.MAX_VALUE);
        mapDescriptionLabel.setMaxWidth(Double.MAX_VALUE);
        mapDescriptionLabel.setMinWidth(0.0);
        mapDescriptionLabel.setText("<Description>");
        mapDescriptionLabel.setWrapText(true);
        GridPane.setColumnIndex(mapDescriptionLabel, 1);
        GridPane.setColumnSpan(mapDescriptionLabel, Integer.MAX_VALUE);
        GridPane.setRowIndex(mapDescriptionLabel, 7);
        GridPane.setValignment(mapDescriptionLabel, VPos.TOP);
        GridPane.setVgrow(mapDescriptionLabel, Priority.ALWAYS);
        detailsGrid.getChildren().add(mapDescriptionLabel);
        // The ranked caption and its value sit on row 4, spanning to the last column.
        HBox rankedBox = new HBox();
        Label rankedTextLabel = new Label();
        rankedTextLabel.setMaxHeight(Double.MAX_VALUE);
        rankedTextLabel.setText(resources.getString("map.ranked"));
        rankedBox.getChildren().add(rankedTextLabel);
        Label isRankedLabel = new Label();
        this.controller.isRankedLabel = isRankedLabel;
        isRankedLabel.setId("isRankedLabel");
        isRankedLabel.setMaxHeight(Double.MAX_VALUE);
        rankedBox.getChildren().add(isRankedLabel);
        rankedBox.setSpacing(10.0);
        GridPane.setColumnIndex(rankedBox, 1);
        GridPane.setColumnSpan(rankedBox, Integer.MAX_VALUE);
        GridPane.setRowIndex(rankedBox, 4);
        detailsGrid.getChildren().add(rankedBox);
        // The hidden caption, its value and the hide button sit on row 5, the row whose sizing is
        // the hideRow constraint handed to the controller.
        HBox hideBox = new HBox();
        this.controller.hideBox = hideBox;
        hideBox.setId("hideBox");
        Label hiddenTextLabel = new Label();
        hiddenTextLabel.setMaxHeight(Double.MAX_VALUE);
        hiddenTextLabel.setMinHeight(0.0);
        hiddenTextLabel.setMinWidth(0.0);
        hiddenTextLabel.setText(resources.getString("map.hidden"));
        hideBox.getChildren().add(hiddenTextLabel);
        Label isHiddenLabel = new Label();
        this.controller.isHiddenLabel = isHiddenLabel;
        isHiddenLabel.setId("isHiddenLabel");
        isHiddenLabel.setMaxHeight(Double.MAX_VALUE);
        hideBox.getChildren().add(isHiddenLabel);
        // The hide button calls controller.hideMap on action; like the caption beside it, its min
        // size is 0, so the row can squeeze it.
        Button hideButton = new Button();
        this.controller.hideButton = hideButton;
        hideButton.setId("hideButton");
        hideButton.setMinHeight(0.0);
        hideButton.setMinWidth(0.0);
        hideButton.setMnemonicParsing(false);
        hideButton.setText(resources.getString("map.hide"));
        hideButton.setOnAction(event -> {
            controller.hideMap();
        });
        hideBox.getChildren().add(hideButton);
        hideBox.setSpacing(10.0);
        GridPane.setColumnIndex(hideBox, 1);
        GridPane.setColumnSpan(hideBox, 5);
        GridPane.setRowIndex(hideBox, 5);
        detailsGrid.getChildren().add(hideBox);
        // The total and current-version play counts sit on row 3, whose preferred height is 30;
        // both values use the same plays icon style.
        HBox playsBox = new HBox();
        Label allTextLabel = new Label();
        allTextLabel.setText(resources.getString("map.all"));
        playsBox.getChildren().add(allTextLabel);
        Label mapPlaysLabel = new Label();
        this.controller.mapPlaysLabel = mapPlaysLabel;
        mapPlaysLabel.setId("mapPlaysLabel");
        mapPlaysLabel.getStyleClass().add("secondary");
        mapPlaysLabel.setText("<Map Plays>");
        Region mapPlaysIcon = new Region();
        mapPlaysIcon.getStyleClass().add("icon");
        mapPlaysIcon.getStyleClass().add("plays-icon");
        mapPlaysLabel.setGraphic(mapPlaysIcon);
        playsBox.getChildren().add(mapPlaysLabel);
        Label currentTextLabel = new Label();
        currentTextLabel.setText(resources.getString("map.current"));
        playsBox.getChildren().add(currentTextLabel);
        Label versionPlaysLabel = new Label();
        this.controller.versionPlaysLabel = versionPlaysLabel;
        versionPlaysLabel.setId("versionPlaysLabel");
        versionPlaysLabel.getStyleClass().add("secondary");
        versionPlaysLabel.setText("<Version Plays>");
        Region versionPlaysIcon = new Region();
        versionPlaysIcon.getStyleClass().add("icon");
        versionPlaysIcon.getStyleClass().add("plays-icon");
        versionPlaysLabel.setGraphic(versionPlaysIcon);
        playsBox.getChildren().add(versionPlaysLabel);
        playsBox.setSpacing(10.0);
        GridPane.setColumnIndex(playsBox, 1);
        GridPane.setColumnSpan(playsBox, 5);
        GridPane.setRowIndex(playsBox, 3);
        detailsGrid.getChildren().add(playsBox);
        // A 20 pixel gap separates every column and every row, including the gap between the
        // thumbnail and column 1.
        detailsGrid.setHgap(20.0);
        detailsGrid.setMaxHeight(Double.MAX_VALUE);
        detailsGrid.setVgap(20.0);
        // Column constraints apply by list position to indices 0 to 5. Only column 5 grows, so
        // extra width goes there; that is where the action box sits and where every span of 5 from
        // column 1 ends.
        ColumnConstraints column0 = new ColumnConstraints();
        column0.setHgrow(Priority.NEVER);
        column0.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column0);
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setHgrow(Priority.NEVER);
        column1.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column1);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setHgrow(Priority.NEVER);
        column2.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column2);
        ColumnConstraints column3 = new ColumnConstraints();
        column3.setHgrow(Priority.NEVER);
        column3.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column3);
        ColumnConstraints column4 = new ColumnConstraints();
        column4.setHgrow(Priority.NEVER);
        column4.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column4);
        ColumnConstraints column5 = new ColumnConstraints();
        column5.setHgrow(Priority.ALWAYS);
        column5.setMinWidth(10.0);
        detailsGrid.getColumnConstraints().add(column5);
        // Row constraints also match grid rows by list position, not by variable name: row0 to
        // row4 are rows 0 to 4, hideRow is row 5, row5 is row 6 and row6 is row 7.
        RowConstraints row0 = new RowConstraints();
        row0.setMinHeight(10.0);
        row0.setVgrow(Priority.NEVER);
        detailsGrid.getRowConstraints().add(row0);
        RowConstraints row1 = new RowConstraints();
        row1.setMinHeight(10.0);
        row1.setVgrow(Priority.NEVER);
        detailsGrid.getRowConstraints().add(row1);
        RowConstraints row2 = new RowConstraints();
        row2.setMinHeight(10.0);
        row2.setVgrow(Priority.NEVER);
        detailsGrid.getRowConstraints().add(row2);
        RowConstraints row3 = new RowConstraints();
        row3.setMinHeight(10.0);
        row3.setPrefHeight(30.0);
        row3.setVgrow(Priority.NEVER);
        detailsGrid.getRowConstraints().add(row3);
        // Row 4 absorbs extra height, but with fillHeight false the ranked box keeps its preferred
        // height inside a taller row.
        RowConstraints row4 = new RowConstraints();
        row4.setFillHeight(false);
        row4.setMinHeight(10.0);
        row4.setVgrow(Priority.ALWAYS);
        detailsGrid.getRowConstraints().add(row4);
        // The controller receives the constraint object of grid row 5. Unlike its neighbours, it
        // sets no min height or grow priority.
        RowConstraints hideRow = new RowConstraints();
        this.controller.hideRow = hideRow;
        hideRow.setFillHeight(false);
        detailsGrid.getRowConstraints().add(hideRow);
        // This constraint applies to grid row 6, the description heading.
        RowConstraints row5 = new RowConstraints();
        row5.setFillHeight(false);
        row5.setMinHeight(10.0);
        row5.setVgrow(Priority.ALWAYS);
        detailsGrid.getRowConstraints().add(row5);
        // This constraint applies to grid row 7, the description body.
        RowConstraints row6 = new RowConstraints();
        row6.setFillHeight(false);
        row6.setMinHeight(10.0);
        row6.setVgrow(Priority.ALWAYS);
        detailsGrid.getRowConstraints().add(row6);
        Insets insets0 = new Insets(0.0);
        VBox.setMargin(detailsGrid, insets0);
        contentBox.getChildren().add(detailsGrid);
        Separator separator0 = new Separator();
        separator0.setLayoutX(10.0);
        separator0.setLayoutY(251.0);
        separator0.setMaxWidth(Double.MAX_VALUE);
        contentBox.getChildren().add(separator0);
        // A ReviewsEtherealBuilder is run with no controller or root, passing this build's bundle
        // and factory. Its GridPane root goes into a box capped at 640 wide, and its controller is
        // stored on this controller.
        VBox reviewsBox = new VBox();
        ReviewsEtherealBuilder reviewsBuilder = new ReviewsEtherealBuilder();
        reviewsBuilder.build(null, null, resources,
                controllerFactory);
        GridPane reviews = reviewsBuilder.getRoot();
        ReviewsController reviewsController = reviewsBuilder.getController();
        this.controller.reviewsController = reviewsController;
        // The id is set on the nested root only after the nested build has returned it.
        reviews.setId("reviews");
        reviewsBox.getChildren().add(reviews);
        reviewsBox.setAlignment(Pos.TOP_CENTER);
        reviewsBox.setMaxWidth(640.0);
        contentBox.getChildren().add(reviewsBox);
        // TOP_CENTER alignment keeps the 640-wide reviews box centered once the content is wider
        // than that.
        contentBox.setAlignment(Pos.TOP_CENTER);
        contentBox.setMaxHeight(Double.MAX_VALUE);
        contentBox.setMaxWidth(Double.MAX_VALUE);
        contentBox.setSpacing(20.0);
        Insets insets1 = new Insets(20.0, 20.0, 20.0, 20.0);
        contentBox.setPadding(insets1);
        scrollPane.setContent(contentBox);
        // fitToWidth makes the content follow the viewport width, so the grid's growing column
        // tracks the popup's width and only vertical scrolling is needed.
        scrollPane.setFitToWidth(true);
        // The scroll pane sits 10 from the popup's left, right and bottom edges and 20 from its
        // top. The close button is anchored at the top-right corner and added afterwards, so it
        // draws above the scroll pane where they meet.
        AnchorPane.setBottomAnchor(scrollPane, 10.0);
        AnchorPane.setLeftAnchor(scrollPane, 10.0);
        AnchorPane.setRightAnchor(scrollPane, 10.0);
        AnchorPane.setTopAnchor(scrollPane, 20.0);
        modalPopup.getChildren().add(scrollPane);
        Button closeButton = new Button();
        // As the cancel button it fires on Escape; it is not focus traversable, so Tab skips it.
        closeButton.setCancelButton(true);
        closeButton.setFocusTraversable(false);
        Region closeIcon = new Region();
        closeIcon.getStyleClass().add("icon");
        closeIcon.getStyleClass().add("close-icon");
        closeButton.setGraphic(closeIcon);
        closeButton.getStyleClass().add("window-button");
        closeButton.setOnAction(event -> {
            controller.onCloseButtonClicked();
        });
        AnchorPane.setRightAnchor(closeButton, 0.0);
        AnchorPane.setTopAnchor(closeButton, 0.0);
        modalPopup.getChildren().add(closeButton);
        modalPopup.getStyleClass().add("modal-popup");
        // Mouse clicks bubble from the popup up to the dimmer root, so a click inside the popup
        // reaches both handlers unless onContentPaneClicked consumes the event it receives.
        modalPopup.setOnMouseClicked(event -> {
            controller.onContentPaneClicked(event);
        });
        // The popup keeps a 50 pixel band of the dimmer visible on every side; clicks that land in
        // that band reach only onDimmerClicked.
        AnchorPane.setBottomAnchor(modalPopup, 50.0);
        AnchorPane.setLeftAnchor(modalPopup, 50.0);
        AnchorPane.setRightAnchor(modalPopup, 50.0);
        AnchorPane.setTopAnchor(modalPopup, 50.0);
        mapDetailRoot.getChildren().add(modalPopup);
        mapDetailRoot.setMaxHeight(Double.MAX_VALUE);
        mapDetailRoot.setMaxWidth(Double.MAX_VALUE);
        // The root may grow to any size and carries the dimmer style class behind the popup.
        mapDetailRoot.getStyleClass().add("dimmer");
        mapDetailRoot.setOnMouseClicked(event -> {
            controller.onDimmerClicked();
        });
        // The root is recorded before initialize runs, so getRoot already returns the finished
        // tree during that call.
        setRoot(mapDetailRoot);
        // initialize is called last, after every controller field, handler and the nested reviews
        // controller have been set.
        this.controller.initialize();
    }
}
