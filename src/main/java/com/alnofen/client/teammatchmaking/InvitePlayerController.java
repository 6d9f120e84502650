/*
 * Filters a one-time copy of the player names as the user types and shows them sorted
 * case-insensitively. On Enter or a double click it invites the selected name and records it in
 * the invited list.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.player.PlayerService;

import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Searches the online players by name; Enter or a double click invites the chosen one. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class InvitePlayerController implements Controller<VBox> {

  private final PlayerService playerService;
  private final TeamMatchmakingService teamMatchmakingService;

  public VBox root;
  public TextField playerTextField;
  public ListView<String> playersListView;
  public ListView<String> invitedPlayersListView;

  @Override
  public void initialize() {
    // The names are read once, so players who come online while the dialog is open do not appear.
    FilteredList<String> players = new FilteredList<>(FXCollections.observableArrayList(playerService.getPlayerNames()));
    playerTextField.textProperty().addListener((observable, oldValue, newValue) -> {
      String needle = newValue == null ? "" : newValue.toLowerCase(Locale.ROOT);
      // Case-insensitive substring match, so "ab" keeps "Xabi"; a null or empty text matches every
      // name.
      players.setPredicate(name -> name.toLowerCase(Locale.ROOT).contains(needle));
      // Selecting the first row lets Enter invite the top match right away.
      playersListView.getSelectionModel().selectFirst();
    });
    // The sort wraps the filtered list, so the order holds after each filter change.
    playersListView.setItems(new SortedList<>(players, String.CASE_INSENSITIVE_ORDER));
    playersListView.setOnMouseClicked(event -> {
      if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
        invite();
      }
    });
    playerTextField.setOnAction(event -> invite());
  }

  private void invite() {
    String player = playersListView.getSelectionModel().getSelectedItem();
    if (player == null) {
      return;
    }
    teamMatchmakingService.invitePlayer(player);
    // The invite is sent every time, but the name is listed only once.
    if (!invitedPlayersListView.getItems().contains(player)) {
      invitedPlayersListView.getItems().add(player);
    }
    // Clearing the text fires the listener, which restores the full list.
    playerTextField.clear();
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
