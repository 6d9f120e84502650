/*
 * Builds a transient notification panel in which a StackPane holds a GridPane with a 64-pixel icon
 * and title and message labels. A close button is pinned at the top-right above the grid. build
 * resolves the controller, creates and configures the nodes, and injects the root, the image view
 * and both labels into the controller. It also wires the close button's action to
 * onCloseButtonClicked and the panel's mouse clicks to onClicked. It then stores the root and
 * calls initialize as its final step. The height settings hold the panel at a preferred 104 pixels
 * and let it shrink but never grow taller.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.TransientNotificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;

public class TransientNotificationEtherealBuilder implements Fx2jBuilder<TransientNotificationController, StackPane> {

    private TransientNotificationController controller;
    private StackPane root;

    @Override
    public TransientNotificationController getController() {
        return controller;
    }

    /**
     * The controller argument wins over the factory, which is used only when that argument is
     * null. At least one must be non-null, because the controller's fields are written straight
     * after.
     */
    private void setController(TransientNotificationController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (TransientNotificationController) controllerFactory.apply(TransientNotificationController.class);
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
    public void build(TransientNotificationController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        {
            StackPane transientNotificationRoot = new StackPane();
            this.controller .transientNotificationRoot = transientNotificationRoot;
            { // id
                String value = "transientNotificationRoot";
                transientNotificationRoot.setId(value);
            }
            { // alignment
                // Children without their own alignment are placed at the top center, and the close
                // button overrides this for itself.
                Pos value = Pos.TOP_CENTER;
                transientNotificationRoot .setAlignment(value);
            }
            { // maxHeight
                // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, which caps the height at
                // the preferred 104 pixels.
                double value = Double.NEGATIVE_INFINITY;
                transientNotificationRoot .setMaxHeight(value);
            }
            { // minHeight
                // A minimum of 0 allows a parent to shrink the panel below 104 pixels, all the way
                // to zero.
                double value = 0.0;
                transientNotificationRoot .setMinHeight(value);
            }
            { // opacity
                // The whole panel, close button included, is drawn 90 percent opaque.
                double value = 0.9;
                transientNotificationRoot .setOpacity(value);
            }
            { // prefHeight
                // The height of 104 is 20 pixels of grid padding, plus the 64-pixel image, plus
                // another 20 pixels of padding.
                double value = 104.0;
                transientNotificationRoot .setPrefHeight(value);
            }
            {
                GridPane gridPane = new GridPane();
                { // hgap
                    double value = 20.0;
                    // There are 20 pixels between the image and text columns. With 20 pixels of
                    // padding and the 64-pixel image, text begins 104 pixels from the grid's left
                    // edge.
                    gridPane .setHgap(value);
                }
                { // maxHeight
                    // USE_PREF_SIZE prevents the grid from being stretched taller than its
                    // preferred height.
                    double value = Double.NEGATIVE_INFINITY;
                    gridPane .setMaxHeight(value);
                }
                { // maxWidth
                    // This allows the StackPane to widen the grid to its own full width.
                    double value = Double.MAX_VALUE;
                    gridPane .setMaxWidth(value);
                }
                { // minHeight
                    // The grid keeps room for 20 + 64 + 20 pixels vertically, even when the
                    // message is short.
                    double value = 104.0;
                    gridPane .setMinHeight(value);
                }
                { // vgap
                    // There are 10 pixels between the title and message rows.
                    double value = 10.0;
                    gridPane .setVgap(value);
                }
                {
                    // The first constraints entry applies to column 0, the image column, which
                    // keeps its preferred width.
                    ColumnConstraints fixedColumn = new ColumnConstraints();
                    { // hgrow
                        Priority value = Priority.NEVER;
                        fixedColumn .setHgrow(value);
                    }
                    gridPane.getColumnConstraints().add(fixedColumn);
                }
                {
                    // Column 1, the text column, absorbs all extra width, which gives the message
                    // more room before it wraps.
                    ColumnConstraints growColumn = new ColumnConstraints();
                    { // hgrow
                        Priority value = Priority.ALWAYS;
                        growColumn .setHgrow(value);
                    }
                    gridPane.getColumnConstraints().add(growColumn);
                }
                {
                    // Row 0 holds the title at its preferred height, and row 1 below takes any
                    // extra height.
                    RowConstraints fixedRow = new RowConstraints();
                    { // vgrow
                        Priority value = Priority.NEVER;
                        fixedRow .setVgrow(value);
                    }
                    gridPane.getRowConstraints().add(fixedRow);
                }
                {
                    RowConstraints growRow = new RowConstraints();
                    { // vgrow
                        Priority value = Priority.ALWAYS;
                        growRow .setVgrow(value);
                    }
                    gridPane.getRowConstraints().add(growRow);
                }
                {
                    ImageView imageView = new ImageView();
                    this.controller .imageView = imageView;
                    { // id
                        String value = "imageView";
                        imageView.setId(value);
                    }
                    { // fitHeight
                        // With preserveRatio, the image is scaled to fit 64 by 64 without
                        // distortion. For example, a 32 by 64 image is shown at 32 by 64, and a
                        // 128 by 128 image at 64 by 64.
                        double value = 64.0;
                        imageView .setFitHeight(value);
                    }
                    { // fitWidth
                        double value = 64.0;
                        imageView .setFitWidth(value);
                    }
                    { // pickOnBounds
                        // Transparent areas within the image view's bounds still receive clicks.
                        boolean value = true;
                        imageView .setPickOnBounds(value);
                    }
                    { // preserveRatio
                        boolean value = true;
                        imageView .setPreserveRatio(value);
                    }
                    { // rowSpan
                        // Integer.MAX_VALUE is GridPane.REMAINING, so the image, at column 0 and
                        // row 0, spans down through every row.
                        int value = Integer.MAX_VALUE;
                        GridPane.setRowSpan(imageView, value);
                    }
                    gridPane.getChildren().add(imageView);
                }
                {
                    Label titleLabel = new Label();
                    this.controller .titleLabel = titleLabel;
                    { // id
                        String value = "titleLabel";
                        titleLabel.setId(value);
                    }
                    { // values added by the class attribute
                        String value = "h3";
                        titleLabel.getStyleClass().add(value);
                    }
                    { // text
                        // This placeholder shows unless other text is set on the label later.
                        String value = "<Title>";
                        titleLabel.setText(value);
                    }
                    { // columnIndex
                        // The row index is left at 0, which places the title in the fixed top row.
                        int value = 1;
                        GridPane.setColumnIndex(titleLabel, value);
                    }
                    gridPane.getChildren().add(titleLabel);
                }
                {
                    Label messageLabel = new Label();
                    this.controller .messageLabel = messageLabel;
                    { // id
                        String value = "messageLabel";
                        messageLabel.setId(value);
                    }
                    { // minHeight
                        // USE_PREF_SIZE as the minimum keeps every wrapped line of the message
                        // visible, rather than letting the grid compress it.
                        double value = Double.NEGATIVE_INFINITY;
                        messageLabel .setMinHeight(value);
                    }
                    { // text
                        String value = "<Message>";
                        messageLabel.setText(value);
                    }
                    { // wrapText
                        boolean value = true;
                        messageLabel.setWrapText(value);
                    }
                    { // columnIndex
                        int value = 1;
                        GridPane.setColumnIndex(messageLabel, value);
                    }
                    { // rowIndex
                        int value = 1;
                        GridPane.setRowIndex(messageLabel, value);
                    }
                    { // valignment
                        VPos value = VPos.TOP;
                        // This pins the message to the top of its row when row 1 has extra height.
                        GridPane.setValignment(messageLabel, value);
                    }
                    gridPane.getChildren().add(messageLabel);
                }
                { // padding
                    Insets value = new Insets(20.0, 20.0, 20.0, 20.0);
                    gridPane .setPadding(value);
                }
                transientNotificationRoot.getChildren().add(gridPane);
            }
            {
                // The close button is added second, so it is drawn above the grid and receives
                // clicks where the two overlap.
                javafx.scene.control.Button closeButton = new Button();
                { // focusTraversable
                    boolean value = false;
                    // Focus traversal with the keyboard skips this button.
                    closeButton .setFocusTraversable(value);
                }
                { // values added by the class attribute
                    String value = "window-button";
                    closeButton.getStyleClass().add(value);
                }
                {
                    javafx.scene.layout.Region closeIcon = new javafx.scene.layout.Region();
                    { // values added by the class attribute
                        String value = "icon";
                        closeIcon.getStyleClass().add(value);
                    }
                    { // values added by the class attribute
                        String value = "close-icon";
                        closeIcon.getStyleClass().add(value);
                    }
                    // The button shows no text, only this Region, which is styled purely by its
                    // two style classes.
                    closeButton.setGraphic(closeIcon);
                }
                { // onAction
                    // The controller field is read each time the button fires.
                    EventHandler<ActionEvent> onAction = event -> controller.onCloseButtonClicked();
                    closeButton.setOnAction(onAction);
                }
                { // alignment
                    javafx.geometry.Pos alignment = Pos.TOP_RIGHT;
                    // This alignment applies to the close button alone and overrides the root's
                    // TOP_CENTER.
                    StackPane.setAlignment(closeButton, alignment);
                }
                transientNotificationRoot.getChildren().add(closeButton);
            }
            { // values added by the class attribute
                String value = "transient-notification";
                // Two style classes are appended, and a stylesheet can match either one.
                transientNotificationRoot.getStyleClass().add(value);
            }
            { // values added by the class attribute
                String value = "pointable";
                transientNotificationRoot.getStyleClass().add(value);
            }
            { // onMouseClicked
                // The method reference binds to the controller present now, and that instance
                // handles every later click.
                EventHandler<MouseEvent> onMouseClicked = this.controller::onClicked;
                transientNotificationRoot.setOnMouseClicked(onMouseClicked);
            }
            setRoot(transientNotificationRoot);
        }
        // This runs last, once the root and all injected fields are set.
        controller.initialize();
    }
}
