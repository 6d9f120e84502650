/*
 * Builds a news notification card for a NewsNotificationController: a badge label above a
 * fixed-height card that layers an image, a bottom text overlay and a close button. build resolves
 * the controller, creates each node and stores it in a controller field, then calls
 * controller.initialize() once everything is assigned. No resource strings are read; the title and
 * date start out with literal text.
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

public class NewsNotificationBuilder implements Fx2jBuilder<NewsNotificationController, VBox> {

    private NewsNotificationController controller;
    private VBox root;

    @Override
    public NewsNotificationController getController() {
        return controller;
    }

    /**
     * A passed controller is preferred over the factory; if neither is available, the first field
     * assignment in build fails with NullPointerException.
     */
    private void setController(
            NewsNotificationController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller =
                    (NewsNotificationController)
                            controllerFactory.apply(NewsNotificationController.class);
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
    public void build(
            NewsNotificationController builderProvidedController,
            VBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        controller.notificationRoot = root;
        root.setId("notificationRoot");
        root.setSpacing(6.0);
        Insets rootPadding = new Insets(0.0, 0.0, 0.0, 0.0);
        root.setPadding(rootPadding);
        {
            Label label = new Label();
            controller.newsBadgeLabel = label;
            label.setId("newsBadgeLabel");
            label.setMaxWidth(Double.MAX_VALUE);
            label.getStyleClass().add("news-notification-badge-label");
            // Wrapping is off, so a long badge text stays on one line and is cut by the label's
            // overrun handling instead of growing the height.
            label.setWrapText(false);
            root.getChildren().add(label);
        }
        {
            StackPane stackPane = new StackPane();
            controller.cardRoot = stackPane;
            stackPane.setId("cardRoot");
            // Min, preferred and max height are all 160, fixing the card height, while the width
            // may grow from 240 up to whatever the root gives it.
            stackPane.setMaxHeight(160.0);
            stackPane.setMaxWidth(Double.MAX_VALUE);
            stackPane.setMinHeight(160.0);
            stackPane.setMinWidth(240.0);
            stackPane.setPrefHeight(160.0);
            stackPane.getStyleClass().add("news-notification");
            {
                ImageView imageView = new ImageView();
                controller.mediaImageView = imageView;
                imageView.setId("mediaImageView");
                // Only the height is fixed, so the width follows the image's aspect ratio: a
                // 320x240 source is shown at about 213x160.
                imageView.setFitHeight(160.0);
                // Picking on bounds makes clicks on transparent pixels still hit the image node.
                imageView.setPickOnBounds(true);
                imageView.setPreserveRatio(true);
                imageView.getStyleClass().add("news-notification-image");
                stackPane.getChildren().add(imageView);
            }
            {
                VBox vBox = new VBox();
                // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the overlay's
                // max height equals its preferred height and it does not stretch to 160; with
                // BOTTOM_LEFT alignment it forms a strip along the card's bottom.
                vBox.setMaxHeight(Double.NEGATIVE_INFINITY);
                vBox.setMaxWidth(Double.MAX_VALUE);
                vBox.setSpacing(4.0);
                vBox.getStyleClass().add("news-notification-overlay");
                Insets vBoxPadding = new Insets(10.0, 12.0, 12.0, 12.0);
                vBox.setPadding(vBoxPadding);
                {
                    Label label = new Label();
                    controller.titleLabel = label;
                    label.setId("titleLabel");
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.getStyleClass().add("news-notification-title");
                    // The title wraps within the overlay width; this literal text and the date's
                    // stay until other code replaces them.
                    label.setText("Title");
                    label.setWrapText(true);
                    vBox.getChildren().add(label);
                }
                {
                    Label label = new Label();
                    controller.dateLabel = label;
                    label.setId("dateLabel");
                    label.getStyleClass().add("news-notification-date");
                    label.setText("Jan 1, 2026");
                    vBox.getChildren().add(label);
                }
                StackPane.setAlignment(vBox, Pos.BOTTOM_LEFT);
                stackPane.getChildren().add(vBox);
            }
            {
                // Added last, the close button is drawn above the image and overlay, gets clicks
                // in its area first, and is pinned to the top right.
                Button button = new Button();
                controller.closeButton = button;
                button.setId("closeButton");
                button.getStyleClass().add("notification-close-button");
                {
                    ImageView imageView = new ImageView();
                    controller.closeImageView = imageView;
                    imageView.setId("closeImageView");
                    imageView.setFitHeight(16.0);
                    imageView.setFitWidth(16.0);
                    imageView.setPickOnBounds(true);
                    imageView.setPreserveRatio(true);
                    button.setGraphic(imageView);
                }
                Insets buttonPadding = new Insets(6.0, 6.0, 6.0, 6.0);
                button.setPadding(buttonPadding);
                StackPane.setAlignment(button, Pos.TOP_RIGHT);
                stackPane.getChildren().add(button);
            }
            // Vgrow NEVER keeps the card from taking any extra vertical space the root has to
            // give.
            VBox.setVgrow(stackPane, Priority.NEVER);
            root.getChildren().add(stackPane);
        }
        this.setRoot(root);

        controller.initialize();
    }
}
