/*
 * Builds CoopController with a CoopService that reads missions from a running GameServerStandIn,
 * while games, maps and UI loading are mocked. The FXML fields are filled by hand on the FX thread
 * before initialize. The test waits for the loading overlay to hide, picks the UEF category and a
 * title, then presses play. The map install future is held open so the test can check that hosting
 * waits for it, and that completing it hosts exactly one game with the mission's folder.
 */
package com.alnofen.client.coop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.domain.CoopMissionBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.game.GamesTableController;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.theme.UiService;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.stub.GameServerStandIn;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** The coop tab lists the API's missions by category and hosts the chosen one as a coop game, its map installed first. */
class CoopControllerTest {

  @Test
  void missionFromTheApiIsHostedAsCoopGameAfterItsMapIsInstalled() throws Exception {
    // The toolkit may already be running from another test, and startup then throws
    // IllegalStateException, which is ignored.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      GameService gameService = mock(GameService.class);
      when(gameService.getGames()).thenReturn(FXCollections.observableArrayList());
      // hostGame returns an already completed future, so nothing waits on hosting.
      when(gameService.hostGame(any())).thenReturn(CompletableFuture.completedFuture(null));
      UiService uiService = mock(UiService.class);
      GamesTableController gamesTable = mock(GamesTableController.class);
      // The games table is mocked, and only its root node is needed for the view.
      when(gamesTable.getRoot()).thenReturn(new TableView<>());
      when(uiService.loadFxml("theme/play/games_table.fxml")).thenReturn(gamesTable);
      MapService mapService = mock(MapService.class);
      // The future is left incomplete here, so the install counts as unfinished until the test
      // calls complete.
      CompletableFuture<Void> install = new CompletableFuture<>();
      when(mapService.downloadAndInstallMap(any(), any(), any())).thenReturn(install);
      CoopController controller = new CoopController(new CoopService(StandInClients.api(standIn, 2, "bob")), gameService,
          mapService, uiService, mock(I18n.class), mock(NotificationService.class), mock(ModeratorService.class));

      // These assignments take the place of FXML injection, and initialize needs every field to be
      // non-null and created on the FX thread.
      onFxThread(() -> {
        controller.coopRoot = new GridPane();
        controller.scenarioComboBox = new ComboBox<>();
        controller.missionComboBox = new ComboBox<>();
        controller.mapPreviewImageView = new ImageView();
        controller.uploadMissionButton = new Button();
        controller.titleTextField = new TextField();
        controller.passwordTextField = new PasswordField();
        controller.playButton = new Button();
        controller.descriptionWebViewContainer = new StackPane();
        controller.gameViewContainer = new AnchorPane();
        controller.coopLoadingOverlay = new StackPane();
        controller.initialize();
      });
      // StandInClients.await returns true once the overlay is hidden, which is taken as the
      // missions having loaded.
      assertThat(StandInClients.await(() -> !controller.coopLoadingOverlay.isVisible())).isTrue();

      onFxThread(() -> {
        // Choosing the UEF category fills the mission box, and its selected value is checked next.
        controller.scenarioComboBox.setValue(CoopCategory.UEF);
        controller.titleTextField.setText("Night op");
      });
      // Reading the value off the FX thread is safe to rely on here because the onFxThread call
      // above has already returned.
      assertThat(controller.missionComboBox.getValue()).extracting(CoopMissionBean::getName).isEqualTo("Operation First Light");
      onFxThread(controller::onPlayButtonClicked);

      ArgumentCaptor<MapVersionBean> map = ArgumentCaptor.forClass(MapVersionBean.class);
      verify(mapService).downloadAndInstallMap(map.capture(), any(), any());
      assertThat(map.getValue().getFolderName()).isEqualTo("first_light.v0001");
      assertThat(map.getValue().getDownloadUrl()).hasToString(standIn.baseUrl() + "/files/coop/first_light.v0001.zip");
      // Until the install future completes, no game may be hosted.
      verify(gameService, never()).hostGame(any());
      install.complete(null);
      // There is no timeout on this verify, so hostGame must already have been called when
      // complete returns. The request carries the title, the map folder, "coop", public
      // visibility, three nulls and false.
      verify(gameService).hostGame(new HostGameRequest("Night op", "first_light.v0001", "coop", GameVisibility.PUBLIC,
          null, null, null, false));
    }
  }

  /**
   * Runs the action on the FX thread and waits up to 10 seconds, so an exception thrown there
   * fails the test.
   */
  private static void onFxThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(10, TimeUnit.SECONDS);
  }
}
