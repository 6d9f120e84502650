/*
 * Plays the chat's notification sounds on the JavaFX application queue, loading each clip the
 * first time it is needed and keeping it in a field for later plays. Each play method queues a
 * task that loads the clip if its field is still null and then hands it to play. play checks the
 * sound preference every time, and playback errors are only logged, so a failed sound never stops
 * the caller.
 */
package com.alnofen.client.audio;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.preferences.PreferencesService;

import javafx.scene.media.AudioClip;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The chat's notification sounds, played through {@link AudioClipPlayer} unless sounds are turned off.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AudioService {

    /**
     * Classpath resource paths, which load resolves relative to this class.
     */
    private static final String PRIVATE_MESSAGE_SOUND = "/theme/sounds/private_message.wav";
    private static final String CHAT_MENTION_SOUND = "/theme/sounds/chat_mention.wav";
    private static final String FRIEND_ONLINE_SOUND = "/theme/sounds/friend_online.wav";

    private final AudioClipPlayer audioClipPlayer;
    private final PreferencesService preferencesService;

    /**
     * These stay null until the first play and also after a failed load, so a missing clip is
     * looked up again on the next notification.
     */
    private AudioClip privateMessageSound;
    private AudioClip chatMentionSound;
    private AudioClip friendOnlineSound;

    public void playPrivateMessageSound() {
        // The null check and the load run inside the queued task, so the field is only read and
        // written from that task.
        JavaFxUtil.runLater(() -> {
            if (privateMessageSound == null) {
                privateMessageSound = load(PRIVATE_MESSAGE_SOUND);
            }
            play(privateMessageSound);
        });
    }

    public void playChatMentionSound() {
        JavaFxUtil.runLater(() -> {
            if (chatMentionSound == null) {
                chatMentionSound = load(CHAT_MENTION_SOUND);
            }
            play(chatMentionSound);
        });
    }

    public void playFriendOnlineSound() {
        JavaFxUtil.runLater(() -> {
            if (friendOnlineSound == null) {
                friendOnlineSound = load(FRIEND_ONLINE_SOUND);
            }
            play(friendOnlineSound);
        });
    }

    private void play(AudioClip clip) {
        // The preference is read on every call, so turning sounds off or on takes effect with the
        // next notification; a null clip from a failed load is skipped without logging again.
        if (clip == null || !preferencesService.getPreferences().getNotification().isSoundsEnabled()) {
            return;
        }
        try {
            audioClipPlayer.playSound(clip);
        } catch (RuntimeException e) {
            log.warn("Could not play sound", e);
        }
    }

    private AudioClip load(String resource) {
        try {
            // A missing resource makes getResource return null, so toExternalForm throws a
            // NullPointerException that lands in the catch below and yields null.
            return new AudioClip(getClass().getResource(resource).toExternalForm());
        } catch (RuntimeException e) {
            log.warn("Could not load sound {}", resource, e);
            return null;
        }
    }
}
