/*
 * Fills the generic vault with replays from the server. It sets up sort options, searchable
 * properties and filters for the search bar, three show rooms, and cards that open a replay
 * detail. Deleting from a card or a detail calls onRefreshButtonClicked, so either the current
 * page or the show rooms reload. Two public entry points serve the replay view:
 * showReplayDetail(int) looks a replay up by id and opens it, and showUserReplays runs a preset
 * search. The local replay vault extends this class, and @Primary makes Spring choose this class
 * when one bean of this type is wanted.
 */
package com.alnofen.client.vault;

import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayCardController;
import com.alnofen.client.replay.ReplayDetailController;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.search.SearchController;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.client.vault.search.SearchController.SortConfig;
import com.alnofen.client.vault.search.SearchController.SortOrder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import reactor.util.function.Tuple2;

/** The online replay vault (the replay view's first tab); the local vault extends it. */
@Primary
@Component
@Scope("prototype")
public class OnlineReplayVaultController extends VaultEntityController<ReplayBean> {

  /**
   * Protected so that the local subclass can load its pages from the same service.
   */
  protected final ReplayService replayService;

  public OnlineReplayVaultController(UiService uiService, NotificationService notificationService, I18n i18n,
                                     PreferencesService preferencesService, ReplayService replayService) {
    super(uiService, notificationService, i18n, preferencesService);
    this.replayService = replayService;
  }

  @Override
  public void initialize() {
    super.initialize();
    // Replays cannot be uploaded from this vault, and onUploadButtonClicked below does nothing.
    uploadButton.setVisible(false);
  }

  @Override
  protected void initSearchController(SearchController searchController) {
    Map<String, String> sort = new LinkedHashMap<>();
    sort.put(i18n.get("replayVault.sort.endTime"), "endTime");
    sort.put(i18n.get("replayVault.sort.rating"), "reviewsSummary.lowerBound");
    sort.put(i18n.get("replayVault.sort.title"), "name");
    searchController.setSortProperties(sort);

    Map<String, String> properties = new LinkedHashMap<>();
    properties.put(i18n.get("game.title"), "name");
    properties.put(i18n.get("game.player"), "playerStats.player.login");
    properties.put(i18n.get("game.map"), "mapVersion.map.displayName");
    properties.put(i18n.get("game.featuredMod"), "featuredMod.technicalName");
    properties.put(i18n.get("game.startTime"), "startTime");
    properties.put(i18n.get("game.id"), "id");
    searchController.setSearchableProperties(properties);

    searchController.addTextFilter("playerStats.player.login", i18n.get("game.player"), false);
    searchController.addTextFilter("mapVersion.map.displayName", i18n.get("game.map"), false);
    searchController.addTextFilter("name", i18n.get("game.title"), false);
    // A fixed set of three featured mods, each mapping a label to a technical name.
    searchController.addCategoryFilter("featuredMod.technicalName", i18n.get("game.featuredMod"),
        Map.of("FAF", "faf", "FAF Beta", "fafbeta", "Coop", "coop"));
    // Player count is filtered by the size of playerStats, from 1 to 16.
    searchController.addRangeFilter("playerStats.size", i18n.get("game.players"), 1, 16);
    searchController.addDateRangeFilter("startTime", i18n.get("game.startTime"));
    searchController.setOnlyShowLastYearProperty("endTime");
    searchController.setSavedQueries(preferencesService.getPreferences().getVault().getSavedReplayQueries());
  }

  @Override
  protected List<ShowRoomCategory<ReplayBean>> getShowRoomCategories() {
    return List.of(
        new ShowRoomCategory<>(replayService::getOwnReplaysWithPageCount, "vault.replays.ownReplays"),
        new ShowRoomCategory<>(replayService::getNewestReplaysWithPageCount, "vault.replays.newest"),
        new ShowRoomCategory<>(replayService::getHighestRatedReplaysWithPageCount, "vault.replays.highestRated"));
  }

  @Override
  protected Node createEntityCard(ReplayBean replay) {
    ReplayCardController card = uiService.loadFxml("theme/vault/replay/replay_card.fxml");
    card.setReplay(replay);
    card.setOnOpenDetailListener(this::showReplayDetail);
    // After a delete, the current page reloads when a result is shown; otherwise the show rooms
    // reload.
    card.setOnDeleteListener(this::onRefreshButtonClicked);
    return card.getRoot();
  }

  protected void showReplayDetail(ReplayBean replay) {
    ReplayDetailController detail = uiService.loadFxml("theme/vault/replay/replay_detail.fxml");
    detail.setReplay(replay);
    detail.setOnDeleteListener(this::onRefreshButtonClicked);
    showDetail(detail.getRoot());
  }

  /** Opens the detail of the replay with this id (the "show replay" event). */
  public void showReplayDetail(int replayId) {
    // findById completes off the JavaFX thread, so the whole outcome is handled in runLater. The
    // result is an Optional, which is empty when no replay has this id.
    replayService.findById(replayId).whenComplete((replay, error) -> com.alnofen.client.fx.JavaFxUtil.runLater(() -> {
      if (error != null) {
        // A failed lookup and a missing replay both report replay.replayNotFoundText with the id,
        // the first as an error and the second as a warning.
        notificationService.addImmediateErrorNotification(error, "replay.replayNotFoundText", replayId);
      } else if (replay.isEmpty()) {
        notificationService.addImmediateWarnNotification("replay.replayNotFoundText", replayId);
      } else {
        showReplayDetail(replay.get());
      }
    }));
  }

  /** Searches the replays of this player (the player menu's "view replays"). */
  public void showUserReplays(int playerId) {
    // For player 42 this searches "playerStats.player.id==42" with the newest end time first, and
    // shows the first page in the result area.
    onSearch(new SearchConfig(new SortConfig("endTime", SortOrder.DESC), "playerStats.player.id==" + playerId));
  }

  @Override
  protected CompletableFuture<Tuple2<List<ReplayBean>, Integer>> search(SearchConfig searchConfig, int pageSize,
                                                                       int page) {
    return replayService.findByQueryWithPageCount(searchConfig, pageSize, page);
  }

  @Override
  protected void onUploadButtonClicked() {
  }
}
