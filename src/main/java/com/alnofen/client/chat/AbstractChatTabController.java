/*
 * Holds the behaviour that channel and private tabs share: it shows a ChatChannel's messages,
 * sends the input line through ChatService, and opens an emoticons popup that types into that
 * line. setChatChannel is the entry point; it must run after FXML injection because it renames the
 * root tab and wires the message view. Subclasses provide getRoot and may provide a search field
 * through getSearchField. When the tab closes, onClosed asks ChatService to leave the channel.
 */
package com.alnofen.client.chat;

import com.alnofen.client.chat.emoticons.EmoticonsWindowController;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.theme.UiService;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * What channel and private chat tabs share: the message list, the input line (with "/me" and
 * "/join") and the emoticons popup.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractChatTabController implements Controller<Tab> {

    /**
     * The system zone lets a time value without its own zone be printed as local hours and
     * minutes.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    protected final ChatService chatService;
    protected final UiService uiService;
    protected final NotificationService notificationService;

    /**
     * Only one of the two message views is used: the flowless controller if FXML injected it,
     * otherwise the plain list view.
     */
    public FlowlessChatMessagesController flowlessChatMessagesController;
    @SuppressWarnings("rawtypes")
    public ListView messagesListView;
    public TextField messageTextField;
    public Button emoticonsButton;

    protected ChatChannel chatChannel;
    private Popup emoticonsPopup;

    public ChatChannel getChatChannel() {
        return chatChannel;
    }

    /**
     * The channel or user this tab talks to.
     */
    public String getReceiver() {
        return chatChannel == null ? null : chatChannel.getName();
    }

    public void setChatChannel(ChatChannel chatChannel) {
        // The field is set before wireMessages, which reads chatChannel itself and does not only
        // use the name.
        this.chatChannel = chatChannel;
        getRoot().setText(chatChannel.getName());
        wireMessages(chatChannel.getName());
    }

    /**
     * Null means no message search; ChannelTabController overrides this.
     */
    protected TextField getSearchField() {
        return null;
    }

    @SuppressWarnings("unchecked")
    private void wireMessages(String name) {
        if (flowlessChatMessagesController != null) {
            // The third argument is true only for "#" channels.
            flowlessChatMessagesController.wire(chatChannel.getMessages(), () -> name, !chatChannel.isPrivateChannel(),
                    getSearchField());
            // Any change to the message list, including removals, scrolls to the end. The listener
            // is never removed.
            chatChannel.getMessages().addListener((javafx.collections.ListChangeListener<ChatMessage>) change ->
                    flowlessChatMessagesController.scrollToEnd());
        } else if (messagesListView != null) {
            messagesListView.setItems(chatChannel.getMessages());
            messagesListView.setCellFactory(list -> new ListCell<ChatMessage>() {
                @Override
                protected void updateItem(ChatMessage message, boolean empty) {
                    super.updateItem(message, empty);
                    // An action prints as "12:05 bob waves" and a normal line as "12:05 bob: hi".
                    setText(empty || message == null ? null
                            : TIME.format(message.getTime()) + " " + message.getUsername()
                            + (message.isAction() ? " " : ": ") + message.getMessage());
                }
            });
        }
    }

    public void onSendMessage() {
        String text = messageTextField.getText();
        // Blank input is ignored and left in the field.
        if (text == null || text.isBlank() || chatChannel == null) {
            return;
        }
        // The field is cleared before sending, so text that fails to send is not put back.
        messageTextField.clear();
        // The prefix includes the space, so "/join #x" joins "#x", while a bare "/join" or "/me"
        // is sent as an ordinary message.
        if (text.startsWith("/join ")) {
            chatService.joinChannel(text.substring("/join ".length()).strip());
            return;
        }
        var sending = text.startsWith("/me ")
                ? chatService.sendActionInBackground(chatChannel.getName(), text.substring("/me ".length()))
                : chatService.sendMessageInBackground(chatChannel.getName(), text);
        // Failures are logged and shown as an error notification; exceptionally needs a return
        // value, so null is returned.
        sending.exceptionally(throwable -> {
            log.warn("Message could not be sent to {}", chatChannel.getName(), throwable);
            notificationService.addImmediateErrorNotification(throwable, "chat.sendFailed");
            return null;
        });
    }

    public void openEmoticonsPopupWindow() {
        // The popup is built once and reused; its controller inserts emoticons into
        // messageTextField.
        if (emoticonsPopup == null) {
            EmoticonsWindowController controller = uiService.loadFxml("theme/chat/emoticons/emoticons_window.fxml");
            controller.setTextInputControl(messageTextField);
            emoticonsPopup = new Popup();
            emoticonsPopup.setAutoHide(true);
            emoticonsPopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_RIGHT);
            emoticonsPopup.getContent().add(controller.getRoot());
        }
        // The bottom-right anchor placed at the button's top-right corner in screen coordinates
        // opens the popup above the button and to its left.
        Bounds bounds = emoticonsButton.localToScreen(emoticonsButton.getBoundsInLocal());
        emoticonsPopup.show(emoticonsButton.getScene().getWindow(), bounds.getMaxX(), bounds.getMinY());
    }

    /**
     * Called when the tab is closed: leaves the channel (or drops the private conversation).
     */
    public void onClosed() {
        if (chatChannel != null) {
            chatService.leaveChannel(chatChannel.getName());
        }
    }
}
