/*
 * Builds a map vault card as a tree of JavaFX nodes in plain Java code. It puts each named node
 * into a field of a MapCardController and sends button and mouse events to that controller's
 * handlers. build first picks the controller, then creates the root grid with four columns and
 * three rows. It adds the thumbnail, the action buttons, the title overlay and the stat labels,
 * builds a nested stars component with its own builder, stores the root, and last calls initialize
 * on the controller. getController and getRoot return null until build has run, and build always
 * creates a new GridPane rather than reading builderProvidedRoot.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.fx2j.theme.vault.review.StarsBuilder;
import com.alnofen.client.map.MapCardController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class MapCardBuilder implements Fx2jBuilder<MapCardController, GridPane> {

    /**
     * Set only through setController; if build gets neither a controller nor a factory, this stays
     * null and build throws a NullPointerException at the first controller field assignment.
     */
    private MapCardController controller;

    @Override
    public MapCardController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins, and then the factory is not called at all;
     * otherwise the factory is asked for a MapCardController, and the cast throws
     * ClassCastException if it returns some other type.
     */
    private void setController(MapCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (MapCardController) controllerFactory.apply(MapCardController.class);
        }
    }

    /**
     * Holds the card grid only after build finishes; it stays null before that.
     */
    private GridPane root;

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(MapCardController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

        // Must run before any controller field is assigned, because every later step writes into
        // or binds to the controller chosen here.
        setController(builderProvidedController, controllerFactory);

        final javafx.scene.layout.GridPane mapTileRoot = new javafx.scene.layout.GridPane();
        controller.mapTileRoot = mapTileRoot;
        mapTileRoot.setId("mapTileRoot");
        mapTileRoot.setHgap(10.0);
        mapTileRoot.setPrefWidth(224.0);
        mapTileRoot.getStyleClass().add("card");
        mapTileRoot.getStyleClass().add("map-vault-card");
        mapTileRoot.getStyleClass().add("pointable");
        mapTileRoot.getStyleClass().add("hoverable");
        mapTileRoot.setVgap(10.0);

        // The first column grows only SOMETIMES, while columns one to three grow ALWAYS, so
        // GridPane gives spare width to those three first; each column keeps a minimum width of
        // 10.
        final javafx.scene.layout.ColumnConstraints columnConstraints = new javafx.scene.layout.ColumnConstraints();
        columnConstraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        columnConstraints.setMinWidth(10.0);
        mapTileRoot.getColumnConstraints().add(columnConstraints);

        final javafx.scene.layout.ColumnConstraints columnConstraints1 = new javafx.scene.layout.ColumnConstraints();
        columnConstraints1.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        columnConstraints1.setMinWidth(10.0);
        mapTileRoot.getColumnConstraints().add(columnConstraints1);

        final javafx.scene.layout.ColumnConstraints columnConstraints2 = new javafx.scene.layout.ColumnConstraints();
        columnConstraints2.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        columnConstraints2.setMinWidth(10.0);
        mapTileRoot.getColumnConstraints().add(columnConstraints2);

        final javafx.scene.layout.ColumnConstraints columnConstraints3 = new javafx.scene.layout.ColumnConstraints();
        columnConstraints3.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        columnConstraints3.setMinWidth(10.0);
        mapTileRoot.getColumnConstraints().add(columnConstraints3);

        // Row 0 holds the thumbnail and its overlays and grows ALWAYS, but fillHeight false keeps
        // children at their preferred height instead of stretching them; rows 1 and 2 carry the
        // stat labels and grow only SOMETIMES.
        final javafx.scene.layout.RowConstraints rowConstraints = new javafx.scene.layout.RowConstraints();
        rowConstraints.setFillHeight(false);
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(javafx.scene.layout.Priority.ALWAYS);
        mapTileRoot.getRowConstraints().add(rowConstraints);

        final javafx.scene.layout.RowConstraints rowConstraints1 = new javafx.scene.layout.RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        mapTileRoot.getRowConstraints().add(rowConstraints1);

        final javafx.scene.layout.RowConstraints rowConstraints2 = new javafx.scene.layout.RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        mapTileRoot.getRowConstraints().add(rowConstraints2);

        // With preserveRatio on, a 448x224 image is scaled to fit the 224x224 box as 224x112; no
        // row or column index is set, so the thumbnail sits in row 0, column 0.
        final javafx.scene.image.ImageView thumbnailImageView = new javafx.scene.image.ImageView();
        controller.thumbnailImageView = thumbnailImageView;
        thumbnailImageView.setId("thumbnailImageView");
        thumbnailImageView.setFitHeight(224.0);
        thumbnailImageView.setFitWidth(224.0);
        thumbnailImageView.setPickOnBounds(true);
        thumbnailImageView.setPreserveRatio(true);
        // A span of Integer.MAX_VALUE makes the node take every column from its start column to
        // the end of the grid.
        GridPane.setColumnSpan(thumbnailImageView, Integer.MAX_VALUE);
        GridPane.setHalignment(thumbnailImageView, HPos.CENTER);
        mapTileRoot.getChildren().add(thumbnailImageView);

        // Sits in the same row 0 cell as the thumbnail and is added after it, so it is drawn on
        // top of the image at the top right.
        final javafx.scene.layout.VBox actionButtonsContainer = new javafx.scene.layout.VBox();
        controller.actionButtonsContainer = actionButtonsContainer;
        actionButtonsContainer.setId("actionButtonsContainer");
        actionButtonsContainer.setAlignment(Pos.TOP_RIGHT);
        actionButtonsContainer.setSpacing(10.0);
        actionButtonsContainer.getStyleClass().add("mod-card-actions");

        final javafx.scene.control.Button installButton = new javafx.scene.control.Button();
        controller.installButton = installButton;
        installButton.setId("installButton");
        installButton.setMnemonicParsing(false);
        installButton.getStyleClass().add("primary-button");

        final javafx.scene.layout.Region region = new javafx.scene.layout.Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("install-icon");
        installButton.setGraphic(region);
        // The lambda reads the controller field when the button is clicked, not when the handler
        // is set.
        installButton.setOnAction(event -> controller.onInstallButtonClicked());
        actionButtonsContainer.getChildren().add(installButton);

        final javafx.scene.control.Button uninstallButton = new javafx.scene.control.Button();
        controller.uninstallButton = uninstallButton;
        uninstallButton.setId("uninstallButton");
        uninstallButton.setMnemonicParsing(false);
        uninstallButton.getStyleClass().add("uninstall-button");

        final javafx.scene.layout.Region region1 = new javafx.scene.layout.Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("uninstall-icon");
        uninstallButton.setGraphic(region1);
        uninstallButton.setOnAction(event -> controller.onUninstallButtonClicked());
        actionButtonsContainer.getChildren().add(uninstallButton);

        final javafx.scene.control.Button recommendedButton = new javafx.scene.control.Button();
        controller.recommendedButton = recommendedButton;
        recommendedButton.setId("recommendedButton");
        recommendedButton.setMnemonicParsing(false);
        recommendedButton.getStyleClass().add("recommended-button");
        recommendedButton.setText("★");
        recommendedButton.setOnAction(event -> controller.onRecommendedButtonClicked());
        actionButtonsContainer.getChildren().add(recommendedButton);
        // Never-grow settings keep the button column at its preferred size inside the spanned cell
        // instead of widening to fill it.
        GridPane.setColumnSpan(actionButtonsContainer, Integer.MAX_VALUE);
        GridPane.setHgrow(actionButtonsContainer, Priority.NEVER);
        GridPane.setValignment(actionButtonsContainer, VPos.TOP);
        GridPane.setVgrow(actionButtonsContainer, Priority.NEVER);
        // Insets take top, right, bottom, left, so this gives 10 above and 10 to the right, which
        // moves the buttons in from the card's top-right corner.
        Insets actionButtonsContainerMargin = new Insets(10.0, 10.0, 0.0, 0.0);
        GridPane.setMargin(actionButtonsContainer, actionButtonsContainerMargin);
        mapTileRoot.getChildren().add(actionButtonsContainer);

        // Also placed in row 0 across all columns and bottom-aligned; it is added after the
        // buttons, so where the two overlap it is drawn above them.
        final javafx.scene.layout.VBox imageDimmer = new javafx.scene.layout.VBox();
        imageDimmer.setAlignment(Pos.BOTTOM_LEFT);
        imageDimmer.getStyleClass().add("image-dimmer");

        final javafx.scene.control.Label nameLabel = new javafx.scene.control.Label();
        controller.nameLabel = nameLabel;
        nameLabel.setId("nameLabel");
        nameLabel.setAlignment(Pos.BOTTOM_LEFT);
        // A max width of Double.MAX_VALUE together with wrapText lets the title take the whole
        // overlay width and break onto more lines instead of being cut short.
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.getStyleClass().add("card-title");
        nameLabel.setText("Long text to test whether it's being wrapped");
        nameLabel.setWrapText(true);
        imageDimmer.getChildren().add(nameLabel);

        final javafx.scene.layout.HBox hBox = new javafx.scene.layout.HBox();

        final javafx.scene.control.Label authorLabel = new javafx.scene.control.Label();
        controller.authorLabel = authorLabel;
        authorLabel.setId("authorLabel");
        authorLabel.setMaxWidth(Double.MAX_VALUE);
        // A min width of 0 lets the author label shrink below its text width inside the HBox, so
        // it wraps and the version label keeps room next to it.
        authorLabel.setMinWidth(0.0);
        authorLabel.getStyleClass().add("card-subtitle");
        authorLabel.setText("Label");
        authorLabel.setWrapText(true);
        hBox.getChildren().add(authorLabel);

        final javafx.scene.control.Label versionLabel = new javafx.scene.control.Label();
        controller.versionLabel = versionLabel;
        versionLabel.setId("versionLabel");
        versionLabel.setAlignment(Pos.BOTTOM_LEFT);
        versionLabel.setMaxWidth(Double.MAX_VALUE);
        versionLabel.getStyleClass().add("card-subtitle");
        versionLabel.setText("Label");
        hBox.getChildren().add(versionLabel);
        hBox.setSpacing(10.0);
        imageDimmer.getChildren().add(hBox);
        GridPane.setColumnSpan(imageDimmer, Integer.MAX_VALUE);
        GridPane.setHgrow(imageDimmer, Priority.NEVER);
        GridPane.setValignment(imageDimmer, VPos.BOTTOM);
        GridPane.setVgrow(imageDimmer, Priority.NEVER);
        mapTileRoot.getChildren().add(imageDimmer);

        final javafx.scene.control.Label numberOfPlaysLabel = new javafx.scene.control.Label();
        controller.numberOfPlaysLabel = numberOfPlaysLabel;
        numberOfPlaysLabel.setId("numberOfPlaysLabel");
        numberOfPlaysLabel.setText("Label");

        final javafx.scene.layout.Region region2 = new javafx.scene.layout.Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("plays-icon");
        numberOfPlaysLabel.setGraphic(region2);
        // Insets are top, right, bottom, left: 10 on the left and right, nothing above or below.
        Insets numberOfPlaysLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
        numberOfPlaysLabel.setPadding(numberOfPlaysLabelPadding);
        // Row 1 is split: the plays label spans columns 0 and 1, and the size label starts at
        // column 2 and runs to the end, aligned right.
        GridPane.setColumnSpan(numberOfPlaysLabel, 2);
        GridPane.setRowIndex(numberOfPlaysLabel, 1);
        mapTileRoot.getChildren().add(numberOfPlaysLabel);

        final javafx.scene.control.Label sizeLabel = new javafx.scene.control.Label();
        controller.sizeLabel = sizeLabel;
        sizeLabel.setId("sizeLabel");
        sizeLabel.setText("Label");

        final javafx.scene.layout.Region region3 = new javafx.scene.layout.Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("map-size-icon");
        sizeLabel.setGraphic(region3);
        Insets sizeLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
        sizeLabel.setPadding(sizeLabelPadding);
        GridPane.setColumnIndex(sizeLabel, 2);
        GridPane.setColumnSpan(sizeLabel, Integer.MAX_VALUE);
        GridPane.setHalignment(sizeLabel, HPos.RIGHT);
        GridPane.setRowIndex(sizeLabel, 1);
        mapTileRoot.getChildren().add(sizeLabel);

        final javafx.scene.control.Label numberOfReviewsLabel = new javafx.scene.control.Label();
        controller.numberOfReviewsLabel = numberOfReviewsLabel;
        numberOfReviewsLabel.setId("numberOfReviewsLabel");
        numberOfReviewsLabel.setText("12345");

        final javafx.scene.layout.HBox hBox1 = new javafx.scene.layout.HBox();
        hBox1.getStyleClass().add("small-stars");

        // Nested include: the stars component is built by its own builder
        final HBox stars;
        final StarsController starsController;
        final StarsBuilder starsBuilder = new StarsBuilder();
        // Both nulls make the nested builder pick its own controller; the same resources and
        // factory are passed on, so the nested controller comes from the same source.
        starsBuilder.build(null, null, resources, controllerFactory);
        stars = starsBuilder.getRoot();
        starsController = starsBuilder.getController();
        // The nested controller has to be stored on the card controller before initialize runs at
        // the end of build.
        controller.starsController = starsController;
        stars.setId("stars");
        hBox1.getChildren().add(stars);
        // The stars row becomes the graphic of the reviews label, so the stars show beside the
        // review count inside one grid cell.
        numberOfReviewsLabel.setGraphic(hBox1);
        // Row 2 labels also get 10 at the bottom, which gives the last row space above the card's
        // lower edge.
        Insets numberOfReviewsLabelPadding = new Insets(0.0, 10.0, 10.0, 10.0);
        numberOfReviewsLabel.setPadding(numberOfReviewsLabelPadding);
        // In row 2, the max players label takes column 0 and the reviews label takes column 1 to
        // the end, aligned right.
        GridPane.setColumnIndex(numberOfReviewsLabel, 1);
        GridPane.setColumnSpan(numberOfReviewsLabel, Integer.MAX_VALUE);
        GridPane.setHalignment(numberOfReviewsLabel, HPos.RIGHT);
        GridPane.setRowIndex(numberOfReviewsLabel, 2);
        mapTileRoot.getChildren().add(numberOfReviewsLabel);

        final javafx.scene.control.Label maxPlayersLabel = new javafx.scene.control.Label();
        controller.maxPlayersLabel = maxPlayersLabel;
        maxPlayersLabel.setId("maxPlayersLabel");
        maxPlayersLabel.setText("Label");

        final javafx.scene.layout.Region region4 = new javafx.scene.layout.Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("players-icon");
        maxPlayersLabel.setGraphic(region4);
        Insets maxPlayersLabelPadding = new Insets(0.0, 10.0, 10.0, 10.0);
        maxPlayersLabel.setPadding(maxPlayersLabelPadding);
        GridPane.setRowIndex(maxPlayersLabel, 2);
        mapTileRoot.getChildren().add(maxPlayersLabel);
        // The handler is set on the whole card, so a click anywhere on the grid calls
        // onShowMapDetail.
        mapTileRoot.setOnMouseClicked(event -> controller.onShowMapDetail());

        // The root is stored before initialize, so getRoot already returns the card while the
        // controller initializes.
        setRoot(mapTileRoot);

        // Runs last, after every node field, event handler and the nested stars controller have
        // been set on the controller.
        controller.initialize();
    }
}
