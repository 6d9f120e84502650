/*
 * Drives one vault screen through a state property (uninitialized, loading, show rooms, results),
 * whose listener decides which groups are visible. Show rooms load the first TOP_ELEMENT_COUNT
 * entities of each category in parallel. A search, a show room's more button or a subclass call
 * sets currentSupplier and pages through it with the Pagination control and the page-size box.
 * Replies arrive on other threads and are applied in JavaFX runLater blocks, which drop replies
 * from a supplier that is no longer current. Subclasses supply categories, cards, the search call
 * and the search bar setup, and call super.initialize before their own setup.
 */
package com.alnofen.client.vault;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.search.SearchController;
import com.alnofen.client.vault.search.SearchController.SearchConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import reactor.util.function.Tuple2;

/**
 * The vault of one kind of entity (maps, mods, replays): show rooms (a few entities per category,
 * each with a "more" button), search results a page at a time, the search bar, upload and manage.
 *
 * @param <T> the entity's bean
 */
public abstract class VaultEntityController<T> extends AbstractViewController<BorderPane> {

  /**
   * Number of entities each show room loads, always from page 1.
   */
  protected static final int TOP_ELEMENT_COUNT = 7;
  /**
   * Choices of the per-page box. initialize preselects 20, and loadPage also uses 20 when the box
   * has no value.
   */
  private static final List<Integer> PAGE_SIZES = List.of(10, 20, 50, 100);

  /** Loads one page (page numbers start at 1) of entities with the number of pages. */
  @FunctionalInterface
  public interface PageSupplier<T> {
    CompletableFuture<Tuple2<List<T>, Integer>> get(int pageSize, int page);
  }

  /** A show room: its title key and what it shows. */
  public record ShowRoomCategory<T>(PageSupplier<T> entitySupplier, String titleKey) {
  }

  /**
   * UNINITIALIZED lasts until the first display starts a load. RESULT is also set after a failed
   * page load.
   */
  public enum State {
    UNINITIALIZED, LOADING, SHOWROOM, RESULT
  }

  protected final UiService uiService;
  protected final NotificationService notificationService;
  protected final I18n i18n;
  protected final PreferencesService preferencesService;

  @FXML
  public BorderPane root;
  @FXML
  public StackPane vaultRoot;
  @FXML
  public ScrollPane scrollPane;
  @FXML
  public HBox searchBox;
  @FXML
  public SearchController searchController;
  @FXML
  public Separator searchSeparator;
  @FXML
  public Button backButton;
  @FXML
  public Button refreshButton;
  @FXML
  public Button uploadButton;
  @FXML
  public Button manageVaultButton;
  @FXML
  public VBox searchResultGroup;
  @FXML
  public FlowPane searchResultPane;
  @FXML
  public VBox showRoomGroup;
  @FXML
  public VBox paginationGroup;
  @FXML
  public ComboBox<Integer> perPageComboBox;
  @FXML
  public Button firstPageButton;
  @FXML
  public Pagination pagination;
  @FXML
  public Button lastPageButton;
  @FXML
  public VBox loadingPane;

  /**
   * Every change runs applyState through the listener added in initialize.
   */
  protected final ObjectProperty<State> state = new SimpleObjectProperty<>(State.UNINITIALIZED);
  /**
   * Null while the show rooms are shown or loading; otherwise it is the source of the result
   * pages. loadPage compares it by identity to discard stale replies.
   */
  private PageSupplier<T> currentSupplier;

  protected VaultEntityController(UiService uiService, NotificationService notificationService, I18n i18n,
                                  PreferencesService preferencesService) {
    this.uiService = uiService;
    this.notificationService = notificationService;
    this.i18n = i18n;
    this.preferencesService = preferencesService;
  }

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(searchResultGroup, showRoomGroup, paginationGroup, backButton, loadingPane,
        manageVaultButton, uploadButton);
    perPageComboBox.getItems().setAll(PAGE_SIZES);
    perPageComboBox.getSelectionModel().select(Integer.valueOf(20));
    perPageComboBox.valueProperty().addListener((obs, old, value) -> {
      // Only a shown result reloads, and a new page size starts again at the first page.
      if (currentSupplier != null && state.get() == State.RESULT) {
        loadPage(0);
      }
    });
    pagination.currentPageIndexProperty().addListener((obs, old, index) -> {
      // No load starts while one is running. displayFromSupplier and loadPage move the index
      // during LOADING, and those moves must not start a second request.
      if (currentSupplier != null && state.get() != State.LOADING && !old.equals(index)) {
        loadPage(index.intValue());
      }
    });
    firstPageButton.setOnAction(event -> pagination.setCurrentPageIndex(0));
    // With 5 pages this jumps to index 4, whose change listener then loads page 5.
    lastPageButton.setOnAction(event -> pagination.setCurrentPageIndex(pagination.getPageCount() - 1));
    backButton.setOnAction(event -> showShowRooms());
    refreshButton.setOnAction(event -> onRefreshButtonClicked());
    uploadButton.setOnAction(event -> onUploadButtonClicked());
    manageVaultButton.setOnAction(event -> onManageVaultButtonClicked());

    searchController.setVaultRoot(vaultRoot);
    // Every search from the bar goes through onSearch into the result area.
    searchController.setSearchListener(this::onSearch);
    initSearchController(searchController);

