/*
 * Builds a chat channel Tab in plain Java code and wires its nodes and event handlers into a
 * ChannelTabController. build resolves the controller first, then creates the node tree from the
 * top down. The left pane of a SplitPane gets a topic bar, a separator, a message area with
 * overlays and an input bar, and the right pane gets a nested user-list view. Each node the
 * controller needs is assigned to the matching controller field as soon as it is created. The root
 * is stored and the controller's initialize runs only after the whole tree exists, so getRoot and
 * getController give results only after build returns.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChannelTabController;
import com.alnofen.client.chat.ChatUserListController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Tab;

/**
 * Holds the controller and root from the most recent build call; calling build again replaces
 * both.
 */
public class ChannelTabVirtualBuilder implements Fx2jBuilder<ChannelTabController, Tab> {
    /**
     * Stays null until build resolves it. Every event lambda below reads this field when its event
     * fires, not when the lambda is created.
     */
    private ChannelTabController controller;
    private Tab root;

    /**
     * Returns null until build has run.
     */
    @Override
    public ChannelTabController getController() { return controller; }

    /**
     * A controller passed in wins over the factory. The factory is asked for
     * ChannelTabController.class and its result is cast, so a factory that returns another type
     * fails here with ClassCastException. If both arguments are null, the field keeps its earlier
     * value, which is null on a fresh builder.
     */
    private void setController(ChannelTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ChannelTabController) controllerFactory.apply(ChannelTabController.class);
        }
    }

    @Override
    public Tab getRoot() { return root; }

    private void setRoot(Tab root) { this.root = root; }

    @Override
    public void build(ChannelTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // This must come first because the lines that follow write straight into controller
        // fields. build therefore needs either a supplied controller or a factory that yields one;
        // otherwise the first field write throws NullPointerException.
        this.setController(builderProvidedController, controllerFactory);
        javafx.scene.control.Tab root = new javafx.scene.control.Tab();
        // The Tab reaches the controller before it has any content, so the controller holds the
        // same instance that getRoot later returns.
        this.controller.root = root;
        root.setId("root");
        {
            javafx.scene.layout.VBox content = new javafx.scene.layout.VBox();
            // A maximum size of Double.MAX_VALUE and a minimum of zero let this VBox fill the tab
            // and shrink freely, instead of being held to its children's preferred size.
            content.setMaxHeight(Double.MAX_VALUE);
            content.setMaxWidth(Double.MAX_VALUE);
            content.setMinHeight(0.0);
            content.setMinWidth(0.0);
            {
                javafx.scene.control.SplitPane splitPane = new javafx.scene.control.SplitPane();
                // The controller gets each node before its properties are set; this order does not
                // matter because initialize runs only at the end.
                this.controller.splitPane = splitPane;
                splitPane.setId("splitPane");
                {
                    javafx.scene.layout.VBox tabBox = new javafx.scene.layout.VBox();
                    {
                        javafx.scene.layout.HBox topicPane = new javafx.scene.layout.HBox();
                        this.controller.topicPane = topicPane;
                        topicPane.setId("topicPane");
                        {
                            javafx.scene.text.TextFlow topicText = new javafx.scene.text.TextFlow();
                            this.controller.topicText = topicText;
                            topicText.setId("topicText");
                            // Both the TextFlow and the hidden TextField are set to grow
                            // horizontally, so whichever one the controller shows can take the
                            // width that topicButtons leaves over.
                            javafx.scene.layout.HBox.setHgrow(topicText, javafx.scene.layout.Priority.ALWAYS);
                            topicPane.getChildren().add(topicText);
                        }
                        {
                            javafx.scene.control.TextField topicTextField = new javafx.scene.control.TextField();
                            this.controller.topicTextField = topicTextField;
                            topicTextField.setId("topicTextField");
                            topicTextField.setVisible(false);
                            // Pressing Enter in the topic field calls the controller, which the
                            // lambda looks up when the event fires.
                            topicTextField.setOnAction(event -> controller.onTopicTextFieldEntered());
                            javafx.scene.layout.HBox.setHgrow(topicTextField, javafx.scene.layout.Priority.ALWAYS);
                            topicPane.getChildren().add(topicTextField);
                        }
                        {
                            javafx.scene.layout.HBox topicButtons = new javafx.scene.layout.HBox();
                            {
                                javafx.scene.control.Button changeTopicTextButton = new javafx.scene.control.Button();
                                this.controller.changeTopicTextButton = changeTopicTextButton;
                                changeTopicTextButton.setId("changeTopicTextButton");
                                changeTopicTextButton.getStyleClass().add("topic-channel-button");
                                // The edit button, the cancel button and the limit label all start
                                // hidden; showing them is left to the controller.
                                changeTopicTextButton.setVisible(false);
                                {
                                    javafx.scene.layout.Region changeTopicTextIcon = new javafx.scene.layout.Region();
                                    changeTopicTextIcon.getStyleClass().add("icon");
                                    changeTopicTextIcon.getStyleClass().add("icon16x16");
                                    changeTopicTextIcon.getStyleClass().add("mode-edit-icon");
                                    changeTopicTextButton.setGraphic(changeTopicTextIcon);
                                }
                                changeTopicTextButton.setOnAction(event -> controller.onChangeTopicTextButtonClicked());
                                topicButtons.getChildren().add(changeTopicTextButton);
                            }
                            {
                                javafx.scene.control.Button cancelChangesTopicTextButton = new javafx.scene.control.Button();
                                this.controller.cancelChangesTopicTextButton = cancelChangesTopicTextButton;
                                cancelChangesTopicTextButton.setId("cancelChangesTopicTextButton");
                                cancelChangesTopicTextButton.getStyleClass().add("topic-channel-button");
                                cancelChangesTopicTextButton.setVisible(false);
                                {
                                    javafx.scene.layout.Region cancelChangesTopicTextIcon = new javafx.scene.layout.Region();
                                    cancelChangesTopicTextIcon.getStyleClass().add("icon");
                                    cancelChangesTopicTextIcon.getStyleClass().add("icon16x16");
                                    cancelChangesTopicTextIcon.getStyleClass().add("close-icon");
                                    cancelChangesTopicTextButton.setGraphic(cancelChangesTopicTextIcon);
                                }
                                cancelChangesTopicTextButton.setOnAction(event -> controller.onCancelChangesTopicTextButtonClicked());
                                topicButtons.getChildren().add(cancelChangesTopicTextButton);
                            }
                            {
                                javafx.scene.control.Label topicCharactersLimitLabel = new javafx.scene.control.Label();
                                this.controller.topicCharactersLimitLabel = topicCharactersLimitLabel;
                                topicCharactersLimitLabel.setId("topicCharactersLimitLabel");
                                topicCharactersLimitLabel.setVisible(false);
                                topicButtons.getChildren().add(topicCharactersLimitLabel);
                            }
                            // CENTER_LEFT lines up the icon buttons and the label vertically. The
                            // spacing of 4 keeps them closer together than the 8-pixel gap used in
                            // the outer topic bar.
                            topicButtons.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                            topicButtons.setSpacing(4.0);
                            topicPane.getChildren().add(topicButtons);
                        }
                        topicPane.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
                        topicPane.setSpacing(8.0);
                        // The topic bar is the first child added to tabBox, so it sits above the
                        // separator, the messages and the input bar.
                        topicPane.getStyleClass().add("topic-channel");
                        tabBox.getChildren().add(topicPane);
                    }
                    {
                        javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
                        // Double.MAX_VALUE lets the separator stretch across the full width of the
                        // VBox.
                        separator.setMaxWidth(Double.MAX_VALUE);
                        tabBox.getChildren().add(separator);
                    }
                    {
                        javafx.scene.layout.AnchorPane messagesPane = new javafx.scene.layout.AnchorPane();
                        {
                            javafx.scene.control.ListView messagesListView = new javafx.scene.control.ListView();
                            messagesListView.setId("messagesListView");
                            // Anchored at zero on all four sides, the list fills the whole
                            // messagesPane. Children added to the AnchorPane after it are drawn on
                            // top of it.
                            javafx.scene.layout.AnchorPane.setBottomAnchor(messagesListView, 0.0);
                            javafx.scene.layout.AnchorPane.setLeftAnchor(messagesListView, 0.0);
                            javafx.scene.layout.AnchorPane.setRightAnchor(messagesListView, 0.0);
                            javafx.scene.layout.AnchorPane.setTopAnchor(messagesListView, 0.0);
                            messagesPane.getChildren().add(messagesListView);
                        }
                        {
                            javafx.scene.layout.HBox chatMessageSearchContainer = new javafx.scene.layout.HBox();
                            this.controller.chatMessageSearchContainer = chatMessageSearchContainer;
                            chatMessageSearchContainer.setId("chatMessageSearchContainer");
                            // The search container starts hidden. Its zero right and top anchors
                            // below place it over the top-right corner of the message list when it
                            // is shown.
                            chatMessageSearchContainer.setVisible(false);
                            {
                                javafx.scene.control.Button closeChatMessageSearchButton = new javafx.scene.control.Button();
                                this.controller.closeChatMessageSearchButton = closeChatMessageSearchButton;
                                closeChatMessageSearchButton.setId("closeChatMessageSearchButton");
                                // The button is not focus-traversable, so keyboard focus traversal
                                // skips it and goes on to the search field and other controls.
                                closeChatMessageSearchButton.setFocusTraversable(false);
                                // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so neither the
                                // button nor its icon shrinks below its preferred size when space
                                // is tight.
                                closeChatMessageSearchButton.setMinHeight(Double.NEGATIVE_INFINITY);
                                closeChatMessageSearchButton.setMinWidth(Double.NEGATIVE_INFINITY);
                                closeChatMessageSearchButton.getStyleClass().add("close-search-text-button");
                                {
                                    javafx.scene.layout.StackPane closeSearchGraphic = new javafx.scene.layout.StackPane();
                                    {
                                        javafx.scene.layout.Region closeSearchIcon = new javafx.scene.layout.Region();
                                        closeSearchIcon.setMinHeight(Double.NEGATIVE_INFINITY);
                                        closeSearchIcon.setMinWidth(Double.NEGATIVE_INFINITY);
                                        closeSearchIcon.getStyleClass().add("icon");
                                        closeSearchIcon.getStyleClass().add("close-icon");
                                        closeSearchGraphic.getChildren().add(closeSearchIcon);
                                    }
                                    closeChatMessageSearchButton.setGraphic(closeSearchGraphic);
                                }
                                closeChatMessageSearchButton.setOnAction(event -> controller.onChatMessageSearchButtonClicked());
                                chatMessageSearchContainer.getChildren().add(closeChatMessageSearchButton);
                            }
                            {
                                javafx.scene.control.TextField chatMessageSearchTextField = new javafx.scene.control.TextField();
                                this.controller.chatMessageSearchTextField = chatMessageSearchTextField;
                                chatMessageSearchTextField.setId("chatMessageSearchTextField");
                                // ResourceBundle.getString throws MissingResourceException for an
                                // absent key, so the bundle passed to build must define both
                                // chat.filter.prompt and chat.messagePrompt.
                                chatMessageSearchTextField.setPromptText(resources.getString("chat.filter.prompt"));
                                chatMessageSearchContainer.getChildren().add(chatMessageSearchTextField);
                            }
                            javafx.scene.layout.AnchorPane.setRightAnchor(chatMessageSearchContainer, 0.0);
                            javafx.scene.layout.AnchorPane.setTopAnchor(chatMessageSearchContainer, 0.0);
                            messagesPane.getChildren().add(chatMessageSearchContainer);
                        }
                        {
                            javafx.scene.control.ToggleButton userListVisibilityToggleButton = new javafx.scene.control.ToggleButton();
                            this.controller.userListVisibilityToggleButton = userListVisibilityToggleButton;
                            userListVisibilityToggleButton.setId("userListVisibilityToggleButton");
                            userListVisibilityToggleButton.setMnemonicParsing(false);
                            // The toggle starts selected, matching the user list, which is present
                            // in the split pane from the start.
                            userListVisibilityToggleButton.setSelected(true);
                            userListVisibilityToggleButton.getStyleClass().add("pane-toggler");
                            userListVisibilityToggleButton.getStyleClass().add("right");
                            {
                                javafx.scene.layout.Region toggleIcon = new javafx.scene.layout.Region();
                                toggleIcon.getStyleClass().add("icon");
                                toggleIcon.getStyleClass().add("toggle-icon");
                                userListVisibilityToggleButton.setGraphic(toggleIcon);
                            }
                            javafx.scene.layout.AnchorPane.setRightAnchor(userListVisibilityToggleButton, 0.0);
                            // A top anchor of 40 places the toggle 40 pixels below the top-right
                            // corner, where the search container is anchored at 0.
                            javafx.scene.layout.AnchorPane.setTopAnchor(userListVisibilityToggleButton, 40.0);
                            messagesPane.getChildren().add(userListVisibilityToggleButton);
                        }
                        // Only messagesPane has Vgrow in tabBox, so it takes all extra height
                        // while the topic bar, separator and input bar keep their preferred
                        // heights.
                        javafx.scene.layout.VBox.setVgrow(messagesPane, javafx.scene.layout.Priority.ALWAYS);
                        tabBox.getChildren().add(messagesPane);
                    }
                    {
                        javafx.scene.layout.HBox messageInputBar = new javafx.scene.layout.HBox();
                        messageInputBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                        messageInputBar.getStyleClass().add("channel-chat-container");
                        {
                            javafx.scene.control.TextField messageTextField = new javafx.scene.control.TextField();
                            this.controller.messageTextField = messageTextField;
                            messageTextField.setId("messageTextField");
                            messageTextField.setMaxWidth(Double.MAX_VALUE);
                            messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
                            messageTextField.getStyleClass().add("channel-chat-text-field");
                            // Pressing Enter in the message field calls onSendMessage, with the
                            // controller read when the event fires.
                            messageTextField.setOnAction(event -> controller.onSendMessage());
                            // Horizontal grow together with a maximum width of Double.MAX_VALUE
                            // lets the text field take all the width the emoticons button does not
                            // use.
                            javafx.scene.layout.HBox.setHgrow(messageTextField, javafx.scene.layout.Priority.ALWAYS);
                            messageInputBar.getChildren().add(messageTextField);
                        }
                        {
                            javafx.scene.control.Button emoticonsButton = new javafx.scene.control.Button();
                            this.controller.emoticonsButton = emoticonsButton;
                            emoticonsButton.setId("emoticonsButton");
                            emoticonsButton.setMnemonicParsing(false);
                            emoticonsButton.getStyleClass().add("open-emoticons-window");
                            {
                                javafx.scene.layout.Region emoticonsIcon = new javafx.scene.layout.Region();
                                emoticonsIcon.getStyleClass().add("icon");
                                emoticonsIcon.getStyleClass().add("icon24x24");
                                emoticonsIcon.getStyleClass().add("interacting-icon");
                                emoticonsIcon.getStyleClass().add("friend-icon");
                                emoticonsButton.setGraphic(emoticonsIcon);
                            }
                            emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
                            messageInputBar.getChildren().add(emoticonsButton);
                        }
                        tabBox.getChildren().add(messageInputBar);
                    }
                    splitPane.getItems().add(tabBox);
                }
                {
                    UserListBuilder chatUserListBuilder = new UserListBuilder();
                    // The nested builder gets null for its controller and root, plus the same
                    // resources and factory. Its finished root VBox and controller are then
                    // injected here, and the user list becomes the second split pane item, to the
                    // right of the chat.
                    chatUserListBuilder.build(null, null, resources, controllerFactory);
                    javafx.scene.layout.VBox chatUserList = chatUserListBuilder.getRoot();
                    ChatUserListController chatUserListController = chatUserListBuilder.getController();
                    this.controller.chatUserListController = chatUserListController;
                    this.controller.chatUserList = chatUserList;
                    chatUserList.setId("chatUserList");
                    splitPane.getItems().add(chatUserList);
                }
                // With two items there is one divider, and 0.8 gives the chat side 80 percent of
                // the width. In a 1000-pixel-wide split pane, for example, the user list starts
                // about 200 pixels wide, less the divider's own width.
                splitPane.setDividerPositions(0.8);
                splitPane.setMaxWidth(Double.MAX_VALUE);
                // Vgrow on the split pane lets it fill the content VBox vertically, and with it
                // the tab.
                javafx.scene.layout.VBox.setVgrow(splitPane, javafx.scene.layout.Priority.ALWAYS);
                content.getChildren().add(splitPane);
            }
            // Unlike the lambdas above, this method reference binds the controller instance at
            // this point. Key-released events from focused descendants, such as the text fields,
            // bubble up to content unless something consumes them first.
            content.setOnKeyReleased(controller::onChatChannelKeyReleased);
            root.setContent(content);
        }
        {
            javafx.scene.layout.Region hashtagIcon = new javafx.scene.layout.Region();
            hashtagIcon.getStyleClass().add("icon");
            hashtagIcon.getStyleClass().add("icon16x16");
            hashtagIcon.getStyleClass().add("hashtag-icon");
            // The hashtag region becomes the tab header graphic, and its look comes entirely from
            // the three CSS style classes.
            root.setGraphic(hashtagIcon);
        }
        // The root is stored only after its content and graphic are in place.
        this.setRoot(root);
        // This runs last, so initialize sees every injected field, including
        // chatUserListController. Any listeners or bindings it adds attach to nodes that already
        // sit in the finished tree.
        this.controller.initialize();
    }
}
