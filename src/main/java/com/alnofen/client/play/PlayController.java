/*
 * Fills the play view's tabs lazily: a tab's content is loaded from FXML the first time that tab
 * is selected. Navigation events choose the tab, and the selection listener then does the loading.
 * initialize adds the listener and then loads the tab that is already selected.
 */
package com.alnofen.client.play;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.OpenCoopEvent;
import com.alnofen.client.theme.UiService;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The play view: the custom games tab and the coop tab, each loaded when first selected. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PlayController extends AbstractViewController<VBox> {

  private final UiService uiService;

  public VBox playRoot;
  public TabPane playRootTabPane;
  public Tab customGamesTab;
  public Tab coopTab;

  @Override
  public void initialize() {
    playRootTabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> load(newTab));
    // The listener fires only on a change, so the tab selected at start has to be loaded here by
    // hand.
    load(playRootTabPane.getSelectionModel().getSelectedItem());
  }

  private void load(Tab tab) {
    // A tab that already has content is skipped, so each view is loaded at most once per
    // controller.
    if (tab == null || tab.getContent() != null) {
      return;
    }
    // Every tab other than coopTab gets the custom games view.
    String fxml = tab == coopTab ? "theme/play/coop/coop.fxml" : "theme/play/custom_games.fxml";
    Controller<? extends Node> controller = uiService.loadFxml(fxml);
    tab.setContent(controller.getRoot());
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    // An OpenCoopEvent selects coop and any other event selects custom games; the selection
    // listener loads the tab if needed.
    playRootTabPane.getSelectionModel().select(navigateEvent instanceof OpenCoopEvent ? coopTab : customGamesTab);
  }

  @Override
  public VBox getRoot() {
    return playRoot;
  }
}
