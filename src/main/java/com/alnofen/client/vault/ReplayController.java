/*
 * Holds the controllers of three tabs and keeps only the selected one displayed. A selection
 * listener hides the old tab's controller and displays the new one. onDisplay stores the event,
 * picks a tab from the event's type, and then hands replay-by-id and player-replay requests to the
 * online vault. onHide hides only the selected tab's controller.
 */
package com.alnofen.client.vault;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.OpenLiveReplayViewEvent;
import com.alnofen.client.main.event.OpenLocalReplayVaultEvent;
import com.alnofen.client.main.event.ShowReplayEvent;
import com.alnofen.client.main.event.ShowUserReplaysEvent;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.replay.LiveReplayController;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The replays view (theme/vault/replay.fxml): online vault, live games and local replays as tabs.
 * The replay events of the main window pick the tab (and the replay to show).
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReplayController extends AbstractViewController<TabPane> {

  private final UiService uiService;

  @FXML
  public TabPane root;
  @FXML
  public Tab onlineReplayVaultTab;
  @FXML
  public Tab liveReplayVaultTab;
  @FXML
  public Tab localReplayVaultTab;

  private OnlineReplayVaultController onlineReplayVaultController;
  private LiveReplayController liveReplayController;
  private LocalReplayVaultController localReplayVaultController;
  /**
   * The most recent navigation event, passed to a tab's controller each time that tab is
   * displayed.
   */
  private NavigateEvent lastEvent;

  @Override
  public void initialize() {
    String vault = "theme/vault/vault_entity.fxml";
    // The same vault FXML is loaded twice with different controller classes, so the online and
    // local tabs get separate controllers.
    onlineReplayVaultController = uiService.loadFxml(vault, OnlineReplayVaultController.class);
    localReplayVaultController = uiService.loadFxml(vault, LocalReplayVaultController.class);
    liveReplayController = uiService.loadFxml("theme/vault/replay/live_replays.fxml");
    onlineReplayVaultTab.setContent(onlineReplayVaultController.getRoot());
    liveReplayVaultTab.setContent(liveReplayController.getRoot());
    localReplayVaultTab.setContent(localReplayVaultController.getRoot());

    // The listener fires only when the selection really changes; onDisplay covers the case where
    // the tab stays the same.
    root.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
      hideTab(oldTab);
      displayTab(newTab);
    });
  }

  private AbstractViewController<?> controllerOf(Tab tab) {
    if (tab == liveReplayVaultTab) {
      return liveReplayController;
    }
    // Every tab other than the live and local ones, the online tab included, maps to the online
    // controller.
    return tab == localReplayVaultTab ? localReplayVaultController : onlineReplayVaultController;
  }

  private void displayTab(Tab tab) {
    if (tab != null) {
      controllerOf(tab).display(lastEvent);
    }
  }

  private void hideTab(Tab tab) {
    if (tab != null) {
      controllerOf(tab).hide();
    }
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    // Stored first, because selecting a tab below triggers the listener, and the listener displays
    // with lastEvent.
    lastEvent = navigateEvent;
    Tab tab;
    if (navigateEvent instanceof OpenLiveReplayViewEvent) {
      tab = liveReplayVaultTab;
    } else if (navigateEvent instanceof OpenLocalReplayVaultEvent) {
      tab = localReplayVaultTab;
    } else if (navigateEvent instanceof com.alnofen.client.main.event.OpenOnlineReplayVaultEvent) {
      tab = onlineReplayVaultTab;
    } else {
      // Any other event keeps the tab the user last had open.
      tab = root.getSelectionModel().getSelectedItem();
    }
    // Selecting a different tab lets the listener hide the old one and display the new one. When
    // the tab is unchanged the listener stays silent, so the tab is displayed directly.
    if (tab != root.getSelectionModel().getSelectedItem()) {
      root.getSelectionModel().select(tab);
    } else {
      displayTab(tab);
    }
    // These always run on the online controller, whichever tab was picked above.
    if (navigateEvent instanceof ShowReplayEvent showReplayEvent) {
      onlineReplayVaultController.showReplayDetail(showReplayEvent.getReplayId());
    } else if (navigateEvent instanceof ShowUserReplaysEvent showUserReplaysEvent) {
      onlineReplayVaultController.showUserReplays(showUserReplaysEvent.getPlayerId());
    }
  }

  @Override
  public void onHide() {
    hideTab(root.getSelectionModel().getSelectedItem());
  }

  @Override
  public TabPane getRoot() {
    return root;
  }
}
