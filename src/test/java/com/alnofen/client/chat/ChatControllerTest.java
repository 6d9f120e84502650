/*
 * Drives three chat views on the JavaFX thread with mocked services: the chat tab pane, a channel
 * tab and the flowless message list. Each test builds its view with a generated builder inside
 * Platform.runLater and carries the result or the failure back through a CompletableFuture the
 * test thread waits on. Values that change later, such as a new channel in the observable map or
 * the own user's operator flag, are set after the view is built. A second FX task then observes
 * the reaction.
 */
package com.alnofen.client.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.fx2j.theme.chat.ChannelTabBuilder;
import com.alnofen.client.fx2j.theme.chat.ChatBuilder;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;

import java.time.Instant;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chat view beside its fixed "+" tab: the join field while connected, the first channel shown. */
class ChatControllerTest {

  /**
   * The toolkit must run before any Platform.runLater; another test may already have started it.
   */
  @BeforeAll
  static void startFx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @Test
  void firstChannelIsShownAndJoinFieldStaysOnThePlusTab() throws Exception {
    ChatService chatService = mock(ChatService.class);
    // An observable map, so the controller can react when a channel is put in after the view is
    // built.
    ObservableMap<String, ChatChannel> channels = FXCollections.observableHashMap();
    // A fixed CONNECTED state, which is why the connecting pane is expected to be hidden.
    when(chatService.connectionStateProperty()).thenReturn(new ReadOnlyObjectWrapper<>(ConnectionState.CONNECTED).getReadOnlyProperty());
    when(chatService.getChannels()).thenReturn(channels);
    when(chatService.getDefaultChannelName()).thenReturn("#aeolus");
    UiService uiService = mock(UiService.class);
    AbstractChatTabController channelTab = mock(AbstractChatTabController.class);
    Tab channelTabRoot = new Tab("#aeolus");
    when(channelTab.getRoot()).thenReturn(channelTabRoot);
    // Every channel tab the controller loads is this mock, whose root is a real Tab that can be
    // compared by identity.
    when(uiService.loadFxml("theme/chat/channel_tab.fxml")).thenReturn(channelTab);
    ChatController controller = new ChatController(chatService, mock(ChatMessageStore.class), uiService);

    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        new ChatBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), null);
        // Added after build, so the tab must appear through the map listener rather than through
        // the initial contents.
        channels.put("#aeolus", new ChatChannel("#aeolus"));

        // The new channel tab is selected, not the fixed "+" tab.
        assertSame(channelTabRoot, controller.tabPane.getSelectionModel().getSelectedItem());
        // Stays visible even once a channel tab exists.
        assertTrue(controller.noOpenTabsContainer.isVisible());
        assertFalse(controller.connectingProgressPane.isVisible());
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
  }

  @Test
  void topicButtonShowsOnceTheOwnOperatorStatusArrivesAfterTheJoin() throws Exception {
    ChatService chatService = mock(ChatService.class);
    UserService userService = mock(UserService.class);
    when(userService.getUsername()).thenReturn("alice");
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    ChatChannel channel = new ChatChannel("#ops");
    // The own user starts without operator status; the same object is returned by
    // getOrCreateChatUser, so a later change to it reaches the tab.
    ChatChannelUser alice = new ChatChannelUser("alice", "#ops");
    channel.getUsers().put("alice", alice);
    when(chatService.getOrCreateChatUser("alice", "#ops")).thenReturn(alice);
    ChannelTabController tab = new ChannelTabController(chatService, mock(UiService.class),
        mock(NotificationService.class), userService, preferencesService);

    CompletableFuture<Boolean> joined = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        // The factory hands out a mock of any type the builder asks for.
        new ChannelTabBuilder().build(tab, null, ResourceBundle.getBundle("i18n/messages"), type -> mock(type));
        tab.setChatChannel(channel);
        joined.complete(tab.changeTopicTextButton.isVisible());
      } catch (Throwable e) {
        joined.completeExceptionally(e);
      }
    });
    // Before the operator status arrives, the topic button is hidden.
    assertFalse(joined.get(10, TimeUnit.SECONDS));
    // The names list marks the own user as an operator of the channel.
    alice.setModerator(true);
    CompletableFuture<Boolean> shown = new CompletableFuture<>();
    Platform.runLater(() -> shown.complete(tab.changeTopicTextButton.isVisible()));
    assertTrue(shown.get(10, TimeUnit.SECONDS));
  }

  @Test
  void typingInTheMessageSearchHidesTheMessagesWithoutIt() throws Exception {
    UiService uiService = mock(UiService.class);
    LegacyChatMessageCellController cellController = mock(LegacyChatMessageCellController.class);
    when(cellController.getRoot()).thenReturn(new VBox());
    // Every message cell loads this mocked controller with a plain VBox root.
    when(uiService.loadFxml("theme/chat/legacy_chat_message_cell.fxml")).thenReturn(cellController);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    FlowlessChatMessagesController messages = new FlowlessChatMessagesController(
        () -> new LegacyChatMessageCell(uiService), preferencesService, mock(PlayerService.class));
    // Set directly because no FXML injects these fields here.
    messages.root = new VBox();
    messages.messagesContainer = new VBox();
    TextField search = new TextField();

    CompletableFuture<VirtualFlow<?, ?>> searched = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        messages.wire(FXCollections.observableArrayList(new ChatMessage("#aeolus", Instant.now(), "bob", "see the config")),
            () -> "#aeolus", true, search);
        // The only message does not contain "zzz", so the filter leaves no items.
        search.setText("zzz");
        // The messages container's first child is the scroll pane around the virtual flow; its
        // content is taken for the check.
        searched.complete(((VirtualizedScrollPane<VirtualFlow<?, ?>>) messages.messagesContainer.getChildren().getFirst()).getContent());
      } catch (Throwable e) {
        searched.completeExceptionally(e);
      }
    });
    VirtualFlow<?, ?> flow = searched.get(10, TimeUnit.SECONDS);
    CompletableFuture<Void> hidden = new CompletableFuture<>();
    // Checked in a separate FX task, so updates queued by the text change run first.
    Platform.runLater(() -> {
      try {
        // With no items left, the flow has no cell at index 0 and throws.
        assertThrows(IndexOutOfBoundsException.class, () -> flow.getCell(0));
        hidden.complete(null);
      } catch (Throwable e) {
        hidden.completeExceptionally(e);
      }
    });
    hidden.get(10, TimeUnit.SECONDS);
  }
}
