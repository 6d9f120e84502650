/*
 * Drives a watch button for one game by asking the live replay service how long until the game may
 * be watched. The button then shows a disabled countdown, a disabled "not available", or an
 * enabled watch label. The countdown is refreshed either by the button's own one-second timeline
 * (setGame) or by a caller calling refreshAvailability on its own clock
 * (setGameWithExternalClock). Clicking starts the live replay and turns a failure into an error
 * notification.
 */
package com.alnofen.client.vault.replay;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.replay.LiveReplayService;

import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Watches a live game. Until the live-replay delay after the game's start has passed, the button
 * counts down and is disabled.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class WatchButtonController implements Controller<Button> {

  private final LiveReplayService liveReplayService;
  private final NotificationService notificationService;
  private final I18n i18n;

  @FXML
  public Button watchButton;

  private GameBean game;
  /**
   * Only made by setGame. It stays null when an outside clock drives the refresh, and dispose sets
   * it back to null.
   */
  private Timeline delayTimeline;

  @Override
  public void initialize() {
    watchButton.setOnAction(event -> onWatchButtonClicked());
    watchButton.setText(i18n.get("game.watch"));
  }

  /** The game to watch; the button refreshes itself every second. */
  public void setGame(GameBean game) {
    setGameWithExternalClock(game);
    // Made once, so calling setGame again swaps the game without starting a second timeline.
    if (delayTimeline == null) {
      delayTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), event -> refreshAvailability()));
      delayTimeline.setCycleCount(Timeline.INDEFINITE);
      delayTimeline.play();
    }
  }

  /** The game to watch; the caller calls {@link #refreshAvailability()} on its own clock. */
  public void setGameWithExternalClock(GameBean game) {
    this.game = game;
    refreshAvailability();
  }

  public void refreshAvailability() {
    // Nothing to show before a game is set or after dispose.
    if (game == null) {
      return;
    }
    Optional<java.time.Duration> left = liveReplayService.getWatchDelayTime(game);
    // An empty result means the game can't be watched at all, and a zero duration means it can be
    // watched now. Anything else is time still to wait.
    if (left.isEmpty()) {
      watchButton.setDisable(true);
      watchButton.setText(i18n.get("notAvailable"));
    } else if (left.get().isZero()) {
      watchButton.setDisable(false);
      watchButton.setText(i18n.get("game.watch"));
    } else {
      java.time.Duration wait = left.get();
      watchButton.setDisable(true);
      // Shows whole minutes and the remaining seconds of the wait, e.g. 95 seconds gives "1:35".
      watchButton.setText(i18n.get("game.watchDelayedFormat",
          String.format("%d:%02d", wait.toMinutes(), wait.toSecondsPart())));
    }
  }

  private void onWatchButtonClicked() {
    if (game == null) {
      return;
    }
    // Returning null from exceptionally lets the future end normally once the failure is reported
    // with the game's id.
    liveReplayService.runLiveReplay(game).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "replays.live.couldNotStart", game.getId());
      return null;
    });
  }

  /**
   * Stops the own timeline so it no longer refreshes this button. Clearing game makes later
   * refreshes and clicks do nothing.
   */
  public void dispose() {
    if (delayTimeline != null) {
      delayTimeline.stop();
      delayTimeline = null;
    }
    game = null;
  }

  @Override
  public Button getRoot() {
    return watchButton;
  }
}
