/*
 * Fills a team card with the team's title and one freshly loaded player card per member. Each
 * player card gets a conservative rating from the game's leaderboard. The outcome label is hidden
 * from the start and takes no layout space.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One team of a game: its name and a player card for each member. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class TeamCardController implements Controller<VBox> {

  private final UiService uiService;
  private final I18n i18n;

  public VBox teamPaneRoot;
  public Label teamNameLabel;
  public Label teamOutcomeLabel;
  public VBox teamPane;

  @Override
  public void initialize() {
    teamOutcomeLabel.setVisible(false);
    teamOutcomeLabel.setManaged(false);
  }

  /** Team 1 means "no team" (every player for themselves); observers sit in team -1. */
  public void setPlayersInTeam(Integer team, List<PlayerBean> players, String leaderboard) {
    // Null, 1 and -1 all get the no-team title, and other teams are shown one lower, so team 3 is
    // titled with 2.
    teamNameLabel.setText(team == null || team <= 1 ? i18n.get("game.tooltip.teamTitleNoTeam")
        : i18n.get("game.tooltip.teamTitle", team - 1));
    teamPane.getChildren().setAll(players.stream().map(player -> {
      PlayerCardController controller = uiService.loadFxml("theme/player_card.fxml");
      // There is no rating when the player has no ratings map, no leaderboard is given, or the map
      // lacks that leaderboard; the card then gets null.
      LeaderboardRatingBean rating = player.getLeaderboardRatings() == null || leaderboard == null ? null
          : player.getLeaderboardRatings().get(leaderboard);
      // Mean minus three deviations, truncated by the int cast: a mean of 1500 and a deviation of
      // 100 give 1200.
      controller.setPlayer(player, rating == null ? null : (int) (rating.getMean() - 3 * rating.getDeviation()));
      return controller.getRoot();
    }).toList());
  }

  @Override
  public VBox getRoot() {
    return teamPaneRoot;
  }
}
