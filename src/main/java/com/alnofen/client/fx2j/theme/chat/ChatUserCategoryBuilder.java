/*
 * Builds, in code, the JavaFX row for a chat user-list category header and connects it to a
 * ChatCategoryItemController. build picks the controller, then creates an HBox holding a chevron
 * Region, a category Label and a user-counter Label in that order. It stores each node in a
 * controller field, attaches handlers, keeps the root and calls initialize last. getController and
 * getRoot return what the last build stored, so both are null before build runs.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChatCategoryItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class ChatUserCategoryBuilder implements Fx2jBuilder<ChatCategoryItemController, HBox> {

    private ChatCategoryItemController controller;

    private HBox root;

    @Override
    public ChatCategoryItemController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority, and the factory is asked only when none is given.
     * build dereferences the result straight away, so one of the two sources must supply a
     * controller.
     */
    private void setController(ChatCategoryItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ChatCategoryItemController) controllerFactory.apply(ChatCategoryItemController.class);
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(ChatCategoryItemController builderProvidedController, HBox builderProvidedRoot,  ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // javafx.scene.layout.HBox
        HBox root = new HBox();
        // Each node goes into its controller field as soon as it exists, so every field is filled
        // by the time initialize runs at the end.
        this.controller.root = root;

        root.setId("root");

        // javafx.scene.layout.Region
        Region categoryChevron = new Region();
        this.controller.categoryChevron = categoryChevron;

        categoryChevron.setId("categoryChevron");
        categoryChevron.getStyleClass().add("chat-user-category-chevron");

        root.getChildren().add(categoryChevron);

        // javafx.scene.control.Label
        Label categoryLabel = new Label();
        this.controller.categoryLabel = categoryLabel;

        categoryLabel.setId("categoryLabel");
        // Only the category label opens a context menu, while a click anywhere on the row goes to
        // onCategoryClicked below.
        categoryLabel.setOnContextMenuRequested(controller::onContextMenuRequested);

        root.getChildren().add(categoryLabel);

        // javafx.scene.control.Label
        Label userCounterLabel = new Label();
        this.controller.userCounterLabel = userCounterLabel;

        userCounterLabel.setId("userCounterLabel");
        userCounterLabel.getStyleClass().add("user-counter");

        root.getChildren().add(userCounterLabel);

        root.setAlignment(Pos.CENTER_LEFT);
        // Maximum sizes of Double.MAX_VALUE let a parent stretch the row beyond its preferred size
        // to fill the available space.
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);
        root.setSpacing(6.0);
        root.getStyleClass().add("clickable");
        root.getStyleClass().add("chat-user-list-category");
        root.setOnMouseClicked(controller::onCategoryClicked);

        setRoot(root);
        // This call comes last, so the controller sees the finished tree with every handler
        // already attached.
        this.controller.initialize();
    }
}
