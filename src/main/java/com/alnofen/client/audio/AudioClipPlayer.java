package com.alnofen.client.audio;

import javafx.scene.media.AudioClip;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A small helper class that wraps {@link AudioClip#play()}.
 */
@Lazy
@Component
public class AudioClipPlayer {

    /**
     * Plays the clip exactly as passed; a null clip throws NullPointerException.
     */
    public void playSound(AudioClip audioClip) {
        audioClip.play();
    }
}
