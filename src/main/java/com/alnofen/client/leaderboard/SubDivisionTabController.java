/*
 * Binds the four columns of a subdivision's table to league entries; this controller does not set
 * the table's rows.
 */
package com.alnofen.client.leaderboard;

import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.fx.Controller;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The tab of one subdivision: its players' rank, name, score and games.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class SubDivisionTabController implements Controller<Tab> {

  public Tab subDivisionTab;
  public TableView<LeagueEntryBean> ratingTable;
  public TableColumn<LeagueEntryBean, Number> rankColumn;
  public TableColumn<LeagueEntryBean, String> nameColumn;
  public TableColumn<LeagueEntryBean, Number> scoreColumn;
  public TableColumn<LeagueEntryBean, Number> gamesPlayedColumn;

  @Override
  public void initialize() {
    // Each factory wraps a value read at that moment in a new read-only wrapper, so a later change
    // to an entry shows only once the cell is updated again.
    rankColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getRank()));
    // An entry without a player shows an empty name instead of failing.
    nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
        cell.getValue().getPlayer() == null ? "" : cell.getValue().getPlayer().getUsername()));
    scoreColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getScore()));
    gamesPlayedColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getGamesPlayed()));
  }

  @Override
  public Tab getRoot() {
    return subDivisionTab;
  }
}
