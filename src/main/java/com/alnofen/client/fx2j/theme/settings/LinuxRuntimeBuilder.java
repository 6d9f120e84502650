/*
 * Builds the Linux runtime settings view: a VBox of labels, a console checkbox, an inner options
 * group and a prepare section with a button, progress indicator and status label. build resolves
 * the controller, then creates the nodes in display order, injects the interactive ones into
 * controller fields and wires the refresh and prepare buttons to controller methods. After the
 * root is stored, initialize runs last. Most texts are read from resources by key, so every key
 * must exist or getString throws MissingResourceException.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.preferences.ui.LinuxRuntimeSettingsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LinuxRuntimeBuilder implements Fx2jBuilder<LinuxRuntimeSettingsController, VBox> {

    
    /**
     * Stays null until setController assigns it; a build with neither a controller nor a factory
     * leaves it null.
     */
    private LinuxRuntimeSettingsController controller;

    @Override
    public LinuxRuntimeSettingsController getController() {
        return controller;
    }

    /**
     * A non-null supplied controller is used directly, otherwise the factory is asked for one.
     * With both null the previous value remains, so a first build then throws NullPointerException
     * at the first injection.
     */
    private void setController(LinuxRuntimeSettingsController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            // The factory's result is cast, so an object of another type throws
            // ClassCastException.
            this.controller = (LinuxRuntimeSettingsController)controllerFactory.apply(LinuxRuntimeSettingsController.class);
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
        LinuxRuntimeSettingsController builderProvidedController,
        VBox builderProvidedRoot,
        ResourceBundle resources,
        Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // A new root is created on each build and becomes the value getRoot returns.
        VBox root_ = new VBox();
        controller.linuxRuntimeRoot = root_;
        root_.setId("linuxRuntimeRoot");

        Label label = new Label();
        label.getStyleClass().add("setting-title");
        label.setText(resources.getString("settings.linux.title"));
        root_.getChildren().add(label);

        Label label_1 = new Label();
        label_1.setText(resources.getString("settings.linux.description"));
        label_1.setWrapText(true);
        root_.getChildren().add(label_1);

        CheckBox checkBox = new CheckBox();
        controller.showConsole = checkBox;
        checkBox.setId("showConsole");
        checkBox.setText(resources.getString("settings.linux.showConsole"));
        root_.getChildren().add(checkBox);

        Label label_2 = new Label();
        label_2.getStyleClass().add("setting-description");
        label_2.setText(resources.getString("settings.linux.consoleHelp"));
        label_2.setWrapText(true);
        root_.getChildren().add(label_2);

        // The runtime, Proton, prefix, script and wrapper controls sit in this inner VBox, which
        // is injected as one node so the controller holds the whole group as well as its parts.
        VBox vBox = new VBox();
        controller.runtimeOptions = vBox;
        vBox.setId("runtimeOptions");

        Label label_3 = new Label();
        label_3.setText(resources.getString("settings.linux.runtime"));
        vBox.getChildren().add(label_3);

        // Declared with the raw ComboBox type, so no item type is enforced here.
        ComboBox comboBox = new ComboBox();
        controller.runtimeMode = comboBox;
        comboBox.setId("runtimeMode");
        // An infinite maximum width lets the parent VBox stretch the combo box to its full width.
        comboBox.setMaxWidth(Double.POSITIVE_INFINITY);
        vBox.getChildren().add(comboBox);

        Label label_4 = new Label();
        label_4.setText(resources.getString("settings.linux.proton"));
        vBox.getChildren().add(label_4);

        // Puts the Proton combo box and the refresh button side by side; the row itself is not
        // injected.
        HBox hBox = new HBox();

        ComboBox comboBox_1 = new ComboBox();
        controller.protonVersion = comboBox_1;
        comboBox_1.setId("protonVersion");
        comboBox_1.setMaxWidth(Double.POSITIVE_INFINITY);
        // ALWAYS gives all spare row width to the combo box, so the refresh button keeps its
        // preferred size at the right end.
        HBox.setHgrow(comboBox_1, Priority.ALWAYS);
        hBox.getChildren().add(comboBox_1);

        Button button = new Button();
        controller.refreshVersions = button;
        button.setId("refreshVersions");
        button.setText(resources.getString("settings.linux.refresh"));
        // The handler reads the controller field at click time and calls onRefreshVersions.
        button.setOnAction(event -> controller.onRefreshVersions());
        hBox.getChildren().add(button);
        hBox.setSpacing(8.0);
        vBox.getChildren().add(hBox);

        Label label_5 = new Label();
        label_5.getStyleClass().add("setting-description");
        label_5.setText(resources.getString("settings.linux.pinned"));
        label_5.setWrapText(true);
        vBox.getChildren().add(label_5);

        Label label_6 = new Label();
        label_6.setText(resources.getString("settings.linux.prefix"));
        vBox.getChildren().add(label_6);

        TextField textField = new TextField();
        controller.prefixPath = textField;
        textField.setId("prefixPath");
        vBox.getChildren().add(textField);

        Label label_7 = new Label();
        label_7.setText(resources.getString("settings.linux.scriptTitle"));
        vBox.getChildren().add(label_7);

        TextArea textArea = new TextArea();
        controller.customScript = textArea;
        textArea.setId("customScript");
        // Ten preferred rows set the area's height. Monospace keeps columns aligned, and with
        // wrapping off long lines scroll sideways.
        textArea.setPrefRowCount(10);
        textArea.setStyle("-fx-font-family: monospace;");
        textArea.setWrapText(false);
        vBox.getChildren().add(textArea);

        TextArea textArea_1 = new TextArea();
        controller.managedScript = textArea_1;
        textArea_1.setId("managedScript");
        // Not editable, but its text can still be selected and copied. Seven preferred rows make
        // it shorter than the editable area.
        textArea_1.setEditable(false);
        textArea_1.setPrefRowCount(7);
        textArea_1.setStyle("-fx-font-family: monospace;");
        textArea_1.setWrapText(false);
        vBox.getChildren().add(textArea_1);

        Label label_8 = new Label();
        label_8.getStyleClass().add("setting-description");
        label_8.setText(resources.getString("settings.linux.scriptHelp"));
        label_8.setWrapText(true);
        vBox.getChildren().add(label_8);

        Label label_9 = new Label();
        label_9.setText(resources.getString("settings.linux.wrapperTitle"));
        vBox.getChildren().add(label_9);

        TextField textField_1 = new TextField();
        controller.commandWrapper = textField_1;
        textField_1.setId("commandWrapper");
        // Prompt text shows only while the field is empty and is never its value, so an empty
        // field still yields an empty string.
        textField_1.setPromptText("gamescope -- %s");
        vBox.getChildren().add(textField_1);

        Label label_10 = new Label();
        label_10.getStyleClass().add("setting-description");
        label_10.setText(resources.getString("settings.linux.wrapper"));
        label_10.setWrapText(true);
        vBox.getChildren().add(label_10);
        // Ten-pixel spacing applies only inside the options group; the root uses 14.
        vBox.setSpacing(10.0);
        root_.getChildren().add(vBox);

        Label label_11 = new Label();
        label_11.setText(resources.getString("settings.linux.automatic"));
        label_11.setWrapText(true);
        root_.getChildren().add(label_11);

        Button button_1 = new Button();
        controller.prepareRuntime = button_1;
        button_1.setId("prepareRuntime");
        button_1.setText(resources.getString("settings.linux.prepare"));
        // The prepare button calls onPrepare on the controller held when it is pressed.
        button_1.setOnAction(event -> controller.onPrepare());
        root_.getChildren().add(button_1);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        controller.runtimeProgress = progressIndicator;
        progressIndicator.setId("runtimeProgress");
        // A 24 by 24 preferred size keeps the indicator small within the column.
        progressIndicator.setPrefHeight(24.0);
        progressIndicator.setPrefWidth(24.0);
        root_.getChildren().add(progressIndicator);

        Label label_12 = new Label();
        controller.runtimeStatus = label_12;
        // Starts without text; wrapping lets longer status text span several lines.
        label_12.setId("runtimeStatus");
        label_12.setWrapText(true);
        root_.getChildren().add(label_12);

        Label label_13 = new Label();
        label_13.getStyleClass().add("setting-description");
        label_13.setText(resources.getString("settings.linux.libraries"));
        label_13.setWrapText(true);
        root_.getChildren().add(label_13);
        // The root has ten children, so 14-pixel spacing adds nine gaps, 126 pixels in total.
        root_.setSpacing(14.0);
        root_.getStyleClass().add("view-content");
        setRoot(root_);

        
        // Runs after every field and both button handlers are set.
        controller.initialize();
    }
    
}
