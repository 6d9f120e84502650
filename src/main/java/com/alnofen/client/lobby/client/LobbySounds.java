/*
 * Plays the lobby's interface and announcement sounds from classpath clips that are loaded once
 * when the class initialises. A clip whose resource is missing or fails to load stays null, and
 * every play path skips null. UI clicks and hovers use uiVolume, and join, leave and full
 * announcements use voiceVolume; both are clamped to 0..1, and 0 mutes that channel. The decorate
 * methods attach handlers to controls, and the language flag picks the join and leave variant.
 */
package com.alnofen.client.lobby.client;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.AudioClip;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class LobbySounds {
  private static final AudioClip BUTTON_CLICK = load("/theme/lobby/sounds/zvuk_click_button.wav");
  private static final AudioClip BUTTON_HOVER = load("/theme/lobby/sounds/zvuk_hover_button.wav");
  private static final AudioClip EXIT_CLICK = load("/theme/lobby/sounds/exit_click_button.wav");
  private static final AudioClip READY_CLICK = load("/theme/lobby/sounds/click_ready.wav");
  private static final AudioClip FACTION_COLOR_CLICK = load("/theme/lobby/sounds/click_fraction_color.wav");
  private static final AudioClip FACTION_COLOR_HOVER = load("/theme/lobby/sounds/zvuk_hover_fraction_color.wav");
  private static final AudioClip PLAYER_JOINED = load("/theme/lobby/sounds/player_joined.wav");
  private static final AudioClip LOBBY_FULL = load("/theme/lobby/sounds/lobby_full.wav");
  private static final AudioClip JOIN_RU = load("/theme/lobby/sounds/join_ru.wav");
  private static final AudioClip JOIN_EU = load("/theme/lobby/sounds/join_eu.wav");
  private static final AudioClip LEAVE_RU = load("/theme/lobby/sounds/leave_ru.wav");
  private static final AudioClip LEAVE_EU = load("/theme/lobby/sounds/leave_eu.wav");

  /**
   * Volatile so a change is seen by whichever thread plays the next join or leave announcement.
   */
  private static volatile boolean russian;

  static void setLanguageRussian(boolean value) {
    russian = value;
  }

  private static boolean warmedUp;

  /**
   * Synchronized and guarded by warmedUp, so only the first call plays anything. It plays every
   * loaded clip once at volume 0, which produces no audible output; exceptions from playback are
   * swallowed so one bad clip does not stop the rest.
   */
  static synchronized void warmUp() {
    if (warmedUp) return;
    warmedUp = true;
    for (AudioClip clip : new AudioClip[]{BUTTON_CLICK, BUTTON_HOVER, EXIT_CLICK, READY_CLICK,
        FACTION_COLOR_CLICK, FACTION_COLOR_HOVER, PLAYER_JOINED, LOBBY_FULL,
        JOIN_RU, JOIN_EU, LEAVE_RU, LEAVE_EU}) {
      if (clip == null) continue;
      try {
        clip.play(0);
      } catch (RuntimeException ignored) {
      }
    }
  }

  private LobbySounds() {
  }

  /**
   * Returns null rather than throwing, both when the resource is not on the classpath and when
   * AudioClip construction fails; only the failure is logged.
   */
  private static AudioClip load(String resource) {
    try {
      URL url = LobbySounds.class.getResource(resource);
      return url == null ? null : new AudioClip(url.toExternalForm());
    } catch (RuntimeException e) {
      log.warn("Could not load lobby sound {}", resource, e);
      return null;
    }
  }

  /**
   * Default levels; the setters clamp, so setUiVolume(1.7) stores 1.0 and setVoiceVolume(-2)
   * stores 0.0.
   */
  private static volatile double uiVolume = 0.08;
  private static volatile double voiceVolume = 0.24;

  static void setUiVolume(double value) {
    uiVolume = clampVolume(value);
  }

  static void setVoiceVolume(double value) {
    voiceVolume = clampVolume(value);
  }

  private static double clampVolume(double value) {
    return Math.max(0.0, Math.min(1.0, value));
  }

  /**
   * Shared by all UI sounds: skipped when the clip failed to load or the UI channel is muted.
   */
  private static void play(AudioClip clip) {
    if (clip != null && uiVolume > 0) {
      clip.play(uiVolume);
    }
  }

  private static long lastHoverNanos;

  /**
   * Throttles hover sounds to one per 80 ms (80,000,000 ns), shared across all hover clips; hovers
   * 50 ms apart play only the first. The timestamp is updated before play, so a muted hover still
   * starts the window.
   */
  private static void playHover(AudioClip clip) {
    long now = System.nanoTime();
    if (now - lastHoverNanos < 80_000_000L) {
      return;
    }
    lastHoverNanos = now;
    play(clip);
  }

  static void playButtonClick() {
    play(BUTTON_CLICK);
  }

  /**
   * Plays immediately, without the hover throttle used by the decorate handlers.
   */
  static void playButtonHover() {
    play(BUTTON_HOVER);
  }

  static void playReadyClick() {
    play(READY_CLICK);
  }

  static void playFactionColorClick() {
    play(FACTION_COLOR_CLICK);
  }

  static void playFactionColorHover() {
    play(FACTION_COLOR_HOVER);
  }

  static void playPlayerJoined() {
    playVoice(russian ? JOIN_RU : JOIN_EU);
  }

  static void playPlayerLeft() {
    playVoice(russian ? LEAVE_RU : LEAVE_EU);
  }

  static void playLobbyFull() {
    playVoice(LOBBY_FULL);
  }

  /**
   * Same null and mute checks as play, but on the voice channel.
   */
  private static void playVoice(AudioClip clip) {
    if (clip != null && voiceVolume > 0) {
      clip.play(voiceVolume);
    }
  }

  /**
   * Listens for ACTION, so keyboard activation also clicks. Each call adds another handler, and
   * decorating a button twice plays the sound twice; null is ignored.
   */
  static void decorate(ButtonBase button) {
    if (button == null) {
      return;
    }
    button.addEventHandler(ActionEvent.ACTION, event -> play(BUTTON_CLICK));
  }

  static void decorateExit(ButtonBase button) {
    if (button == null) {
      return;
    }
    button.addEventHandler(ActionEvent.ACTION, event -> play(EXIT_CLICK));
  }

  /**
   * Uses raw mouse events because the node need not be a button; hover goes through the throttle,
   * and click does not.
   */
  static void decorateReady(Node node) {
    if (node == null) {
      return;
    }
    node.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> playHover(BUTTON_HOVER));
    node.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> play(READY_CLICK));
  }

  static void decorateFactionColor(Node node) {
    if (node == null) {
      return;
    }
    node.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> playHover(FACTION_COLOR_HOVER));
    node.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> play(FACTION_COLOR_CLICK));
  }

}
