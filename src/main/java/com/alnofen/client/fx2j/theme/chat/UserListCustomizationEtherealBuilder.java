/*
 * Creates a user list settings pane in code: a right-aligned vertical box of two localized labels,
 * each with a checkbox shown to the right of its text. build resolves the controller and hands the
 * root and both checkboxes to controller fields as soon as each is created. It then records the
 * root and calls controller.initialize last, once every injected field is set. No handlers are
 * wired in this file, so checkbox behavior is left to the controller.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.UserListCustomizationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * Builds the Ethereal variant of the chat user list settings view.
 */
public class UserListCustomizationEtherealBuilder implements Fx2jBuilder<UserListCustomizationController, VBox> {
    @Getter
    private UserListCustomizationController controller;
    @Getter
    private VBox root;

    /**
     * Picks the controller passed in, or else the one the factory creates for
     * UserListCustomizationController. With both null the field keeps its prior value, null for a
     * new builder, and build fails at its first controller access.
     */
    private void setController(UserListCustomizationController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (UserListCustomizationController) controllerFactory.apply(UserListCustomizationController.class);
        }
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(UserListCustomizationController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        controller.root = root;
        root.setId("root");
        root.setAlignment(Pos.TOP_RIGHT);
        // Setting min and max to NEGATIVE_INFINITY, the value of Region.USE_PREF_SIZE, pins the
        // box to its preferred size whatever space the parent offers.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.setSpacing(6.0);
        root.getStyleClass().add("user-list-settings");
        Label showMapPreviewLabel = new Label();
        // The RIGHT content display places the checkbox graphic after the text.
        showMapPreviewLabel.setContentDisplay(ContentDisplay.RIGHT);
        // A missing key makes getString throw MissingResourceException during build, before
        // initialize is reached.
        showMapPreviewLabel.setText(resources.getString("chat.userList.customization.showMapPreview"));
        CheckBox showMapPreviewCheckBox = new CheckBox();
        controller.showMapPreviewCheckBox = showMapPreviewCheckBox;
        showMapPreviewCheckBox.setId("showMapPreviewCheckBox");
        showMapPreviewCheckBox.setMnemonicParsing(false);
        // Making the checkbox the label's graphic keeps text and box together as one child of the
        // root.
        showMapPreviewLabel.setGraphic(showMapPreviewCheckBox);
        root.getChildren().add(showMapPreviewLabel);
        Label showPlayerStatusLabel = new Label();
        showPlayerStatusLabel.setContentDisplay(ContentDisplay.RIGHT);
        showPlayerStatusLabel.setText(resources.getString("chat.userList.customization.showPlayerStatus"));
        CheckBox showMapNameCheckBox = new CheckBox();
        controller.showMapNameCheckBox = showMapNameCheckBox;
        showMapNameCheckBox.setId("showMapNameCheckBox");
        showMapNameCheckBox.setMnemonicParsing(false);
        showPlayerStatusLabel.setGraphic(showMapNameCheckBox);
        root.getChildren().add(showPlayerStatusLabel);
        setRoot(root);
        // Runs last so initialize can rely on both injected checkboxes and the root.
        controller.initialize();
    }
}
