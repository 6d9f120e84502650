/*
 * Builds, in plain Java, the node tree for one chat channel tab and wires it to a
 * ChannelTabController. build first picks the controller (a passed-in one, else one from the
 * factory), then creates nodes top-down, storing each named node in a controller field and binding
 * event handlers to controller methods as it goes. The tab content is a vertical box holding a
 * split pane: the left side stacks the topic bar, a separator, the message area with overlaid
 * search and toggle controls, and the input row, and the right side is a user list made by a
 * nested UserListEtherealBuilder. When the tree is done it is stored as the root, and the
 * controller's initialize runs last.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChannelTabController;
import com.alnofen.client.chat.ChatUserListController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * getController and getRoot return null until build has run on this instance.
 */
public class ChannelTabVirtualEtherealBuilder implements Fx2jBuilder<ChannelTabController, Tab> {

    /**
     * Every field write and every event handler in build goes through this reference, so it must
     * be non-null before the first node is created.
     */
    private ChannelTabController controller;
    @Override
    public ChannelTabController getController() {
        return controller;
    }
    /**
     * A controller passed by the caller takes priority, and the factory is asked for a
     * ChannelTabController only when that is null. If both are null the field keeps its previous
     * value (null on a fresh builder), and build then throws NullPointerException at its first
     * controller field write.
     */
    private void setController(ChannelTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if(controllerFactory != null)  {
            this.controller = (ChannelTabController) controllerFactory.apply(ChannelTabController.class);
        }
    }

    /**
     * Holds the finished tab and is set only near the end of build.
     */
    private Tab root;
    @Override
    public Tab getRoot() {
        return root;
    }
    private void setRoot(Tab root){
        this.root = root;
    }

