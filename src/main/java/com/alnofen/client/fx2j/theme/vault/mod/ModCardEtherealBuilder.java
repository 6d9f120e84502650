/*
 * Builds a mod card for a vault view in plain JavaFX code: a GridPane with a thumbnail, a column
 * of action buttons, name, author, type, downloads and a review-count label that carries a star
 * rating. The build method creates each node and stores it into a public field of
 * ModCardController, so the controller can reach every node. It wires button and card clicks to
 * controller methods. It builds the stars through a nested StarsEtherealBuilder and keeps that
 * builder's controller. The controller must be resolved before any node is stored, and initialize
 * runs only after every field and the root are set.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.fx2j.theme.vault.review.StarsEtherealBuilder;
import com.alnofen.client.mod.ModCardController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.GridPane;

/**
 * Implements Fx2jBuilder so callers can run build once and then read the finished card through
 * getRoot and getController.
 */
public class ModCardEtherealBuilder implements Fx2jBuilder<ModCardController, GridPane> {
    /**
     * Filled by setController at the start of build; every later field assignment and every event
     * handler reads it, so it must be non-null once build runs.
     */
    private ModCardController controller;
    /**
     * Holds the GridPane made inside build, not the root argument passed to build.
     */
    private GridPane root;

    @Override
    public ModCardController getController() {
        return this.controller;
    }

    /**
     * An explicit controller wins; otherwise the factory is asked for a ModCardController instance
     * and the result is cast. If both are null the field keeps its old value, and on a fresh
     * builder the first field assignment in build then throws NullPointerException.
     */
    private void setController(ModCardController controller, Function<Class<?>, Object> controllerFactory) {
        if (controller != null)
            this.controller = controller;
        else if (controllerFactory != null)
            this.controller = (ModCardController) controllerFactory.apply(ModCardController.class);
    }

