/*
 * Builds a map vault card in code as a GridPane of four columns and three rows, with no FXML
 * loading at runtime. The card holds a thumbnail, a column of action buttons, a name and author
 * overlay, and stats labels. build first resolves the controller, then creates each node and
 * stores the named ones in the controller's fields. Button actions and the card click are bound to
 * controller methods, the nested star rating comes from StarsEtherealBuilder, and
 * controller.initialize() runs last. getController and getRoot return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.fx2j.theme.vault.review.StarsEtherealBuilder;
import com.alnofen.client.map.MapCardController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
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
 * Ethereal builder for {@link MapCardController} and its root node {@link GridPane}
 *
 * To use this builder supply the controller to the builder's build method
 * and take the root as returned by getRoot():
 *
 * MapCardEtherealBuilder builder = new MapCardEtherealBuilder();
 * builder.build(controller, null, resources, controllerFactory);
 * GridPane root = builder.getRoot();
 *
 * OR let the controller factory create the controller:
 *
 * MapCardEtherealBuilder builder = new MapCardEtherealBuilder();
 * builder.build(null, null, resources, controllerFactory);
 * MapCardController controller = builder.getController();
 * GridPane root = builder.getRoot();
 *
 */
public class MapCardEtherealBuilder implements Fx2jBuilder<MapCardController, GridPane> {
    /**
     * Filled by setController at the start of build. The event lambdas read this field when an
     * event fires, not when they are created.
     */
    private MapCardController controller;
    /**
     * Stays null until build has created the whole node tree, because setRoot is only called near
     * the end of build.
     */
    private GridPane root;

    @Override
    public MapCardController getController() {
        return controller;
    }

