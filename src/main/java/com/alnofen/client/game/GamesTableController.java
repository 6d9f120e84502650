/*
 * Shows the games as a sortable table. initialize wires each column to a game property or a
 * GameTexts string, installs cells for the lock mark and the map preview, and adds click handlers
 * to every row. initializeGameTable must then be called with the game list. It wraps that list in
 * a SortedList bound to the table's sort order, so column clicks reorder only the view. The
 * table's selection is mirrored into selectedGame for the surrounding view.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.RenameGameMenuItem;
import com.alnofen.client.map.MapService;

import java.util.Comparator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The games as rows of a table; a double click joins, a right click opens the game's menu. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GamesTableController implements Controller<TableView<GameBean>> {

  private final MapService mapService;
  private final JoinGameHelper joinGameHelper;
  private final ContextMenuBuilder contextMenuBuilder;

  public TableView<GameBean> gamesTable;
  public TableColumn<GameBean, Boolean> passwordProtectionColumn;
  public TableColumn<GameBean, String> mapPreviewColumn;
  public TableColumn<GameBean, String> gameTitleColumn;
  public TableColumn<GameBean, String> playersColumn;
  public TableColumn<GameBean, String> averageRatingColumn;
  public TableColumn<GameBean, String> ratingRangeColumn;
  public TableColumn<GameBean, String> hostColumn;
  public TableColumn<GameBean, String> modsColumn;
  public TableColumn<GameBean, String> lifetimeColumn;
  public TableColumn<GameBean, String> coopMissionName;

  private final ObjectProperty<GameBean> selectedGame = new SimpleObjectProperty<>();

  public ObjectProperty<GameBean> selectedGameProperty() {
    return selectedGame;
  }

  @Override
  public void initialize() {
    gameTitleColumn.setCellValueFactory(param -> param.getValue().titleProperty());
    hostColumn.setCellValueFactory(param -> param.getValue().hostProperty());
    // Bound to both counts, so the cell updates when either one changes.
    playersColumn.setCellValueFactory(param -> Bindings.createStringBinding(() -> GameTexts.players(param.getValue()),
        param.getValue().numActivePlayersProperty(), param.getValue().maxPlayersProperty()));
    // Recomputed only when the teams property changes. Rating changes inside players already
    // listed do not refresh it.
    averageRatingColumn.setCellValueFactory(param -> Bindings.createStringBinding(() -> GameTexts.averageRating(param.getValue()),
        param.getValue().teamsProperty()));
    // Sorts numerically, because the cell holds strings and text order would put "1200" before
    // "900". Parsing holds because averageRating always yields an integer string.
    averageRatingColumn.setComparator(Comparator.comparingInt(Integer::parseInt));
    // Plain properties do not follow later changes. The range, lifetime and mods show their values
    // from when the cell value was last requested.
    ratingRangeColumn.setCellValueFactory(param -> new SimpleStringProperty(GameTexts.ratingRange(param.getValue())));
    lifetimeColumn.setCellValueFactory(param -> new SimpleStringProperty(GameTexts.lifetime(param.getValue())));
    modsColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getSimMods() == null ? ""
        : String.join(", ", param.getValue().getSimMods().values())));
    coopMissionName.setCellValueFactory(param -> param.getValue().mapFolderNameProperty());
    passwordProtectionColumn.setCellValueFactory(param -> param.getValue().passwordProtectedProperty());
    passwordProtectionColumn.setCellFactory(column -> new TableCell<>() {
      @Override
      protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // A mark appears only for a true value. Empty rows, false and null clear the text, which
        // is needed because cells are reused for other rows.
        setText(!empty && Boolean.TRUE.equals(item) ? "\uD83D\uDD12" : null);
      }
    });
    mapPreviewColumn.setCellValueFactory(param -> param.getValue().mapFolderNameProperty());
    mapPreviewColumn.setCellFactory(column -> new TableCell<>() {
      // One image view per cell, reused whenever the cell is given another row.
      private final ImageView imageView = new ImageView();

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells must drop their graphic for empty rows, or they would keep an old preview.
        if (empty || item == null) {
          setGraphic(null);
          return;
        }
        Image preview = mapService.loadPreview(item, MapService.PreviewSize.SMALL);
        imageView.setImage(preview);
        imageView.setFitHeight(32);
        imageView.setFitWidth(32);
        setGraphic(imageView);
      }
    });
    gamesTable.setRowFactory(table -> {
      TableRow<GameBean> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        // Empty filler rows also get this handler, so both branches check row.isEmpty() before
        // using the item.
        if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
          joinGameHelper.join(row.getItem());
        } else if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
          contextMenuBuilder.newBuilder().addItem(RenameGameMenuItem.class, row.getItem()).build()
              .show(row.getScene().getWindow(), event.getScreenX(), event.getScreenY());
        }
      });
      return row;
    });
    // Clearing the selection passes null through, so selectedGame becomes null as well.
    gamesTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> selectedGame.set(newValue));
  }

  public void initializeGameTable(ObservableList<GameBean> games) {
    // Sorting happens in the SortedList, so the list passed in, which may be a filtered view, is
    // never reordered.
    SortedList<GameBean> sortedList = new SortedList<>(games);
    sortedList.comparatorProperty().bind(gamesTable.comparatorProperty());
    gamesTable.setItems(sortedList);
  }

  @Override
  public TableView<GameBean> getRoot() {
    return gamesTable;
  }
}
