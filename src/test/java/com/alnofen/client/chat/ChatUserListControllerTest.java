/*
 * Builds the chat user list on the JavaFX thread with a mocked UiService that hands out one
 * category row and two user rows in a fixed order. Alice is in the channel before it is set and
 * bob joins afterwards, so rows come both from the initial users and from later changes. The test
 * enables the tools bar, opens the filter and types part of a name. A later FX task then checks
 * which rows remain.
 */
package com.alnofen.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.fx2j.theme.chat.UserListBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The user list's tools bar: enabled once the channel is set, its filter narrows the list by name. */
class ChatUserListControllerTest {

  @BeforeAll
  static void startFx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @Test
  void filterButtonOpensTheFilterAndTypingANameFiltersTheList() throws Exception {
    UiService uiService = mock(UiService.class);
    ChatCategoryItemController category = mock(ChatCategoryItemController.class);
    HBox categoryRoot = new HBox();
    when(category.getRoot()).thenReturn(categoryRoot);
    when(uiService.loadFxml("theme/chat/chat_user_category.fxml")).thenReturn(category);
    ChatUserItemController aliceItem = mock(ChatUserItemController.class);
    ChatUserItemController bobItem = mock(ChatUserItemController.class);
    HBox aliceRoot = new HBox();
    when(aliceItem.getRoot()).thenReturn(aliceRoot);
    when(bobItem.getRoot()).thenReturn(new HBox());
    // Consecutive loads return alice's controller and then bob's, so the test relies on alice's
    // row being created first.
    when(uiService.loadFxml("theme/chat/chat_user_item.fxml")).thenReturn(aliceItem, bobItem);
    ChatUserListController controller = new ChatUserListController(uiService, mock(I18n.class));
    ChatChannel channel = new ChatChannel("#aeolus");
    // Present before the channel is set, while bob below is added afterwards.
    channel.getUsers().put("alice", new ChatChannelUser("alice", "#aeolus"));

    onFx(() -> {
      new UserListBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), null);
      controller.setChatChannel(channel);
      channel.getUsers().put("bob", new ChatChannelUser("bob", "#aeolus"));
      assertFalse(controller.userListTools.isDisabled());
      controller.filterButton.fire();
      // Taken by position: the filter field is the second child of the root.
      TextField filter = (TextField) controller.root.getChildren().get(1);
      assertTrue(filter.isVisible());
      // Upper-case input still matches alice, so the filter ignores case.
      filter.setText("ALI");
    });
    // A separate FX task, so any work queued by the filter has run; only the category row and
    // alice's row remain.
    onFx(() -> assertEquals(List.of(categoryRoot, aliceRoot), controller.userListContainer.getChildren()));
  }

  /**
   * Runs a step on the FX thread and waits up to ten seconds, rethrowing its failure through get.
   */
  private static void onFx(Runnable step) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        step.run();
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
  }
}
