/*
 * Builds the mod detail popup in plain Java. A dimming, full-size AnchorPane holds an inset popup
 * card whose scroll pane shows a header grid, a description, reviews, a facts grid and a
 * dependencies box. build first resolves the controller, then creates each node, writes the nodes
 * the controller needs into its fields and wires buttons and mouse clicks to controller methods.
 * It then stores the root and calls controller.initialize() last. The reviews section comes from a
 * nested ReviewsBuilder, and every user-visible caption is read from the given ResourceBundle.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.fx2j.theme.vault.review.ReviewsBuilder;
import com.alnofen.client.mod.ModDetailController;
import com.alnofen.client.vault.review.ReviewsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Fx2jBuilder lets a caller get both the built AnchorPane and its ModDetailController from one
 * object; both getters return null until build has run.
 */
public class ModDetailBuilder implements Fx2jBuilder<ModDetailController, AnchorPane> {
    /**
     * Set by setController at the start of build; the event lambdas below read this field when an
     * event fires, not when the handler is attached.
     */
    private ModDetailController controller;
    private AnchorPane root;

    @Override
    public ModDetailController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins; only when it is null is the factory asked for a
     * ModDetailController, and the result is cast, so a factory returning another type fails with
     * ClassCastException. If both arguments are null the field keeps its old value, which is null
     * on a fresh builder.
     */
    private void setController(ModDetailController builderProvidedController,
                               Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null)
            this.controller = (ModDetailController) controllerFactory.apply(ModDetailController.class);
    }

    @Override
    public AnchorPane getRoot() {
        return root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    /**
     * Precondition: builderProvidedController or controllerFactory must yield a controller, since
     * every node injection below dereferences it, and resources must hold every key looked up here
     * or getString throws MissingResourceException.
     */
    @Override
    public void build(ModDetailController builderProvidedController, AnchorPane builderProvidedRoot, ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        AnchorPane rootAnchorPane = new AnchorPane();
        controller.modDetailRoot = rootAnchorPane;
        rootAnchorPane.setId("modDetailRoot");
        // Unbounded max size lets the parent stretch the dimmer over all the space it offers;
        // clicks on it go to onDimmerClicked, wired at the end.
        rootAnchorPane.setMaxHeight(Double.MAX_VALUE);
        rootAnchorPane.setMaxWidth(Double.MAX_VALUE);
        ObservableList<String> styleClassList = rootAnchorPane.getStyleClass();
        styleClassList.add("dimmer");

        AnchorPane contentPane = new AnchorPane();
        // This pane is the popup card itself; the anchors set near the end inset it from the
        // dimmer on all sides.
        controller.modalPopup = contentPane;
        contentPane.setId("modalPopup");
        contentPane.getStyleClass().add("modal-popup");

        ScrollPane scrollPane = new ScrollPane();
        controller.scrollPane = scrollPane;
        scrollPane.setId("scrollPane");
        // Fitting to width keeps the VBox as wide as the viewport, so wrapping labels such as the
        // description wrap at the visible width instead of scrolling sideways.
        scrollPane.setFitToWidth(true);

        VBox content = new VBox();
        content.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        content.setMaxHeight(Double.MAX_VALUE);
        content.setMaxWidth(Double.MAX_VALUE);
        content.setSpacing(20.0);

        // Header grid with four columns and five rows: the thumbnail sits in column 0 across rows
        // 0 and 1, the name spans columns 1 and 2 of row 0, and row 1 holds the author box,
        // progress pane and action buttons in columns 1, 2 and 3.
        GridPane topGrid = new GridPane();
        topGrid.setHgap(20.0);
        topGrid.setMaxWidth(Double.MAX_VALUE);
        topGrid.setVgap(10.0);

        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.NEVER);
        columnConstraints.setMinWidth(10.0);
        topGrid.getColumnConstraints().add(columnConstraints);

        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.NEVER);
        columnConstraints2.setMinWidth(10.0);
        topGrid.getColumnConstraints().add(columnConstraints2);

        // Only this column (index 2) grows, so extra width goes to the progress pane's cell, and
        // HPos.RIGHT then pushes the pane to that cell's right edge.
        ColumnConstraints columnConstraints3 = new ColumnConstraints();
        columnConstraints3.setHgrow(Priority.ALWAYS);
        columnConstraints3.setMinWidth(10.0);
        topGrid.getColumnConstraints().add(columnConstraints3);

        // The fourth column, holding the buttons, keeps default constraints and sizes to its
        // content.
        topGrid.getColumnConstraints().add(new ColumnConstraints());
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);
        topGrid.getRowConstraints().add(rowConstraints);

        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.NEVER);
        topGrid.getRowConstraints().add(rowConstraints2);

        // Rows 2 to 4 absorb all leftover height while rows 0 and 1 stay at content height;
        // fillHeight false keeps any child from being stretched into that space.
        RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setFillHeight(false);
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.ALWAYS);
        topGrid.getRowConstraints().add(rowConstraints3);

        RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setFillHeight(false);
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.ALWAYS);
        topGrid.getRowConstraints().add(rowConstraints4);

        RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setFillHeight(false);
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setVgrow(Priority.ALWAYS);
        topGrid.getRowConstraints().add(rowConstraints5);

        Label nameLabel = new Label();
        controller.nameLabel = nameLabel;
        nameLabel.setId("nameLabel");
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.getStyleClass().add("h1");
        nameLabel.setText("<Name>");
        GridPane.setColumnIndex(nameLabel, 1);
        // Spanning columns 1 and 2 lets a long name also use the growing column 2.
        GridPane.setColumnSpan(nameLabel, 2);
        topGrid.getChildren().add(nameLabel);

        ImageView thumbnailImageView = new ImageView();
        controller.thumbnailImageView = thumbnailImageView;
        thumbnailImageView.setId("thumbnailImageView");
        // The 128 by 128 fit box with preserveRatio scales in both directions: a 256x128 image is
        // drawn at 128x64, and a 64x64 image at 128x128.
        thumbnailImageView.setFitHeight(128.0);
        thumbnailImageView.setFitWidth(128.0);
        // Picking on bounds makes clicks on transparent parts of the image still hit this view.
        thumbnailImageView.setPickOnBounds(true);
        thumbnailImageView.setPreserveRatio(true);
        GridPane.setRowSpan(thumbnailImageView, 2);
        topGrid.getChildren().add(thumbnailImageView);

        VBox progressPane = new VBox();
        progressPane.setId("progressPane");
        progressPane.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The bar's unbounded max width lets it fill this pane, so the bar is at most 300 px wide.
        progressPane.setMaxWidth(300.0);

        Label progressLabel = new Label();
        controller.progressLabel = progressLabel;
        progressLabel.setId("progressLabel");
        progressLabel.setText("");
        progressPane.getChildren().add(progressLabel);

        ProgressBar progressBar = new ProgressBar();
        controller.progressBar = progressBar;
        progressBar.setId("progressBar");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        // A new ProgressBar starts indeterminate (progress -1); 0.0 turns it into an empty
        // determinate bar.
        progressBar.setProgress(0.0);
        progressPane.getChildren().add(progressBar);
        GridPane.setColumnIndex(progressPane, 2);
        GridPane.setHalignment(progressPane, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(progressPane, 1);
        topGrid.getChildren().add(progressPane);

        // Both action buttons share column 3, row 1; the install button is added after this one,
        // so where both are visible it is painted on top.
        Button uninstallButton = new Button();
        controller.uninstallButton = uninstallButton;
        uninstallButton.setId("uninstallButton");
        // With mnemonic parsing off, an underscore in the bundle text is shown literally rather
        // than treated as a keyboard shortcut marker.
        uninstallButton.setMnemonicParsing(false);
        uninstallButton.getStyleClass().add("uninstall-button");
        uninstallButton.setText(resources.getString("modVault.uninstall"));
        uninstallButton.setOnAction(event -> controller.onUninstallButtonClicked());
        GridPane.setColumnIndex(uninstallButton, 3);
        GridPane.setHalignment(uninstallButton, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(uninstallButton, 1);
        topGrid.getChildren().add(uninstallButton);

        Button installButton = new Button();
        controller.installButton = installButton;
        installButton.setId("installButton");
        // As the default button it is fired by pressing Enter in the scene.
        installButton.setDefaultButton(true);
        installButton.setMnemonicParsing(false);
        installButton.getStyleClass().add("highlighted-button");
        // The bundle value is set as-is; no arguments are substituted here.
        installButton.setText(resources.getString("modVault.installButtonFormat"));
        installButton.setOnAction(event -> controller.onInstallButtonClicked());
        GridPane.setColumnIndex(installButton, 3);
        GridPane.setHalignment(installButton, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(installButton, 1);
        topGrid.getChildren().add(installButton);

        VBox authorBox = new VBox();

        Label authorLabel = new Label();
        controller.authorLabel = authorLabel;
        authorLabel.setId("authorLabel");
        authorLabel.setText("<Author>");
        authorBox.getChildren().add(authorLabel);

        Label idLabel = new Label();
        controller.idLabel = idLabel;
        idLabel.setId("idLabel");
        idLabel.setText("<ID>");
        authorBox.getChildren().add(idLabel);

        Label uploaderLabel = new Label();
        controller.uploaderLabel = uploaderLabel;
        uploaderLabel.setId("uploaderLabel");
        uploaderLabel.setText("<Uploader>");
        // Only the uploader line wraps; the author and ID labels stay on one line each.
        uploaderLabel.setWrapText(true);
        authorBox.getChildren().add(uploaderLabel);

        GridPane.setColumnIndex(authorBox, 1);
        GridPane.setRowIndex(authorBox, 1);
        topGrid.getChildren().add(authorBox);
        // With the header done, the content VBox stacks the remaining sections below it, centred
        // horizontally with 20 px between sections.
        content.getChildren().add(topGrid);

        Label bodyTextLabel = new Label();
        // The controller knows this label as modDescriptionLabel, matching the id, not the local
        // variable name.
        controller.modDescriptionLabel = bodyTextLabel;
        bodyTextLabel.setId("modDescriptionLabel");
        bodyTextLabel.setMaxHeight(Double.MAX_VALUE);
        bodyTextLabel.setMaxWidth(Double.MAX_VALUE);
        bodyTextLabel.setText("<Description>");
        bodyTextLabel.setWrapText(true);
        GridPane.setVgrow(bodyTextLabel, Priority.ALWAYS);
        content.getChildren().add(bodyTextLabel);

        Separator separator = new Separator();
        separator.setLayoutX(10.0);
        separator.setLayoutY(251.0);
        separator.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().add(separator);

        VBox reviewsBox = new VBox();
        reviewsBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        reviewsBox.setMaxWidth(640.0);

        // The reviews section comes from its own builder, called with no controller or root but
        // with this call's resources and factory. Its GridPane root is placed in a box capped at
        // 640 px, and its controller is passed to this controller before initialize runs.
        ReviewsBuilder reviewsBuilder = new ReviewsBuilder();
        reviewsBuilder.build(null, null, resources, controllerFactory);
        GridPane reviewsGrid = reviewsBuilder.getRoot();
        ReviewsController reviewsController = reviewsBuilder.getController();
        controller.reviewsController = reviewsController;
        reviewsGrid.setId("reviews");
        reviewsBox.getChildren().add(reviewsGrid);
        content.getChildren().add(reviewsBox);

        Separator separator2 = new Separator();
        separator2.setPrefWidth(200.0);
        content.getChildren().add(separator2);

        Label moreInfoLabel = new Label();
        moreInfoLabel.setLayoutX(10.0);
        moreInfoLabel.setLayoutY(204.0);
        moreInfoLabel.getStyleClass().add("h2");
        moreInfoLabel.setText(resources.getString("mod.detail.moreInfo"));
        content.getChildren().add(moreInfoLabel);

        // Facts grid: row 0 holds h3 captions for updated, size, version and downloads in columns
        // 0 to 3, and row 1 holds the matching values. Only columns 0 to 2 have constraints
        // (prefer 100 px, may grow); column 3 has none and sizes to its content.
        GridPane grid = new GridPane();
        grid.setHgap(20.0);
        grid.setMaxWidth(640.0);

        ColumnConstraints columnConstraints4 = new ColumnConstraints();
        columnConstraints4.setHgrow(Priority.SOMETIMES);
        columnConstraints4.setMinWidth(10.0);
        columnConstraints4.setPrefWidth(100.0);
        grid.getColumnConstraints().add(columnConstraints4);

        ColumnConstraints columnConstraints5 = new ColumnConstraints();
        columnConstraints5.setHgrow(Priority.SOMETIMES);
        columnConstraints5.setMinWidth(10.0);
        columnConstraints5.setPrefWidth(100.0);
        grid.getColumnConstraints().add(columnConstraints5);

        ColumnConstraints columnConstraints6 = new ColumnConstraints();
        columnConstraints6.setHgrow(Priority.SOMETIMES);
        columnConstraints6.setMinWidth(10.0);
        columnConstraints6.setPrefWidth(100.0);
        grid.getColumnConstraints().add(columnConstraints6);

        RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setPrefHeight(30.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);
        grid.getRowConstraints().add(rowConstraints6);

        RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setMinHeight(10.0);
        // The value row prefers 40 px against 30 for the captions; values are top-aligned so each
        // sits directly under its caption.
        rowConstraints7.setPrefHeight(40.0);
        rowConstraints7.setVgrow(Priority.SOMETIMES);
        grid.getRowConstraints().add(rowConstraints7);

        Label updatedTitleLabel = new Label();
        updatedTitleLabel.getStyleClass().add("h3");
        updatedTitleLabel.setText(resources.getString("mod.detail.updated"));
        // With no index set, GridPane places this caption at column 0, row 0.
        grid.getChildren().add(updatedTitleLabel);

        Label sizeTitleLabel = new Label();
        sizeTitleLabel.getStyleClass().add("h3");
        sizeTitleLabel.setText(resources.getString("mod.detail.size"));
        GridPane.setColumnIndex(sizeTitleLabel, 1);
        grid.getChildren().add(sizeTitleLabel);

        Label versionTitleLabel = new Label();
        versionTitleLabel.setLayoutX(217.0);
        versionTitleLabel.setLayoutY(15.0);
        versionTitleLabel.getStyleClass().add("h3");
        versionTitleLabel.setText(resources.getString("mod.detail.version"));
        GridPane.setColumnIndex(versionTitleLabel, 2);
        grid.getChildren().add(versionTitleLabel);

        Label updatedLabel = new Label();
        controller.updatedLabel = updatedLabel;
        updatedLabel.setId("updatedLabel");
        updatedLabel.setText("<Updated>");
        GridPane.setRowIndex(updatedLabel, 1);
        GridPane.setValignment(updatedLabel, javafx.geometry.VPos.TOP);
        grid.getChildren().add(updatedLabel);

        Label sizeLabel = new Label();
        controller.sizeLabel = sizeLabel;
        sizeLabel.setId("sizeLabel");
        sizeLabel.setText("<Size>");
        GridPane.setColumnIndex(sizeLabel, 1);
        GridPane.setRowIndex(sizeLabel, 1);
        GridPane.setValignment(sizeLabel, javafx.geometry.VPos.TOP);
        grid.getChildren().add(sizeLabel);

        Label versionLabel = new Label();
        controller.versionLabel = versionLabel;
        versionLabel.setId("versionLabel");
        versionLabel.setText("<Version>");
        GridPane.setColumnIndex(versionLabel, 2);
        GridPane.setRowIndex(versionLabel, 1);
        GridPane.setValignment(versionLabel, javafx.geometry.VPos.TOP);
        grid.getChildren().add(versionLabel);

        Label downloadsTitleLabel = new Label();
        downloadsTitleLabel.getStyleClass().add("h3");
        downloadsTitleLabel.setText(resources.getString("mod.detail.downloads"));
        GridPane.setColumnIndex(downloadsTitleLabel, 3);
        grid.getChildren().add(downloadsTitleLabel);

        // No text is set here, so the label starts showing only its 16x16 icon; 6 px is the gap
        // kept between the icon and any text it gets.
        Label downloadsLabel = new Label();
        controller.downloadsLabel = downloadsLabel;
        downloadsLabel.setId("downloadsLabel");
        downloadsLabel.setGraphicTextGap(6.0);

        Region region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("icon16x16");
        region.getStyleClass().add("mod-downloads-icon");
        downloadsLabel.setGraphic(region);
        GridPane.setColumnIndex(downloadsLabel, 3);
        GridPane.setRowIndex(downloadsLabel, 1);
        GridPane.setValignment(downloadsLabel, javafx.geometry.VPos.TOP);
        grid.getChildren().add(downloadsLabel);
        content.getChildren().add(grid);

        Label dependenciesTitle = new Label();
        controller.dependenciesTitle = dependenciesTitle;
        dependenciesTitle.setId("dependenciesTitle");
        dependenciesTitle.getStyleClass().add("h2");
        dependenciesTitle.setText(resources.getString("mod.detail.dependencies"));
        content.getChildren().add(dependenciesTitle);

        // The dependencies title and this box are both injected into the controller; the box
        // starts with no children.
        VBox dependenciesBox = new VBox();
        controller.dependenciesContainer = dependenciesBox;
        dependenciesBox.setId("dependenciesContainer");
        dependenciesBox.setMaxHeight(Double.MAX_VALUE);
        dependenciesBox.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().add(dependenciesBox);

        // Adds 20 px of padding on all four sides of the scrolled content.
        Insets insets = new Insets(20.0, 20.0, 20.0, 20.0);
        content.setPadding(insets);
        scrollPane.setContent(content);

        // Worked example: a 1000x800 dimmer gives a 900x700 popup (50 px each side), and the
        // scroll pane inside it gets 880x670 (10 px left, right and bottom, 20 px top). This
        // leaves a 20 px top strip where the close button sits.
        AnchorPane.setBottomAnchor(scrollPane, 10.0);
        AnchorPane.setLeftAnchor(scrollPane, 10.0);
        AnchorPane.setRightAnchor(scrollPane, 10.0);
        AnchorPane.setTopAnchor(scrollPane, 20.0);
        contentPane.getChildren().add(scrollPane);

        Button closeButton = new Button();
        // As the cancel button it is fired by Escape in the scene; it is not focus-traversable, so
        // Tab skips it.
        closeButton.setCancelButton(true);
        closeButton.setFocusTraversable(false);

        Region closeRegion = new Region();
        closeRegion.getStyleClass().add("icon");
        closeRegion.getStyleClass().add("close-icon");
        closeButton.setGraphic(closeRegion);
        closeButton.getStyleClass().add("window-button");
        closeButton.getStyleClass().add("close-button");
        closeButton.setOnAction(event -> controller.onCloseButtonClicked());

        AnchorPane.setRightAnchor(closeButton, 0.0);
        AnchorPane.setTopAnchor(closeButton, 0.0);
        // Added after the scroll pane, so it is painted above it where the two overlap.
        contentPane.getChildren().add(closeButton);
        // The method reference binds the controller held right now, unlike the lambdas that read
        // the field later. The handler receives the MouseEvent; clicks bubble from the popup up to
        // the dimmer root, so a click inside the popup also reaches the root's handler unless it
        // is consumed on the way.
        contentPane.setOnMouseClicked(controller::onContentPaneClicked);

        // The 50 px anchors keep a band of dimmer visible around the popup on every side, and
        // clicks in that band reach only the dimmer handler.
        AnchorPane.setBottomAnchor(contentPane, 50.0);
        AnchorPane.setLeftAnchor(contentPane, 50.0);
        AnchorPane.setRightAnchor(contentPane, 50.0);
        AnchorPane.setTopAnchor(contentPane, 50.0);
        rootAnchorPane.getChildren().add(contentPane);

        // Fires for clicks on the dimmer itself and for any click from the popup that bubbles up
        // without being consumed.
        rootAnchorPane.setOnMouseClicked(event -> controller.onDimmerClicked());
        setRoot(rootAnchorPane);
        // Called last, after every field is injected, the reviews controller is set and the root
        // is stored; calling it earlier would leave initialize facing fields that are still null.
        controller.initialize();
    }
}
