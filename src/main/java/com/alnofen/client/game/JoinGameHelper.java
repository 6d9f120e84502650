/*
 * Joins a game clicked in the tile or table view. join refuses while a game is running and hands
 * autohost entries to the lobby connector. Otherwise it starts a map download when auto-download
 * is on. It then either opens the password dialog with the pending download, or joins directly
 * once the download is done. Download and join failures are logged and shown as an error
 * notification on the FX thread.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.lobby.client.ClientLobbyConnector;
import com.alnofen.client.lobby.client.ClientLobbyService;
import com.alnofen.client.map.MapService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;

import java.util.concurrent.CompletableFuture;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/** Joins a game from the lists once its map is installed, asking for the password first when the game has one. */
@Slf4j
@Component
@RequiredArgsConstructor
public class JoinGameHelper {

  private final GameService gameService;
  private final UiService uiService;
  private final I18n i18n;
  private final NotificationService notificationService;
  private final ObjectProvider<ClientLobbyConnector> clientLobbyConnector;
  private final PreferencesService preferencesService;
  private final MapService mapService;

  public void join(GameBean game) {
    // Only one game at a time: the warning is shown and nothing else happens.
    if (gameService.isGameRunning()) {
      notificationService.addImmediateWarnNotification("game.gameRunning");
      return;
    }
    // Autohost lobbies are listed among the games under ids from the offset on.
    if (game.getId() >= ClientLobbyService.AUTOHOST_GAME_ID_OFFSET) {
      // The offset is subtracted to get the lobby's own id, e.g. an id of the offset plus 3 joins
      // lobby 3.
      clientLobbyConnector.getObject().joinAutohost(game.getId() - ClientLobbyService.AUTOHOST_GAME_ID_OFFSET, game.getTitle());
      return;
    }
    boolean autoDownload = preferencesService.getPreferences().getForgedAlliance().isAutoDownloadMaps();
    // With no map name or with auto-download off, this future is already done and joining goes
    // ahead at once.
    CompletableFuture<Void> mapInstalled = game.getMapFolderName() != null && autoDownload
        ? mapService.downloadIfMissing(game.getMapFolderName()) : CompletableFuture.completedFuture(null);
    if (game.isPasswordProtected()) {
      // For these games join never calls joinGame itself. The dialog receives the download future
      // instead.
      showPasswordDialog(game, mapInstalled);
      return;
    }
    // The join starts only after the map future succeeds. A failed download skips the join and
    // reaches the same handler. Open games are joined with a null password.
    mapInstalled.thenCompose(ignored -> gameService.joinGame(game, null)).exceptionally(error -> {
      log.warn("Joining game {} failed", game.getId(), error);
      // The handler may run off the FX thread, so the notification is posted to it.
      JavaFxUtil.runLater(() -> notificationService.addImmediateErrorNotification(error, "games.couldNotJoin"));
      return null;
    });
  }

  private void showPasswordDialog(GameBean game, CompletableFuture<Void> mapInstalled) {
    EnterPasswordController controller = uiService.loadFxml("theme/enter_password.fxml");
    controller.setGame(game, mapInstalled);
    Stage stage = new Stage();
    // Application-modal, so the rest of the client is blocked while the password is asked for.
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle(i18n.get("game.join.passwordTitle"));
    stage.setScene(new Scene(controller.getRoot()));
    controller.setOnClose(stage::close);
    stage.show();
    // If the download fails, the dialog closes and the error is shown, so the dialog does not stay
    // open for a map that is not there.
    mapInstalled.exceptionally(error -> {
      log.warn("Could not install map {}", game.getMapFolderName(), error);
      JavaFxUtil.runLater(() -> {
        stage.close();
        notificationService.addImmediateErrorNotification(error, "games.couldNotJoin");
      });
      return null;
    });
  }
}
