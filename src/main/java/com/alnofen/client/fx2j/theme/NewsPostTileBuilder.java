/*
 * Builds a fixed-width news tile in plain Java: a 340 px wide stack pane layering a 200 px tall
 * media image, a bottom-left overlay with title, meta and preview labels, and a top-right edit
 * button. The layout follows the featured card, but with a fixed width, smaller padding and
 * margins, and its own tile style classes. Each node the controller needs is assigned to a
 * controller field at once. The stack is then stored as the root and the controller's initialize
 * runs last.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.news.NewsPostCardController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NewsPostTileBuilder implements Fx2jBuilder<NewsPostCardController, StackPane> {

    private NewsPostCardController controller;
    private StackPane root;

    @Override
    public NewsPostCardController getController() {
        return controller;
    }

    /**
     * The controller argument comes first and the factory second. Build dereferences the
     * controller right away, so one of the two must yield a non-null instance.
     */
    private void setController(NewsPostCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (NewsPostCardController) controllerFactory.apply(NewsPostCardController.class);
        }
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(NewsPostCardController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        StackPane newsPostRoot = new StackPane();

        this.controller.newsPostRoot = newsPostRoot;

        newsPostRoot.setId("newsPostRoot");
        // Min, pref and max width are all 340, which locks the width. The height is given only as
        // a preference of 200, so a parent may still resize it vertically.
        newsPostRoot.setMaxWidth(340.0);
        newsPostRoot.setMinWidth(340.0);
        newsPostRoot.setPrefHeight(200.0);
        newsPostRoot.setPrefWidth(340.0);
        newsPostRoot.getStyleClass().add("news-tile");

        ImageView mediaImageView = new ImageView();

        this.controller.mediaImageView = mediaImageView;

        mediaImageView.setId("mediaImageView");
        // The fit height of 200 matches the tile's preferred height. The width is left to the
        // image, since no fit width is set and preserve ratio is off.
        mediaImageView.setFitHeight(200.0);
        mediaImageView.setPickOnBounds(true);
        mediaImageView.setPreserveRatio(false);
        mediaImageView.getStyleClass().add("news-tile-image");

        newsPostRoot.getChildren().add(mediaImageView);

        VBox overlayBox = new VBox();

        overlayBox.setId("overlayBox");
        // The preferred-size cap keeps the overlay only as tall as its labels, so it sits at the
        // bottom instead of being stretched over the whole image.
        overlayBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        overlayBox.setMaxWidth(Double.MAX_VALUE);
        overlayBox.setSpacing(4.0);
        overlayBox.getStyleClass().add("news-tile-overlay");
        // 10 on top and 12 on the right, bottom and left.
        Insets overlayPadding = new Insets(10.0, 12.0, 12.0, 12.0);
        overlayBox.setPadding(overlayPadding);

        Label titleLabel = new Label();

        this.controller.titleLabel = titleLabel;

        titleLabel.setId("titleLabel");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("news-tile-title");
        titleLabel.setText("Title");
        titleLabel.setWrapText(true);

        overlayBox.getChildren().add(titleLabel);

        Label metaLabel = new Label();

        this.controller.metaLabel = metaLabel;

        metaLabel.setId("metaLabel");
        metaLabel.getStyleClass().add("news-tile-meta");
        metaLabel.setText("Author \u2022 Date");

        overlayBox.getChildren().add(metaLabel);

        Label previewLabel = new Label();

        this.controller.previewLabel = previewLabel;

        previewLabel.setId("previewLabel");
        previewLabel.setMaxWidth(Double.MAX_VALUE);
        // The preview uses the same overlay preview class as the featured card, while the title
        // and meta use tile-specific classes.
        previewLabel.getStyleClass().add("news-overlay-preview");
        previewLabel.setText("Preview");
        previewLabel.setWrapText(true);

        overlayBox.getChildren().add(previewLabel);

        StackPane.setAlignment(overlayBox, Pos.BOTTOM_LEFT);

        newsPostRoot.getChildren().add(overlayBox);

        Button editButton = new Button();

        this.controller.editButton = editButton;

        editButton.setId("editButton");
        editButton.getStyleClass().add("news-edit-button");

        // Drawn only by its style classes; no size is set in code.
        Region editIcon = new Region();

        editIcon.getStyleClass().add("icon");
        editIcon.getStyleClass().add("icon16x16");
        editIcon.getStyleClass().add("mode-edit-icon");

        editButton.setGraphic(editIcon);

        StackPane.setAlignment(editButton, Pos.TOP_RIGHT);
        // Sits 10 px in from the top and right edges. As the last child, it is painted above the
        // image and overlay.
        Insets editButtonMargin = new Insets(10.0, 10.0, 0.0, 0.0);
        StackPane.setMargin(editButton, editButtonMargin);

        newsPostRoot.getChildren().add(editButton);

        // Initialize is called after the root is stored and the last child is added, so the
        // controller starts with a complete tree.
        setRoot(newsPostRoot);
        controller.initialize();
    }
}
