/*
 * Starts the full client application context with a temporary preferences directory and sets the
 * mute key to F8. It then fires an F8 key press at a new window and checks that the voice
 * preferences report self-muted. The voice settings are never opened, so the key must be handled
 * by what the context set up at start.
 */
package com.alnofen.client.voice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnofen.client.GapClientApplication;
import com.alnofen.client.preferences.PreferencesService;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/** The voice keys work in a client window from the start, before the voice settings were ever opened. */
class VoiceHotkeyServiceTest {

  @Test
  void muteKeyMutesInAClientWindow() throws Exception {
    // A temporary profile directory keeps the test away from the user's own preferences; the
    // property is cleared in finally.
    System.setProperty("faf.preferencesDir", Files.createTempDirectory("gap-profile").toString());
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    try (ConfigurableApplicationContext context = GapClientApplication.createApplicationContext()) {
      VoicePrefs voice = context.getBean(PreferencesService.class).getPreferences().getVoice();
      voice.setMuteKey("F8");
      CompletableFuture<Boolean> muted = new CompletableFuture<>();
      Platform.runLater(() -> {
        Stage stage = new Stage();
        stage.setScene(new Scene(new StackPane()));
        stage.show();
        // The event goes straight to the stage on the JavaFX thread, and the mute state is read
        // right after, so the key must be handled before fireEvent returns.
        KeyEvent.fireEvent(stage, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F8, false, false, false, false));
        muted.complete(voice.isSelfMuted());
        stage.hide();
      });
      // Waits up to 30 seconds for the JavaFX task to report the mute state.
      assertTrue(muted.get(30, TimeUnit.SECONDS));
    } finally {
      System.clearProperty("faf.preferencesDir");
    }
  }
}
