/*
 * Creates a language entry card as a grid: the native-name label in the left column, and on the
 * right a label whose graphic is an image view. build resolves the controller, stores the root,
 * both labels and the image in its fields, routes any click on the card to onSelected, and then
 * calls initialize. Labels start with fixed literal texts, and resources are not read.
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

public class LanguageItemEtherealBuilder implements Fx2jBuilder<LanguageItemController, GridPane> {

    
    /**
     * Remains null until build assigns it through setController.
     */
    private LanguageItemController controller;

    @Override
    public LanguageItemController getController() {
        return controller;
    }

    /**
     * An explicit controller is used first and the factory second. If both are null nothing is
     * assigned, so a first build fails with NullPointerException when it injects the root.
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

        // A new GridPane is built on every call.
        GridPane root_ = new GridPane();
        controller.languageItemRoot = root_;
        root_.setId("languageItemRoot");
        root_.setHgap(10.0);
        root_.getStyleClass().add("pointable");
        root_.getStyleClass().add("card");

        // A single row with a 48-pixel preferred height; both labels share it.
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setPrefHeight(48.0);
        root_.getRowConstraints().add(rowConstraints);

        // Column 0 takes all extra width with ALWAYS and column 1 never grows, which keeps the
        // right-hand label against the right padding.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setMinWidth(10.0);
        root_.getColumnConstraints().add(columnConstraints);

        ColumnConstraints columnConstraints_1 = new ColumnConstraints();
        columnConstraints_1.setHgrow(Priority.NEVER);
        columnConstraints_1.setMinWidth(10.0);
        root_.getColumnConstraints().add(columnConstraints_1);

        // With no column index set, this label defaults to column 0.
        Label label = new Label();
        controller.localLanguageLabel = label;
        label.setId("localLanguageLabel");
        label.getStyleClass().add("h3");
        label.setText("<Native Language>");
        root_.getChildren().add(label);

        Label label_1 = new Label();
        controller.translatedLanguageLabel = label_1;
        label_1.setId("translatedLanguageLabel");
        label_1.setContentDisplay(ContentDisplay.RIGHT);
        label_1.setText("<Translated Language>");

        ImageView imageView = new ImageView();
        controller.localeImageView = imageView;
        imageView.setId("localeImageView");
        // Fit bounds of 40 wide by 20 high with the ratio kept: a 100 by 50 image becomes 40 by
        // 20, and a 20 by 20 image scales up to 20 by 20.
        imageView.setFitHeight(20.0);
        imageView.setFitWidth(40.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        label_1.setGraphic(imageView);
        GridPane.setColumnIndex(label_1, 1);
        // The label is placed in column 1 and right-aligned within that cell.
        GridPane.setHalignment(label_1, HPos.RIGHT);
        root_.getChildren().add(label_1);
        Insets insets = new Insets(10.0, 10.0, 10.0, 10.0);
        root_.setPadding(insets);
        // Clicks anywhere on the card, children included, reach this handler, which calls
        // onSelected on the controller held at that moment.
        root_.setOnMouseClicked(event -> controller.onSelected());
        setRoot(root_);

        
        // Runs after all injections and the handler, so the controller sees a complete card.
        controller.initialize();
    }
    
}
