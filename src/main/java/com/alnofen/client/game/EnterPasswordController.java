/*
 * Joins a password-protected game. The opener calls setGame and setOnClose before the dialog is
 * used. A join waits for the game's map to be installed, then calls joinGame with the typed
 * password. A failure shows the error label and resizes the window; a success runs the close
 * action.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;

import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Asks for the password of a protected game and joins with it; a refused password shows the error. */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class EnterPasswordController implements Controller<VBox> {

  private final GameService gameService;

  public VBox enterPasswordRoot;
  public Label titleLabel;
  public Label loginErrorLabel;
  public PasswordField passwordField;
  public ButtonBar buttonBar;
  public Button joinButton;
  public Button cancelButton;

  private GameBean game;
  private CompletableFuture<Void> mapInstalled;
  private Runnable onClose = () -> { };

  @Override
  public void initialize() {
    // The error label takes no space until a join fails.
    JavaFxUtil.bindManagedToVisible(loginErrorLabel);
    loginErrorLabel.setVisible(false);
    // Join stays disabled while the password is empty.
    joinButton.disableProperty().bind(passwordField.textProperty().isEmpty());
    // Pressing Enter in the password field starts a join.
    passwordField.setOnAction(event -> onJoinButtonClicked());
  }

  /** The join goes on once the game's map is installed. */
  public void setGame(GameBean game, CompletableFuture<Void> mapInstalled) {
    // setGame must come before any join, since the join dereferences mapInstalled.
    this.game = game;
    this.mapInstalled = mapInstalled;
  }

  public void setOnClose(Runnable onClose) {
    this.onClose = onClose;
  }

  public void onJoinButtonClicked() {
    loginErrorLabel.setVisible(false);
    // The binding is dropped so the button can stay disabled during the attempt.
    joinButton.disableProperty().unbind();
    joinButton.setDisable(true);
    String password = passwordField.getText();
    // The password is read before the asynchronous chain starts, so later edits do not affect this
    // attempt.
    mapInstalled.thenCompose(ignored -> gameService.joinGame(game, password)).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      // Restoring the binding brings back the empty-password rule after either outcome.
      joinButton.disableProperty().bind(passwordField.textProperty().isEmpty());
      if (error != null) {
        log.info("Joining game {} failed", game.getId(), error);
        loginErrorLabel.setVisible(true);
        // The window is resized so the now-visible error label fits.
        enterPasswordRoot.getScene().getWindow().sizeToScene();
        return;
      }
      onClose.run();
    }));
  }

  public void onCancelButtonClicked() {
    onClose.run();
  }

  @Override
  public VBox getRoot() {
    return enterPasswordRoot;
  }
}
