/*
 * Builds the node tree for one chat channel tab in code and binds it to a ChannelTabController.
 * build first resolves the controller, then creates each node and stores the ones the controller
 * needs in its fields while attaching handlers that call its methods. The tab holds a split pane
 * with the chat surface (topic row, message area, input row) on the left and a user list on the
 * right. Two nested builders produce the message view and the user list; their roots and
 * controllers are handed to the parent controller. The root is recorded and
 * controller.initialize() is called only at the end.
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

public class ChannelTabEtherealBuilder implements Fx2jBuilder<ChannelTabController, Tab> {
    /**
     * Set by setController at the start of each build; read by every handler lambda below when the
     * event fires.
     */
    private ChannelTabController controller;
    /**
     * Stays null until build finishes, because setRoot is called only after the whole tree is
     * assembled.
     */
    private Tab root;

    @Override
    public ChannelTabController getController() {
        return this.controller;
    }

    /**
     * A controller passed by the caller wins over the factory. If both are null the field keeps
     * its previous value, which is null on a first build, so build then fails with a
     * NullPointerException at its first controller field assignment.
     */
    private void setController(ChannelTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory must return a ChannelTabController for this key, otherwise the cast
            // throws ClassCastException.
            this.controller = (ChannelTabController) controllerFactory.apply(ChannelTabController.class);
        }
    }

    @Override
    public Tab getRoot() {
        return this.root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    @Override
    public void build(ChannelTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must run before any node is created, since each node is written into a controller field
        // as soon as it exists.
        setController(builderProvidedController, controllerFactory);
        Tab channelTab = new Tab();
        controller.root = channelTab;
        channelTab.setId("root");
        VBox channelRootLayout = new VBox();
        // Unbounded max sizes and zero min sizes let the layout stretch and shrink freely with the
        // tab content area.
        channelRootLayout.setMaxHeight(Double.MAX_VALUE);
        channelRootLayout.setMaxWidth(Double.MAX_VALUE);
        channelRootLayout.setMinHeight(0.0);
        channelRootLayout.setMinWidth(0.0);
        SplitPane mainSplitPane = new SplitPane();
        controller.splitPane = mainSplitPane;
        mainSplitPane.setId("splitPane");
        VBox chatSurface = new VBox();
        chatSurface.getStyleClass().add("play-surface");
        HBox topicPane = new HBox();
        controller.topicPane = topicPane;
        topicPane.setId("topicPane");
        TextFlow topicViewer = new TextFlow();
        controller.topicText = topicViewer;
        topicViewer.setId("topicText");
        // Viewer and editor both get ALWAYS growth; the editor is hidden but still managed, so it
        // keeps its share of the row width while invisible.
        HBox.setHgrow(topicViewer, Priority.ALWAYS);
        topicPane.getChildren().add(topicViewer);
        TextField topicEditor = new TextField();
        controller.topicTextField = topicEditor;
        topicEditor.setId("topicTextField");
        topicEditor.setVisible(false);
        // Pressing Enter in the topic editor calls onTopicTextFieldEntered.
        topicEditor.setOnAction(event -> controller.onTopicTextFieldEntered());
        HBox.setHgrow(topicEditor, Priority.ALWAYS);
        topicPane.getChildren().add(topicEditor);
        HBox topicControls = new HBox();
        Button changeTopicTextButton = new Button();
        controller.changeTopicTextButton = changeTopicTextButton;
        changeTopicTextButton.setId("changeTopicTextButton");
        changeTopicTextButton.getStyleClass().add("topic-channel-button");
        // The edit and cancel buttons and the character limit label all start hidden and stay
        // hidden unless the controller shows them through its fields.
        changeTopicTextButton.setVisible(false);
        Region changeTopicTextIcon = new Region();
        changeTopicTextIcon.getStyleClass().add("icon");
        changeTopicTextIcon.getStyleClass().add("icon16x16");
        changeTopicTextIcon.getStyleClass().add("mode-edit-icon");
        changeTopicTextButton.setGraphic(changeTopicTextIcon);
        changeTopicTextButton.setOnAction(event -> controller.onChangeTopicTextButtonClicked());
        topicControls.getChildren().add(changeTopicTextButton);
        Button cancelChangesTopicTextButton = new Button();
        controller.cancelChangesTopicTextButton = cancelChangesTopicTextButton;
        cancelChangesTopicTextButton.setId("cancelChangesTopicTextButton");
        cancelChangesTopicTextButton.getStyleClass().add("topic-channel-button");
        cancelChangesTopicTextButton.setVisible(false);
        Region cancelChangesTopicTextIcon = new Region();
        cancelChangesTopicTextIcon.getStyleClass().add("icon");
        cancelChangesTopicTextIcon.getStyleClass().add("icon16x16");
        cancelChangesTopicTextIcon.getStyleClass().add("close-icon");
        cancelChangesTopicTextButton.setGraphic(cancelChangesTopicTextIcon);
        cancelChangesTopicTextButton.setOnAction(event -> controller.onCancelChangesTopicTextButtonClicked());
        topicControls.getChildren().add(cancelChangesTopicTextButton);
        Label topicCharactersLimitLabel = new Label();
        controller.topicCharactersLimitLabel = topicCharactersLimitLabel;
        topicCharactersLimitLabel.setId("topicCharactersLimitLabel");
        topicCharactersLimitLabel.setVisible(false);
        topicControls.getChildren().add(topicCharactersLimitLabel);
        topicControls.setAlignment(Pos.CENTER_LEFT);
        topicControls.setSpacing(4.0);
        topicPane.getChildren().add(topicControls);
        // The row is right aligned with 8 pixels between viewer, editor and the controls box,
        // which itself spaces its items 4 pixels apart.
        topicPane.setAlignment(Pos.CENTER_RIGHT);
        topicPane.setSpacing(8.0);
        topicPane.getStyleClass().add("topic-channel");
        chatSurface.getChildren().add(topicPane);
        Separator topicSeparator = new Separator();
        topicSeparator.setMaxWidth(Double.MAX_VALUE);
        chatSurface.getChildren().add(topicSeparator);
        // An AnchorPane layers its children in insertion order, so the search box and the toggle
        // button added later are drawn over the message view.
        AnchorPane chatMessagesWrapper = new AnchorPane();
        FlowlessChatMessagesEtherealBuilder flowlessChatMessagesBuilder = new FlowlessChatMessagesEtherealBuilder();
        // Null controller and root are passed, so the nested builder resolves its own controller,
        // using the same resources and factory as this tab.
        flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
        VBox flowlessChatMessages = flowlessChatMessagesBuilder.getRoot();
        FlowlessChatMessagesController flowlessChatMessagesController = flowlessChatMessagesBuilder.getController();
        controller.flowlessChatMessagesController = flowlessChatMessagesController;
        flowlessChatMessages.setId("flowlessChatMessages");
        // Zero anchors on all four sides stretch the message view to fill the wrapper.
        AnchorPane.setBottomAnchor(flowlessChatMessages, 0.0);
        AnchorPane.setLeftAnchor(flowlessChatMessages, 0.0);
        AnchorPane.setRightAnchor(flowlessChatMessages, 0.0);
        AnchorPane.setTopAnchor(flowlessChatMessages, 0.0);
        chatMessagesWrapper.getChildren().add(flowlessChatMessages);
        // Unmanaged and invisible, this list takes no layout space and is not shown; it is not
        // stored on the controller.
        ListView messagesListView = new ListView();
        messagesListView.setId("messagesListView");
        messagesListView.setManaged(false);
        messagesListView.setVisible(false);
        AnchorPane.setBottomAnchor(messagesListView, 0.0);
        AnchorPane.setLeftAnchor(messagesListView, 0.0);
        AnchorPane.setRightAnchor(messagesListView, 0.0);
        AnchorPane.setTopAnchor(messagesListView, 0.0);
        chatMessagesWrapper.getChildren().add(messagesListView);
        HBox chatMessageSearchContainer = new HBox();
        controller.chatMessageSearchContainer = chatMessageSearchContainer;
        chatMessageSearchContainer.setId("chatMessageSearchContainer");
        chatMessageSearchContainer.setVisible(false);
        Button closeChatMessageSearchButton = new Button();
        controller.closeChatMessageSearchButton = closeChatMessageSearchButton;
        closeChatMessageSearchButton.setId("closeChatMessageSearchButton");
        closeChatMessageSearchButton.setFocusTraversable(false);
        // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the minimum size is the preferred size
        // and the button cannot be squeezed smaller.
        closeChatMessageSearchButton.setMinHeight(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchButton.setMinWidth(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchButton.getStyleClass().add("close-search-text-button");
        StackPane stackPane = new StackPane();
        Region closeChatMessageSearchIcon = new Region();
        closeChatMessageSearchIcon.setMinHeight(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchIcon.setMinWidth(Double.NEGATIVE_INFINITY);
        closeChatMessageSearchIcon.getStyleClass().add("icon");
        closeChatMessageSearchIcon.getStyleClass().add("close-icon");
        stackPane.getChildren().add(closeChatMessageSearchIcon);
        closeChatMessageSearchButton.setGraphic(stackPane);
        // The close button calls onChatMessageSearchButtonClicked.
        closeChatMessageSearchButton.setOnAction(event -> controller.onChatMessageSearchButtonClicked());
        chatMessageSearchContainer.getChildren().add(closeChatMessageSearchButton);
        TextField chatMessageSearchTextField = new TextField();
        controller.chatMessageSearchTextField = chatMessageSearchTextField;
        chatMessageSearchTextField.setId("chatMessageSearchTextField");
        // resources must be non-null and contain this key, or getString throws; the same holds for
        // the message prompt key below.
        chatMessageSearchTextField.setPromptText(resources.getString("chat.filter.prompt"));
        chatMessageSearchContainer.getChildren().add(chatMessageSearchTextField);
        // Anchored only at top and right, the search box keeps its preferred size and sits in the
        // wrapper's top-right corner.
        AnchorPane.setRightAnchor(chatMessageSearchContainer, 0.0);
        AnchorPane.setTopAnchor(chatMessageSearchContainer, 0.0);
        chatMessagesWrapper.getChildren().add(chatMessageSearchContainer);
        ToggleButton userListVisibilityToggleButton = new ToggleButton();
        controller.userListVisibilityToggleButton = userListVisibilityToggleButton;
        userListVisibilityToggleButton.setId("userListVisibilityToggleButton");
        userListVisibilityToggleButton.setMnemonicParsing(false);
        // Starts selected; no handler is attached here, so any effect of toggling comes from the
        // controller through its field.
        userListVisibilityToggleButton.setSelected(true);
        userListVisibilityToggleButton.getStyleClass().add("pane-toggler");
        userListVisibilityToggleButton.getStyleClass().add("right");
        Region userListVisibilityToggleIcon = new Region();
        userListVisibilityToggleIcon.getStyleClass().add("icon");
        userListVisibilityToggleIcon.getStyleClass().add("toggle-icon");
        userListVisibilityToggleButton.setGraphic(userListVisibilityToggleIcon);
        AnchorPane.setRightAnchor(userListVisibilityToggleButton, 0.0);
        // A top anchor of 40 places the toggle 40 pixels below the wrapper's top edge rather than
        // in the corner occupied by the search box.
        AnchorPane.setTopAnchor(userListVisibilityToggleButton, 40.0);
        chatMessagesWrapper.getChildren().add(userListVisibilityToggleButton);
        // The wrapper takes all spare vertical space; the topic row, labels and input row keep
        // their preferred heights.
        VBox.setVgrow(chatMessagesWrapper, Priority.ALWAYS);
        chatSurface.getChildren().add(chatMessagesWrapper);
        Label replyBannerLabel = new Label();
        replyBannerLabel.setId("replyBannerLabel");
        // Unmanaged and hidden, the reply banner and the typing label below reserve no space;
        // neither is stored on the controller.
        replyBannerLabel.setManaged(false);
        replyBannerLabel.setMaxWidth(Double.MAX_VALUE);
        replyBannerLabel.getStyleClass().add("chat-reply-banner");
        replyBannerLabel.setVisible(false);
        replyBannerLabel.setWrapText(true);
        chatSurface.getChildren().add(replyBannerLabel);
        Label typingStatusLabel = new Label();
        typingStatusLabel.setId("typingStatusLabel");
        typingStatusLabel.setManaged(false);
        typingStatusLabel.setMaxWidth(Double.MAX_VALUE);
        typingStatusLabel.getStyleClass().add("chat-typing-status");
        typingStatusLabel.setVisible(false);
        typingStatusLabel.setWrapText(true);
        chatSurface.getChildren().add(typingStatusLabel);
        HBox messageInputRow = new HBox();
        messageInputRow.setAlignment(Pos.CENTER_LEFT);
        messageInputRow.getStyleClass().add("channel-chat-container");
        TextField messageTextField = new TextField();
        controller.messageTextField = messageTextField;
        messageTextField.setId("messageTextField");
        messageTextField.setMaxWidth(Double.MAX_VALUE);
        messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
        messageTextField.getStyleClass().add("channel-chat-text-field");
        // Pressing Enter in the message field calls onSendMessage.
        messageTextField.setOnAction(event -> controller.onSendMessage());
        HBox.setHgrow(messageTextField, Priority.ALWAYS);
        messageInputRow.getChildren().add(messageTextField);
        Button emoticonsButton = new Button();
        controller.emoticonsButton = emoticonsButton;
        emoticonsButton.setId("emoticonsButton");
        emoticonsButton.setMnemonicParsing(false);
        emoticonsButton.getStyleClass().add("open-emoticons-window");
        Region emoticonsIcon = new Region();
        emoticonsIcon.getStyleClass().add("icon");
        emoticonsIcon.getStyleClass().add("icon24x24");
        emoticonsIcon.getStyleClass().add("interacting-icon");
        emoticonsIcon.getStyleClass().add("friend-icon");
        emoticonsButton.setGraphic(emoticonsIcon);
        // The emoticons button calls openEmoticonsPopupWindow.
        emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
        messageInputRow.getChildren().add(emoticonsButton);
        chatSurface.getChildren().add(messageInputRow);
        mainSplitPane.getItems().add(chatSurface);
        UserListEtherealBuilder chatUserListBuilder = new UserListEtherealBuilder();
        // Built the same way as the message view; its controller and root are both stored on this
        // tab's controller.
        chatUserListBuilder.build(null, null, resources, controllerFactory);
        VBox chatUserList = chatUserListBuilder.getRoot();
        ChatUserListController chatUserListController = chatUserListBuilder.getController();
        controller.chatUserListController = chatUserListController;
        controller.chatUserList = chatUserList;
        chatUserList.setId("chatUserList");
        mainSplitPane.getItems().add(chatUserList);
        // 0.8 puts the divider at 80% of the width; for a 1000 pixel split the chat surface gets
        // about 800 pixels and the user list about 200, less the divider.
        mainSplitPane.setDividerPositions(0.8);
        mainSplitPane.setMaxWidth(Double.MAX_VALUE);
        mainSplitPane.getStyleClass().add("ethereal-channel-split");
        VBox.setVgrow(mainSplitPane, Priority.ALWAYS);
        channelRootLayout.getChildren().add(mainSplitPane);
        // Key released events from focused descendants such as the text fields bubble up to this
        // layout and reach onChatChannelKeyReleased.
        channelRootLayout.setOnKeyReleased(controller::onChatChannelKeyReleased);
        channelTab.setContent(channelRootLayout);
        Region tabIcon = new Region();
        tabIcon.getStyleClass().add("icon");
        tabIcon.getStyleClass().add("icon16x16");
        tabIcon.getStyleClass().add("hashtag-icon");
        channelTab.setGraphic(tabIcon);
        // The root is recorded before initialize runs, and initialize comes last so every
        // controller field assigned above is already set when it executes.
        this.setRoot(channelTab);
        controller.initialize();
    }
}
