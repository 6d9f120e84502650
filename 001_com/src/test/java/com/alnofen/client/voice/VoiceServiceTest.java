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
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class VoiceServiceTest {

  @Test
  void muteAndDeafenAreSavedSoTheyHoldAfterARestart() {
    PreferencesService preferencesService = mock(PreferencesService.class);
    Preferences preferences = new Preferences();
    when(preferencesService.getPreferences()).thenReturn(preferences);
    VoiceService voice = new VoiceService(mock(MumbleClientService.class), mock(AudioCaptureService.class),
        mock(AudioPlaybackService.class), mock(VoiceSoundService.class), preferencesService, new ClientProperties(),
        new EventBus(), mock(GameService.class), mock(UserService.class), mock(PlayerService.class));

    assertTrue(voice.setMuted(true));
    verify(preferencesService).storeInBackground();
    assertTrue(voice.setDeafened(true));
    verify(preferencesService, times(2)).storeInBackground();
    assertTrue(preferences.getVoice().isSelfMuted() && preferences.getVoice().isSelfDeafened());
  }
}
