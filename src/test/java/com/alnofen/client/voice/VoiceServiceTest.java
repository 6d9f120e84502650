/*
 * Tests VoiceService against mocked collaborators, showing how its settings and voice-server
 * callbacks are expected to behave. The tests build the service directly with mocks, not through
 * Spring. Where the service registers callbacks on the Mumble client, the tests call
 * afterPropertiesSet, capture the registered callback with an ArgumentCaptor and run it by hand to
 * play the server's part. Values the service may update on the JavaFX thread are read through
 * Platform.runLater, so the toolkit must be running before any test.
 */
package com.alnofen.client.voice;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.game.GameService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.user.UserService;
import com.alnofen.client.voice.audio.AudioCaptureService;
import com.alnofen.client.voice.audio.AudioPlaybackService;
import com.alnofen.client.voice.audio.VoiceSoundService;
import com.alnofen.client.voice.mumble.MumbleClientService;
import com.google.common.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class VoiceServiceTest {

  /**
   * Platform.startup may be called only once per JVM and throws IllegalStateException after that,
   * so a test class that runs later in the same JVM lands in the catch.
   */
  @BeforeAll
  static void startToolkit() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  /**
   * Mute and deafen each go into the Preferences object that the mocked service returns. Each
   * change must ask for a background store.
   */
  @Test
  void muteAndDeafenAreSavedSoTheyHoldAfterARestart() {
    PreferencesService preferencesService = mock(PreferencesService.class);
    Preferences preferences = new Preferences();
    when(preferencesService.getPreferences()).thenReturn(preferences);
    VoiceService voice = new VoiceService(mock(MumbleClientService.class), mock(AudioCaptureService.class),
        mock(AudioPlaybackService.class), mock(VoiceSoundService.class), preferencesService, new ClientProperties(),
        new EventBus(), mock(GameService.class), mock(UserService.class), mock(PlayerService.class));

    // Each setter is expected to return true here. The store count rises from one to two, so each
    // call stores again on its own and no store is batched.
    assertTrue(voice.setMuted(true));
    verify(preferencesService).storeInBackground();
    assertTrue(voice.setDeafened(true));
    verify(preferencesService, times(2)).storeInBackground();
    assertTrue(preferences.getVoice().isSelfMuted() && preferences.getVoice().isSelfDeafened());
  }

  /**
   * Of the three users, alice and bob sit in channel 0, which getMyChannelId reports as ours, and
   * carol sits in channel 5. The panel must therefore list 2 users.
   */
  @Test
  void theVoicePanelListsTheUsersOfTheChannelTheServerPutsUsInOnConnect() throws Exception {
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    MumbleClientService mumble = mock(MumbleClientService.class);
    GameService gameService = mock(GameService.class);
    // The service reads these properties during afterPropertiesSet, so the mocks must return real
    // properties rather than Mockito's default null.
    when(gameService.gameRunningProperty()).thenReturn(new SimpleBooleanProperty());
    when(gameService.currentGameProperty()).thenReturn(new SimpleObjectProperty<>());
    UserService userService = mock(UserService.class);
    when(userService.ownUserProperty()).thenReturn(new SimpleObjectProperty<>());
    when(mumble.getMyChannelId()).thenReturn(0);
    when(mumble.getUsers()).thenReturn(Map.of(1, new VoiceUser(1, "alice", 0), 2, new VoiceUser(2, "bob", 0),
        3, new VoiceUser(3, "carol", 5)));
    VoiceService voice = new VoiceService(mumble, mock(AudioCaptureService.class), mock(AudioPlaybackService.class),
        mock(VoiceSoundService.class), preferencesService, new ClientProperties(), new EventBus(), gameService,
        userService, mock(PlayerService.class));
    voice.afterPropertiesSet();
    ArgumentCaptor<Runnable> onConnected = ArgumentCaptor.forClass(Runnable.class);
    verify(mumble).setOnConnected(onConnected.capture());

    // This plays the server's part: the connect callback that the service registered is run as if
    // the connection had just opened.
    onConnected.getValue().run();
    CompletableFuture<Integer> listed = new CompletableFuture<>();
    // runLater runs tasks in the order they were posted, so the size is read after any list update
    // that the callback queued on the FX thread. The 10-second wait keeps a stalled toolkit from
    // hanging the test.
    Platform.runLater(() -> listed.complete(voice.getCurrentChannelUsers().size()));

    assertEquals(2, listed.get(10, TimeUnit.SECONDS));
  }

  /**
   * The user is muted by the server and then unmuted while sitting in channel 7. Capture must then
   * start and the service must no longer report itself as silenced.
   */
  @Test
  @SuppressWarnings("unchecked")
  void captureStartsAgainWhenTheServerLiftsItsMuteInAGameChannel() throws Exception {
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    MumbleClientService mumble = mock(MumbleClientService.class);
    GameService gameService = mock(GameService.class);
    when(gameService.gameRunningProperty()).thenReturn(new SimpleBooleanProperty());
    when(gameService.currentGameProperty()).thenReturn(new SimpleObjectProperty<>());
    UserService userService = mock(UserService.class);
    when(userService.ownUserProperty()).thenReturn(new SimpleObjectProperty<>());
    // Session id 1 matches the VoiceUser built below, so the user updates are about our own user.
    when(mumble.isConnected()).thenReturn(true);
    when(mumble.getMySessionId()).thenReturn(1);
    when(mumble.getChannels()).thenReturn(Map.of(7, new VoiceChannel(7, 0, "lobby_42", 0, true)));
    AudioCaptureService capture = mock(AudioCaptureService.class);
    VoiceService voice = new VoiceService(mumble, capture, mock(AudioPlaybackService.class),
        mock(VoiceSoundService.class), preferencesService, new ClientProperties(), new EventBus(), gameService,
        userService, mock(PlayerService.class));
    voice.afterPropertiesSet();
    ArgumentCaptor<Runnable> onChannelsUpdated = ArgumentCaptor.forClass(Runnable.class);
    verify(mumble).setOnChannelsUpdated(onChannelsUpdated.capture());
    ArgumentCaptor<Consumer<VoiceUser>> onUserUpdated = ArgumentCaptor.forClass(Consumer.class);
    verify(mumble).setOnUserUpdated(onUserUpdated.capture());
    // The channel list must be known before the user updates arrive, so that channel 7 can be
    // resolved when they do.
    onChannelsUpdated.getValue().run();

    VoiceUser me = new VoiceUser(1, "alice", 7);
    me.setMuted(true);
    // The same VoiceUser object is sent twice, first muted and then unmuted, to model the server
    // lifting its mute.
    onUserUpdated.getValue().accept(me);
    me.setMuted(false);
    onUserUpdated.getValue().accept(me);
    CompletableFuture<Boolean> silenced = new CompletableFuture<>();
    Platform.runLater(() -> silenced.complete(voice.isSilenced()));

    assertFalse(silenced.get(10, TimeUnit.SECONDS));
    // Plain verify expects exactly one start call across the whole test.
    verify(capture).start(any());
  }
}