    /**
     * A controller passed in wins over the factory, and the factory is asked only when none is
     * given. The factory's result is cast to MapCardController, so an object of another type
     * throws ClassCastException here. If both arguments are null the field is left as it was,
     * which is null on a fresh builder.
     */
    private void setController(MapCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (MapCardController) controllerFactory.apply(MapCardController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        // Returns the GridPane made by the last build call, or null if build has not been called.
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    @Override
    public void build(MapCardController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // This must come first, because every later step writes into controller fields. With
        // neither a controller nor a factory, controller stays null and the next assignment throws
        // NullPointerException.
        setController(builderProvidedController, controllerFactory);
        GridPane mapTileRoot = new GridPane();
        controller.mapTileRoot = mapTileRoot;
            mapTileRoot.setId("mapTileRoot");
            mapTileRoot.setHgap(10.0);
            mapTileRoot.setPrefWidth(224.0);
            mapTileRoot.getStyleClass().add("card");
            mapTileRoot.getStyleClass().add("map-vault-card");
            mapTileRoot.getStyleClass().add("pointable");
            mapTileRoot.getStyleClass().add("hoverable");
            mapTileRoot.setVgap(10.0);
            
            // The first column only grows SOMETIMES and the other three grow ALWAYS, so extra
            // width goes to columns 1 to 3 first. Every column may shrink to 10 pixels.
            ColumnConstraints firstColumn = new ColumnConstraints();
                firstColumn.setHgrow(Priority.SOMETIMES);
                firstColumn.setMinWidth(10.0);
            mapTileRoot.getColumnConstraints().add(firstColumn);
            
            ColumnConstraints secondColumn = new ColumnConstraints();
                secondColumn.setHgrow(Priority.ALWAYS);
                secondColumn.setMinWidth(10.0);
            mapTileRoot.getColumnConstraints().add(secondColumn);
            
            ColumnConstraints thirdColumn = new ColumnConstraints();
                thirdColumn.setHgrow(Priority.ALWAYS);
                thirdColumn.setMinWidth(10.0);
            mapTileRoot.getColumnConstraints().add(thirdColumn);
            
            ColumnConstraints fourthColumn = new ColumnConstraints();
                fourthColumn.setHgrow(Priority.ALWAYS);
                fourthColumn.setMinWidth(10.0);
            mapTileRoot.getColumnConstraints().add(fourthColumn);
            
            // Row 0 grows ALWAYS and rows 1 and 2 grow SOMETIMES, so extra height goes to the
            // image row. fillHeight false stops row 0 from stretching its children to the full row
            // height.
            RowConstraints firstRow = new RowConstraints();
                firstRow.setFillHeight(false);
                firstRow.setMinHeight(10.0);
                firstRow.setVgrow(Priority.ALWAYS);
            mapTileRoot.getRowConstraints().add(firstRow);
            
            RowConstraints secondRow = new RowConstraints();
                secondRow.setMinHeight(10.0);
                secondRow.setVgrow(Priority.SOMETIMES);
            mapTileRoot.getRowConstraints().add(secondRow);
            
            RowConstraints thirdRow = new RowConstraints();
                thirdRow.setMinHeight(10.0);
                thirdRow.setVgrow(Priority.SOMETIMES);
            mapTileRoot.getRowConstraints().add(thirdRow);
            
            ImageView thumbnailImageView = new ImageView();
            controller.thumbnailImageView = thumbnailImageView;
                thumbnailImageView.setId("thumbnailImageView");
                thumbnailImageView.setFitHeight(224.0);
                thumbnailImageView.setFitWidth(224.0);
                thumbnailImageView.setPickOnBounds(true);
                thumbnailImageView.setPreserveRatio(true);
                // Integer.MAX_VALUE is GridPane.REMAINING, so the image spans from column 0 to the
                // last column. No row or column index is set, so it sits in cell (0,0).
                GridPane.setColumnSpan(thumbnailImageView, Integer.MAX_VALUE);
                GridPane.setHalignment(thumbnailImageView, HPos.CENTER);
            // The thumbnail, the action buttons and the image dimmer all share cell (0,0) across
            // all columns, so they overlap. Children added later are painted above earlier ones,
            // so this add order sets the stacking.
            mapTileRoot.getChildren().add(thumbnailImageView);
            
            VBox actionButtonsContainer = new VBox();
            controller.actionButtonsContainer = actionButtonsContainer;
                actionButtonsContainer.setId("actionButtonsContainer");
                // TOP_RIGHT packs the buttons into the top right corner of the VBox, where they
                // sit over the image.
                actionButtonsContainer.setAlignment(Pos.TOP_RIGHT);
                actionButtonsContainer.setSpacing(10.0);
                actionButtonsContainer.getStyleClass().add("mod-card-actions");
                
                Button installButton = new Button();
                controller.installButton = installButton;
                    installButton.setId("installButton");
                    installButton.setMnemonicParsing(false);
                    installButton.getStyleClass().add("primary-button");
                    
                    Region installIcon = new Region();
                        installIcon.getStyleClass().add("icon");
                        installIcon.getStyleClass().add("install-icon");
                    installButton.setGraphic(installIcon);
                    // The handler calls the controller through the builder's field at click time,
                    // so it uses whatever controller that field holds then.
                    installButton.setOnAction(event -> controller.onInstallButtonClicked());
                actionButtonsContainer.getChildren().add(installButton);
                
                Button uninstallButton = new Button();
                controller.uninstallButton = uninstallButton;
                    uninstallButton.setId("uninstallButton");
                    uninstallButton.setMnemonicParsing(false);
                    uninstallButton.getStyleClass().add("uninstall-button");
                    
                    Region uninstallIcon = new Region();
                        uninstallIcon.getStyleClass().add("icon");
                        uninstallIcon.getStyleClass().add("uninstall-icon");
                    uninstallButton.setGraphic(uninstallIcon);
                    uninstallButton.setOnAction(event -> controller.onUninstallButtonClicked());
                actionButtonsContainer.getChildren().add(uninstallButton);
                
                Button recommendedButton = new Button();
                controller.recommendedButton = recommendedButton;
                    recommendedButton.setId("recommendedButton");
                    recommendedButton.setMnemonicParsing(false);
                    recommendedButton.getStyleClass().add("recommended-button");
                    recommendedButton.setText("\u2605");
                    recommendedButton.setOnAction(event -> controller.onRecommendedButtonClicked());
                actionButtonsContainer.getChildren().add(recommendedButton);
            // This spans every column like the thumbnail, but Hgrow and Vgrow are NEVER and
            // valignment is TOP. The box therefore stays at the top of row 0 instead of filling
            // the image area.
            GridPane.setColumnSpan(actionButtonsContainer, Integer.MAX_VALUE);
            GridPane.setHgrow(actionButtonsContainer, Priority.NEVER);
            GridPane.setValignment(actionButtonsContainer, VPos.TOP);
            GridPane.setVgrow(actionButtonsContainer, Priority.NEVER);
            // Insets take top, right, bottom, left, so this leaves 10 pixels above the buttons and
            // 10 pixels at the right edge, and none below or at the left.
            Insets actionButtonsMargin = new Insets(10.0, 10.0, 0.0, 0.0);
            GridPane.setMargin(actionButtonsContainer, actionButtonsMargin);
            mapTileRoot.getChildren().add(actionButtonsContainer);
            
            // This VBox is not stored in the controller; it is reached only through the nodes
            // inside it.
            VBox imageDimmer = new VBox();
                imageDimmer.setAlignment(Pos.BOTTOM_LEFT);
                imageDimmer.getStyleClass().add("image-dimmer");
                
                Label nameLabel = new Label();
                controller.nameLabel = nameLabel;
                    nameLabel.setId("nameLabel");
                    nameLabel.setAlignment(Pos.BOTTOM_LEFT);
                    // A max width of Double.MAX_VALUE lets the label take the full width of the
                    // overlay, and wrapText then breaks a long name onto more lines instead of
                    // cutting it off.
                    nameLabel.setMaxWidth(Double.MAX_VALUE);
                    nameLabel.getStyleClass().add("card-title");
                    nameLabel.setText("Long text to test whether it's being wrapped");
                    nameLabel.setWrapText(true);
                imageDimmer.getChildren().add(nameLabel);
                
                HBox subtitleBox = new HBox();
                    
                    Label authorLabel = new Label();
                    controller.authorLabel = authorLabel;
                        authorLabel.setId("authorLabel");
                        authorLabel.setMaxWidth(Double.MAX_VALUE);
                        // A min width of 0 lets the author label shrink below its text width
                        // inside the HBox. This leaves the version label its share of the width
                        // when the author text is long.
                        authorLabel.setMinWidth(0.0);
                        authorLabel.getStyleClass().add("card-subtitle");
                        authorLabel.setText("Label");
                        authorLabel.setWrapText(true);
                    subtitleBox.getChildren().add(authorLabel);
                    
                    Label versionLabel = new Label();
                    controller.versionLabel = versionLabel;
                        versionLabel.setId("versionLabel");
                        versionLabel.setAlignment(Pos.BOTTOM_LEFT);
                        versionLabel.setMaxWidth(Double.MAX_VALUE);
                        versionLabel.getStyleClass().add("card-subtitle");
                        versionLabel.setText("Label");
                    subtitleBox.getChildren().add(versionLabel);
                    subtitleBox.setSpacing(10.0);
                imageDimmer.getChildren().add(subtitleBox);
            // Valignment BOTTOM keeps the overlay at the bottom of row 0, opposite the buttons at
            // the top, with the thumbnail showing between them.
            GridPane.setColumnSpan(imageDimmer, Integer.MAX_VALUE);
            GridPane.setHgrow(imageDimmer, Priority.NEVER);
            GridPane.setValignment(imageDimmer, VPos.BOTTOM);
            GridPane.setVgrow(imageDimmer, Priority.NEVER);
            mapTileRoot.getChildren().add(imageDimmer);
            
            Label numberOfPlaysLabel = new Label();
            controller.numberOfPlaysLabel = numberOfPlaysLabel;
                numberOfPlaysLabel.setId("numberOfPlaysLabel");
                numberOfPlaysLabel.setText("Label");
                
                Region playsIcon = new Region();
                    playsIcon.getStyleClass().add("icon");
                    playsIcon.getStyleClass().add("plays-icon");
                numberOfPlaysLabel.setGraphic(playsIcon);
                // Padding of 10 on the left and right only keeps the icon and text off the card
                // edges.
                Insets numberOfPlaysLabelmargin = new Insets(0.0, 10.0, 0.0, 10.0);
                numberOfPlaysLabel.setPadding(numberOfPlaysLabelmargin);
            // The plays count goes at row 1 and spans columns 0 and 1. The size label starts at
            // column 2 in the same row, so the two never share a column.
            GridPane.setColumnSpan(numberOfPlaysLabel, 2);
            GridPane.setRowIndex(numberOfPlaysLabel, 1);
            mapTileRoot.getChildren().add(numberOfPlaysLabel);
            
            Label sizeLabel = new Label();
            controller.sizeLabel = sizeLabel;
                sizeLabel.setId("sizeLabel");
                sizeLabel.setText("Label");
                
                Region sizeIcon = new Region();
                    sizeIcon.getStyleClass().add("icon");
                    sizeIcon.getStyleClass().add("map-size-icon");
                sizeLabel.setGraphic(sizeIcon);
                Insets sizeLabelmargin = new Insets(0.0, 10.0, 0.0, 10.0);
                sizeLabel.setPadding(sizeLabelmargin);
            GridPane.setColumnIndex(sizeLabel, 2);
            // This runs from column 2 to the last column and is right aligned, which puts the size
            // at the right edge of row 1.
            GridPane.setColumnSpan(sizeLabel, Integer.MAX_VALUE);
            GridPane.setHalignment(sizeLabel, HPos.RIGHT);
            GridPane.setRowIndex(sizeLabel, 1);
            mapTileRoot.getChildren().add(sizeLabel);
            
            // The stars come from their own nested builder
            Label numberOfReviewsLabel = new Label();
            controller.numberOfReviewsLabel = numberOfReviewsLabel;
                numberOfReviewsLabel.setId("numberOfReviewsLabel");
                numberOfReviewsLabel.setText("12345");
                
                HBox starsContainer = new HBox();
                starsContainer.getStyleClass().add("small-stars");
                    
                    StarsEtherealBuilder starsBuilder = new StarsEtherealBuilder();
                    // Passing null for the controller and the root follows the second usage form
                    // in the class comment. The same resources and controllerFactory are passed
                    // on, and the nested root and controller are read only after build returns.
                    starsBuilder.build(null, null, resources, controllerFactory);
                    HBox stars = starsBuilder.getRoot();
                    StarsController starsController = starsBuilder.getController();
                    
                    // The parent controller gets the stars controller here, before initialize()
                    // runs at the end of build, so the field is already set when initialize runs.
                    controller.starsController = starsController;
                    stars.setId("stars");
                    starsContainer.getChildren().add(stars);
                // The stars are wrapped in an extra HBox that carries the small-stars style class,
                // and the whole box is shown as the label's graphic beside the review count.
                numberOfReviewsLabel.setGraphic(starsContainer);
                Insets numberOfReviewsLabelmargin = new Insets(0.0, 10.0, 10.0, 10.0);
                numberOfReviewsLabel.setPadding(numberOfReviewsLabelmargin);

            // In row 2 the reviews label starts at column 1 and runs to the end, right aligned.
            // maxPlayersLabel has no column index, so it takes column 0 in the same row.
            GridPane.setColumnIndex(numberOfReviewsLabel, 1);
            GridPane.setColumnSpan(numberOfReviewsLabel, Integer.MAX_VALUE);
            GridPane.setHalignment(numberOfReviewsLabel, HPos.RIGHT);
            GridPane.setRowIndex(numberOfReviewsLabel, 2);
            mapTileRoot.getChildren().add(numberOfReviewsLabel);
        
            Label maxPlayersLabel = new Label();
            controller.maxPlayersLabel = maxPlayersLabel;
                maxPlayersLabel.setId("maxPlayersLabel");
                maxPlayersLabel.setText("Label");
                
                Region playersIcon = new Region();
                    playersIcon.getStyleClass().add("icon");
                    playersIcon.getStyleClass().add("players-icon");
                maxPlayersLabel.setGraphic(playersIcon);
                // This has 10 pixels of bottom padding, like the reviews label, because row 2 is
                // the bottom row and sits on the card's lower edge.
                Insets maxPlayersLabelmargin = new Insets(0.0, 10.0, 10.0, 10.0);
                maxPlayersLabel.setPadding(maxPlayersLabelmargin);
            GridPane.setRowIndex(maxPlayersLabel, 2);
            mapTileRoot.getChildren().add(maxPlayersLabel);
            // A click anywhere on the card calls onShowMapDetail through the controller field at
            // the time of the click.
            mapTileRoot.setOnMouseClicked(event -> controller.onShowMapDetail());
        // The root is stored before initialize() runs. By then every controller field built in
        // this method has been assigned.
        setRoot(mapTileRoot);
        controller.initialize();
    }
}
