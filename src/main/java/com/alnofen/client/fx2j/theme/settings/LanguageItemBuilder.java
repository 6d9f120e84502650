/*
 * Builds one clickable language card as a two-column grid, with an h3-styled label on the left and
 * a second label with a small image on the right. build resolves the controller, injects the root,
 * both labels and the image view, and wires a click on the card to onSelected. initialize runs
 * only after the tree and the handler exist. None of the text here is read from the resource
 * bundle.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.settings.LanguageItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class LanguageItemBuilder implements Fx2jBuilder<LanguageItemController, GridPane> {

    
    /**
     * Null until build runs, and also after build when neither a controller nor a factory was
     * given.
     */
    private LanguageItemController controller;

    @Override
    public LanguageItemController getController() {
        return controller;
    }

    /**
     * The supplied controller takes priority over the factory. With both null the field is left
     * unchanged, and on a first build the next field assignment then throws NullPointerException.
     */
    private void setController(LanguageItemController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (LanguageItemController)controllerFactory.apply(LanguageItemController.class);
        }
    }

    private GridPane root;

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane builderProvidedRoot) {
        this.root = builderProvidedRoot;
    }

    @Override
    public void build(
        LanguageItemController builderProvidedController,
        GridPane builderProvidedRoot,
        ResourceBundle resources,
        Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // Each build creates a new grid, so calling it again swaps in a fresh tree.
        GridPane root_ = new GridPane();
        controller.languageItemRoot = root_;
        root_.setId("languageItemRoot");
        root_.setHgap(10.0);
        root_.getStyleClass().add("pointable");
        root_.getStyleClass().add("card");

        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setPrefHeight(48.0);
        root_.getRowConstraints().add(rowConstraints);

        // Column 0 grows ALWAYS and column 1 NEVER, so all width beyond the 10-pixel minimums goes
        // to column 0 and the right column stays as wide as its content.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setMinWidth(10.0);
        root_.getColumnConstraints().add(columnConstraints);

        ColumnConstraints columnConstraints_1 = new ColumnConstraints();
        columnConstraints_1.setHgrow(Priority.NEVER);
        columnConstraints_1.setMinWidth(10.0);
        root_.getColumnConstraints().add(columnConstraints_1);

        // No column index is set, so the grid places this label at column 0, row 0.
        Label label = new Label();
        controller.localLanguageLabel = label;
        label.setId("localLanguageLabel");
        label.getStyleClass().add("h3");
        // A fixed literal that is not looked up in resources.
        label.setText("<Native Language>");
        root_.getChildren().add(label);

        Label label_1 = new Label();
        controller.translatedLanguageLabel = label_1;
        label_1.setId("translatedLanguageLabel");
        // RIGHT places the image graphic after the label text.
        label_1.setContentDisplay(ContentDisplay.RIGHT);
        label_1.setText("<Translated Language>");

        ImageView imageView = new ImageView();
        controller.localeImageView = imageView;
        imageView.setId("localeImageView");
        // With preserveRatio the image is scaled to fit inside 40 by 20 without distortion; for
        // example, a 60 by 40 image scales by min(40/60, 20/40) = 0.5 to 30 by 20.
        imageView.setFitHeight(20.0);
        imageView.setFitWidth(40.0);
        // Clicks on transparent pixels inside the image bounds still count as hits on the image.
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        label_1.setGraphic(imageView);
        GridPane.setColumnIndex(label_1, 1);
        GridPane.setHalignment(label_1, HPos.RIGHT);
        root_.getChildren().add(label_1);
        Insets insets = new Insets(10.0, 10.0, 10.0, 10.0);
        root_.setPadding(insets);
        // Mouse clicks on either label or the image bubble up to this root, so they all call
        // onSelected. The lambda reads the controller field when the click happens.
        root_.setOnMouseClicked(event -> controller.onSelected());
        setRoot(root_);

        
        // Called last, when every injected node and the click handler are already in place.
        controller.initialize();
    }
    
}
