/*
 * Fills the generic vault with map versions. It sets up the search bar's sort options, searchable
 * properties and filters, and names five show rooms backed by MapService page queries. Each map
 * gets a card that opens a detail view stacked over the vault. Searches go to
 * MapService.findByQueryWithPageCount with the page size and 1-based page number that the base
 * class supplies. The upload button opens a directory chooser and then an upload dialog, and the
 * manage button opens a maps management dialog.
 */
package com.alnofen.client.vault;

import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapCardController;
import com.alnofen.client.map.MapDetailController;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.MapUploadController;
import com.alnofen.client.map.management.MapsManagementController;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.vault.search.SearchController;
import com.alnofen.client.vault.search.SearchController.SearchConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;
import javafx.stage.DirectoryChooser;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import reactor.util.function.Tuple2;

/** The map vault (theme/vault/map/map_vault.fxml). */
@Component
@Scope("prototype")
public class MapVaultController extends VaultEntityController<MapVersionBean> {

  private final MapService mapService;

  public MapVaultController(UiService uiService, NotificationService notificationService, I18n i18n,
                            PreferencesService preferencesService, MapService mapService) {
    super(uiService, notificationService, i18n, preferencesService);
    this.mapService = mapService;
  }

  @Override
  public void initialize() {
    super.initialize();
    // Makes the manage button visible; its clicks reach onManageVaultButtonClicked below.
    manageVaultButton.setVisible(true);
    manageVaultButton.setText(i18n.get("management.maps.openButton.label"));
  }

  @Override
  protected void initSearchController(SearchController searchController) {
    // Keys are translated labels and values are the property paths sent with a query.
    // LinkedHashMap keeps the entries in the order they are put.
    Map<String, String> sort = new LinkedHashMap<>();
    sort.put(i18n.get("mapVault.sort.newest"), "createTime");
    sort.put(i18n.get("mapVault.sort.plays"), "map.gamesPlayed");
    sort.put(i18n.get("mapVault.sort.rating"), "map.reviewsSummary.lowerBound");
    sort.put(i18n.get("mapVault.sort.name"), "map.displayName");
    searchController.setSortProperties(sort);

    Map<String, String> properties = new LinkedHashMap<>();
    properties.put(i18n.get("map.name"), "map.displayName");
    properties.put(i18n.get("map.author"), "map.author.login");
    properties.put(i18n.get("map.description"), "description");
    properties.put(i18n.get("map.maxPlayers"), "maxPlayers");
    properties.put(i18n.get("map.uploaded"), "createTime");
    searchController.setSearchableProperties(properties);

    // These filter paths are the same ones offered as searchable properties above.
    searchController.addTextFilter("map.displayName", i18n.get("map.name"), false);
    searchController.addTextFilter("map.author.login", i18n.get("map.author"), false);
    // The max players filter ranges from 1 to 16.
    searchController.addRangeFilter("maxPlayers", i18n.get("map.maxPlayers"), 1, 16);
    // The size filter matches the width property against the values built by sizes().
    searchController.addCategoryFilter("width", i18n.get("map.size"), sizes());
    searchController.addToggleFilter("ranked", i18n.get("map.onlyRanked"), "true");
    searchController.addToggleFilter("map.recommended", i18n.get("map.onlyRecommended"), "true");
    searchController.addDateRangeFilter("createTime", i18n.get("map.uploaded"));
    // Saved map queries are kept in their own list in the vault preferences, apart from the mod
    // and replay lists.
    searchController.setSavedQueries(preferencesService.getPreferences().getVault().getSavedMapQueries());
  }

  /**
   * Builds one label per size mapped to a width value of km × 51.2, rounded. For example, 5 km
   * gives 256, 10 gives 512, 20 gives 1024, 40 gives 2048 and 80 gives 4096. LinkedHashMap keeps
   * that loop order.
   */
  private static Map<String, String> sizes() {
    Map<String, String> sizes = new LinkedHashMap<>();
    for (int km : new int[]{5, 10, 20, 40, 80}) {
      sizes.put(km + " km", String.valueOf(Math.round(km * 51.2)));
    }
    return sizes;
  }

  @Override
  protected List<ShowRoomCategory<MapVersionBean>> getShowRoomCategories() {
    // Each method reference fits PageSupplier (page size, page). The base class asks each one for
    // its first TOP_ELEMENT_COUNT maps, and the show room's more button pages through the same
    // reference in the result area.
    return List.of(
        new ShowRoomCategory<>(mapService::getRecommendedMapsWithPageCount, "mapVault.recommended"),
        new ShowRoomCategory<>(mapService::getHighestRatedMapsWithPageCount, "mapVault.highestRated"),
        new ShowRoomCategory<>(mapService::getNewestMapsWithPageCount, "mapVault.newestMaps"),
        new ShowRoomCategory<>(mapService::getMostPlayedMapsWithPageCount, "mapVault.mostPlayed"),
        new ShowRoomCategory<>(mapService::getOwnedMapsWithPageCount, "mapVault.owned"));
  }

  @Override
  protected Node createEntityCard(MapVersionBean mapVersion) {
    MapCardController card = uiService.loadFxml("theme/vault/map/map_card.fxml");
    card.setMapVersion(mapVersion);
    // Opening a card's detail goes through showMapDetail, which stacks the detail on vaultRoot.
    card.setOnOpenDetailListener(this::showMapDetail);
    return card.getRoot();
  }

  private void showMapDetail(MapVersionBean mapVersion) {
    MapDetailController detail = uiService.loadFxml("theme/vault/map/map_detail.fxml");
    detail.setMapVersion(mapVersion);
    showDetail(detail.getRoot());
  }

  @Override
  protected CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> search(SearchConfig searchConfig, int pageSize,
                                                                           int page) {
    return mapService.findByQueryWithPageCount(searchConfig, pageSize, page);
  }

  @Override
  protected void onUploadButtonClicked() {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(i18n.get("mapVault.upload.chooseDirectory"));
    // The chooser is shown for the vault's window and returns null when the user cancels, which
    // ends the upload here.
    File directory = chooser.showDialog(root.getScene().getWindow());
    if (directory == null) {
      return;
    }
    MapUploadController upload = uiService.loadFxml("theme/vault/map/map_upload.fxml");
    upload.setMapPath(directory.toPath());
    // The dialog is shown inside vaultRoot, and the upload view's cancel button closes it through
    // the returned Dialog.
    Dialog dialog = uiService.showInDialog(vaultRoot, upload.getRoot(), i18n.get("mapVault.upload.title"));
    upload.setOnCancelButtonClickedListener(dialog::close);
  }

  @Override
  protected void onManageVaultButtonClicked() {
    MapsManagementController management = uiService.loadFxml("theme/vault/map/maps_management.fxml");
    Dialog dialog = uiService.showInDialog(vaultRoot, management.getRoot(), i18n.get("management.maps.title"));
    // The management view's close button closes the dialog it was opened in.
    management.setCloseButtonAction(dialog::close);
  }
}