    state.addListener((obs, old, value) -> applyState(value));
    // The listener only sees later changes, so the initial state is applied once here.
    applyState(state.get());
  }

  private void applyState(State value) {
    loadingPane.setVisible(value == State.LOADING || value == State.UNINITIALIZED);
    // A page load counts as results, with the loading pane over the result area. A show room load,
    // with no supplier set, keeps the show rooms visible.
    boolean result = value == State.RESULT || (value == State.LOADING && currentSupplier != null);
    showRoomGroup.setVisible(!result);
    searchResultGroup.setVisible(result);
    paginationGroup.setVisible(result);
    backButton.setVisible(result);
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    // Only the first display loads; later displays keep what is already shown.
    if (state.get() == State.UNINITIALIZED) {
      loadShowRooms();
    }
  }

  protected void onRefreshButtonClicked() {
    if (state.get() == State.RESULT && currentSupplier != null) {
      loadPage(pagination.getCurrentPageIndex());
    } else {
      loadShowRooms();
    }
  }

  protected void showShowRooms() {
    // Clearing the supplier makes any pending page reply get dropped.
    currentSupplier = null;
    // Show rooms that were already built are reused; only an empty group triggers a fresh load.
    if (showRoomGroup.getChildren().isEmpty()) {
      loadShowRooms();
    } else {
      state.set(State.SHOWROOM);
    }
  }

  protected void loadShowRooms() {
    currentSupplier = null;
    state.set(State.LOADING);
    showRoomGroup.getChildren().clear();
    List<CompletableFuture<Void>> loads = new ArrayList<>();
    for (ShowRoomCategory<T> category : getShowRoomCategories()) {
      // Each category gets its own show room view, whose more button pages through the full
      // category in the result area.
      VaultEntityShowRoomController showRoom = uiService.loadFxml("theme/vault/vault_entity_show_room.fxml");
      showRoom.label.setText(i18n.get(category.titleKey()));
      showRoom.moreButton.setOnAction(event -> displayFromSupplier(category.entitySupplier()));
      showRoomGroup.getChildren().add(showRoom.getRoot());
      // Requests the first TOP_ELEMENT_COUNT entities. Cards are built on the JavaFX thread, and a
      // show room with no entities is hidden.
      loads.add(category.entitySupplier().get(TOP_ELEMENT_COUNT, 1)
          .thenAccept(result -> JavaFxUtil.runLater(() -> {
            List<Node> cards = result.getT1().stream().map(this::createEntityCard).toList();
            showRoom.addChildren(cards);
            showRoom.root.setVisible(!cards.isEmpty());
          })));
    }
    // allOf fails if any category's load failed, which gives one notification for the whole set.
    // With no categories it completes at once.
    CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) ->
        JavaFxUtil.runLater(() -> {
          if (error != null) {
            notificationService.addImmediateErrorNotification(error, "vault.loadFailed");
          }
          // If a search or a more button started meanwhile, that load owns the state, and the show
          // rooms must not switch the view back.
          if (currentSupplier == null) {
            state.set(State.SHOWROOM);
          }
        }));
  }

  protected void onSearch(SearchConfig searchConfig) {
    displayFromSupplier((pageSize, page) -> search(searchConfig, pageSize, page));
  }

  /** Shows the first page of what the supplier loads in the search result area. */
  protected void displayFromSupplier(PageSupplier<T> supplier) {
    currentSupplier = supplier;
    // LOADING is set before the index is reset, so the pagination listener does not start its own
    // load.
    state.set(State.LOADING);
    pagination.setCurrentPageIndex(0);
    loadPage(0);
  }

  private void loadPage(int pageIndex) {
    // Captured here so the reply can be matched against currentSupplier when it arrives.
    PageSupplier<T> supplier = currentSupplier;
    state.set(State.LOADING);
    int pageSize = perPageComboBox.getValue() == null ? 20 : perPageComboBox.getValue();
    // Pagination indexes start at 0 while suppliers' pages start at 1, so index 0 asks for page 1.
    supplier.get(pageSize, pageIndex + 1).whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
      // A newer search, a more button or a return to the show rooms has replaced the supplier, so
      // this reply is dropped.
      if (supplier != currentSupplier) {
        return;
      }
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "vault.searchFailed");
        // The previous cards stay, and the result area stays shown.
        state.set(State.RESULT);
        return;
      }
      searchResultPane.getChildren().setAll(result.getT1().stream().map(this::createEntityCard).toList());
      // Keeps at least one page, so a reply of 0 pages still leaves a usable control.
      pagination.setPageCount(Math.max(1, result.getT2()));
      // Runs while the state is still LOADING, so the index listener does not reload. The index is
      // kept within the new page count.
      pagination.setCurrentPageIndex(Math.min(pageIndex, pagination.getPageCount() - 1));
      state.set(State.RESULT);
      // Each new page starts scrolled to the top.
      scrollPane.setVvalue(0);
    }));
  }

  /** Shows a detail view over the vault; the detail removes itself when closed. */
  protected void showDetail(Node detail) {
    vaultRoot.getChildren().add(detail);
  }

  /** Sets up filters, sorting and saved queries of the search bar. */
  protected abstract void initSearchController(SearchController searchController);

  protected abstract List<ShowRoomCategory<T>> getShowRoomCategories();

  protected abstract Node createEntityCard(T entity);

  protected abstract CompletableFuture<Tuple2<List<T>, Integer>> search(SearchConfig searchConfig, int pageSize,
                                                                       int page);

  protected abstract void onUploadButtonClicked();

  /**
   * Does nothing unless a subclass overrides it; the map and mod vaults open a management dialog.
   */
  protected void onManageVaultButtonClicked() {
  }

  @Override
  public BorderPane getRoot() {
    return root;
  }
}
