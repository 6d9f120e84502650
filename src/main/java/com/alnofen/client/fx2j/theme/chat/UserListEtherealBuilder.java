/*
 * Creates a chat user list pane in code: a vertical box with a disabled toolbar, holding a filter
 * toggle and a list settings button, above an empty container that fills the rest of the height.
 * build resolves the controller first. It then passes each named node to a controller field as it
 * is created and binds both buttons to controller handlers. Last, it stores the root and calls
 * controller.initialize, so initialize sees every injected node.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChatUserListController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * Builds the Ethereal variant of the chat user list view.
 */
public class UserListEtherealBuilder implements Fx2jBuilder<ChatUserListController, VBox> {
    /**
     * Lombok generates getController and getRoot; root is null until build calls setRoot.
     */
    @Getter
    private ChatUserListController controller;
    @Getter
    private VBox root;

    /**
     * Takes the controller passed in if present, or else the factory's ChatUserListController cast
     * from Object. When both are null the field stays null on a new builder, and build throws
     * NullPointerException at the next line that uses it.
     */
    private void setController(ChatUserListController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ChatUserListController) controllerFactory.apply(ChatUserListController.class);
        }
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(ChatUserListController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        // Each node reaches the controller right after construction, so the controller holds the
        // same instances that end up in the tree.
        controller.root = root;
        root.setId("root");
        // A parent may stretch the pane vertically without limit; width prefers 350 and has a
        // floor of 300.
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMinWidth(300.0);
        root.setPrefWidth(350.0);
        root.getStyleClass().add("chat-channel-users-pane");
        HBox userListTools = new HBox();
        controller.userListTools = userListTools;
        userListTools.setId("userListTools");
        userListTools.setAlignment(Pos.CENTER_LEFT);
        // A disabled parent disables its children, so neither button responds until other code
        // enables this box.
        userListTools.setDisable(true);
        userListTools.setSpacing(10.0);
        userListTools.getStyleClass().add("user-list-tools");
        ToggleButton filterButton = new ToggleButton();
        controller.filterButton = filterButton;
        filterButton.setId("filterButton");
        filterButton.setMnemonicParsing(false);
        filterButton.getStyleClass().add("filter-toggle-button");
        // The Region has no content of its own; its icon is drawn purely through the stylesheet
        // classes added below.
        Region filterIcon = new Region();
        filterIcon.getStyleClass().add("icon");
        filterIcon.getStyleClass().add("filter-icon");
        filterIcon.getStyleClass().add("icon16x16");
        filterButton.setGraphic(filterIcon);
        // The controller field is read when the button fires, not when the handler is created.
        filterButton.setOnAction(event -> controller.onFilterButtonClicked());
        userListTools.getChildren().add(filterButton);
        Button listCustomizationButton = new Button();
        controller.listCustomizationButton = listCustomizationButton;
        listCustomizationButton.setId("listCustomizationButton");
        listCustomizationButton.setMnemonicParsing(false);
        listCustomizationButton.getStyleClass().add("user-list-settings-button");
        Region settingsIcon = new Region();
        settingsIcon.getStyleClass().add("icon");
        settingsIcon.getStyleClass().add("settings-icon");
        settingsIcon.getStyleClass().add("icon16x16");
        listCustomizationButton.setGraphic(settingsIcon);
        listCustomizationButton.setOnAction(event -> controller.onListCustomizationButtonClicked());
        userListTools.getChildren().add(listCustomizationButton);
        root.getChildren().add(userListTools);
        VBox userListContainer = new VBox();
        controller.userListContainer = userListContainer;
        userListContainer.setId("userListContainer");
        // Unbounded max sizes together with Vgrow ALWAYS let this container take all the root's
        // spare height.
        userListContainer.setMaxHeight(Double.MAX_VALUE);
        userListContainer.setMaxWidth(Double.MAX_VALUE);
        userListContainer.setPrefWidth(433.0);
        VBox.setVgrow(userListContainer, Priority.ALWAYS);
        root.getChildren().add(userListContainer);
        // Inside a SplitPane, this stops the pane from resizing with the split pane, so the other
        // items take up size changes.
        SplitPane.setResizableWithParent(root, false);
        setRoot(root);
        // Called after every field and the root are set, so initialize can use all of them.
        controller.initialize();
    }
}
