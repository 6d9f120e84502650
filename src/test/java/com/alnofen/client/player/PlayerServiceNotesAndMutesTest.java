/*
 * Checks that PlayerService keeps a player note when a fresh service starts on the same profile
 * folder, and that it posts one local-mute event per change. Each test builds services through
 * start(), which points the preferences at the JUnit temp folder. It then wires a real
 * PreferencesService and the shared EventBus into PlayerService, and every other constructor
 * argument is a Mockito mock. Calling start() again on the same folder acts as a restart.
 */
package com.alnofen.client.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.alnofen.client.chat.event.LocalMuteListChangedEvent;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.preferences.PreferencesService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Own notes on players are kept over a restart; a local mute tells the chat, lobby and voice views. */
class PlayerServiceNotesAndMutesTest {

  @TempDir
  Path profile;

  private final EventBus eventBus = new EventBus();

  @AfterEach
  void clearProfile() {
    // Without this, later tests would still be pointed at this folder, which JUnit deletes after
    // the test.
    System.clearProperty("faf.preferencesDir");
  }

  @Test
  void aNoteIsStillThereAfterARestart() throws Exception {
    start().updateNote(bob(), "plays a fast air rush");

    Map<Integer, String> notes = Map.of();
    // The note is saved asynchronously, so a fresh service is built every 100 ms for up to 50
    // tries (about 5 s) until it reads a note back. Map.copyOf takes a snapshot of that service's
    // map.
    for (int attempt = 0; attempt < 50 && notes.isEmpty(); attempt++) {
      Thread.sleep(100);
      notes = Map.copyOf(start().getNotesByPlayerId());
    }
    // Key 2 is bob's id, set in bob().
    assertEquals(Map.of(2, "plays a fast air rush"), notes);
  }

  @Test
  void muteAndUnmuteAreAnnounced() throws Exception {
    List<Object> announced = new ArrayList<>();
    eventBus.register(new Object() {
      @Subscribe
      public void on(LocalMuteListChangedEvent event) {
        announced.add(event);
      }
    });
    PlayerService players = start();

    players.addMute(bob());
    // The lookup uses "Bob" while the username is "bob", so this expects the mute check to ignore
    // case.
    assertTrue(players.isMutedLocally("Bob"));
    players.removeMute(bob());

    // Guava's EventBus delivers on the posting thread, so both events (one for add, one for
    // remove) are already counted here.
    assertEquals(2, announced.size());
  }

  private PlayerService start() throws Exception {
    System.setProperty("faf.preferencesDir", profile.toString());
    PreferencesService preferences = new PreferencesService(new ClientProperties());
    preferences.afterPropertiesSet();
    // Takes the first public constructor and fills each parameter by exact type:
    // PreferencesService and EventBus get the real objects, and any other type gets a mock.
    var constructor = PlayerService.class.getConstructors()[0];
    PlayerService players = (PlayerService) constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
        .map(type -> type == PreferencesService.class ? preferences : type == EventBus.class ? eventBus : mock(type))
        .toArray());
    // Runs the afterPropertiesSet step that a Spring container would call after construction.
    players.afterPropertiesSet();
    return players;
  }

  private static PlayerBean bob() {
    PlayerBean player = new PlayerBean();
    player.setId(2);
    player.setUsername("bob");
    return player;
  }
}
