/*
 * Handles the two user actions of a league tab over the subdivision tabs it holds. Picking a
 * division jumps to that division's first subdivision tab, matched by tab title. The search box
 * finds a player's row across all subdivision tables. Both actions only change selections; the
 * tabs and tables are not filled here.
 */
package com.alnofen.client.leaderboard;

import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.fx.Controller;

import java.util.Locale;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * One league's season as a tab: the division picker with a tab per subdivision, the own
 * placement and the rating distribution.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class LeaderboardController implements Controller<Tab> {

  public Tab leaderboardRoot;
  public HBox contentPane;
  public Label seasonLabel;
  public Label seasonDateLabel;
  public ComboBox<String> majorDivisionPicker;
  public TextField searchTextField;
  public TabPane subDivisionTabPane;
  public Arc scoreArc;
  public Label playerScoreLabel;
  public Label scoreLabel;
  public ImageView playerDivisionImageView;
  public Label placementLabel;
  public Label playerDivisionNameLabel;
  public CategoryAxis xAxis;
  public NumberAxis yAxis;
  public BarChart<String, Number> ratingDistributionChart;
  public VBox connectionProgressPane;

  @Override
  public Tab getRoot() {
    return leaderboardRoot;
  }

  /** Shows the first subdivision tab of the picked division. */
  public void onMajorDivisionPicked() {
    String division = majorDivisionPicker.getValue();
    if (division == null) {
      return;
    }
    // Matches by the start of the tab title, so division "Gold" selects the first tab whose text
    // starts with it, such as "Gold I"; no match leaves the selection as it was.
    subDivisionTabPane.getTabs().stream()
        .filter(tab -> tab.getText() != null && tab.getText().startsWith(division))
        .findFirst()
        .ifPresent(tab -> subDivisionTabPane.getSelectionModel().select(tab));
  }

  /** Shows and selects the row of the player whose name was typed, in whichever subdivision. */
  @SuppressWarnings("unchecked")
  public void processSearchInput() {
    // Trimmed and lower-cased with the root locale; a null or blank search does nothing.
    String name = searchTextField.getText() == null ? "" : searchTextField.getText().trim().toLowerCase(Locale.ROOT);
    if (name.isEmpty()) {
      return;
    }
    for (Tab tab : subDivisionTabPane.getTabs()) {
      // Tabs whose content is not a table are skipped.
      if (!(tab.getContent() instanceof TableView<?> view)) {
        continue;
      }
      // The cast is unchecked: the rows are assumed to be league entries.
      TableView<LeagueEntryBean> table = (TableView<LeagueEntryBean>) view;
      for (LeagueEntryBean entry : table.getItems()) {
        // A whole-name match that ignores case, so " Bob " finds "bob" but "bo" finds nobody; the
        // first match in tab order wins and ends the search.
        if (entry.getPlayer() != null && entry.getPlayer().getUsername().toLowerCase(Locale.ROOT).equals(name)) {
          subDivisionTabPane.getSelectionModel().select(tab);
          table.getSelectionModel().select(entry);
          table.scrollTo(entry);
          return;
        }
      }
    }
  }
}
