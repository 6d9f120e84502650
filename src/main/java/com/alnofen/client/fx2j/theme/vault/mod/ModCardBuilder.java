/*
 * Builds a mod card's node tree in plain Java: a GridPane with a thumbnail, a column of action
 * buttons laid over it, name, author, type, a review count with stars, and a download count. build
 * first gets a controller, then creates each node and stores it in the matching controller field.
 * Button actions and the card click are routed to controller methods, and a separately built star
 * widget is nested, with its controller also handed over. The root is stored and
 * controller.initialize() runs only after every field is set, so initialize can rely on all nodes
 * existing.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.fx2j.theme.vault.review.StarsBuilder;
import com.alnofen.client.mod.ModCardController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Holds the controller and root from the most recent build; both getters return null until build
 * has run.
 */
public class ModCardBuilder implements Fx2jBuilder<ModCardController, GridPane> {

    private ModCardController controller;
    @Override
    public ModCardController getController() {
        return controller;
    }
    /**
     * A controller passed in wins over the factory. The factory result is cast, so a factory
     * returning another type fails with ClassCastException. If both arguments are null the field
     * keeps its earlier value, which is null on a first build, and build then fails at the first
     * controller field assignment.
     */
    private void setController(ModCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            controller = (ModCardController) controllerFactory.apply(ModCardController.class);
        }
    }
    private GridPane root;
    @Override
    public GridPane getRoot() {
            return root;
    }
    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(ModCardController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // The grid has two columns and five rows (0 to 4); nodes placed without an explicit index
        // land in row 0, column 0.
        GridPane modTileRoot = new GridPane();
        controller.modTileRoot = modTileRoot;

        modTileRoot.setId("modTileRoot");
        modTileRoot.setHgap(10.0);
        modTileRoot.setPrefWidth(200.0);
        modTileRoot.getStyleClass().add("card");
        modTileRoot.getStyleClass().add("mod-vault-card");
        modTileRoot.getStyleClass().add("pointable");
        modTileRoot.getStyleClass().add("hoverable");
        modTileRoot.setVgap(10.0);

            // Column 0 takes all spare width while column 1 never grows, so content placed in
            // column 1 stays at its preferred width against the right edge.
            ColumnConstraints modRootCol0 = new ColumnConstraints();
            modRootCol0.setHgrow(Priority.ALWAYS);
            modRootCol0.setMinWidth(10.0);
            modTileRoot.getColumnConstraints().add(modRootCol0);
            ColumnConstraints modRootCol1 = new ColumnConstraints();
            modRootCol1.setHgrow(Priority.NEVER);
            modRootCol1.setMinWidth(10.0);
            modTileRoot.getColumnConstraints().add(modRootCol1);
            // Each row has a 10 px minimum and may grow when extra height is available.
            RowConstraints modRootRow0 = new RowConstraints();
            modRootRow0.setMinHeight(10.0);
            modRootRow0.setVgrow(Priority.SOMETIMES);
            modTileRoot.getRowConstraints().add(modRootRow0);
            RowConstraints modRootRow1 = new RowConstraints();
            modRootRow1.setMinHeight(10.0);
            modRootRow1.setVgrow(Priority.SOMETIMES);
            modTileRoot.getRowConstraints().add(modRootRow1);
            RowConstraints modRootRow2 = new RowConstraints();
            modRootRow2.setMinHeight(10.0);
            modRootRow2.setVgrow(Priority.SOMETIMES);
            modTileRoot.getRowConstraints().add(modRootRow2);
            RowConstraints modRootRow3 = new RowConstraints();
            modRootRow3.setMinHeight(10.0);
            modRootRow3.setVgrow(Priority.SOMETIMES);
            modTileRoot.getRowConstraints().add(modRootRow3);
            RowConstraints modRootRow4 = new RowConstraints();
            modRootRow4.setMinHeight(10.0);
            modRootRow4.setVgrow(Priority.SOMETIMES);
            modTileRoot.getRowConstraints().add(modRootRow4);

            ImageView thumbnailImageView = new ImageView();
            controller.thumbnailImageView = thumbnailImageView;

            thumbnailImageView.setId("thumbnailImageView");
            // With preserveRatio the image is scaled until it fits the 128 by 128 box, e.g. a 256
            // by 128 image is shown as 128 by 64.
            thumbnailImageView.setFitHeight(128.0);
            thumbnailImageView.setFitWidth(128.0);
            // The whole bounding box counts as a hit, so transparent pixels of the thumbnail still
            // receive mouse events.
            thumbnailImageView.setPickOnBounds(true);
            thumbnailImageView.setPreserveRatio(true);
            // 2147483647 is Integer.MAX_VALUE, the value GridPane uses for spanning all remaining
            // columns, so the thumbnail centres across the full card width.
            GridPane.setColumnSpan(thumbnailImageView, 2147483647);
            GridPane.setHalignment(thumbnailImageView, javafx.geometry.HPos.CENTER);
                Insets thumbnailImageViewMargin = new Insets(10.0, 0.0, 0.0, 0.0);
                GridPane.setMargin(thumbnailImageView, thumbnailImageViewMargin);
            modTileRoot.getChildren().add(thumbnailImageView);

            // The button column sits in the same row 0 cell as the thumbnail and is added after
            // it, so it is drawn on top, pinned to the top right by its alignment, valignment and
            // margin.
            VBox actionButtonsContainer = new VBox();
            controller.actionButtonsContainer = actionButtonsContainer;

            actionButtonsContainer.setId("actionButtonsContainer");
            actionButtonsContainer.setAlignment(Pos.TOP_RIGHT);
            actionButtonsContainer.setSpacing(10.0);
            actionButtonsContainer.getStyleClass().add("mod-card-actions");
                Button installButton = new Button();
                controller.installButton = installButton;

                installButton.setId("installButton");
                // With mnemonic parsing off, an underscore in the button text is shown as is
                // rather than marking a keyboard shortcut.
                installButton.setMnemonicParsing(false);
                installButton.getStyleClass().add("primary-button");
                        Region installButtonGraphic = new Region();
                        installButtonGraphic.getStyleClass().add("icon");
                        installButtonGraphic.getStyleClass().add("install-icon");
                        installButton.setGraphic(installButtonGraphic);
                // The lambda reads the controller field when the event fires, not when the handler
                // is created.
                installButton.setOnAction(event -> {controller.onInstallButtonClicked();});
                actionButtonsContainer.getChildren().add(installButton);
                Button uninstallButton = new Button();
                controller.uninstallButton = uninstallButton;

                uninstallButton.setId("uninstallButton");
                uninstallButton.setMnemonicParsing(false);
                uninstallButton.getStyleClass().add("uninstall-button");
                        Region uninstallButtonGraphic = new Region();
                        uninstallButtonGraphic.getStyleClass().add("icon");
                        uninstallButtonGraphic.getStyleClass().add("uninstall-icon");
                        uninstallButton.setGraphic(uninstallButtonGraphic);
                uninstallButton.setOnAction(event -> {controller.onUninstallButtonClicked();});
                actionButtonsContainer.getChildren().add(uninstallButton);
                Button recommendedButton = new Button();
                controller.recommendedButton = recommendedButton;

                recommendedButton.setId("recommendedButton");
                recommendedButton.setMnemonicParsing(false);
                recommendedButton.getStyleClass().add("recommended-button");
                recommendedButton.setText("\u2605");
                recommendedButton.setOnAction(event -> {controller.onRecommendedButtonClicked();});
                actionButtonsContainer.getChildren().add(recommendedButton);
                Button serverDeleteButton = new Button();
                controller.serverDeleteButton = serverDeleteButton;

                serverDeleteButton.setId("serverDeleteButton");
                serverDeleteButton.setMnemonicParsing(false);
                // Sharing the uninstall style class gives this button the same base look, with
                // server-delete-button layered on for its own rules.
                serverDeleteButton.getStyleClass().add("uninstall-button");
                serverDeleteButton.getStyleClass().add("server-delete-button");
                        Region serverDeleteButtonGraphic = new Region();
                        serverDeleteButtonGraphic.getStyleClass().add("icon");
                        serverDeleteButtonGraphic.getStyleClass().add("delete-icon");
                        serverDeleteButton.setGraphic(serverDeleteButtonGraphic);
                serverDeleteButton.setOnAction(event -> {controller.onServerDeleteButtonClicked();});
                actionButtonsContainer.getChildren().add(serverDeleteButton);
            GridPane.setColumnSpan(actionButtonsContainer, 2147483647);
            GridPane.setHgrow(actionButtonsContainer, Priority.NEVER);
            GridPane.setValignment(actionButtonsContainer, javafx.geometry.VPos.TOP);
            GridPane.setVgrow(actionButtonsContainer, Priority.NEVER);
                Insets actionButtonsContainerMargin = new Insets(10.0, 10.0, 0.0, 0.0);
                GridPane.setMargin(actionButtonsContainer, actionButtonsContainerMargin);
            modTileRoot.getChildren().add(actionButtonsContainer);

            Label nameLabel = new Label();
            controller.nameLabel = nameLabel;

            nameLabel.setId("nameLabel");
            nameLabel.setAlignment(Pos.TOP_LEFT);
            // Double.MAX_VALUE lets the label stretch to the full spanned width, so wrapping
            // breaks lines at the card edge instead of at the text's preferred width.
            nameLabel.setMaxWidth(1.7976931348623157E308);
            nameLabel.setText("Long text to test whether it's being wrapped");
            nameLabel.setWrapText(true);
                Insets nameLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
                nameLabel.setPadding(nameLabelPadding);
            GridPane.setColumnSpan(nameLabel, 2147483647);
            GridPane.setRowIndex(nameLabel, 1);
            GridPane.setValignment(nameLabel, javafx.geometry.VPos.TOP);
            modTileRoot.getChildren().add(nameLabel);

            Label authorLabel = new Label();
            controller.authorLabel = authorLabel;

            authorLabel.setId("authorLabel");
            authorLabel.setMaxWidth(1.7976931348623157E308);
            // A zero minimum width lets the label shrink below its text width and wrap, rather
            // than forcing the card wider than its 200 px preferred width.
            authorLabel.setMinWidth(0.0);
            authorLabel.getStyleClass().add("secondary");
            authorLabel.setText("Label");
            authorLabel.setWrapText(true);
                Insets authorLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
                authorLabel.setPadding(authorLabelPadding);
            GridPane.setColumnSpan(authorLabel, 2147483647);
            GridPane.setRowIndex(authorLabel, 2);
            GridPane.setValignment(authorLabel, javafx.geometry.VPos.TOP);
            modTileRoot.getChildren().add(authorLabel);

            Label numberOfReviewsLabel = new Label();
            controller.numberOfReviewsLabel = numberOfReviewsLabel;

            numberOfReviewsLabel.setId("numberOfReviewsLabel");
            numberOfReviewsLabel.setText("12345");
                HBox smallStars = new HBox();
                smallStars.getStyleClass().add("small-stars");
                    // Passing null controller and root makes StarsBuilder obtain its own
                    // controller from the same factory; that controller is then handed to the card
                    // controller so it can drive the stars.
                    StarsBuilder starsBuilder = new StarsBuilder();
                    starsBuilder.build(null, null, resources, controllerFactory);
                    HBox stars = starsBuilder.getRoot();
                    StarsController starsController = starsBuilder.getController();
                    controller.starsController = starsController;
                    stars.setId("stars");
                    smallStars.getChildren().add(stars);
                // Setting the stars as the label graphic shows them next to the count inside one
                // node and one grid cell.
                numberOfReviewsLabel.setGraphic(smallStars);
            Insets numberOfReviewsLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
            numberOfReviewsLabel.setPadding(numberOfReviewsLabelPadding);
            // The count takes column 1 of row 3, sharing the row with the type label in column 0.
            // Because column 1 never grows, the count stays against the right edge.
            GridPane.setColumnIndex(numberOfReviewsLabel, 1);
            GridPane.setColumnSpan(numberOfReviewsLabel, 2147483647);
            GridPane.setHalignment(numberOfReviewsLabel, javafx.geometry.HPos.RIGHT);
            GridPane.setRowIndex(numberOfReviewsLabel, 3);
            modTileRoot.getChildren().add(numberOfReviewsLabel);

            Label typeLabel = new Label();
            controller.typeLabel = typeLabel;

            typeLabel.setId("typeLabel");
            typeLabel.setText("Type");
            Insets typeLabelPadding = new Insets(0.0, 10.0, 0.0, 10.0);
            typeLabel.setPadding(typeLabelPadding);
            // No column index is set, so the type label stays in column 0, the growing column,
            // left of the review count.
            GridPane.setRowIndex(typeLabel, 3);
            modTileRoot.getChildren().add(typeLabel);

            Label downloadsLabel = new Label();
            controller.downloadsLabel = downloadsLabel;

            downloadsLabel.setId("downloadsLabel");
            downloadsLabel.setGraphicTextGap(6.0);
            downloadsLabel.getStyleClass().add("secondary");
                    Region downloadsLabelGraphic = new Region();
                    downloadsLabelGraphic.getStyleClass().add("icon");
                    downloadsLabelGraphic.getStyleClass().add("icon16x16");
                    downloadsLabelGraphic.getStyleClass().add("mod-downloads-icon");
                    downloadsLabel.setGraphic(downloadsLabelGraphic);
                // Only this last row gets bottom padding, which keeps a 10 px gap at the bottom of
                // the card.
                Insets downloadsLabelPadding = new Insets(0.0, 10.0, 10.0, 10.0);
                downloadsLabel.setPadding(downloadsLabelPadding);
            // Spanning both columns lets the download count use the full width of row 4.
            GridPane.setColumnSpan(downloadsLabel, 2);
            GridPane.setRowIndex(downloadsLabel, 4);
            modTileRoot.getChildren().add(downloadsLabel);
        // The click handler on the root covers the whole card surface, so a click on any child
        // that lets the event bubble also reaches it.
        modTileRoot.setOnMouseClicked(event -> {controller.onShowModDetail();});
        setRoot(modTileRoot);

        // initialize runs last, after every node has been created, stored in the controller and
        // attached to the root.
        controller.initialize();
    }
}