    /**
     * Builds the tree in one depth-first pass: each brace block creates a node, configures it,
     * fills its children and only then adds it to its parent. Text comes from resources, so a
     * missing key such as chat.messagePrompt throws MissingResourceException partway through,
     * before the root is stored or initialize runs.
     */
    @Override
    public void build(ChannelTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        Tab root = new Tab();
        // The tab reaches the controller before it has any content, and the rest of the tree is
        // attached to this same object.
        controller.root = root;
        root.setId("root");
        {
            VBox vBox0 = new VBox();
            // Maximum sizes of Double.MAX_VALUE and minimums of 0 let the outer box stretch to
            // fill the tab and shrink fully when space is tight.
            vBox0.setMaxHeight(Double.MAX_VALUE);
            vBox0.setMaxWidth(Double.MAX_VALUE);
            vBox0.setMinHeight(0.0D);
            vBox0.setMinWidth(0.0D);
            {
                SplitPane splitPane = new SplitPane();
                controller.splitPane = splitPane;
                splitPane.setId("splitPane");
                {
                    VBox vBox1 = new VBox();
                    {
                        HBox topicPane = new HBox();
                        controller.topicPane = topicPane;
                        topicPane.setId("topicPane");
                        {
                            TextFlow topicText = new TextFlow();
                            controller.topicText = topicText;
                            topicText.setId("topicText");
                            // The text flow and the edit field both grow horizontally with ALWAYS,
                            // so they split the spare width of the topic bar between them.
                            HBox.setHgrow(topicText, Priority.ALWAYS);
                            topicPane.getChildren().add(topicText);
                        }
                        {
                            TextField topicTextField = new TextField();
                            controller.topicTextField = topicTextField;
                            topicTextField.setId("topicTextField");
                            // Hidden but still managed: an invisible node keeps its place in HBox
                            // layout, so this field still takes width next to the topic text.
                            topicTextField.setVisible(false);
                            // A TextField fires its action on Enter. The lambda reads the
                            // controller field when the event fires, not when the handler is set.
                            topicTextField.setOnAction(event -> controller.onTopicTextFieldEntered());
                            HBox.setHgrow(topicTextField, Priority.ALWAYS);
                            topicPane.getChildren().add(topicTextField);
                        }
                        {
                            HBox hBox0 = new HBox();
                            {
                                Button changeTopicTextButton = new Button();
                                controller.changeTopicTextButton = changeTopicTextButton;
                                changeTopicTextButton.setId("changeTopicTextButton");
                                // The shared topic-channel-button class and the icon classes on
                                // the empty Region give the button its look purely through CSS.
                                changeTopicTextButton.getStyleClass().add("topic-channel-button");
                                // Starts hidden, and no other line in this builder makes it
                                // visible.
                                changeTopicTextButton.setVisible(false);
                                {
                                    Region region0 = new Region();
                                    region0.getStyleClass().add("icon");
                                    region0.getStyleClass().add("icon16x16");
                                    region0.getStyleClass().add("mode-edit-icon");
                                    changeTopicTextButton.setGraphic(region0);
                                }
                                changeTopicTextButton.setOnAction(event -> controller.onChangeTopicTextButtonClicked());
                                hBox0.getChildren().add(changeTopicTextButton);
                            }
                            {
                                Button cancelChangesTopicTextButton = new Button();
                                controller.cancelChangesTopicTextButton = cancelChangesTopicTextButton;
                                cancelChangesTopicTextButton.setId("cancelChangesTopicTextButton");
                                cancelChangesTopicTextButton.getStyleClass().add("topic-channel-button");
                                cancelChangesTopicTextButton.setVisible(false);
                                {
                                    Region region1 = new Region();
                                    region1.getStyleClass().add("icon");
                                    region1.getStyleClass().add("icon16x16");
                                    region1.getStyleClass().add("close-icon");
                                    cancelChangesTopicTextButton.setGraphic(region1);
                                }
                                cancelChangesTopicTextButton.setOnAction(event -> controller.onCancelChangesTopicTextButtonClicked());
                                hBox0.getChildren().add(cancelChangesTopicTextButton);
                            }
                            {
                                // Starts hidden and with no text, and this builder sets neither
                                // later.
                                Label topicCharactersLimitLabel = new Label();
                                controller.topicCharactersLimitLabel = topicCharactersLimitLabel;
                                topicCharactersLimitLabel.setId("topicCharactersLimitLabel");
                                topicCharactersLimitLabel.setVisible(false);
                                hBox0.getChildren().add(topicCharactersLimitLabel);
                            }
                            // The buttons and the limit label sit 4 px apart, aligned left within
                            // their own box. The enclosing topic bar aligns right with 8 px gaps,
                            // so this group is 8 px from the topic text.
                            hBox0.setAlignment(Pos.CENTER_LEFT);
                            hBox0.setSpacing(4.0D);
                            topicPane.getChildren().add(hBox0);
                        }
                        topicPane.setAlignment(Pos.CENTER_RIGHT);
                        topicPane.setSpacing(8.0D);
                        topicPane.getStyleClass().add("topic-channel");
                        vBox1.getChildren().add(topicPane);
                    }
                    {
                        Separator separator0 = new Separator();
                        // Unlimited maximum width lets the separator span the whole column instead
                        // of keeping its preferred width.
                        separator0.setMaxWidth(Double.MAX_VALUE);
                        vBox1.getChildren().add(separator0);
                    }
                    {
                        AnchorPane anchorPane0 = new AnchorPane();
                        {
                            // Anchored 0 px from all four edges, the message list fills the anchor
                            // pane. The search container and toggle button added after it are
                            // painted on top of it.
                            ListView messagesListView = new ListView();
                            messagesListView.setId("messagesListView");
                            AnchorPane.setBottomAnchor(messagesListView, 0.0D);
                            AnchorPane.setLeftAnchor(messagesListView, 0.0D);
                            AnchorPane.setRightAnchor(messagesListView, 0.0D);
                            AnchorPane.setTopAnchor(messagesListView, 0.0D);
                            anchorPane0.getChildren().add(messagesListView);
                        }
                        {
                            HBox chatMessageSearchContainer = new HBox();
                            controller.chatMessageSearchContainer = chatMessageSearchContainer;
                            chatMessageSearchContainer.setId("chatMessageSearchContainer");
                            // Hidden at first. Anchored only at top and right, it overlays the
                            // upper-right corner of the message list when shown.
                            chatMessageSearchContainer.setVisible(false);
                            {
                                Button closeChatMessageSearchButton = new Button();
                                controller.closeChatMessageSearchButton = closeChatMessageSearchButton;
                                closeChatMessageSearchButton.setId("closeChatMessageSearchButton");
                                // Not focus-traversable, so keyboard Tab navigation skips the
                                // close button and reaches the search field.
                                closeChatMessageSearchButton.setFocusTraversable(false);
                                // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE,
                                // so the button's minimum size equals its preferred size and it
                                // won't shrink below it. The icon Region inside uses the same
                                // rule.
                                closeChatMessageSearchButton.setMinHeight(Double.NEGATIVE_INFINITY);
                                closeChatMessageSearchButton.setMinWidth(Double.NEGATIVE_INFINITY);
                                closeChatMessageSearchButton.getStyleClass().add("close-search-text-button");
                                {
                                    StackPane stackPane0 = new StackPane();
                                    {
                                        Region region2 = new Region();
                                        region2.setMinHeight(Double.NEGATIVE_INFINITY);
                                        region2.setMinWidth(Double.NEGATIVE_INFINITY);
                                        region2.getStyleClass().add("icon");
                                        region2.getStyleClass().add("close-icon");
                                        stackPane0.getChildren().add(region2);
                                    }
                                    closeChatMessageSearchButton.setGraphic(stackPane0);
                                }
                                closeChatMessageSearchButton.setOnAction(event -> controller.onChatMessageSearchButtonClicked());
                                chatMessageSearchContainer.getChildren().add(closeChatMessageSearchButton);
                            }
                            {
                                TextField chatMessageSearchTextField = new TextField();
                                controller.chatMessageSearchTextField = chatMessageSearchTextField;
                                chatMessageSearchTextField.setId("chatMessageSearchTextField");
                                chatMessageSearchTextField.setPromptText(resources.getString("chat.filter.prompt"));
                                chatMessageSearchContainer.getChildren().add(chatMessageSearchTextField);
                            }
                            AnchorPane.setRightAnchor(chatMessageSearchContainer, 0.0D);
                            AnchorPane.setTopAnchor(chatMessageSearchContainer, 0.0D);
                            anchorPane0.getChildren().add(chatMessageSearchContainer);
                        }
                        {
                            ToggleButton userListVisibilityToggleButton = new ToggleButton();
                            controller.userListVisibilityToggleButton = userListVisibilityToggleButton;
                            userListVisibilityToggleButton.setId("userListVisibilityToggleButton");
                            // With mnemonic parsing off, an underscore in the button text would be
                            // shown literally instead of marking a shortcut key.
                            userListVisibilityToggleButton.setMnemonicParsing(false);
                            // The toggle starts selected, and the user list is already in the
                            // split pane when build returns.
                            userListVisibilityToggleButton.setSelected(true);
                            userListVisibilityToggleButton.getStyleClass().add("pane-toggler");
                            userListVisibilityToggleButton.getStyleClass().add("right");
                            {
                                Region region3 = new Region();
                                region3.getStyleClass().add("icon");
                                region3.getStyleClass().add("toggle-icon");
                                userListVisibilityToggleButton.setGraphic(region3);
                            }
                            AnchorPane.setRightAnchor(userListVisibilityToggleButton, 0.0D);
                            // A top anchor of 40 with right anchor 0 puts the toggle 40 px below
                            // the top-right corner, where the search container is anchored at 0.
                            AnchorPane.setTopAnchor(userListVisibilityToggleButton, 40.0D);
                            anchorPane0.getChildren().add(userListVisibilityToggleButton);
                        }
                        // ALWAYS vertical grow gives the message area all spare column height, so
                        // the topic bar, separator and input row stay at their preferred heights.
                        VBox.setVgrow(anchorPane0, Priority.ALWAYS);
                        vBox1.getChildren().add(anchorPane0);
                    }
                    {
                        HBox hBox1 = new HBox();
                        hBox1.setAlignment(Pos.CENTER_LEFT);
                        hBox1.getStyleClass().add("channel-chat-container");
                        {
                            TextField messageTextField = new TextField();
                            controller.messageTextField = messageTextField;
                            messageTextField.setId("messageTextField");
                            messageTextField.setMaxWidth(Double.MAX_VALUE);
                            messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
                            messageTextField.getStyleClass().add("channel-chat-text-field");
                            // Pressing Enter in the message field calls onSendMessage. This row
                            // has no separate send button, only the emoticons button.
                            messageTextField.setOnAction(event -> controller.onSendMessage());
                            // The text field takes all width left over after the emoticons button.
                            HBox.setHgrow(messageTextField, Priority.ALWAYS);
                            hBox1.getChildren().add(messageTextField);
                        }
                        {
                            Button emoticonsButton = new Button();
                            controller.emoticonsButton = emoticonsButton;
                            emoticonsButton.setId("emoticonsButton");
                            emoticonsButton.setMnemonicParsing(false);
                            emoticonsButton.getStyleClass().add("open-emoticons-window");
                            {
                                Region region4 = new Region();
                                region4.getStyleClass().add("icon");
                                region4.getStyleClass().add("icon24x24");
                                region4.getStyleClass().add("interacting-icon");
                                region4.getStyleClass().add("friend-icon");
                                emoticonsButton.setGraphic(region4);
                            }
                            emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
                            hBox1.getChildren().add(emoticonsButton);
                        }
                        vBox1.getChildren().add(hBox1);
                    }
                    splitPane.getItems().add(vBox1);
                }
                {
                    // The nested builder gets no controller or root, only the same resources and
                    // factory. Its root and controller are read back after its build and stored on
                    // this tab's controller.
                    UserListEtherealBuilder chatUserListBuilder = new UserListEtherealBuilder();
                    chatUserListBuilder.build(null, null, resources, controllerFactory);
                    VBox chatUserList = chatUserListBuilder.getRoot();
                    ChatUserListController chatUserListController = chatUserListBuilder.getController();
                    controller.chatUserListController = chatUserListController;
                    controller.chatUserList = chatUserList;
                    // The id is set after the nested build, so here it replaces any id that build
                    // gave the VBox.
                    chatUserList.setId("chatUserList");
                    splitPane.getItems().add(chatUserList);
                }
                // With two items there is one divider, and 0.8 places it at 80 % of the width. For
                // example, a 1000 px wide split puts the divider near 800 px, which leaves about
                // 200 px for the user list.
                splitPane.setDividerPositions(0.8D);
                splitPane.setMaxWidth(Double.MAX_VALUE);
                VBox.setVgrow(splitPane, Priority.ALWAYS);
                vBox0.getChildren().add(splitPane);
            }
            // Key releases from any focused node inside the content box bubble up to this handler.
            // The method reference binds the current controller now, at build time.
            vBox0.setOnKeyReleased(controller::onChatChannelKeyReleased);
            root.setContent(vBox0);
        }
        {
            Region region5 = new Region();
            region5.getStyleClass().add("icon");
            region5.getStyleClass().add("icon16x16");
            region5.getStyleClass().add("hashtag-icon");
            // The hashtag icon Region becomes the tab header graphic and is styled only by its CSS
            // classes.
            root.setGraphic(region5);
        }
        setRoot(root);
        // initialize runs only after the root is stored and every controller field set here is
        // filled, including the nested user list and its controller.
        controller.initialize();
    }

}
