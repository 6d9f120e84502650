/*
 * Checks that the four friend and foe menu items show only the entries that fit a player's social
 * status, and that firing one sends the matching server calls and moves that player's chat user
 * into the right category. setUp builds a real PlayerService over a mocked GapServerAccessor and
 * one EventBus, then a real ChatUserService on the same player service and bus, so the category
 * can follow status changes made by the menu items. Every test body runs on the JavaFX thread
 * through onFx, which hands assertion failures back to the test thread.
 */
package com.alnofen.client.fx.contextmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.chat.ChatPublicStaffService;
import com.alnofen.client.chat.ChatUserCategory;
import com.alnofen.client.chat.ChatUserService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.remote.GapServerAccessor;
import com.google.common.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The player menu's friend and foe entries, acting through the player service, and the chat user
 * list category that follows from them.
 */
class FriendFoeMenuItemsTest {

  private GapServerAccessor server;
  private PlayerService playerService;
  private ChatUserService chatUserService;
  private I18n i18n;

  /**
   * Platform.startup throws IllegalStateException when the toolkit already runs in this JVM, so a
   * start by an earlier test class is caught and ignored; the toolkit must be running before
   * Platform.runLater is used.
   */
  @BeforeAll
  static void startFx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @BeforeEach
  void setUp() throws Exception {
    server = mock(GapServerAccessor.class);
    EventBus eventBus = new EventBus();
    // The player service's other collaborators play no part in friends and foes.
    var constructor = PlayerService.class.getConstructors()[0];
    playerService = (PlayerService) constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
        .map(type -> type == GapServerAccessor.class ? server : type == EventBus.class ? eventBus : mock(type))
        .toArray());
    i18n = mock(I18n.class);
    chatUserService = new ChatUserService(playerService, mock(ChatPublicStaffService.class), mock(AvatarService.class),
        mock(CountryFlagService.class), mock(MapService.class), i18n, eventBus);
  }

  /**
   * Every test player has id 2, which is why the verifications expect removeFoe(2), addFriend(2)
   * and the like.
   */
  private static PlayerBean player(SocialStatus status) {
    PlayerBean player = new PlayerBean();
    player.setId(2);
    player.setUsername("bob");
    player.setSocialStatus(status);
    return player;
  }

  /**
   * Fresh items are bound to the player in the fixed order add friend, remove friend, add foe,
   * remove foe, and the tests pick items by that index. Visibility reflects the status when the
   * items are built, so a later status is checked by calling this again.
   */
  private List<MenuItem> items(PlayerBean player) {
    var addFriend = new AddFriendMenuItem(playerService, i18n);
    var removeFriend = new RemoveFriendMenuItem(playerService, i18n);
    var addFoe = new AddFoeMenuItem(playerService, i18n);
    var removeFoe = new RemoveFoeMenuItem(playerService, i18n);
    addFriend.setObject(player);
    removeFriend.setObject(player);
    addFoe.setObject(player);
    removeFoe.setObject(player);
    return List.of(addFriend, removeFriend, addFoe, removeFoe);
  }

  /**
   * An assertion error thrown on the FX thread completes the future exceptionally, so get rethrows
   * it wrapped in an ExecutionException and fails the test instead of the error being lost there.
   * The wait is capped at ten seconds, after which get throws a TimeoutException.
   */
  private static void onFx(Runnable action) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        action.run();
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
  }

  @Test
  void makingAFoeAFriendDropsTheFoeAndMovesThemToTheFriendsCategory() throws Exception {
    onFx(() -> {
      PlayerBean bob = player(SocialStatus.FOE);
      ChatChannelUser chatUser = new ChatChannelUser("bob", "#aeolus");
      chatUserService.associatePlayerToChatUser(chatUser, bob);
      assertEquals(ChatUserCategory.FOE, chatUser.getCategory());

      List<MenuItem> menu = items(bob);
      // add friend, remove friend, add foe, remove foe
      assertEquals(List.of(true, false, false, true), menu.stream().map(MenuItem::isVisible).toList());

      // Adding a foe as a friend must send both removeFoe and addFriend, set the bean to FRIEND,
      // move the chat user from FOE to FRIEND, and flip the visible entries to remove friend plus
      // add foe.
      menu.get(0).fire();

      verify(server).removeFoe(2);
      verify(server).addFriend(2);
      assertEquals(SocialStatus.FRIEND, bob.getSocialStatus());
      assertEquals(ChatUserCategory.FRIEND, chatUser.getCategory());
      assertEquals(List.of(false, true, true, false), items(bob).stream().map(MenuItem::isVisible).toList());
    });
  }

  @Test
  void makingAFriendAFoeDropsTheFriend() throws Exception {
    onFx(() -> {
      PlayerBean bob = player(SocialStatus.FRIEND);
      ChatChannelUser chatUser = new ChatChannelUser("bob", "#aeolus");
      chatUserService.associatePlayerToChatUser(chatUser, bob);

      // Index 2 is add foe. On a friend it must drop the friendship, add the foe, never add a
      // friend, and move the chat user to FOE.
      items(bob).get(2).fire();

      verify(server).removeFriend(2);
      verify(server).addFoe(2);
      verify(server, never()).addFriend(2);
      assertEquals(ChatUserCategory.FOE, chatUser.getCategory());
    });
  }

  @Test
  void theOwnPlayerHasNoFriendOrFoeEntries() throws Exception {
    // The player's own entry, status SELF, hides all four items.
    onFx(() -> items(player(SocialStatus.SELF)).forEach(item -> assertFalse(item.isVisible())));
  }

  @Test
  void removingAFriendMakesThemAnOrdinaryPlayer() throws Exception {
    onFx(() -> {
      PlayerBean bob = player(SocialStatus.FRIEND);
      ChatChannelUser chatUser = new ChatChannelUser("bob", "#aeolus");
      chatUserService.associatePlayerToChatUser(chatUser, bob);

      // Index 1 is remove friend. The chat user falls back to OTHER rather than keeping the FRIEND
      // category.
      items(bob).get(1).fire();

      verify(server).removeFriend(2);
      assertEquals(ChatUserCategory.OTHER, chatUser.getCategory());
    });
  }
}
