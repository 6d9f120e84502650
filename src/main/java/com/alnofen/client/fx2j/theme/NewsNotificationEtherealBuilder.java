/*
 * Builds the news notification view in plain Java: a vertical box with a one-line badge label
 * above a card fixed at 280 by 160. The card stacks a media image, a bottom-left text overlay and
 * a top-right close button. Each node the controller uses is written into a controller field as
 * soon as it is created, so build needs a controller before its first assignment. The finished box
 * is stored as the root, and the controller's initialize runs last, once every field and the root
 * are in place.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.NewsNotificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NewsNotificationEtherealBuilder implements Fx2jBuilder<NewsNotificationController, VBox> {

    /**
     * Set only by setController. It stays null until build runs, and also stays null when neither
     * a controller nor a factory was supplied.
     */
    private NewsNotificationController controller;
    private VBox root;

    @Override
    public NewsNotificationController getController() {
        return controller;
    }

    /**
     * A controller passed in wins over the factory. The factory's result is cast to the controller
     * class, so an instance of another type fails here with a ClassCastException. With both
     * arguments null nothing is assigned, and build then fails at its first controller field
     * write.
     */
    private void setController(NewsNotificationController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (NewsNotificationController) controllerFactory.apply(NewsNotificationController.class);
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
    public void build(NewsNotificationController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox notificationRoot = new VBox();

        this.controller.notificationRoot = notificationRoot;

        notificationRoot.setId("notificationRoot");
        notificationRoot.setSpacing(6.0);
        // Zero insets on all four sides, so the 6 px spacing alone separates the badge from the
        // card.
        Insets rootPadding = new Insets(0.0, 0.0, 0.0, 0.0);
        notificationRoot.setPadding(rootPadding);

        Label newsBadgeLabel = new Label();

        this.controller.newsBadgeLabel = newsBadgeLabel;

        newsBadgeLabel.setId("newsBadgeLabel");
        newsBadgeLabel.setMaxWidth(Double.MAX_VALUE);
        newsBadgeLabel.getStyleClass().add("news-notification-badge-label");
        // Kept to one line: long text is shortened by the label's overrun handling rather than
        // wrapped, so the badge never grows taller.
        newsBadgeLabel.setWrapText(false);

        notificationRoot.getChildren().add(newsBadgeLabel);

        StackPane cardRoot = new StackPane();

        this.controller.cardRoot = cardRoot;

        cardRoot.setId("cardRoot");
        // Min, pref and max are all 280 by 160, so a parent can neither shrink nor stretch the
        // card.
        cardRoot.setMaxHeight(160.0);
        cardRoot.setMaxWidth(280.0);
        cardRoot.setMinHeight(160.0);
        cardRoot.setMinWidth(280.0);
        cardRoot.setPrefHeight(160.0);
        cardRoot.setPrefWidth(280.0);
        cardRoot.getStyleClass().add("news-notification");

        ImageView mediaImageView = new ImageView();

        this.controller.mediaImageView = mediaImageView;

        mediaImageView.setId("mediaImageView");
        // Only the height is fitted to the card's 160. Preserve ratio is off and no fit width is
        // set, so the width comes from the image itself.
        mediaImageView.setFitHeight(160.0);
        // Picking on bounds lets transparent parts of the image still receive mouse events.
        mediaImageView.setPickOnBounds(true);
        mediaImageView.setPreserveRatio(false);
        mediaImageView.getStyleClass().add("news-notification-image");

        cardRoot.getChildren().add(mediaImageView);

        VBox overlayBox = new VBox();

        // Negative infinity is the Region constant for "use preferred size". The overlay therefore
        // stays as tall as its labels instead of being stretched to the card's full 160, which
        // lets the bottom-left alignment below place it at the bottom.
        overlayBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        overlayBox.setMaxWidth(Double.MAX_VALUE);
        overlayBox.setSpacing(4.0);
        overlayBox.getStyleClass().add("news-notification-overlay");
        // Insets run top, right, bottom, left: 10 above and 12 on the other three sides.
        Insets overlayPadding = new Insets(10.0, 12.0, 12.0, 12.0);
        overlayBox.setPadding(overlayPadding);

        Label titleLabel = new Label();

        this.controller.titleLabel = titleLabel;

        titleLabel.setId("titleLabel");
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("news-notification-title");
        titleLabel.setText("Title");
        // Wrapping lets a long title take more lines, which raises the overlay's preferred height
        // upward from the card's bottom edge.
        titleLabel.setWrapText(true);

        overlayBox.getChildren().add(titleLabel);

        Label dateLabel = new Label();

        this.controller.dateLabel = dateLabel;

        dateLabel.setId("dateLabel");
        dateLabel.getStyleClass().add("news-notification-date");
        dateLabel.setText("Jan 1, 2026");

        overlayBox.getChildren().add(dateLabel);

        StackPane.setAlignment(overlayBox, Pos.BOTTOM_LEFT);

        cardRoot.getChildren().add(overlayBox);

        // The close button is added after the image and overlay, so it is painted on top of both
        // and receives clicks in its corner first.
        Button closeButton = new Button();

        this.controller.closeButton = closeButton;

        closeButton.setId("closeButton");
        closeButton.getStyleClass().add("notification-close-button");

        ImageView closeImageView = new ImageView();

        this.controller.closeImageView = closeImageView;

        closeImageView.setId("closeImageView");
        closeImageView.setFitHeight(16.0);
        closeImageView.setFitWidth(16.0);
        closeImageView.setPickOnBounds(true);
        // With preserve ratio on, the icon is scaled to fit inside the 16 by 16 box without
        // distortion.
        closeImageView.setPreserveRatio(true);

        closeButton.setGraphic(closeImageView);
        // 6 px on each side of the 16 px icon gives a button about 28 px square, before any
        // style-class changes.
        Insets closeButtonPadding = new Insets(6.0, 6.0, 6.0, 6.0);
        closeButton.setPadding(closeButtonPadding);

        StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);

        cardRoot.getChildren().add(closeButton);

        // NEVER keeps the card at its fixed height even when the outer box has spare vertical
        // room.
        VBox.setVgrow(cardRoot, Priority.NEVER);

        notificationRoot.getChildren().add(cardRoot);

        // The root is stored and initialize is called only after the last child is attached, so
        // the controller starts with a complete tree and every field filled.
        setRoot(notificationRoot);
        controller.initialize();
    }
}
