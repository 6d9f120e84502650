/*
 * Builds a notification bar in code. The root is an HBox styled "notification-bar" that holds,
 * from left to right, a message label, a box for buttons that can grow, and a close button with an
 * image graphic. The build method picks a controller first, then creates the node tree and stores
 * it, so getController and getRoot return null until build has run. No controller fields are set
 * and no handlers are attached; callers reach the nodes only through the root's children or their
 * ids.
 */
package com.alnofen.client.fx2j.theme;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class NotificationBarBuilder implements Fx2jBuilder<Object, HBox> {
    @Override
    public Object getController() {
        return controller;
    }

    private void setController(Object controller) {
        this.controller = controller;
    }

    private Object controller;

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    private HBox root;

    @Override
    public void build(
            Object builderProvidedController,
            HBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {

        // The controller is chosen in this order: the caller's instance, else a plain new Object
        // when no factory is given, else whatever the factory returns for Object.class.
        final Object controller = builderProvidedController != null
                ? builderProvidedController
                : controllerFactory == null
                        ? new Object()
                        : controllerFactory.apply(Object.class);
        setController(controller);

        HBox root = new HBox();
        root.setAlignment(Pos.CENTER_LEFT);
        // Double.MAX_VALUE lets the bar stretch to any width its parent offers, and the 400 by 20
        // minimum keeps it from collapsing.
        root.setMaxWidth(Double.MAX_VALUE);
        root.setMinHeight(20.0);
        root.setMinWidth(400.0);
        root.getStyleClass().add("notification-bar");

        Label messageLabel = new Label();
        messageLabel.setId("messageLabel");
        messageLabel.setText("Label");
        // Insets run top, right, bottom, left, so only the label's left side is indented by 10.
        Insets messageLabelMargin = new Insets(0.0, 0.0, 0.0, 10.0);
        HBox.setMargin(messageLabel, messageLabelMargin);
        root.getChildren().add(messageLabel);

        HBox buttonsPane = new HBox();
        buttonsPane.setId("buttonsPane");
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        // SOMETIMES lets this box take spare width between the label and the close button, which
        // pushes the close button to the right edge; CENTER_RIGHT keeps any buttons added later
        // against that edge.
        HBox.setHgrow(buttonsPane, Priority.SOMETIMES);
        root.getChildren().add(buttonsPane);

        Button closeButton = new Button();
        closeButton.setId("closeButton");
        // Keyboard traversal skips this button, and with mnemonic parsing off an underscore in any
        // text is shown as is.
        closeButton.setFocusTraversable(false);
        closeButton.setMnemonicParsing(false);

        ImageView closeImageView = new ImageView();
        closeImageView.setId("closeImageView");
        // Clicks on transparent pixels of the image still count as hits on it.
        closeImageView.setPickOnBounds(true);
        closeImageView.setPreserveRatio(true);
        closeButton.setGraphic(closeImageView);
        root.getChildren().add(closeButton);

        // The root is stored last, so getRoot returns the tree only once it is fully assembled.
        setRoot(root);
    }
}
