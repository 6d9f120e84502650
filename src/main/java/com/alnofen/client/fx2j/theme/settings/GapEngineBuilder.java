/*
 * Builds the gap engine settings panel as one vertical stack of a title, three checkboxes and
 * several wrapped description labels, and hands each checkbox and the root to public fields of the
 * controller. build resolves the controller first, then creates each node, injects it and appends
 * it in display order, stores the root, and calls initialize last. Both getters return null until
 * build has finished.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.preferences.ui.GapEngineSettingsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class GapEngineBuilder implements Fx2jBuilder<GapEngineSettingsController, VBox> {

    
    /**
     * Set only through setController, and stays null before build runs or when build receives
     * neither a controller nor a factory.
     */
    private GapEngineSettingsController controller;

    @Override
    public GapEngineSettingsController getController() {
        return controller;
    }

    /**
     * A supplied controller wins over the factory. When both are null the field keeps its current
     * value, so a first build with both null leaves it null and build throws NullPointerException
     * at the first controller field assignment.
     */
    private void setController(GapEngineSettingsController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            // The cast assumes the factory returns an instance of the requested class; any other
            // object throws ClassCastException here.
            this.controller = (GapEngineSettingsController)controllerFactory.apply(GapEngineSettingsController.class);
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox builderProvidedRoot) {
        this.root = builderProvidedRoot;
    }

    @Override
    public void build(
        GapEngineSettingsController builderProvidedController,
        VBox builderProvidedRoot,
        ResourceBundle resources,
        Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // A new VBox is made on every call, so each build produces a separate tree and replaces
        // the stored root.
        VBox root_ = new VBox();
        controller.gapEngineRoot = root_;
        root_.setId("gapEngineRoot");

        Label label = new Label();
        label.getStyleClass().add("setting-title");
        // The title is a fixed literal. Every later text is read from resources, and getString
        // throws MissingResourceException for an absent key.
        label.setText("Gap Engine");
        root_.getChildren().add(label);

        CheckBox checkBox = new CheckBox();
        controller.gapEngineForReplays = checkBox;
        checkBox.setId("gapEngineForReplays");
        checkBox.setText(resources.getString("settings.gapEngine.replays"));
        root_.getChildren().add(checkBox);

        CheckBox checkBox_1 = new CheckBox();
        controller.gapEngineForGames = checkBox_1;
        checkBox_1.setId("gapEngineForGames");
        checkBox_1.setText(resources.getString("settings.gapEngine.games"));
        root_.getChildren().add(checkBox_1);

        Label label_1 = new Label();
        label_1.getStyleClass().add("setting-description");
        label_1.setText(resources.getString("settings.gapEngine.serverSimulation.description"));
        // Wrapping lets long description text break across lines within the VBox width instead of
        // being cut short with an ellipsis.
        label_1.setWrapText(true);
        root_.getChildren().add(label_1);

        Label label_2 = new Label();
        label_2.getStyleClass().add("setting-description");
        label_2.setText(resources.getString("settings.gapEngine.automatic"));
        label_2.setWrapText(true);
        root_.getChildren().add(label_2);

        Label label_3 = new Label();
        label_3.getStyleClass().add("setting-description");
        label_3.setText(resources.getString("settings.gapEngine.access"));
        label_3.setWrapText(true);
        root_.getChildren().add(label_3);

        CheckBox checkBox_2 = new CheckBox();
        controller.autoSendDesyncReports = checkBox_2;
        checkBox_2.setId("autoSendDesyncReports");
        checkBox_2.setText(resources.getString("settings.gapEngine.desyncReports"));
        root_.getChildren().add(checkBox_2);

        Label label_4 = new Label();
        label_4.getStyleClass().add("setting-description");
        label_4.setText(resources.getString("settings.gapEngine.desyncReports.description"));
        label_4.setWrapText(true);
        root_.getChildren().add(label_4);
        // Eight children sit in this VBox, so 8.0 spacing gives seven gaps totalling 56 pixels.
        root_.setSpacing(8.0);
        root_.getStyleClass().add("setting-container");
        setRoot(root_);

        
        // initialize runs after all three checkboxes and the root are injected, so it can rely on
        // every controller field being set.
        controller.initialize();
    }
    
}
