/*
 * Fills the generic vault with mod versions. It sets up sort options, searchable properties and
 * filters for the search bar, and four show rooms backed by ModService page queries. Each mod gets
 * a card that opens a mod detail over the vault. Searches go to
 * ModService.findByQueryWithPageCount. Upload opens a directory chooser and then an upload dialog.
 * The manage button opens the mod manager in a dialog and applies its choices when that dialog
 * closes.
 */
package com.alnofen.client.vault;

import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.mod.ModCardController;
import com.alnofen.client.mod.ModDetailController;
import com.alnofen.client.mod.ModManagerController;
import com.alnofen.client.mod.ModService;
import com.alnofen.client.mod.ModUploadController;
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

/** The mod vault, in the mods view. */
@Component
@Scope("prototype")
public class ModVaultController extends VaultEntityController<ModVersionBean> {

  private final ModService modService;

  public ModVaultController(UiService uiService, NotificationService notificationService, I18n i18n,
                            PreferencesService preferencesService, ModService modService) {
    super(uiService, notificationService, i18n, preferencesService);
    this.modService = modService;
  }

  @Override
  public void initialize() {
    super.initialize();
    // The button uses the same label key that titles the mod manager dialog below.
    manageVaultButton.setVisible(true);
    manageVaultButton.setText(i18n.get("modVault.manageMods"));
  }

  @Override
  protected void initSearchController(SearchController searchController) {
    // Labels map to the property paths sent with queries, in the order they are put.
    Map<String, String> sort = new LinkedHashMap<>();
    sort.put(i18n.get("modVault.sort.newest"), "createTime");
    sort.put(i18n.get("modVault.sort.downloads"), "mod.downloads");
    sort.put(i18n.get("modVault.sort.rating"), "mod.reviewsSummary.lowerBound");
    sort.put(i18n.get("modVault.sort.name"), "mod.displayName");
    searchController.setSortProperties(sort);

    Map<String, String> properties = new LinkedHashMap<>();
    properties.put(i18n.get("mod.name"), "mod.displayName");
    // The author is searched as the plain mod.author property, while the uploader is searched by
    // login as a separate entry.
    properties.put(i18n.get("mod.author"), "mod.author");
    properties.put(i18n.get("mod.uploader"), "mod.uploader.login");
    properties.put(i18n.get("mod.description"), "description");
    properties.put(i18n.get("mod.uploaded"), "createTime");
    searchController.setSearchableProperties(properties);

    searchController.addTextFilter("mod.displayName", i18n.get("mod.name"), false);
    searchController.addTextFilter("mod.author", i18n.get("mod.author"), false);
    // A two-way type filter: the UI label sends "UI" and the sim label sends "SIM".
    searchController.addBinaryFilter("type", i18n.get("mod.type"), i18n.get("modType.ui"), "UI",
        i18n.get("modType.sim"), "SIM");
    searchController.addToggleFilter("mod.recommended", i18n.get("mod.onlyRecommended"), "true");
    searchController.addDateRangeFilter("createTime", i18n.get("mod.uploaded"));
    // Mod queries are saved in their own list in the vault preferences.
    searchController.setSavedQueries(preferencesService.getPreferences().getVault().getSavedModQueries());
  }

  @Override
  protected List<ShowRoomCategory<ModVersionBean>> getShowRoomCategories() {
    // Each reference serves both the show room's first TOP_ELEMENT_COUNT mods and, through the
    // more button, full paging in the result area.
    return List.of(
        new ShowRoomCategory<>(modService::getRecommendedModsWithPageCount, "modVault.recommended"),
        new ShowRoomCategory<>(modService::getHighestRatedModsWithPageCount, "modVault.highestRated"),
        new ShowRoomCategory<>(modService::getHighestRatedUiModsWithPageCount, "modVault.highestRatedUiMods"),
        new ShowRoomCategory<>(modService::getNewestModsWithPageCount, "modVault.newestMods"));
  }

  @Override
  protected Node createEntityCard(ModVersionBean modVersion) {
    ModCardController card = uiService.loadFxml("theme/vault/mod/mod_card.fxml");
    card.setModVersion(modVersion);
    // Opening a detail goes through showModDetail, which stacks the detail on vaultRoot.
    card.setOnOpenDetailListener(this::showModDetail);
    return card.getRoot();
  }

  private void showModDetail(ModVersionBean modVersion) {
    ModDetailController detail = uiService.loadFxml("theme/vault/mod/mod_detail.fxml");
    detail.setModVersion(modVersion);
    showDetail(detail.getRoot());
  }

  @Override
  protected CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> search(SearchConfig searchConfig, int pageSize,
                                                                           int page) {
    return modService.findByQueryWithPageCount(searchConfig, pageSize, page);
  }

  @Override
  protected void onUploadButtonClicked() {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(i18n.get("modVault.upload.chooseDirectory"));
    // A null directory means the chooser was cancelled, so no upload dialog opens.
    File directory = chooser.showDialog(root.getScene().getWindow());
    if (directory == null) {
      return;
    }
    ModUploadController upload = uiService.loadFxml("theme/vault/mod/mod_upload.fxml");
    upload.setModPath(directory.toPath());
    Dialog dialog = uiService.showInDialog(vaultRoot, upload.getRoot(), i18n.get("modVault.upload.title"));
    // The upload view's cancel button closes the dialog that holds it.
    upload.setOnCancelButtonClickedListener(dialog::close);
  }

  @Override
  protected void onManageVaultButtonClicked() {
    ModManagerController modManager = uiService.loadFxml("theme/mod_manager.fxml");
    modManager.setCloseable(true);
    Dialog dialog = uiService.showInDialog(vaultRoot, modManager.getRoot(), i18n.get("modVault.manageMods"));
    // apply is tied to the dialog's closed callback rather than to the close button. The manager's
    // choices are therefore applied when the dialog closes, including when the close button wired
    // below triggers it.
    dialog.setOnDialogClosed(event -> modManager.apply());
    modManager.setOnCloseButtonClickedListener(dialog::close);
  }
}
