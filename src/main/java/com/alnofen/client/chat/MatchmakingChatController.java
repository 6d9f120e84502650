/*
 * Holds the chat shown in the party's matchmaking tab. It merges the party chat service's messages
 * with channel messages passed in through onChatMessage into one observable list, and that list
 * feeds whichever message view the FXML supplies. initialize copies the party's current messages
 * and then follows its additions. setChannel sets the receiver and the tab title. closeChannel
 * stops the following. Sending goes only through the party chat service, and an emoticons popup
 * can insert shortcodes into the input field.
 */
package com.alnofen.client.chat;

import com.alnofen.client.chat.emoticons.EmoticonsWindowController;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.teammatchmaking.PartyChatService;
import com.alnofen.client.theme.UiService;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.text.TextFlow;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The party's chat tab in the matchmaking view: the party chat of {@link PartyChatService}, plus the
 * chat messages that {@link com.alnofen.client.teammatchmaking.PartyController} hands on for the
 * party's channel.
 */
@Slf4j
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class MatchmakingChatController implements Controller<Tab> {

    private final PartyChatService partyChatService;
    private final UiService uiService;
    private final PlatformService platformService;
    private final ClientProperties clientProperties;
    private final NotificationService notificationService;

    public Tab matchmakingChatTabRoot;
    public TextFlow topicText;
    public Hyperlink discordLink;
    public FlowlessChatMessagesController flowlessChatMessagesController;
    @SuppressWarnings("rawtypes")
    public ListView messagesListView;
    public TextField messageTextField;
    public Button emoticonsButton;

    /**
     * Owned by this instance and filled from two sources, so its order is arrival order, not a
     * sorted history.
     */
    private final ObservableList<ChatMessage> messages = FXCollections.observableArrayList();
    /**
     * Only additions are mirrored. Messages removed from the party service's list stay in this
     * list.
     */
    private final ListChangeListener<ChatMessage> partyMessagesListener = change -> {
        while (change.next()) {
            if (change.wasAdded()) {
                messages.addAll(change.getAddedSubList());
            }
        }
    };
    private String receiver;
    private Popup emoticonsPopup;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize() {
        // Copying the current messages before adding the listener shows each existing message
        // once, and later messages arrive through the listener.
        messages.setAll(partyChatService.getMessages());
        partyChatService.getMessages().addListener(partyMessagesListener);
        // Only one view gets the list. The flowless view is preferred, and only it scrolls to the
        // end after each change.
        if (flowlessChatMessagesController != null) {
            // The receiver is passed as a supplier, so a later setChannel still reaches the view
            // after initialize has run.
            flowlessChatMessagesController.wire(messages, () -> receiver, false, null, false);
            messages.addListener((ListChangeListener<ChatMessage>) change -> flowlessChatMessagesController.scrollToEnd());
        } else if (messagesListView != null) {
            messagesListView.setItems(messages);
        }
    }

    public void setChannel(String channelName) {
        receiver = channelName;
        matchmakingChatTabRoot.setText(channelName);
    }

    public String getReceiver() {
        return receiver;
    }

    public void onChatMessage(ChatMessage message) {
        messages.add(message);
    }

    public void closeChannel() {
        // Without this the prototype instance would keep receiving party messages after its tab
        // closes. Messages already in the list stay.
        partyChatService.getMessages().removeListener(partyMessagesListener);
        receiver = null;
    }

    public void onSendMessage() {
        String text = messageTextField.getText();
        // Null or whitespace-only input returns without sending and leaves the field as it is.
        if (text == null || text.isBlank()) {
            return;
        }
        try {
            partyChatService.send(text);
            // The field is cleared only after send returns. On one of the caught exceptions the
            // text stays in the field and an error notification is shown.
            messageTextField.clear();
        } catch (IllegalStateException | IllegalArgumentException e) {
            log.warn("Party chat message not sent", e);
            notificationService.addImmediateErrorNotification(e, "chat.sendFailed");
        }
    }

    public void onDiscordButtonClicked() {
        platformService.showDocument(clientProperties.getDiscord().getJoinUrl());
    }

    public void openEmoticonsPopupWindow() {
        // The popup and its FXML are built on the first call only, and later calls reuse them.
        if (emoticonsPopup == null) {
            EmoticonsWindowController controller = uiService.loadFxml("theme/chat/emoticons/emoticons_window.fxml");
            controller.setTextInputControl(messageTextField);
            emoticonsPopup = new Popup();
            emoticonsPopup.setAutoHide(true);
            emoticonsPopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_RIGHT);
            emoticonsPopup.getContent().add(controller.getRoot());
        }
        Bounds bounds = emoticonsButton.localToScreen(emoticonsButton.getBoundsInLocal());
        // Because the anchor is the popup's bottom-right corner and the point is the button's
        // top-right corner on screen, the popup opens above the button with its right edge at the
        // button's right edge.
        emoticonsPopup.show(emoticonsButton.getScene().getWindow(), bounds.getMaxX(), bounds.getMinY());
    }

    @Override
    public Tab getRoot() {
        return matchmakingChatTabRoot;
    }
}
