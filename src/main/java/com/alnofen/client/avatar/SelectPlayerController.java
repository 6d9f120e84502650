/*
 * Backs a player-picker pane: names from the player service plus the current player's username are
 * held in a list, viewed through a filter driven by the text field and then a sort that puts the
 * current player first, and shown as icon-button cells. Pressing Enter in the field, pressing the
 * optional select button and clicking a cell's icon all end in select, which hands a non-blank
 * name to the callback from setOnPlayerSelected. Until that callback is set, picks are dropped.
 */
package com.alnofen.client.avatar;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.IconButtonListCell;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.list.NoSelectionModelListView;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class SelectPlayerController implements Controller<Pane> {

  /**
   * Style classes marking the current player's label; they are removed on every cell configuration
   * because a reused cell may have shown the current player before.
   */
  private static final List<String> SELF_NICK_CHIP_CLASSES = List.of("game-pve-tag", "game-pve-tag--idle");

  private final PlayerService playerService;
  private final UiService uiService;

  private final ObservableList<String> playerList = FXCollections.observableArrayList();
  /**
   * Accepts every name until initialize binds the predicate to the text field.
   */
  private final FilteredList<String> filteredPlayerList = new FilteredList<>(playerList, item -> true);
  /**
   * The natural-order comparator is replaced in initialize by the self-first comparator.
   */
  private final SortedList<String> sortedPlayerList = new SortedList<>(filteredPlayerList, Comparator.naturalOrder());

  private Consumer<String> onPlayerSelected;

  public Pane root;
  public HBox dialogTitleBar;
  public Label dialogTitleLabel;
  public TextField playerTextField;
  public ListView<String> playersListView;
  public Button selectButton;

  @Override
  public void initialize() {
    // Each edit of the filter text asks the list's selection model to select its first row.
    playerTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> playersListView.getSelectionModel().selectFirst());
    // Enter submits the typed text as-is, not any row of the list.
    playerTextField.setOnAction(this::onSelectFromTextField);
    // The select button may be absent from the layout, so its handler is attached only when
    // present.
    Button selectButton = this.selectButton;
    if (selectButton != null) {
      selectButton.setOnAction(this::onSelectFromButton);
    }
    playerList.setAll(buildPlayerNamesIncludingSelf());
    sortedPlayerList.setComparator(selfFirstThenNameComparator());
    // The binding yields a new predicate on each text change, which makes the filtered list
    // re-test every name: text "ab" keeps "Abby" and "Gabe", blank or null text keeps all names,
    // and null names are always dropped.
    filteredPlayerList.predicateProperty().bind(Bindings.createObjectBinding(
      () -> playerName -> {
        if (playerName == null) return false;
        var text = playerTextField.getText();
        if (text == null || text.isBlank()) return true;
        return playerName.toLowerCase().contains(text.toLowerCase());
      },
      playerTextField.textProperty()
    ));
    playersListView.setSelectionModel(new NoSelectionModelListView<>());
    playersListView.setCellFactory(listView -> new IconButtonListCell<>(this::playerListCellConfiguration, this.uiService));
    playersListView.setItems(sortedPlayerList);
    playersListView.getSelectionModel().selectFirst();
    requestFocus();
  }

  /**
   * The HashSet collapses a username that getPlayerNames also returns, but only on exact case, so
   * "Amy" and "amy" both stay, and isSelfName marks both as self.
   */
  private Collection<String> buildPlayerNamesIncludingSelf() {
    var names = new HashSet<>(playerService.getPlayerNames());
    var current = playerService.getCurrentPlayer();
    if (current != null && current.getUsername() != null && !current.getUsername().isBlank()) {
      names.add(current.getUsername());
    }
    return names;
  }

  /**
   * With self "zoe" and names amy, Bob, zoe, the order is zoe, Bob, amy, because natural String
   * order puts uppercase before lowercase.
   */
  private Comparator<String> selfFirstThenNameComparator() {
    return (left, right) -> {
      var leftSelf = isSelfName(left);
      var rightSelf = isSelfName(right);
      if (leftSelf != rightSelf) {
        return leftSelf ? -1 : 1;
      }
      return Comparator.<String>naturalOrder().compare(left, right);
    };
  }

  /**
   * Reads the current player on every call and compares ignoring case, so sorting and chip styling
   * follow whoever is current when they run.
   */
  private boolean isSelfName(String name) {
    var p = playerService.getCurrentPlayer();
    if (p != null && p.getUsername() != null && name != null) {
      return p.getUsername().equalsIgnoreCase(name);
    }
    return false;
  }

  /**
   * This handler and onSelectFromButton both submit the field text, not a list row.
   */
  private void onSelectFromTextField(ActionEvent event) {
    select(playerTextField.getText());
  }

  private void onSelectFromButton(ActionEvent event) {
    select(playerTextField.getText());
  }

  private void playerListCellConfiguration(IconButtonListCell.IconButtonListCellControllerAndItem<String> iconButtonListCellControllerAndItem) {
    var iconButtonListCellController = iconButtonListCellControllerAndItem.getIconButtonListCellController();
    var playerName = iconButtonListCellControllerAndItem.getItem();
    var iconButton = iconButtonListCellController.getIconButton();
    // The icon click picks this cell's name directly; setOnMouseClicked replaces the handler from
    // the cell's previous item.
    iconButton.setOnMouseClicked(event -> select(playerName));
    iconButtonListCellController.getIconRegion().getStyleClass().add("add-person");

    Label label = iconButtonListCellController.getLabel();
    label.setText(playerName);
    label.getStyleClass().removeAll(SELF_NICK_CHIP_CLASSES);
    if (isSelfName(playerName)) {
      label.getStyleClass().addAll(SELF_NICK_CHIP_CLASSES);
    }
  }

  public void setOnPlayerSelected(Consumer<String> onPlayerSelected) {
    this.onPlayerSelected = onPlayerSelected;
  }

  public void requestFocus() {
    // Deferred through runLater so the focus request runs after the current FX event finishes.
    JavaFxUtil.runLater(playerTextField::requestFocus);
  }

  @Override
  public Pane getRoot() {
    return root;
  }

  private void select(String playerName) {
    // Null or blank names are ignored, so Enter on an empty field does nothing.
    if (playerName == null || playerName.isBlank()) return;
    if (onPlayerSelected != null) {
      onPlayerSelected.accept(playerName);
    }
  }
}
