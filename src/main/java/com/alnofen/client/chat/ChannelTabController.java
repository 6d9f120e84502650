/*
 * Controls a channel tab: topic display and editing, message search, and the user list, on top of
 * the shared chat tab behaviour. initialize sets the start state of the FXML nodes, and
 * setChatChannel then adds listeners so that changes to the topic, the user map or the own
 * moderator flag redraw the topic bar through updateTopic. Topic editing switches between the text
 * flow and the text field through setTopicEditing, and a changed topic is sent through
 * ChatService. Ctrl+F and Escape open and close the search field, which the superclass passes to
 * the message view.
 */
package com.alnofen.client.chat;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A channel: topic (editable by the channel's moderators), messages with search, and the user list.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class ChannelTabController extends AbstractChatTabController {

    /** The topic length an IRC server takes (ngircd's TOPICLEN). */
    private static final int TOPIC_LIMIT = 490;

    private final UserService userService;
    private final PreferencesService preferencesService;

    public Tab root;
    public SplitPane splitPane;
    public HBox topicPane;
    public TextFlow topicText;
    public TextField topicTextField;
    public Button changeTopicTextButton;
    public Button cancelChangesTopicTextButton;
    public Label topicCharactersLimitLabel;
    public HBox chatMessageSearchContainer;
    public Button closeChatMessageSearchButton;
    public TextField chatMessageSearchTextField;
    public ToggleButton userListVisibilityToggleButton;
    public ChatUserListController chatUserListController;
    public VBox chatUserList;

    /**
     * An explicit constructor is needed because the superclass takes its own arguments.
     */
    public ChannelTabController(ChatService chatService, UiService uiService, NotificationService notificationService,
                                UserService userService, PreferencesService preferencesService) {
        super(chatService, uiService, notificationService);
        this.userService = userService;
        this.preferencesService = preferencesService;
    }

    @Override
    public void initialize() {
        // With managed bound to visible, hidden nodes leave no empty space in the layout.
        for (var node : new javafx.scene.Node[]{topicTextField, cancelChangesTopicTextButton, topicCharactersLimitLabel,
                changeTopicTextButton, chatMessageSearchContainer, chatUserList}) {
            node.managedProperty().bind(node.visibleProperty());
        }
        chatMessageSearchContainer.setVisible(false);
        topicTextField.setVisible(false);
        cancelChangesTopicTextButton.setVisible(false);
        topicCharactersLimitLabel.setVisible(false);
        // Pasting 500 characters resets the text to the first 490. That setText fires this
        // listener again with 490 characters, which passes, so the label shows "490 / 490".
        topicTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.length() > TOPIC_LIMIT) {
                topicTextField.setText(newValue.substring(0, TOPIC_LIMIT));
            }
            // getText is read instead of newValue so that after truncation the count shows the
            // shortened length.
            topicCharactersLimitLabel.setText(topicTextField.getText().length() + " / " + TOPIC_LIMIT);
        });
        // The toggle starts selected, so the user list is shown at first; the binding leaves the
        // toggle as the only way to hide it.
        userListVisibilityToggleButton.setSelected(true);
        chatUserList.visibleProperty().bind(userListVisibilityToggleButton.selectedProperty());
    }

    @Override
    protected TextField getSearchField() {
        return chatMessageSearchTextField;
    }

    @Override
    public void setChatChannel(ChatChannel chatChannel) {
        // The superclass sets chatChannel first, which updateTopic and isOwnUserModerator read.
        super.setChatChannel(chatChannel);
        chatUserListController.setChatChannel(chatChannel);
        chatChannel.topicProperty().addListener((observable, oldValue, newValue) -> updateTopic());
        // A change in the user map can add or drop the own user, and with that their moderator
        // status, so it redraws the topic too.
        chatChannel.getUsers().addListener((javafx.collections.MapChangeListener<String, ChatChannelUser>) change ->
                updateTopic());
        // The own operator status comes with the channel's names list, after the own user joined.
        chatService.getOrCreateChatUser(userService.getUsername(), chatChannel.getName()).moderatorProperty()
                .addListener(observable -> JavaFxUtil.runLater(this::updateTopic));
        // The initial draw, because the listeners above only react to later changes.
        updateTopic();
    }

    private boolean isOwnUserModerator() {
        // The moderator flag is looked up under the own username in this channel's map; if the own
        // user is not listed, the result is false.
        ChatChannelUser own = chatChannel.getUsers().get(userService.getUsername());
        return own != null && own.isModerator();
    }

    private void updateTopic() {
        String topic = chatChannel.getTopic();
        boolean censor = preferencesService.getPreferences().getChat().isCensorship();
        // The censorship preference is read on every redraw and applied when the text is masked.
        topicText.getChildren().setAll(new Text(ChatCensorship.mask(topic, censor)));
        // A moderator sees the bar even with a blank topic, so they can set one.
        topicPane.setVisible(!topic.isBlank() || isOwnUserModerator());
        // The edit button stays hidden while the editor is open.
        changeTopicTextButton.setVisible(isOwnUserModerator() && !topicTextField.isVisible());
    }

    public void onChangeTopicTextButtonClicked() {
        topicTextField.setText(chatChannel.getTopic());
        setTopicEditing(true);
        topicTextField.requestFocus();
    }

    public void onTopicTextFieldEntered() {
        // The topic is stripped, and an unchanged one is not sent. The displayed text changes only
        // when the channel's topic property changes.
        String topic = topicTextField.getText().strip();
        if (!topic.equals(chatChannel.getTopic())) {
            chatService.setChannelTopic(chatChannel.getName(), topic);
        }
        setTopicEditing(false);
    }

    public void onCancelChangesTopicTextButtonClicked() {
        setTopicEditing(false);
    }

    private void setTopicEditing(boolean editing) {
        topicTextField.setVisible(editing);
        cancelChangesTopicTextButton.setVisible(editing);
        topicCharactersLimitLabel.setVisible(editing);
        topicText.setVisible(!editing);
        changeTopicTextButton.setVisible(!editing && isOwnUserModerator());
    }

    /**
     * The close button of the search bar: hides it and clears the search.
     */
    public void onChatMessageSearchButtonClicked() {
        chatMessageSearchTextField.clear();
        chatMessageSearchContainer.setVisible(false);
    }

    /**
     * Ctrl+F opens the message search, Escape closes it.
     */
    public void onChatChannelKeyReleased(KeyEvent event) {
        // isShortcutDown is Ctrl on most platforms and Meta on macOS; Escape only acts while the
        // search is open.
        if (event.isShortcutDown() && event.getCode() == KeyCode.F) {
            chatMessageSearchContainer.setVisible(true);
            chatMessageSearchTextField.requestFocus();
        } else if (event.getCode() == KeyCode.ESCAPE && chatMessageSearchContainer.isVisible()) {
            onChatMessageSearchButtonClicked();
        }
    }

    @Override
    public Tab getRoot() {
        return root;
    }
}
