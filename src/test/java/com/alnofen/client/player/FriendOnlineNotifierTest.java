/*
 * Tests that FriendOnlineNotifier announces a friend's login with a toast and a sound. A real
 * PreferencesService writes to a temporary profile, and PlayerService is connected through player
 * 1's lobby client and shares one EventBus with the notifier, so the login of player 2 seen by the
 * server travels from the connection through PlayerService onto the bus to the notifier. Player 2
 * is added as a friend before their client connects, which is what makes that login a friend
 * coming online. Everything opened is pushed onto a list and closed after the test.
 */
package com.alnofen.client.player;

import com.alnofen.client.StandInClients;
import com.alnofen.client.audio.AudioService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/** A friend who logs in to the lobby server is announced with a toast and a sound. */
class FriendOnlineNotifierTest {

  @TempDir
  Path profile;

  /**
   * Filled in the order things are opened and closed in that same order by stop().
   */
  private final List<AutoCloseable> closing = new ArrayList<>();

  @BeforeAll
  static void startFx() {
    try {
      // Startup may run only once per JVM; an earlier start elsewhere is ignored.
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
  }

  @AfterEach
  void stop() throws Exception {
    for (AutoCloseable closeable : closing) {
      closeable.close();
    }
    // The property set in the test would otherwise send later tests' preferences to a deleted
    // temporary folder.
    System.clearProperty("faf.preferencesDir");
  }

  @Test
  void aFriendComingOnlineShowsAToastAndPlaysTheSound() throws Exception {
    GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    closing.add(standIn::stop);
    System.setProperty("faf.preferencesDir", profile.toString());
    PreferencesService preferences = new PreferencesService(new com.alnofen.client.config.ClientProperties());
    preferences.afterPropertiesSet();
    EventBus eventBus = new EventBus();
    NotificationService notifications = mock(NotificationService.class);
    AudioService audio = mock(AudioService.class);
    // afterPropertiesSet is called before any client connects, so the notifier is ready before any
    // login event is published.
    new FriendOnlineNotifier(eventBus, preferences, notifications, audio, mock(I18n.class)).afterPropertiesSet();

    GapServerAccessor alice = StandInClients.lobby(standIn, 1, "alice");
    closing.add(alice::disconnect);
    var constructor = PlayerService.class.getConstructors()[0];
    // Fills PlayerService's first public constructor by parameter type, giving it the shared
    // preferences, the shared bus and player 1's connection, and a mock for every other parameter.
    PlayerService players = (PlayerService) constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
        .map(type -> type == PreferencesService.class ? preferences : type == EventBus.class ? eventBus
            : type == GapServerAccessor.class ? alice : mock(type))
        .toArray());
    players.afterPropertiesSet();
    PlayerBean bob = new PlayerBean();
    bob.setId(2);
    bob.setUsername("bob");
    // Must come before player 2 connects; a login of someone not yet a friend would not be
    // announced.
    players.addFriend(bob);

    GapServerAccessor bobsClient = StandInClients.lobby(standIn, 2, "bob");
    closing.add(bobsClient::disconnect);

    // Both checks wait up to ten seconds, since the login arrives on a connection thread.
    verify(notifications, timeout(10_000)).addNotification(any(TransientNotification.class));
    verify(audio, timeout(10_000)).playFriendOnlineSound();
  }
}
