/*
 * Turns a game's team map into team card nodes sorted by team number through a TreeMap, so team -1
 * comes before 1 and 2.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.theme.UiService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.Node;

/** Builds a team card per team of a game, in team order. */
final class TeamCards {

  private TeamCards() {
  }

  static List<Node> create(UiService uiService, GameBean game) {
    // A game without a team map yields no cards.
    if (game.getTeams() == null) {
      return List.of();
    }
    return new TreeMap<>(game.getTeams()).entrySet().stream().map((Map.Entry<Integer, ? extends List<com.alnofen.client.domain.PlayerBean>> entry) -> {
      TeamCardController controller = uiService.loadFxml("theme/team_card.fxml");
      // Each team gets an unmodifiable copy of its players.
      controller.setPlayersInTeam(entry.getKey(), List.copyOf(entry.getValue()), game.getLeaderboard());
      return (Node) controller.getRoot();
    }).toList();
  }
}
