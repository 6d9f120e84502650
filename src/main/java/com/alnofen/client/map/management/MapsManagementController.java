/*
 * Shows the installed maps in a list that is sorted by folder name and can be narrowed to
 * non-official maps. A local copy of the service's installed-maps list is refreshed on the FX
 * thread whenever that list changes. A filtered view of the copy follows the choice box, and a
 * sorted view of it feeds the list view. Each row loads its own removable map cell.
 */
package com.alnofen.client.map.management;

import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.theme.UiService;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The installed maps, all or only the custom ones, each of them removable. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MapsManagementController implements Controller<GridPane> {

  private final MapService mapService;
  private final UiService uiService;
  private final I18n i18n;

  @FXML
  public GridPane root;
  @FXML
  public ChoiceBox<MapFilter> filterMapsChoiceBox;
  @FXML
  public ListView<MapVersionBean> listView;
  @FXML
  public Button closeButton;

  @Setter
  private Runnable closeButtonAction;
  private final ObservableList<MapVersionBean> maps = FXCollections.observableArrayList();
  /**
   * Held in a field because the service only gets a weak listener; without this strong reference
   * the listener could be garbage-collected and the list would stop updating.
   */
  private ListChangeListener<MapVersionBean> installedMapsListener;

  public enum MapFilter {
    /**
     * Each constant carries the i18n key of its label in the choice box.
     */
    CUSTOM_MAPS("management.maps.customMaps"), ALL_MAPS("management.maps.allMaps");

    private final String i18nKey;

    MapFilter(String i18nKey) {
      this.i18nKey = i18nKey;
    }
  }

  @Override
  public void initialize() {
    filterMapsChoiceBox.getItems().setAll(MapFilter.values());
    filterMapsChoiceBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(MapFilter filter) {
        return filter == null ? "" : i18n.get(filter.i18nKey);
      }

      @Override
      public MapFilter fromString(String string) {
        // The choices are only labelled, so parsing text back into a filter is unsupported.
        throw new UnsupportedOperationException();
      }
    });
    // The installed maps change on background threads; this copy follows them on the FX thread.
    maps.setAll(List.copyOf(mapService.getInstalledMaps()));
    // Each change replaces the whole copy instead of applying the change itself, and does so later
    // on the FX thread.
    installedMapsListener = change -> JavaFxUtil.runLater(() -> maps.setAll(List.copyOf(mapService.getInstalledMaps())));
    mapService.getInstalledMaps().addListener(new WeakListChangeListener<>(installedMapsListener));
    FilteredList<MapVersionBean> filtered = new FilteredList<>(maps);
    // Added before the initial selection below, so that selection already sets the predicate;
    // until then the filtered list shows every map.
    filterMapsChoiceBox.valueProperty().addListener((obs, old, filter) -> filtered.setPredicate(predicate(filter)));
    filterMapsChoiceBox.getSelectionModel().select(MapFilter.CUSTOM_MAPS);
    // Sorting ignores case, e.g. 'alpha' comes before 'Beta'.
    listView.setItems(new SortedList<>(filtered, Comparator.comparing(MapVersionBean::getFolderName,
        String.CASE_INSENSITIVE_ORDER)));
    listView.setCellFactory(view -> new ListCell<>() {
      @Override
      protected void updateItem(MapVersionBean map, boolean empty) {
        super.updateItem(map, empty);
        if (empty || map == null) {
          setGraphic(null);
          return;
        }
        // A new cell controller is loaded from FXML each time a row gets an item.
        RemovableMapCellController cell = uiService.loadFxml("theme/vault/map/removable_map_cell.fxml");
        cell.setMapVersion(map);
        setGraphic(cell.getRoot());
      }
    });
  }

  private Predicate<MapVersionBean> predicate(MapFilter filter) {
    // Any filter other than ALL_MAPS, null included, keeps only maps whose folder is not official.
    return filter == MapFilter.ALL_MAPS ? map -> true : map -> !mapService.isOfficialMap(map.getFolderName());
  }

  public void onCloseButtonClicked() {
    // Does nothing until a close action has been set; the action runs later on the FX thread.
    if (closeButtonAction != null) {
      JavaFxUtil.runLater(closeButtonAction);
    }
  }

  @Override
  public GridPane getRoot() {
    return root;
  }
}
