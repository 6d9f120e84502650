/*
 * Tests that the profile window of another player fills its hub from the local GameServerStandIn
 * server, shows that player's clan and game count, and switches to the rating tab from a rating
 * card. The profile controller is built from mocks plus a real API client logged in as player 2,
 * and ProfileHubBuilder creates its controls directly with an echoing resource bundle, so no FXML
 * file is read. All UI work goes through onFxThread, while the server's answers are awaited from
 * the test thread. Windows opened by the test are hidden before the server handle closes.
 */
package com.alnofen.client.player;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx2j.theme.player.ProfileHubBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.leaderboard.LeaderboardService;
import com.alnofen.client.map.MapService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.user.UserService;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The profile window of another player, its hub filled from the stand-in's /players/{id}/profile. */
class PlayerInfoWindowControllerTest {

  @Test
  void profileOfAClanLeaderShowsTheirClan() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      I18n i18n = mock(I18n.class);
      // Every translated string is its own key, so label text in the UI never depends on real
      // translations.
      when(i18n.get(anyString(), any(Object[].class))).thenAnswer(invocation -> invocation.getArgument(0));
      when(i18n.getUserSpecificLocale()).thenReturn(Locale.ENGLISH);
      UserService users = mock(UserService.class);
      // The logged-in user is player 2, so the profile of player 3 opened below is another
      // player's.
      when(users.getAuthenticatedSession()).thenReturn(new UserService.AuthenticatedSession(2, "bob", 1));
      PreferencesService preferences = mock(PreferencesService.class);
      when(preferences.getPreferences()).thenReturn(new Preferences());
      UiService ui = mock(UiService.class);
      // createScene builds a real Scene around the given root, which the window needs in order to
      // be shown.
      when(ui.createScene(any())).thenAnswer(invocation -> new Scene(invocation.<Parent>getArgument(0)));
      PlayerProfileController profile = new PlayerProfileController(StandInClients.api(standIn, 2, "bob"), i18n,
          mock(PlayerService.class), mock(ReplayService.class), mock(MapService.class), ui, mock(PlatformService.class),
          StandInClients.properties(standIn), users, new EventBus(), mock(AvatarService.class), mock(LeaderboardService.class),
          preferences);
      PlayerInfoWindowController window = new PlayerInfoWindowController(ui, i18n);
      PlayerBean carol = new PlayerBean();
      carol.setId(3);
      carol.setUsername("carol");

      onFxThread(() -> {
        // Builds the hub's controls straight into the profile controller, creating any other
        // required object as a mock.
        new ProfileHubBuilder().build(profile, null, new KeyEchoBundle(), type -> mock(type));
        // Stubbed only after the build, so the window asking for the hub FXML gets this already
        // filled controller.
        when(ui.loadFxml("theme/player/profile_hub.fxml")).thenReturn(profile);
        // The window's injected root is set by hand because no FXML loader runs.
        window.userInfoRoot = new StackPane();
        window.initialize();
        window.setPlayer(carol);
        window.show();
      });

      // The clan summary is written once the profile answer arrives, so waiting for it also means
      // the rest of the profile has loaded.
      assertThat(StandInClients.await(() -> "[IR] Island Raiders".equals(profile.clanSummary.getText()))).isTrue();
      // Only digits are expected because the exact count comes from the server's data.
      assertThat(profile.gamesLabel.getText()).matches("[0-9]+");
      // A rating card opens the rating history on its own tab.
      onFxThread(profile::openRatings);
      assertThat(profile.profileHub.getSelectionModel().getSelectedItem().getId()).isEqualTo("ratingTab");
      // Copies the window list first, since hiding a window removes it from Window.getWindows()
      // while it is being walked.
      onFxThread(() -> Window.getWindows().stream().toList().forEach(Window::hide));
    }
  }

  /**
   * Runs the action on the JavaFX thread and blocks until it finishes. A failure inside the action
   * comes back as an ExecutionException from get, and a hang ends with a TimeoutException after 20
   * seconds.
   */
  private static void onFxThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(20, TimeUnit.SECONDS);
  }

  /** Answers every key with the key itself. */
  private static final class KeyEchoBundle extends ResourceBundle {
    @Override
    protected Object handleGetObject(String key) {
      return key;
    }

    @Override
    public Enumeration<String> getKeys() {
      // No keys are listed, but getString still works for any key, because lookups go to
      // handleGetObject.
      return Collections.emptyEnumeration();
    }
  }
}
