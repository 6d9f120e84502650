/*
 * Sets up the tournament view at initialization. The loading indicator is hidden, each list row is
 * drawn by a TournamentItemListCell, and a listener on the selected item loads that tournament's
 * description into the web view beside the list. getRoot hands out the AnchorPane that holds the
 * whole view.
 */
package com.alnofen.client.tournament;

import com.alnofen.client.domain.TournamentBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.theme.UiService;

import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The tournaments: a list, and the selected tournament's description beside it.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class TournamentsController extends AbstractViewController<AnchorPane> {

  private final UiService uiService;

  public AnchorPane tournamentRoot;
  public VBox loadingIndicator;
  public SplitPane contentPane;
  public ListView<TournamentBean> tournamentListView;
  public WebView tournamentDetailWebView;

  @Override
  public void initialize() {
    loadingIndicator.setVisible(false);
    // The factory builds a new cell each time the list asks for one, and every cell gets the same
    // UiService.
    tournamentListView.setCellFactory(list -> new TournamentItemListCell(uiService));
    // A cleared selection, or a tournament without a description, loads an empty page, so the
    // previous tournament's description never stays on screen.
    tournamentListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, tournament) ->
        tournamentDetailWebView.getEngine().loadContent(tournament == null || tournament.getDescription() == null
            ? "" : tournament.getDescription()));
  }

  @Override
  public AnchorPane getRoot() {
    return tournamentRoot;
  }
}
