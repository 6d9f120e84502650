/*
 * Controls the chat view's tab pane and keeps one tab per ChatService channel. Tabs are created
 * for the channels present at initialize and for any channel added later; a tab is removed when
 * its channel leaves the map or when the user closes it. The view shows a connecting pane or the
 * join field according to the connection state and the open tabs. Navigation events and the join
 * field both go through joinChannel and selectTab, which creates the tab if ChatService has not
 * reported the channel yet.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.main.event.JoinChannelEvent;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.theme.UiService;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The chat view: one tab per joined channel and per private conversation, the "join a channel"
 * field, and a progress pane while the chat connects.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ChatController extends AbstractViewController<AnchorPane> {

    private final ChatService chatService;
    private final ChatMessageStore chatMessageStore;
    private final UiService uiService;

    public AnchorPane chatRoot;
    public TabPane tabPane;
    public VBox noOpenTabsContainer;
    public TextField channelNameTextField;
    public VBox connectingProgressPane;

    /**
     * Channel and private tabs by channel name; the "+" tab is not in here.
     */
    private final Map<String, AbstractChatTabController> tabsByName = new HashMap<>();

    @Override
    public void initialize() {
        // Hidden panes give up their layout space.
        JavaFxUtil.bindManagedToVisible(noOpenTabsContainer, connectingProgressPane);
        // Connection state changes are queued with runLater before the panes are updated.
        JavaFxUtil.addAndTriggerListener(chatService.connectionStateProperty(), observable ->
                JavaFxUtil.runLater(this::updateVisibility));
        tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> updateVisibility());
        // Channels that exist before the listener is added get their tabs here.
        chatService.getChannels().values().forEach(this::addTab);
        chatService.getChannels().addListener((MapChangeListener<String, ChatChannel>) change -> {
            // A removal is handled before an addition, so a replaced value under the same key
            // drops the old tab and builds a new one. Otherwise addTab would find the old tab and
            // reuse it.
            if (change.wasRemoved()) {
                AbstractChatTabController tab = tabsByName.remove(change.getKey());
                if (tab != null) {
                    tabPane.getTabs().remove(tab.getRoot());
                }
            }
            if (change.wasAdded()) {
                addTab(change.getValueAdded());
            }
        });
    }

    private void updateVisibility() {
        boolean connected = chatService.connectionStateProperty().get() == ConnectionState.CONNECTED;
        // The tab pane always holds the "+" tab (its content is the join field); the channel and
        // private tabs are those in tabsByName.
        connectingProgressPane.setVisible(!connected && tabsByName.isEmpty());
        noOpenTabsContainer.setVisible(connected);
    }

    private AbstractChatTabController addTab(ChatChannel channel) {
        // One tab per name; a repeated call returns the existing tab, which selectTab depends on.
        AbstractChatTabController existing = tabsByName.get(channel.getName());
        if (existing != null) {
            return existing;
        }
        AbstractChatTabController tab = uiService.loadFxml(channel.isPrivateChannel()
                ? "theme/chat/private_chat_tab.fxml" : "theme/chat/channel_tab.fxml");
        tab.setChatChannel(channel);
        // The map entry is removed before leaving, so when ChatService later drops the channel,
        // the listener finds no tab and removes nothing. A later join builds a fresh tab.
        tab.getRoot().setOnClosed(event -> {
            tabsByName.remove(channel.getName());
            tab.onClosed();
        });
        tabsByName.put(channel.getName(), tab);
        // The default channel stays first; other conversations go before the "+" tab, which stays last.
        if (channel.getName().equals(chatService.getDefaultChannelName())) {
            tabPane.getTabs().addFirst(tab.getRoot());
        } else {
            // With tabs [#default, bob, +], the size is 3 and the new tab goes to index 2, before
            // "+". This needs the "+" tab to be present.
            tabPane.getTabs().add(tabPane.getTabs().size() - 1, tab.getRoot());
        }
        // The first conversation replaces the "+" tab as the shown one.
        Tab selected = tabPane.getSelectionModel().getSelectedItem();
        // The new tab is selected only when the current selection is not a conversation, such as
        // the "+" tab or nothing.
        if (tabsByName.values().stream().noneMatch(open -> open.getRoot() == selected)) {
            tabPane.getSelectionModel().select(tab.getRoot());
        }
        return tab;
    }

    private void selectTab(ChatChannel channel) {
        tabPane.getSelectionModel().select(addTab(channel).getRoot());
    }

    @Override
    protected void onDisplay(NavigateEvent navigateEvent) {
        // Marks the chat view as shown and clears the unread messages whenever it is displayed.
        chatMessageStore.activateChatViewAndDrainUnread();
        if (navigateEvent instanceof InitiatePrivateChatEvent privateChat) {
            selectTab(chatService.getOrCreateChannel(privateChat.getUsername()));
        } else if (navigateEvent instanceof JoinChannelEvent joinChannel) {
            // "alnofen" becomes "#alnofen"; a name that already starts with "#" is kept as it is.
            String name = joinChannel.getChannel().startsWith("#") ? joinChannel.getChannel() : "#" + joinChannel.getChannel();
            chatService.joinChannel(name);
            selectTab(chatService.getOrCreateChannel(name));
        }
    }

    @Override
    public void onHide() {
        chatMessageStore.deactivateChatView();
    }

    public void onJoinChannelButtonClicked() {
        String name = channelNameTextField.getText().strip();
        // Blank input is ignored, and the field is not cleared.
        if (name.isEmpty()) {
            return;
        }
        channelNameTextField.clear();
        String channelName = name.startsWith("#") ? name : "#" + name;
        chatService.joinChannel(channelName);
        selectTab(chatService.getOrCreateChannel(channelName));
    }

    @Override
    public AnchorPane getRoot() {
        return chatRoot;
    }
}