    @Override
    public GridPane getRoot() {
        return this.root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * The root argument is not read; a new GridPane is always created and later stored with
     * setRoot. Resources and controllerFactory are passed on to the nested stars builder.
     */
    @Override
    public void build(ModCardController controller, GridPane root, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        this.setController(controller, controllerFactory);
        javafx.scene.layout.GridPane rootModTileRoot = new javafx.scene.layout.GridPane();
        this.controller.modTileRoot = rootModTileRoot;
        rootModTileRoot.setId("modTileRoot");
        rootModTileRoot.setHgap(10.0);
        rootModTileRoot.setPrefWidth(200.0);
        rootModTileRoot.getStyleClass().add("card");
        rootModTileRoot.getStyleClass().add("mod-vault-card");
        rootModTileRoot.getStyleClass().add("pointable");
        rootModTileRoot.getStyleClass().add("hoverable");
        rootModTileRoot.setVgap(10.0);
        // Column 0 takes all spare width (Priority.ALWAYS) while column 1 never grows, so cells in
        // column 1 keep their preferred width and sit at the right edge.
        javafx.scene.layout.ColumnConstraints columnConstraints = new javafx.scene.layout.ColumnConstraints();
        columnConstraints.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        columnConstraints.setMinWidth(10.0);
        rootModTileRoot.getColumnConstraints().add(columnConstraints);
        javafx.scene.layout.ColumnConstraints columnConstraints0 = new javafx.scene.layout.ColumnConstraints();
        columnConstraints0.setHgrow(javafx.scene.layout.Priority.NEVER);
        columnConstraints0.setMinWidth(10.0);
        rootModTileRoot.getColumnConstraints().add(columnConstraints0);
        // Five rows are declared, indices 0 to 4, matching the highest row index used below; each
        // may grow when the card has spare height.
        javafx.scene.layout.RowConstraints rowConstraints = new javafx.scene.layout.RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootModTileRoot.getRowConstraints().add(rowConstraints);
        javafx.scene.layout.RowConstraints rowConstraints0 = new javafx.scene.layout.RowConstraints();
        rowConstraints0.setMinHeight(10.0);
        rowConstraints0.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootModTileRoot.getRowConstraints().add(rowConstraints0);
        javafx.scene.layout.RowConstraints rowConstraints1 = new javafx.scene.layout.RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootModTileRoot.getRowConstraints().add(rowConstraints1);
        javafx.scene.layout.RowConstraints rowConstraints2 = new javafx.scene.layout.RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootModTileRoot.getRowConstraints().add(rowConstraints2);
        javafx.scene.layout.RowConstraints rowConstraints3 = new javafx.scene.layout.RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rootModTileRoot.getRowConstraints().add(rowConstraints3);
        javafx.scene.image.ImageView imageViewThumbnailImageView = new javafx.scene.image.ImageView();
        this.controller.thumbnailImageView = imageViewThumbnailImageView;
        imageViewThumbnailImageView.setId("thumbnailImageView");
        // With preserveRatio on, the image is scaled to fit inside 128 by 128; for example a 256
        // by 128 image is shown as 128 by 64.
        imageViewThumbnailImageView.setFitHeight(128.0);
        imageViewThumbnailImageView.setFitWidth(128.0);
        imageViewThumbnailImageView.setPickOnBounds(true);
        imageViewThumbnailImageView.setPreserveRatio(true);
        // A span of Integer.MAX_VALUE is the GridPane.REMAINING value, so the thumbnail covers
        // every column of row 0 and HPos.CENTER centres it across the whole card.
        javafx.scene.layout.GridPane.setColumnSpan(imageViewThumbnailImageView, 2147483647);
        javafx.scene.layout.GridPane.setHalignment(imageViewThumbnailImageView, javafx.geometry.HPos.CENTER);
        // Insets run top, right, bottom, left, so this is a 10-pixel gap above the image only.
        javafx.scene.layout.GridPane.setMargin(imageViewThumbnailImageView, new javafx.geometry.Insets(10.0, 0.0, 0.0, 0.0));
        rootModTileRoot.getChildren().add(imageViewThumbnailImageView);
        // The button column is also placed in row 0 across all columns, so it overlaps the
        // thumbnail; TOP_RIGHT alignment stacks the buttons in the top right corner over the
        // image.
        javafx.scene.layout.VBox vBox = new javafx.scene.layout.VBox();
        this.controller.actionButtonsContainer = vBox;
        vBox.setId("actionButtonsContainer");
        vBox.setAlignment(javafx.geometry.Pos.TOP_RIGHT);
        vBox.setSpacing(10.0);
        vBox.getStyleClass().add("mod-card-actions");
        javafx.scene.control.Button buttonInstallButton = new javafx.scene.control.Button();
        this.controller.installButton = buttonInstallButton;
        buttonInstallButton.setId("installButton");
        // With mnemonic parsing off, an underscore in the button text is shown as is and does not
        // define a keyboard shortcut.
        buttonInstallButton.setMnemonicParsing(false);
        buttonInstallButton.getStyleClass().add("primary-button");
        javafx.scene.layout.Region regionInstallIcon = new javafx.scene.layout.Region();
        regionInstallIcon.getStyleClass().add("icon");
        regionInstallIcon.getStyleClass().add("install-icon");
        buttonInstallButton.setGraphic(regionInstallIcon);
        // The handler reads this.controller when clicked, not when the lambda is created, so it
        // calls whatever controller the builder holds at that moment.
        buttonInstallButton.setOnAction(event -> this.controller.onInstallButtonClicked());
        vBox.getChildren().add(buttonInstallButton);
        javafx.scene.control.Button buttonUninstallButton = new javafx.scene.control.Button();
        this.controller.uninstallButton = buttonUninstallButton;
        buttonUninstallButton.setId("uninstallButton");
        buttonUninstallButton.setMnemonicParsing(false);
        buttonUninstallButton.getStyleClass().add("uninstall-button");
        javafx.scene.layout.Region regionUninstallIcon = new javafx.scene.layout.Region();
        regionUninstallIcon.getStyleClass().add("icon");
        regionUninstallIcon.getStyleClass().add("uninstall-icon");
        buttonUninstallButton.setGraphic(regionUninstallIcon);
        buttonUninstallButton.setOnAction(event -> this.controller.onUninstallButtonClicked());
        vBox.getChildren().add(buttonUninstallButton);
        javafx.scene.control.Button buttonRecommendedButton = new javafx.scene.control.Button();
        this.controller.recommendedButton = buttonRecommendedButton;
        buttonRecommendedButton.setId("recommendedButton");
        buttonRecommendedButton.setMnemonicParsing(false);
        buttonRecommendedButton.getStyleClass().add("recommended-button");
        buttonRecommendedButton.setText("\u2605");
        buttonRecommendedButton.setOnAction(event -> this.controller.onRecommendedButtonClicked());
        vBox.getChildren().add(buttonRecommendedButton);
        javafx.scene.control.Button buttonServerDeleteButton = new javafx.scene.control.Button();
        this.controller.serverDeleteButton = buttonServerDeleteButton;
        buttonServerDeleteButton.setId("serverDeleteButton");
        buttonServerDeleteButton.setMnemonicParsing(false);
        // Shares the uninstall-button style class, so the two delete-style buttons get the same
        // base look, with server-delete-button for extra styling.
        buttonServerDeleteButton.getStyleClass().add("uninstall-button");
        buttonServerDeleteButton.getStyleClass().add("server-delete-button");
        javafx.scene.layout.Region regionDeleteIcon = new javafx.scene.layout.Region();
        regionDeleteIcon.getStyleClass().add("icon");
        regionDeleteIcon.getStyleClass().add("delete-icon");
        buttonServerDeleteButton.setGraphic(regionDeleteIcon);
        buttonServerDeleteButton.setOnAction(event -> this.controller.onServerDeleteButtonClicked());
        vBox.getChildren().add(buttonServerDeleteButton);
        javafx.scene.layout.GridPane.setColumnSpan(vBox, 2147483647);
        javafx.scene.layout.GridPane.setHgrow(vBox, javafx.scene.layout.Priority.NEVER);
        javafx.scene.layout.GridPane.setValignment(vBox, javafx.geometry.VPos.TOP);
        javafx.scene.layout.GridPane.setVgrow(vBox, javafx.scene.layout.Priority.NEVER);
        // A 10-pixel top and right margin keeps the button column off the card's top right border.
        javafx.scene.layout.GridPane.setMargin(vBox, new javafx.geometry.Insets(10.0, 10.0, 0.0, 0.0));
        rootModTileRoot.getChildren().add(vBox);
        javafx.scene.control.Label labelNameLabel = new javafx.scene.control.Label();
        this.controller.nameLabel = labelNameLabel;
        labelNameLabel.setId("nameLabel");
        labelNameLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        // A maximum width of Double.MAX_VALUE lets the label stretch to the full spanned width, so
        // wrapText breaks lines at the card width rather than at the label's preferred width.
        labelNameLabel.setMaxWidth(Double.MAX_VALUE);
        labelNameLabel.setText("Long text to test whether it's being wrapped");
        labelNameLabel.setWrapText(true);
        labelNameLabel.setPadding(new javafx.geometry.Insets(0.0, 10.0, 0.0, 10.0));
        javafx.scene.layout.GridPane.setColumnSpan(labelNameLabel, 2147483647);
        javafx.scene.layout.GridPane.setRowIndex(labelNameLabel, 1);
        javafx.scene.layout.GridPane.setValignment(labelNameLabel, javafx.geometry.VPos.TOP);
        rootModTileRoot.getChildren().add(labelNameLabel);
        javafx.scene.control.Label labelAuthorLabel = new javafx.scene.control.Label();
        this.controller.authorLabel = labelAuthorLabel;
        labelAuthorLabel.setId("authorLabel");
        labelAuthorLabel.setMaxWidth(Double.MAX_VALUE);
        // A minimum width of 0 lets the author label shrink below its text width instead of
        // forcing the card wider; the text then wraps.
        labelAuthorLabel.setMinWidth(0.0);
        labelAuthorLabel.getStyleClass().add("secondary");
        labelAuthorLabel.setText("Label");
        labelAuthorLabel.setWrapText(true);
        labelAuthorLabel.setPadding(new javafx.geometry.Insets(0.0, 10.0, 0.0, 10.0));
        javafx.scene.layout.GridPane.setColumnSpan(labelAuthorLabel, 2147483647);
        javafx.scene.layout.GridPane.setRowIndex(labelAuthorLabel, 2);
        javafx.scene.layout.GridPane.setValignment(labelAuthorLabel, javafx.geometry.VPos.TOP);
        rootModTileRoot.getChildren().add(labelAuthorLabel);
        javafx.scene.control.Label labelNumberOfReviewsLabel = new javafx.scene.control.Label();
        this.controller.numberOfReviewsLabel = labelNumberOfReviewsLabel;
        labelNumberOfReviewsLabel.setId("numberOfReviewsLabel");
        labelNumberOfReviewsLabel.setText("12345");
        // The stars HBox is nested inside a container with the small-stars class, so styles for
        // that class can size the stars inside.
        javafx.scene.layout.HBox hBoxStarsContainer = new javafx.scene.layout.HBox();
        hBoxStarsContainer.getStyleClass().add("small-stars");
        StarsEtherealBuilder starsEtherealBuilderStarsEtherealBuilder = new StarsEtherealBuilder();
        // Passing null as controller and root makes the stars builder resolve its own controller
        // through the same factory and create its own root.
        starsEtherealBuilderStarsEtherealBuilder.build(null, null, resources, controllerFactory);
        javafx.scene.layout.HBox hBoxStars = starsEtherealBuilderStarsEtherealBuilder.getRoot();
        StarsController controllerStars = starsEtherealBuilderStarsEtherealBuilder.getController();
        // Storing the nested controller lets ModCardController drive the star display directly.
        this.controller.starsController = controllerStars;
        hBoxStars.setId("stars");
        hBoxStarsContainer.getChildren().add(hBoxStars);
        // The star container becomes the label's graphic, so the stars sit beside the review count
        // within one label.
        labelNumberOfReviewsLabel.setGraphic(hBoxStarsContainer);
        labelNumberOfReviewsLabel.setPadding(new javafx.geometry.Insets(0.0, 10.0, 0.0, 10.0));
        // Placed in column 1 of row 3, which never grows; HPos.RIGHT keeps it flush right while
        // the type label fills column 0 of the same row.
        javafx.scene.layout.GridPane.setColumnIndex(labelNumberOfReviewsLabel, 1);
        javafx.scene.layout.GridPane.setColumnSpan(labelNumberOfReviewsLabel, 2147483647);
        javafx.scene.layout.GridPane.setHalignment(labelNumberOfReviewsLabel, javafx.geometry.HPos.RIGHT);
        javafx.scene.layout.GridPane.setRowIndex(labelNumberOfReviewsLabel, 3);
        rootModTileRoot.getChildren().add(labelNumberOfReviewsLabel);
        javafx.scene.control.Label labelTypeLabel = new javafx.scene.control.Label();
        this.controller.typeLabel = labelTypeLabel;
        labelTypeLabel.setId("typeLabel");
        labelTypeLabel.setText("Type");
        labelTypeLabel.setPadding(new javafx.geometry.Insets(0.0, 10.0, 0.0, 10.0));
        // No column index is set, so the type label uses column 0 and shares row 3 with the review
        // label.
        javafx.scene.layout.GridPane.setRowIndex(labelTypeLabel, 3);
        rootModTileRoot.getChildren().add(labelTypeLabel);
        javafx.scene.control.Label labelDownloadsLabel = new javafx.scene.control.Label();
        this.controller.downloadsLabel = labelDownloadsLabel;
        labelDownloadsLabel.setId("downloadsLabel");
        labelDownloadsLabel.setGraphicTextGap(6.0);
        labelDownloadsLabel.getStyleClass().add("secondary");
        javafx.scene.layout.Region regionDownloadsIcon = new javafx.scene.layout.Region();
        regionDownloadsIcon.getStyleClass().add("icon");
        regionDownloadsIcon.getStyleClass().add("icon16x16");
        regionDownloadsIcon.getStyleClass().add("mod-downloads-icon");
        labelDownloadsLabel.setGraphic(regionDownloadsIcon);
        // Unlike the other labels this one has 10 pixels of bottom padding, which gives the last
        // row a gap above the card's bottom edge.
        labelDownloadsLabel.setPadding(new javafx.geometry.Insets(0.0, 10.0, 10.0, 10.0));
        // A span of 2 covers both declared columns of row 4.
        javafx.scene.layout.GridPane.setColumnSpan(labelDownloadsLabel, 2);
        javafx.scene.layout.GridPane.setRowIndex(labelDownloadsLabel, 4);
        rootModTileRoot.getChildren().add(labelDownloadsLabel);
        // A click anywhere on the card opens the mod detail, including clicks in the thumbnail and
        // label areas.
        rootModTileRoot.setOnMouseClicked(event -> this.controller.onShowModDetail());
        // The root is stored before initialize runs, so getRoot already returns the card if the
        // controller or its callers ask for it during initialization.
        this.setRoot(rootModTileRoot);
        // Called last because initialize may read any node field assigned above, including
        // starsController.
        this.controller.initialize();
    }
}
