/*
 * Drives ModeratorService against a local GameServerStandIn server with several lobby clients
 * logged in at once, and checks what the other players' clients receive. Each test connects a
 * moderator client as player 1 and builds ModeratorService on that client's connection; the
 * affected player is named only by id in a bare PlayerBean. Server messages arrive on connection
 * threads, so the test thread polls with await and verify with timeout instead of asserting right
 * away. Lists written by those listeners are CopyOnWriteArrayList so polling and appending can
 * overlap. Each test disconnects its clients before the try-with-resources block closes the server
 * handle.
 */
package com.alnofen.client.moderator;

import static com.alnofen.client.StandInClients.await;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.chat.ChatPublicStaffService;
import com.alnofen.client.chat.ChatUserService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.UserService;
import com.alnofen.commons.lobby.ClientLobbyInfo;
import com.alnofen.commons.lobby.ClientLobbyKicked;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * A moderator's broadcast reaches another player as a toast, closing that player's lobby connection kicks them
 * with a dialog, closing the player's game takes them out of their lobby, and a granted Boosty shows on the
 * player's chat entry for others.
 */
class ModeratorServiceActionsTest {

  @Test
  void broadcastReachesOthersAndCloseLobbyKicksThePlayer() throws Exception {
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      // The moderator is player 1; every ModeratorService below is built on this connection.
      GapServerAccessor alice = StandInClients.lobby(standIn, 1, "alice");
      NotificationService bobNotifications = mock(NotificationService.class);
      // This overload hands player 2's client a mocked NotificationService, so the toast and the
      // kick dialog can be verified on it.
      GapServerAccessor bob = StandInClients.lobby(standIn, 2, "bob", bobNotifications);
      List<NoticeInfo> bobNotices = new CopyOnWriteArrayList<>();
      bob.addEventListener(NoticeInfo.class, bobNotices::add);
      ModeratorService moderatorService = new ModeratorService(mock(GapApiAccessor.class), alice, mock(UserService.class));

      moderatorService.broadcastMessage("Server restarts in five minutes");
      // The notice must arrive with style "info" and the exact broadcast text; NoticeInfo is
      // compared with equals.
      assertThat(await(() -> bobNotices.contains(new NoticeInfo("info", "Server restarts in five minutes")))).isTrue();
      verify(bobNotifications, timeout(10_000)).addNotification(any(TransientNotification.class));

      PlayerBean bobPlayer = new PlayerBean();
      bobPlayer.setId(2);
      // Only the id is set, which is all this call is given to find the player's session.
      moderatorService.closePlayersLobby(bobPlayer);
      assertThat(await(() -> bobNotices.stream().anyMatch(notice -> "kick".equals(notice.getStyle())))).isTrue();
      // A kick notice must open a dialog, an ImmediateNotification, on top of the earlier toast,
      // which was a TransientNotification.
      verify(bobNotifications, timeout(10_000)).addNotification(any(ImmediateNotification.class));
      // The server must also drop the session of player 2, not only notify the client.
      assertThat(await(() -> standIn.lobby().getSession(2) == null)).isTrue();
      alice.disconnect();
      bob.disconnect();
    }
  }

  @Test
  void closingThePlayersGameTakesThePlayerOutOfTheLobby() throws Exception {
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      GapServerAccessor alice = StandInClients.lobby(standIn, 1, "alice");
      GapServerAccessor bob = StandInClients.lobby(standIn, 2, "bob");
      List<ClientLobbyKicked> bobKicks = new CopyOnWriteArrayList<>();
      List<ClientLobbyInfo> bobLobbies = new CopyOnWriteArrayList<>();
      bob.addEventListener(ClientLobbyKicked.class, bobKicks::add);
      bob.addEventListener(ClientLobbyInfo.class, bobLobbies::add);
      // Player 2 needs an open lobby before the moderator closes the game; waiting for the first
      // ClientLobbyInfo makes sure the server has created it.
      bob.createClientLobby();
      assertThat(await(() -> !bobLobbies.isEmpty())).isTrue();
      PlayerBean bobPlayer = new PlayerBean();
      bobPlayer.setId(2);

      new ModeratorService(mock(GapApiAccessor.class), alice, mock(UserService.class)).closePlayersGame(bobPlayer);
      assertThat(await(() -> !bobKicks.isEmpty())).isTrue();
      alice.disconnect();
      bob.disconnect();
    }
  }

  @Test
  void grantedBoostyShowsOnTheChatEntryOfThePlayerForOthers() throws Exception {
    try {
      // Platform.startup may run only once per JVM; when another test in the same run has already
      // started the toolkit it throws IllegalStateException, which is ignored.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      GapServerAccessor alice = StandInClients.lobby(standIn, 1, "alice");
      GapServerAccessor bob = StandInClients.lobby(standIn, 2, "bob");
      EventBus eventBus = new EventBus();
      PreferencesService preferences = mock(PreferencesService.class);
      when(preferences.getPreferences()).thenReturn(new Preferences());
      // Builds PlayerService through its first public constructor, filling each parameter by type:
      // player 2's connection, the shared event bus, the preferences mock, and a mock for anything
      // else. The whole object list therefore follows the constructor's own parameter order.
      var constructor = PlayerService.class.getConstructors()[0];
      PlayerService bobPlayers = (PlayerService) constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
          .map(type -> type == GapServerAccessor.class ? bob : type == EventBus.class ? eventBus
              : type == PreferencesService.class ? preferences : mock(type)).toArray());
      // afterPropertiesSet must run before the third player connects, or that login would be
      // missed.
      bobPlayers.afterPropertiesSet();
      // Shares the same event bus with PlayerService, so player updates reach the chat user
      // service.
      ChatUserService chatUsers = new ChatUserService(bobPlayers, mock(ChatPublicStaffService.class), mock(AvatarService.class),
          mock(CountryFlagService.class), mock(MapService.class), mock(I18n.class), eventBus);
      GapServerAccessor carol = StandInClients.lobby(standIn, 3, "carol");
      // Waits until player 2's client sees player 3 online, so the lookup on the next lines cannot
      // come up empty.
      assertThat(await(() -> bobPlayers.getPlayerByNameIfOnline("carol").isPresent())).isTrue();
      ChatChannelUser carolInChat = new ChatChannelUser("carol", "#aeolus");
      // The association runs on the JavaFX thread, as does the chat entry update that the final
      // assertion waits for.
      Platform.runLater(() -> chatUsers.associatePlayerToChatUser(carolInChat, bobPlayers.getPlayerByNameIfOnline("carol").orElseThrow()));
      PlayerBean carolPlayer = new PlayerBean();
      carolPlayer.setId(3);

      // The grant goes from the moderator's connection to player 3; player 2's chat entry for
      // player 3 has to change without any call on player 2's side.
      new ModeratorService(mock(GapApiAccessor.class), alice, mock(UserService.class)).grantBoosty(carolPlayer, 30);
      assertThat(await(carolInChat::isBoostyMember)).isTrue();
      alice.disconnect();
      bob.disconnect();
      carol.disconnect();
    }
  }
}
