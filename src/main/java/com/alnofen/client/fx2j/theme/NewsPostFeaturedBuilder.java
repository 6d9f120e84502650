/*
 * Builds a featured news post card in plain Java: a stack pane whose width follows its parent,
 * layering three children. These are a 240 px tall media image, a bottom-left overlay with title,
 * meta and preview labels, and a top-right edit button. Nodes the controller uses are written into
 * its fields as they are made, so a controller must be available from the argument or the factory
 * before the first write. The stack becomes the root, and the controller's initialize is called
 * last.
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

public class NewsPostFeaturedBuilder implements Fx2jBuilder<NewsPostCardController, StackPane> {

    private NewsPostCardController controller;
    private StackPane root;

    @Override
    public NewsPostCardController getController() {
        return controller;
    }

    /**
     * Prefers the controller handed in and otherwise asks the factory, casting its result. Leaving
     * both null makes build fail on its first controller field write.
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
        // Min width 0, pref width 0 and an unbounded max width leave the width entirely to the
        // parent, since the card asks for none of its own. The preferred height of 240 matches the
        // image's fit height.
        newsPostRoot.setMaxHeight(Double.MAX_VALUE);
        newsPostRoot.setMaxWidth(Double.MAX_VALUE);
        newsPostRoot.setMinHeight(0.0);
        newsPostRoot.setMinWidth(0.0);
        newsPostRoot.setPrefHeight(240.0);
        newsPostRoot.setPrefWidth(0.0);
        newsPostRoot.getStyleClass().add("news-featured");

        ImageView mediaImageView = new ImageView();

        this.controller.mediaImageView = mediaImageView;

        mediaImageView.setId("mediaImageView");
        // Fitted to 240 px in height to fill the card. With no fit width and preserve ratio off,
        // the image keeps its own width.
        mediaImageView.setFitHeight(240.0);
        // Picking on bounds makes the whole image rectangle respond to the mouse, including
        // transparent pixels.
        mediaImageView.setPickOnBounds(true);
        mediaImageView.setPreserveRatio(false);
        mediaImageView.getStyleClass().add("news-featured-image");

        newsPostRoot.getChildren().add(mediaImageView);

        VBox textOverlay = new VBox();
        textOverlay.setId("textOverlay");
        // The preferred-size cap keeps the overlay only as tall as its three labels, so the
        // bottom-left alignment leaves it at the bottom instead of covering the card.
        textOverlay.setMaxHeight(Double.NEGATIVE_INFINITY);
        textOverlay.setMaxWidth(Double.MAX_VALUE);
        textOverlay.setSpacing(6.0);
        textOverlay.getStyleClass().add("news-featured-body");
        // 14 top, 18 right, 16 bottom and 18 left.
        Insets textOverlayPadding = new Insets(14.0, 18.0, 16.0, 18.0);
        textOverlay.setPadding(textOverlayPadding);

        Label titleLabel = new Label();

        this.controller.titleLabel = titleLabel;

        titleLabel.setId("titleLabel");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("news-featured-title");
        titleLabel.setText("Title");
        titleLabel.setWrapText(true);

        textOverlay.getChildren().add(titleLabel);

        Label metaLabel = new Label();

        this.controller.metaLabel = metaLabel;

        metaLabel.setId("metaLabel");
        metaLabel.getStyleClass().add("news-overlay-meta");
        metaLabel.setText("Author \u2022 Date");

        textOverlay.getChildren().add(metaLabel);

        Label previewLabel = new Label();

        this.controller.previewLabel = previewLabel;

        previewLabel.setId("previewLabel");
        previewLabel.setMaxWidth(Double.MAX_VALUE);
        previewLabel.getStyleClass().add("news-overlay-preview");
        previewLabel.setText("Preview");
        previewLabel.setWrapText(true);

        textOverlay.getChildren().add(previewLabel);

        StackPane.setAlignment(textOverlay, Pos.BOTTOM_LEFT);

        newsPostRoot.getChildren().add(textOverlay);

        Button editButton = new Button();

        this.controller.editButton = editButton;

        editButton.setId("editButton");
        editButton.getStyleClass().add("news-edit-button");

        // The icon is a bare Region with no size or shape set in code; its appearance and size
        // come only from the three style classes.
        Region editIcon = new Region();

        editIcon.getStyleClass().add("icon");
        editIcon.getStyleClass().add("icon16x16");
        editIcon.getStyleClass().add("mode-edit-icon");

        editButton.setGraphic(editIcon);

        // Top-right alignment plus a 12 px top and right margin. Being the last child, the button
        // is painted above the image and overlay and takes clicks there.
        StackPane.setAlignment(editButton, Pos.TOP_RIGHT);
        Insets editButtonMargin = new Insets(12.0, 12.0, 0.0, 0.0);
        StackPane.setMargin(editButton, editButtonMargin);

        newsPostRoot.getChildren().add(editButton);

        // The root is stored and initialize runs after every child and controller field is in
        // place.
        setRoot(newsPostRoot);
        controller.initialize();
    }
}
