/*
 * Fills one row of the tournament list from a TournamentBean: setTournamentItem writes the name,
 * the start time as formatted by TimeService, and a translated status. status picks the status key
 * from the completion time, the start time and the signup flag. The key is picked only when the
 * row is filled, so the status shown does not change as time passes until setTournamentItem runs
 * again.
 */
package com.alnofen.client.tournament;

import com.alnofen.client.domain.TournamentBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.util.TimeService;

import java.time.OffsetDateTime;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A tournament in the list: its name, its state and when it starts.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class TournamentListItemController implements Controller<GridPane> {

  private final I18n i18n;
  private final TimeService timeService;

  public GridPane tournamentItemRoot;
  public Label nameLabel;
  public Label statusLabel;
  public Label startingLabel;

  @Override
  public GridPane getRoot() {
    return tournamentItemRoot;
  }

  public void setTournamentItem(TournamentBean tournament) {
    nameLabel.setText(tournament.getName());
    startingLabel.setText(timeService.asDateTime(tournament.getStartingAt()));
    statusLabel.setText(i18n.get(status(tournament)));
  }

  /**
   * The checks run in a fixed order. A completion time wins over everything, then a start time
   * already in the past means running, and otherwise the signup flag chooses between open and
   * upcoming.
   */
  private static String status(TournamentBean tournament) {
    if (tournament.getCompletedAt() != null) {
      return "tournament.status.finished";
    }
    // A tournament with no start time never counts as running. isBefore is strict: a start one
    // minute ago gives running, but a start equal to now falls through to the signup check.
    if (tournament.getStartingAt() != null && tournament.getStartingAt().isBefore(OffsetDateTime.now())) {
      return "tournament.status.running";
    }
    return tournament.isOpenForSignup() ? "tournament.status.openForSignup" : "tournament.status.upcoming";
  }
}
