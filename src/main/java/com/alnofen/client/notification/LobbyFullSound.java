/*
 * Plays the lobby-full sound on the JavaFX thread, honouring the sound setting and the voice sound
 * volume.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.preferences.PreferencesService;

import javafx.scene.media.AudioClip;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class LobbyFullSound {
    private final PreferencesService preferences;
    private AudioClip clip;

    public void play() {
        JavaFxUtil.runLater(() -> {
            // Both checks read preferences at play time, so changes apply to the next call.
            if (!preferences.getPreferences().getNotification().isSoundsEnabled()) return;
            var volume = preferences.getPreferences().getClientLobby().getVoiceSoundVolume();
            if (volume <= 0) return;
            try {
                // Loaded lazily once and reused; if loading throws, clip stays null and the next
                // call tries again.
                if (clip == null) clip = new AudioClip(getClass().getResource("/theme/lobby/sounds/lobby_full.wav").toExternalForm());
                // Volume is capped at 1, so a stored 1.5 plays at full volume.
                clip.play(Math.min(1, volume));
            } catch (RuntimeException exception) { log.warn("Could not play lobby-full sound", exception); }
        });
    }
}
