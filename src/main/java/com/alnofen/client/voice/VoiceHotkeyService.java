/*
 * Puts one shared event filter on every client window and turns key events into voice actions, or
 * into a new key binding while a capture is pending. A capture started by beginCapture takes the
 * next key press and then ends. Otherwise keys are matched by name against the voice preferences.
 */
package com.alnofen.client.voice;

import com.alnofen.client.preferences.PreferencesService;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import java.util.function.Consumer;

/**
 * The voice hotkeys while a client window has the focus: push-to-talk, mute and deafen keys as the
 * voice preferences name them, and capturing the next key pressed as a new binding.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VoiceHotkeyService implements InitializingBean {

  private final PreferencesService preferencesService;
  private final VoiceService voiceService;

  private final EventHandler<KeyEvent> keyFilter = this::onKeyEvent;
  private volatile String capturingKey;
  private volatile Consumer<String> captureCallback;

  @Override
  public void afterPropertiesSet() {
    // The window list belongs to the FX thread. Windows opened later get the filter through the
    // list listener.
    Platform.runLater(() -> {
      Window.getWindows().forEach(this::watch);
      Window.getWindows().addListener((ListChangeListener<Window>) change -> {
        while (change.next()) {
          change.getAddedSubList().forEach(this::watch);
        }
      });
    });
  }

  public String getCapturingKey() {
    return capturingKey;
  }

  /**
   * Hands the next key pressed in a client window to the callback. Returns false when no client
   * window is open to take it.
   */
  public boolean beginCapture(String preferenceName, Consumer<String> callback) {
    if (Window.getWindows().isEmpty()) {
      return false;
    }
    captureCallback = callback;
    capturingKey = preferenceName;
    return true;
  }

  public void cancelCapture() {
    captureCallback = null;
    capturingKey = null;
  }

  private void watch(Window window) {
    window.addEventFilter(KeyEvent.ANY, keyFilter);
  }

  private void onKeyEvent(KeyEvent event) {
    KeyCode code = event.getCode();
    // Key-typed events carry no code and stop here, as do undefined keys.
    if (code == null || code == KeyCode.UNDEFINED) {
      return;
    }
    // The callback is read once, so a concurrent cancel cannot null it between the check and the
    // call.
    Consumer<String> callback = captureCallback;
    if (callback != null) {
      if (event.getEventType() == KeyEvent.KEY_PRESSED) {
        // Capture ends before the callback runs, and the press is consumed so it does not reach
        // the focused control. Other event types during a capture are dropped.
        cancelCapture();
        callback.accept(code.getName());
        event.consume();
      }
      return;
    }
    VoicePrefs prefs = preferencesService.getPreferences().getVoice();
    String name = code.getName();
    // While push-to-talk is on, its key takes precedence over the same key bound to mute or
    // deafen. Pressing the key sets talk active and releasing it clears it.
    if (name.equals(prefs.getPushToTalkKey()) && prefs.isPushToTalkEnabled()) {
      if (event.getEventType() == KeyEvent.KEY_PRESSED) {
        voiceService.setPushToTalkActive(true);
      } else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
        voiceService.setPushToTalkActive(false);
      }
    } else if (event.getEventType() == KeyEvent.KEY_PRESSED && name.equals(prefs.getMuteKey())) {
      // Mute and deafen act on key press only and flip the stored state.
      voiceService.setMuted(!prefs.isSelfMuted());
    } else if (event.getEventType() == KeyEvent.KEY_PRESSED && name.equals(prefs.getDeafenKey())) {
      voiceService.setDeafened(!prefs.isSelfDeafened());
    }
  }
}
