/*
 * Shows the local replay files as one paged result list, reusing the online replay vault's cards,
 * detail view and delete-then-refresh handling. This vault has no show rooms and no search bar.
 * First display, revisiting the tab, back and refresh outside a result all end in loadShowRooms.
 * Here loadShowRooms pages through replayService.loadLocalReplayPage instead of building
 * categories.
 */
package com.alnofen.client.vault;

import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.search.SearchController;
import com.alnofen.client.vault.search.SearchController.SearchConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import reactor.util.function.Tuple2;

/** The replay files of the replays folder (the replay view's last tab), newest first. */
@Component
@Scope("prototype")
public class LocalReplayVaultController extends OnlineReplayVaultController {

  public LocalReplayVaultController(UiService uiService, NotificationService notificationService, I18n i18n,
                                    PreferencesService preferencesService, ReplayService replayService) {
    super(uiService, notificationService, i18n, preferencesService, replayService);
  }

  @Override
  public void initialize() {
    super.initialize();
    // A hidden JavaFX node still takes layout space unless it is unmanaged, so the search box is
    // set unmanaged as well.
    searchBox.setVisible(false);
    searchBox.setManaged(false);
    searchSeparator.setVisible(false);
    backButton.setVisible(false);
  }

  /**
   * No sort options, searchable properties or filters are set up, and the search bar stays hidden.
   */
  @Override
  protected void initSearchController(SearchController searchController) {
  }

  /** The local replays show as one paged list, without show rooms. */
  @Override
  protected void loadShowRooms() {
    displayFromSupplier(replayService::loadLocalReplayPage);
  }

  @Override
  protected List<ShowRoomCategory<ReplayBean>> getShowRoomCategories() {
    return List.of();
  }

  @Override
  protected CompletableFuture<Tuple2<List<ReplayBean>, Integer>> search(SearchConfig searchConfig, int pageSize,
                                                                       int page) {
    // Pages through the same local replay source as loadShowRooms, with the page size and 1-based
    // page the base class passes.
    return replayService.loadLocalReplayPage(pageSize, page);
  }

  /** The folder may have changed since the last visit (downloads, recorded games). */
  @Override
  protected void onDisplay(com.alnofen.client.main.event.NavigateEvent navigateEvent) {
    loadShowRooms();
  }

  @Override
  protected void showShowRooms() {
    // With no show rooms to return to, showing the show rooms reloads the local list instead.
    loadShowRooms();
  }
}
