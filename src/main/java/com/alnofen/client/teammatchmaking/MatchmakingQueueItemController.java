/*
 * Shows one queue. setQueue fills the card and listens to the queue's properties, render
 * recomputes the labels, and the toggle button sends join or leave requests through
 * TeamMatchmakingService. The button's selection always follows the queue's joined flag, not the
 * user's click.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.teammatchmaking.MatchmakingQueue.MatchingStatus;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A matchmaker queue: its name, how many search in it, and the own search state. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MatchmakingQueueItemController implements Controller<VBox> {

  private final I18n i18n;
  private final TeamMatchmakingService teamMatchmakingService;

  public VBox queueItemRoot;
  public ToggleButton joinLeaveQueueButton;
  public Button mapPoolButton;
  public Label queuePopTimeLabel;
  public Label playersInQueueLabel;
  public Label activeGamesLabel;
  public Label compactQueueStatsLabel;
  public Label matchFoundLabel;
  public Label matchStartingLabel;
  public Label matchCancelledLabel;
  public Label refreshingLabel;

  private MatchmakingQueue queue;

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(matchFoundLabel, matchStartingLabel, matchCancelledLabel, refreshingLabel,
        queuePopTimeLabel, activeGamesLabel, mapPoolButton);
    // These three are hidden here and never shown by this class.
    refreshingLabel.setVisible(false);
    activeGamesLabel.setVisible(false);
    mapPoolButton.setVisible(false);
  }

  /**
   * Expects one call per card after initialize, because each call adds listeners to the queue.
   */
  public void setQueue(MatchmakingQueue queue) {
    this.queue = queue;
    joinLeaveQueueButton.setText(queue.getName());
    joinLeaveQueueButton.setSelected(queue.isJoined());
    queue.joinedProperty().addListener((observable, oldValue, joined) -> JavaFxUtil.runLater(() -> joinLeaveQueueButton.setSelected(joined)));
    // A change to the player count or to the matching status redraws the whole card.
    queue.playersInQueueProperty().addListener(observable -> JavaFxUtil.runLater(this::render));
    queue.matchingStatusProperty().addListener(observable -> JavaFxUtil.runLater(this::render));
    render();
  }

  private void render() {
    playersInQueueLabel.setText(i18n.get("teammatchmaking.playersInQueue") + " " + queue.getPlayersInQueue());
    compactQueueStatsLabel.setText(i18n.get("teammatchmaking.queue.compactStatsNoTimer", queue.getPlayersInQueue()));
    // The pop timer is always hidden, and the compact text uses the no-timer wording.
    queuePopTimeLabel.setVisible(false);
    // At most one of the three status labels is visible, and none while the status is null.
    matchFoundLabel.setVisible(queue.getMatchingStatus() == MatchingStatus.MATCH_FOUND);
    matchStartingLabel.setVisible(queue.getMatchingStatus() == MatchingStatus.GAME_LAUNCHING);
    matchCancelledLabel.setVisible(queue.getMatchingStatus() == MatchingStatus.MATCH_CANCELLED);
  }

  /**
   * Joins the queue, or leaves it while searching or matched there; the button keeps showing the
   * search state that the server reports.
   */
  public void onJoinLeaveQueueClicked(ActionEvent event) {
    // A found match clears joined, so the status check is what lets the button back out of that
    // match.
    if (queue.isJoined() || queue.getMatchingStatus() == MatchingStatus.MATCH_FOUND) {
      teamMatchmakingService.leaveQueue(queue);
    } else {
      teamMatchmakingService.joinQueue(queue);
    }
    // The click has already flipped the toggle; resetting it keeps the old state until the
    // server's answer updates joined.
    joinLeaveQueueButton.setSelected(queue.isJoined());
  }

  /** The map pools are not served, so the button stays hidden. */
  public void showMapPool(ActionEvent event) {
  }

  @Override
  public VBox getRoot() {
    return queueItemRoot;
  }
}
