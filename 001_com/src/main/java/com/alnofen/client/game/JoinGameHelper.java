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

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/** Joins a game from the lists, asking for the password first when the game has one. */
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
    if (gameService.isGameRunning()) {
      notificationService.addImmediateWarnNotification("game.gameRunning");
      return;
    }
    // Autohost lobbies are listed among the games under ids from the offset on.
    if (game.getId() >= ClientLobbyService.AUTOHOST_GAME_ID_OFFSET) {
      clientLobbyConnector.getObject().joinAutohost(game.getId() - ClientLobbyService.AUTOHOST_GAME_ID_OFFSET, game.getTitle());
      return;
    }
    if (game.getMapFolderName() != null && preferencesService.getPreferences().getForgedAlliance().isAutoDownloadMaps()) {
      mapService.downloadIfMissing(game.getMapFolderName()).exceptionally(error -> {
        log.warn("Could not install map {}", game.getMapFolderName(), error);
        return null;
      });
    }
    if (game.isPasswordProtected()) {
      showPasswordDialog(game);
      return;
    }
    gameService.joinGame(game, null).exceptionally(error -> {
      log.warn("Joining game {} failed", game.getId(), error);
      JavaFxUtil.runLater(() -> notificationService.addImmediateErrorNotification(error, "games.couldNotJoin"));
      return null;
    });
  }

  private void showPasswordDialog(GameBean game) {
    EnterPasswordController controller = uiService.loadFxml("theme/enter_password.fxml");
    controller.setGame(game);
    Stage stage = new Stage();
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle(i18n.get("game.join.passwordTitle"));
    stage.setScene(new Scene(controller.getRoot()));
    controller.setOnClose(stage::close);
    stage.show();
  }
}
