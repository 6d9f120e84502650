/*
 * Builds one persistent notification as a GridPane with one row and three columns: a wrapping
 * message label with an icon graphic, a box for action buttons, and a close button. The build
 * method resolves the controller and then creates each node, assigning it straight into a
 * controller field before styling it, so the controller must exist before node creation starts.
 * After the root is stored, controller.initialize() runs last, when every injected field is set.
 * The close button's action is routed to the controller's onCloseButtonClicked.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.PersistentNotificationController;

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

public class PersistentNotificationBuilder implements Fx2jBuilder<PersistentNotificationController, GridPane> {
    @Override
    public PersistentNotificationController getController() {
        // Returns the stored controller, which stays null until build has resolved one.
        return controller != null ? controller : null;
    }

    private void setController(
            PersistentNotificationController controller,
            Function<Class<?>, Object> controllerFactory) {

        // The caller's instance is used first; otherwise the factory is asked for a
        // PersistentNotificationController and the result is cast, so a factory returning another
        // type fails here with ClassCastException. If both are null the field keeps its previous
        // value.
        if (controller != null) {
            this.controller = controller;
        } else if (controllerFactory != null) {
            this.controller = (PersistentNotificationController) controllerFactory.apply(
                    PersistentNotificationController.class);
        }
    }

    private PersistentNotificationController controller;

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    private GridPane root;

    @Override
    public void build(
            PersistentNotificationController builderProvidedController,
            GridPane builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {

        setController(builderProvidedController, controllerFactory);

        GridPane root = new GridPane();
        // Each node is handed to the controller as soon as it is created, so the controller's
        // fields point at the same instances that are placed in the tree.
        controller.notificationRoot = root;
        root.setId("notificationRoot");
        root.setMaxWidth(Double.MAX_VALUE);
        root.setMinHeight(40.0);
        root.setMinWidth(100.0);

        // Column 0 always grows, column 1 grows only when there is room, and column 2 never grows.
        // The message column therefore absorbs resizing while the close button keeps its natural
        // size at the right.
        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.ALWAYS);
        columnConstraints0.setMinWidth(10.0);
        root.getColumnConstraints().add(columnConstraints0);

        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMinWidth(10.0);
        root.getColumnConstraints().add(columnConstraints1);

        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.NEVER);
        columnConstraints2.setMinWidth(10.0);
        root.getColumnConstraints().add(columnConstraints2);

        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.SOMETIMES);
        root.getRowConstraints().add(rowConstraints);

        Label messageLabel = new Label();
        controller.messageLabel = messageLabel;
        messageLabel.setId("messageLabel");
        // Capping the label at 360 makes long messages wrap onto more lines instead of widening
        // the grid.
        messageLabel.setMaxWidth(360.0);
        messageLabel.setText("Sample text");
        messageLabel.setWrapText(true);

        Region icon = new Region();
        controller.icon = icon;
        icon.setId("icon");
        // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so both bounds pin the icon's width to
        // its preferred width, which the style classes below can set.
        icon.setMaxWidth(Double.NEGATIVE_INFINITY);
        icon.setMinWidth(Double.NEGATIVE_INFINITY);
        icon.getStyleClass().add("icon");
        icon.getStyleClass().add("notification-icon");
        messageLabel.setGraphic(icon);
        // No column or row index is set, so the label sits in the default cell, column 0 and row
        // 0.
        GridPane.setHalignment(messageLabel, HPos.LEFT);
        GridPane.setValignment(messageLabel, VPos.CENTER);
        root.getChildren().add(messageLabel);

        HBox actionButtonsContainer = new HBox();
        controller.actionButtonsContainer = actionButtonsContainer;
        actionButtonsContainer.setId("actionButtonsContainer");
        actionButtonsContainer.setAlignment(Pos.CENTER_RIGHT);
        actionButtonsContainer.setSpacing(10.0);
        // The box takes column 1, aligned right, with a 10 left margin that keeps its buttons off
        // the message text; the buttons inside are spaced 10 apart.
        GridPane.setColumnIndex(actionButtonsContainer, 1);
        GridPane.setHalignment(actionButtonsContainer, HPos.RIGHT);
        GridPane.setValignment(actionButtonsContainer, VPos.CENTER);
        Insets actionButtonsContainerMargin = new Insets(0.0, 0.0, 0.0, 10.0);
        GridPane.setMargin(actionButtonsContainer, actionButtonsContainerMargin);
        root.getChildren().add(actionButtonsContainer);

        Button closeButton = new Button();
        closeButton.setFocusTraversable(false);
        closeButton.setMnemonicParsing(false);
        closeButton.getStyleClass().add("icon-button");

        ImageView closeImageView = new ImageView();
        controller.closeImageView = closeImageView;
        closeImageView.setId("closeImageView");
        closeImageView.setPickOnBounds(true);
        closeImageView.setPreserveRatio(true);
        closeButton.setGraphic(closeImageView);
        // The lambda reads the controller field when clicked, not when build runs.
        closeButton.setOnAction(event -> controller.onCloseButtonClicked());
        // Column 2, aligned right, with a 5 left margin separating it from the action buttons.
        GridPane.setColumnIndex(closeButton, 2);
        GridPane.setHalignment(closeButton, HPos.RIGHT);
        GridPane.setValignment(closeButton, VPos.CENTER);
        Insets closeButtonMargin = new Insets(0.0, 0.0, 0.0, 5.0);
        GridPane.setMargin(closeButton, closeButtonMargin);
        root.getChildren().add(closeButton);

        setRoot(root);
        // Initialization comes after all fields are injected and the root is stored, so initialize
        // can use any of them.
        controller.initialize();
    }
}
