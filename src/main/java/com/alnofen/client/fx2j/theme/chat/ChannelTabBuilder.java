/*
 * Builds a chat channel Tab in code. Its content is a split pane holding a chat column (topic row,
 * separator, message area with a search box and a user list toggle, and a send bar) and a user
 * list. build resolves the controller, creates nodes top down, stores the named ones in the
 * controller's fields and wires actions to controller methods. Two child builders run inline with
 * a null controller and root, so their controllers come from the same controllerFactory. Their
 * roots and controllers are passed to this controller. initialize is called only at the end, after
 * every field is set.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChannelTabController;
import com.alnofen.client.chat.ChatUserListController;
import com.alnofen.client.chat.FlowlessChatMessagesController;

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

public class ChannelTabBuilder implements Fx2jBuilder<ChannelTabController, Tab> {
    private ChannelTabController controller;
    private Tab root;

    @Override
    public ChannelTabController getController() {
        return controller;
    }

    /**
     * Prefers the caller's controller and falls back to the factory. With neither, controller
     * stays null and build throws at its first field write.
     */
    private void setController(ChannelTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ChannelTabController) controllerFactory.apply(ChannelTabController.class);
        }
    }

    @Override
    public Tab getRoot() {
        return root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    @Override
    public void build(ChannelTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // The controller must be resolved first, because every following step writes into its
        // fields.
        setController(builderProvidedController, controllerFactory);

        Tab root = new Tab();
        this.controller.root = root;
        root.setId("root");

        VBox rootContent = new VBox();
        rootContent.setMaxHeight(Double.MAX_VALUE);
        rootContent.setMaxWidth(Double.MAX_VALUE);
        // Zero minimum sizes let the tab content shrink below its children's preferred sizes
        // instead of forcing the window to stay large.
        rootContent.setMinHeight(0.0);
        rootContent.setMinWidth(0.0);

        SplitPane splitPane = new SplitPane();
        this.controller.splitPane = splitPane;
        splitPane.setId("splitPane");

        VBox chatPane = new VBox();

        HBox topicPane = new HBox();
        this.controller.topicPane = topicPane;
        topicPane.setId("topicPane");

        TextFlow topicText = new TextFlow();
        this.controller.topicText = topicText;
        topicText.setId("topicText");
        // The topic text and the edit field both take spare width. The field is only hidden, not
        // unmanaged, so it still keeps its share of the row.
        HBox.setHgrow(topicText, Priority.ALWAYS);
        topicPane.getChildren().add(topicText);

        TextField topicTextField = new TextField();
        this.controller.topicTextField = topicTextField;
        topicTextField.setId("topicTextField");
        topicTextField.setVisible(false);
        // The lambda reads the controller field when the event fires, not at build time.
        topicTextField.setOnAction(event -> controller.onTopicTextFieldEntered());
        HBox.setHgrow(topicTextField, Priority.ALWAYS);
        topicPane.getChildren().add(topicTextField);

        HBox topicButtons = new HBox();

        Button changeTopicTextButton = new Button();
        this.controller.changeTopicTextButton = changeTopicTextButton;
        changeTopicTextButton.setId("changeTopicTextButton");
        changeTopicTextButton.getStyleClass().add("topic-channel-button");
        // The edit and cancel buttons, the edit field and the character limit label all start
        // hidden. The visible topic is the read-only TextFlow.
        changeTopicTextButton.setVisible(false);
        Region changeTopicTextIcon = new Region();
        changeTopicTextIcon.getStyleClass().add("icon");
        changeTopicTextIcon.getStyleClass().add("icon16x16");
        changeTopicTextIcon.getStyleClass().add("mode-edit-icon");
        changeTopicTextButton.setGraphic(changeTopicTextIcon);
        changeTopicTextButton.setOnAction(event -> controller.onChangeTopicTextButtonClicked());
        topicButtons.getChildren().add(changeTopicTextButton);

        Button cancelChangesTopicTextButton = new Button();
        this.controller.cancelChangesTopicTextButton = cancelChangesTopicTextButton;
        cancelChangesTopicTextButton.setId("cancelChangesTopicTextButton");
        cancelChangesTopicTextButton.getStyleClass().add("topic-channel-button");
        cancelChangesTopicTextButton.setVisible(false);
        Region cancelChangesTopicTextIcon = new Region();
        cancelChangesTopicTextIcon.getStyleClass().add("icon");
        cancelChangesTopicTextIcon.getStyleClass().add("icon16x16");
        cancelChangesTopicTextIcon.getStyleClass().add("close-icon");
        cancelChangesTopicTextButton.setGraphic(cancelChangesTopicTextIcon);
        cancelChangesTopicTextButton.setOnAction(event -> controller.onCancelChangesTopicTextButtonClicked());
        topicButtons.getChildren().add(cancelChangesTopicTextButton);

        Label topicCharactersLimitLabel = new Label();
        this.controller.topicCharactersLimitLabel = topicCharactersLimitLabel;
        topicCharactersLimitLabel.setId("topicCharactersLimitLabel");
        topicCharactersLimitLabel.setVisible(false);
        topicButtons.getChildren().add(topicCharactersLimitLabel);

        topicButtons.setAlignment(Pos.CENTER_LEFT);
        topicButtons.setSpacing(4.0);
        topicPane.getChildren().add(topicButtons);

        // The outer row aligns its children to the right, while the button group inside aligns its
        // own children left and spaces them 4 pixels apart.
        topicPane.setAlignment(Pos.CENTER_RIGHT);
        topicPane.setSpacing(8.0);
        topicPane.getStyleClass().add("topic-channel");
        chatPane.getChildren().add(topicPane);

        Separator $separator = new Separator();
        $separator.setMaxWidth(Double.MAX_VALUE);
        chatPane.getChildren().add($separator);

        AnchorPane messagesPane = new AnchorPane();

        FlowlessChatMessagesBuilder $flowlessChatMessagesBuilder = new FlowlessChatMessagesBuilder();
        // Passing null for both controller and root makes the child builder get its controller
        // from controllerFactory. The child's build completes here, so getRoot and getController
        // return usable values on the next lines.
        $flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
        VBox $flowlessChatMessages = $flowlessChatMessagesBuilder.getRoot();
        FlowlessChatMessagesController $flowlessChatMessagesController = $flowlessChatMessagesBuilder.getController();
        this.controller.flowlessChatMessagesController = $flowlessChatMessagesController;
        $flowlessChatMessages.setId("flowlessChatMessages");
        // Zero anchors on all four sides stretch the messages view to fill the anchor pane.
        AnchorPane.setBottomAnchor($flowlessChatMessages, 0.0);
        AnchorPane.setLeftAnchor($flowlessChatMessages, 0.0);
        AnchorPane.setRightAnchor($flowlessChatMessages, 0.0);
        AnchorPane.setTopAnchor($flowlessChatMessages, 0.0);
        messagesPane.getChildren().add($flowlessChatMessages);

        ListView messagesListView = new ListView();
        messagesListView.setId("messagesListView");
        // Unmanaged and hidden, this list takes no layout space and does not show, so the messages
        // view above occupies the area alone.
        messagesListView.setManaged(false);
        messagesListView.setVisible(false);
        AnchorPane.setBottomAnchor(messagesListView, 0.0);
        AnchorPane.setLeftAnchor(messagesListView, 0.0);
        AnchorPane.setRightAnchor(messagesListView, 0.0);
        AnchorPane.setTopAnchor(messagesListView, 0.0);
        messagesPane.getChildren().add(messagesListView);

        HBox chatMessageSearchContainer = new HBox();
        this.controller.chatMessageSearchContainer = chatMessageSearchContainer;
        chatMessageSearchContainer.setId("chatMessageSearchContainer");
        chatMessageSearchContainer.setVisible(false);

        Button closeChatMessageSearchButton = new Button();
        this.controller.closeChatMessageSearchButton = closeChatMessageSearchButton;
        closeChatMessageSearchButton.setId("closeChatMessageSearchButton");
        closeChatMessageSearchButton.setFocusTraversable(false);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the button and its icon
        // never shrink below their preferred size.
        closeChatMessageSearchButton.setMinHeight(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchButton.setMinWidth(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchButton.getStyleClass().add("close-search-text-button");
        StackPane $closeSearchGraphic = new StackPane();
        Region $closeSearchIcon = new Region();
        $closeSearchIcon.setMinHeight(Double.NEGATIVE_INFINITY);
        $closeSearchIcon.setMinWidth(Double.NEGATIVE_INFINITY);
        $closeSearchIcon.getStyleClass().add("icon");
        $closeSearchIcon.getStyleClass().add("close-icon");
        $closeSearchGraphic.getChildren().add($closeSearchIcon);
        closeChatMessageSearchButton.setGraphic($closeSearchGraphic);
        closeChatMessageSearchButton.setOnAction(event -> controller.onChatMessageSearchButtonClicked());
        chatMessageSearchContainer.getChildren().add(closeChatMessageSearchButton);

        TextField chatMessageSearchTextField = new TextField();
        this.controller.chatMessageSearchTextField = chatMessageSearchTextField;
        chatMessageSearchTextField.setId("chatMessageSearchTextField");
        // ResourceBundle.getString throws MissingResourceException if the key is absent, so the
        // bundle must contain both prompt keys used in this method.
        chatMessageSearchTextField.setPromptText(resources.getString("chat.filter.prompt"));
        chatMessageSearchContainer.getChildren().add(chatMessageSearchTextField);
        // Anchored only at the top and right, the search box keeps its preferred size and sits in
        // the top-right corner over the messages.
        AnchorPane.setRightAnchor(chatMessageSearchContainer, 0.0);
        AnchorPane.setTopAnchor(chatMessageSearchContainer, 0.0);
        messagesPane.getChildren().add(chatMessageSearchContainer);

        ToggleButton userListVisibilityToggleButton = new ToggleButton();
        this.controller.userListVisibilityToggleButton = userListVisibilityToggleButton;
        userListVisibilityToggleButton.setId("userListVisibilityToggleButton");
        userListVisibilityToggleButton.setMnemonicParsing(false);
        // Starts selected, matching the user list being present in the split pane at start.
        userListVisibilityToggleButton.setSelected(true);
        userListVisibilityToggleButton.getStyleClass().add("pane-toggler");
        userListVisibilityToggleButton.getStyleClass().add("right");
        Region toggleIcon = new Region();
        toggleIcon.getStyleClass().add("icon");
        toggleIcon.getStyleClass().add("toggle-icon");
        userListVisibilityToggleButton.setGraphic(toggleIcon);
        AnchorPane.setRightAnchor(userListVisibilityToggleButton, 0.0);
        // The 40-pixel top anchor places the toggle on the right edge below the search box, which
        // is anchored at the top of the same corner.
        AnchorPane.setTopAnchor(userListVisibilityToggleButton, 40.0);
        messagesPane.getChildren().add(userListVisibilityToggleButton);
        // Lets the message area take all vertical space left over by the topic row, separator and
        // send bar.
        VBox.setVgrow(messagesPane, Priority.ALWAYS);
        chatPane.getChildren().add(messagesPane);

        HBox messageBar = new HBox();
        messageBar.setAlignment(Pos.CENTER_LEFT);
        messageBar.getStyleClass().add("channel-chat-container");

        TextField messageTextField = new TextField();
        this.controller.messageTextField = messageTextField;
        messageTextField.setId("messageTextField");
        messageTextField.setMaxWidth(Double.MAX_VALUE);
        messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
        messageTextField.getStyleClass().add("channel-chat-text-field");
        // Pressing Enter in the message field fires onAction, which calls onSendMessage.
        messageTextField.setOnAction(event -> controller.onSendMessage());
        HBox.setHgrow(messageTextField, Priority.ALWAYS);
        messageBar.getChildren().add(messageTextField);

        Button emoticonsButton = new Button();
        this.controller.emoticonsButton = emoticonsButton;
        emoticonsButton.setId("emoticonsButton");
        emoticonsButton.setMnemonicParsing(false);
        emoticonsButton.getStyleClass().add("open-emoticons-window");
        Region emoticonsIcon = new Region();
        emoticonsIcon.getStyleClass().add("icon");
        emoticonsIcon.getStyleClass().add("icon24x24");
        emoticonsIcon.getStyleClass().add("interacting-icon");
        emoticonsIcon.getStyleClass().add("friend-icon");
        emoticonsButton.setGraphic(emoticonsIcon);
        emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
        messageBar.getChildren().add(emoticonsButton);

        chatPane.getChildren().add(messageBar);
        splitPane.getItems().add(chatPane);

        UserListBuilder $chatUserListBuilder = new UserListBuilder();
        // Same pattern as the messages builder: its controller comes from the factory, and both
        // its root and its controller are stored in this controller.
        $chatUserListBuilder.build(null, null, resources, controllerFactory);
        VBox $chatUserList = $chatUserListBuilder.getRoot();
        ChatUserListController $chatUserListController = $chatUserListBuilder.getController();
        this.controller.chatUserListController = $chatUserListController;
        this.controller.chatUserList = $chatUserList;
        $chatUserList.setId("chatUserList");
        splitPane.getItems().add($chatUserList);
        // With two items, a position of 0.8 puts the divider at 80 percent of the width. For a
        // 1000-pixel pane, the chat column gets about 800 pixels and the user list about 200.
        splitPane.setDividerPositions(new double[]{0.8});
        splitPane.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        rootContent.getChildren().add(splitPane);
        // Unlike the lambdas above, this method reference binds to the controller instance present
        // at this moment.
        rootContent.setOnKeyReleased(this.controller::onChatChannelKeyReleased);
        root.setContent(rootContent);

        Region hashtagIcon = new Region();
        hashtagIcon.getStyleClass().add("icon");
        hashtagIcon.getStyleClass().add("icon16x16");
        hashtagIcon.getStyleClass().add("hashtag-icon");
        // The icon Region is set as the tab's graphic, shown next to the tab title.
        root.setGraphic(hashtagIcon);

        setRoot(root);
        // Runs after all fields, including the child controllers and the chatUserList root, have
        // been assigned.
        this.controller.initialize();
    }
}
