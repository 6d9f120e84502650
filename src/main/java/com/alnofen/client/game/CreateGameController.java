/*
 * Runs the host-game dialog. initialize loads the featured mods in the background and wraps the
 * installed maps in a filtered list. The map search text and the server-maps checkbox set that
 * list's filter, and the selected map drives the preview panel. The create button is live only
 * with a title, a map and a featured mod chosen. onCreateButtonClicked builds a HostGameRequest,
 * applies the mod manager, blocks the button until gameService.hostGame finishes, and closes the
 * dialog through the listener its opener sets. The map generator dialog is filled with the
 * generator's options, and a generated map is selected back in the list.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.FeaturedModBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.generator.MapGeneratorService;
import com.alnofen.client.mod.ModManagerController;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;

import java.util.Locale;
import java.util.Random;

import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Hosts a custom game with the chosen title, featured mod, map, mods and rating range. */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CreateGameController implements Controller<GridPane> {

  private final GameService gameService;
  private final MapService mapService;
  private final MapGeneratorService mapGeneratorService;
  private final com.alnofen.client.mod.ModService modService;
  private final UiService uiService;
  private final I18n i18n;
  private final NotificationService notificationService;

  public GridPane createGameRoot;
  public TextField titleTextField;
  public PasswordField passwordTextField;
  public CheckBox onlyForFriendsCheckBox;
  public CheckBox serverMapsOnlyCheckBox;
  public TextField minRankingTextField;
  public TextField maxRankingTextField;
  public CheckBox enforceRankingCheckBox;
  public HBox autoRehostHBox;
  public CheckBox autoRehostCheckBox;
  public TextField autoRehostSecondsField;
  public ListView<FeaturedModBean> featuredModListView;
  public ModManagerController modManagerController;
  public ToggleButton mapFilterButton;
  public TextField mapSearchTextField;
  public ListView<MapVersionBean> mapListView;
  public Pane mapPreviewPane;
  public ImageView mapPreviewImageView;
  public Label mapNameLabel;
  public Label mapSizeLabel;
  public Label mapPlayersLabel;
  public Label versionLabel;
  public TextFlow mapDescriptionFlow;
  public Button generateMapButton;
  public Button createGameButton;

  /**
   * Used only to pick a random map.
   */
  private final Random random = new Random();
  /**
   * This list is the map list view's item list, so an index into it is also an index into the
   * view.
   */
  private FilteredList<MapVersionBean> filteredMaps;
  /**
   * A no-op default, so a close or a successful host before the opener sets a listener does
   * nothing.
   */
  private Runnable onCloseButtonClickedListener = () -> { };

  @Override
  public void initialize() {
    // Unmanaged as well as hidden, so the auto-rehost row takes no layout space.
    autoRehostHBox.setVisible(false);
    autoRehostHBox.setManaged(false);
    featuredModListView.setCellFactory(view -> new ListCell<>() {
      @Override
      protected void updateItem(FeaturedModBean item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so an empty cell must clear its text or it keeps the previous mod's
        // name.
        setText(empty || item == null ? null : item.getDisplayName());
      }
    });
    // The featured mods arrive asynchronously; runLater moves the list update onto the JavaFX
    // thread.
    modService.getFeaturedMods().thenAccept(featuredMods -> JavaFxUtil.runLater(() -> {
      featuredModListView.getItems().setAll(featuredMods.stream().filter(FeaturedModBean::isVisible).toList());
      // The mod with technical name "faf" is preferred, otherwise the first mod. With an empty
      // list nothing is selected and create stays disabled.
      featuredModListView.getItems().stream().filter(mod -> "faf".equals(mod.getTechnicalName())).findFirst()
          .ifPresentOrElse(featuredModListView.getSelectionModel()::select, featuredModListView.getSelectionModel()::selectFirst);
    })).exceptionally(error -> {
      log.warn("Could not load the featured mods", error);
      return null;
    });

    filteredMaps = new FilteredList<>(mapService.getInstalledMaps());
    mapListView.setItems(filteredMaps);
    mapListView.setCellFactory(view -> new ListCell<>() {
      @Override
      protected void updateItem(MapVersionBean item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : displayName(item));
      }
    });
    // Both listeners rebuild the predicate from the current state of both controls, so the last
    // change always sees the other control's value.
    mapSearchTextField.textProperty().addListener(observable -> updateMapFilter());
    serverMapsOnlyCheckBox.selectedProperty().addListener(observable -> updateMapFilter());
    mapListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showMap(newValue));
    // selectFirst fires the selection listener only when the selection changes. The explicit
    // showMap call also covers an empty list, where it clears the preview.
    mapListView.getSelectionModel().selectFirst();
    showMap(mapListView.getSelectionModel().getSelectedItem());

    // A title of only spaces counts as non-empty here; it is trimmed when the request is built.
    createGameButton.disableProperty().bind(titleTextField.textProperty().isEmpty()
        .or(mapListView.getSelectionModel().selectedItemProperty().isNull())
        .or(featuredModListView.getSelectionModel().selectedItemProperty().isNull()));
  }

  /**
   * The folder name is the fallback when there is no map or no display name.
   */
  private static String displayName(MapVersionBean mapVersion) {
    return mapVersion.getMap() != null && mapVersion.getMap().getDisplayName() != null
        ? mapVersion.getMap().getDisplayName() : mapVersion.getFolderName();
  }

  private void updateMapFilter() {
    String text = mapSearchTextField.getText() == null ? "" : mapSearchTextField.getText().toLowerCase(Locale.ROOT);
    boolean serverMapsOnly = serverMapsOnlyCheckBox.isSelected();
    // Matching is case-insensitive on the display name or the folder name. For example, "gap"
    // matches a map shown as "Dual Gap". Empty text matches every map, since every string contains
    // "". When the checkbox is on, only maps that isOfficialMap accepts stay.
    filteredMaps.setPredicate(mapVersion -> (displayName(mapVersion).toLowerCase(Locale.ROOT).contains(text)
        || mapVersion.getFolderName().toLowerCase(Locale.ROOT).contains(text))
        && (!serverMapsOnly || mapService.isOfficialMap(mapVersion.getFolderName())));
  }

  /**
   * A null map, such as when filtering removes the selection, blanks every preview field so no
   * stale data shows.
   */
  private void showMap(MapVersionBean mapVersion) {
    if (mapVersion == null) {
      mapPreviewImageView.setImage(null);
      mapNameLabel.setText("");
      mapSizeLabel.setText("");
      mapPlayersLabel.setText("");
      versionLabel.setText("");
      mapDescriptionFlow.getChildren().clear();
      return;
    }
    mapPreviewImageView.setImage(mapService.loadPreview(mapVersion, MapService.PreviewSize.LARGE));
    mapNameLabel.setText(displayName(mapVersion));
    // A missing size leaves the label empty instead of formatting null.
    mapSizeLabel.setText(mapVersion.getSize() == null ? ""
        : i18n.get("mapPreview.size", mapVersion.getSize().getWidthInKm(), mapVersion.getSize().getHeightInKm()));
    mapPlayersLabel.setText(i18n.get("mapPreview.maxPlayers", mapVersion.getMaxPlayers()));
    versionLabel.setText(mapVersion.getVersion() == null ? "" : mapVersion.getVersion().toString());
    mapDescriptionFlow.getChildren().setAll(new Text(mapVersion.getDescription() == null ? "" : mapVersion.getDescription()));
  }

  public void setOnCloseButtonClickedListener(Runnable onCloseButtonClickedListener) {
    this.onCloseButtonClickedListener = onCloseButtonClickedListener;
  }

  public void onMapFilterButtonClicked() {
    // This only shows or hides the checkbox. Its selection, and so its effect on the filter, stays
    // while it is hidden.
    serverMapsOnlyCheckBox.setVisible(mapFilterButton.isSelected());
  }

  public void onRandomMapButtonClicked() {
    // The empty check matters because nextInt(0) throws.
    if (!filteredMaps.isEmpty()) {
      // nextInt(size) yields 0 to size-1, a valid index into the shown maps; for five shown maps
      // it picks 0 to 4.
      mapListView.getSelectionModel().select(random.nextInt(filteredMaps.size()));
      mapListView.scrollTo(mapListView.getSelectionModel().getSelectedIndex());
    }
  }

  /**
   * The menu copies the folder name, not the display name, and does nothing when no map is
   * selected.
   */
  public void onMapNameLabelContextMenuRequest(ContextMenuEvent event) {
    MapVersionBean mapVersion = mapListView.getSelectionModel().getSelectedItem();
    if (mapVersion == null) {
      return;
    }
    MenuItem copy = new MenuItem(i18n.get("game.create.copyMapName"));
    copy.setOnAction(action -> {
      ClipboardContent content = new ClipboardContent();
      content.putString(mapVersion.getFolderName());
      Clipboard.getSystemClipboard().setContent(content);
    });
    new ContextMenu(copy).show(mapNameLabel, event.getScreenX(), event.getScreenY());
  }

  public void onMapPreviewImageClicked(MouseEvent event) {
    MapVersionBean mapVersion = mapListView.getSelectionModel().getSelectedItem();
    if (mapVersion != null) {
      PopupUtil.showImagePopup(mapService.loadPreview(mapVersion, MapService.PreviewSize.LARGE),
          createGameRoot.getScene().getWindow());
    }
  }

  public void onGenerateMapButtonClicked() {
    // The controller is loaded first, but its dialog opens only after the options arrive.
    GenerateMapController controller = uiService.loadFxml("theme/play/generate_map.fxml");
    controller.setOnMapGenerated(mapName -> JavaFxUtil.runLater(() -> selectMap(mapName)));
    // getNewestGenerator must finish before the six option lists are fetched and zipped. All six
    // are applied on the JavaFX thread before the dialog appears. Any failure shows a notification
    // and opens no dialog.
    mapGeneratorService.getNewestGenerator()
        .then(reactor.core.publisher.Mono.zip(
            mapGeneratorService.getGeneratorSymmetries(),
            mapGeneratorService.getGeneratorStyles(),
            mapGeneratorService.getGeneratorTerrainStyles(),
            mapGeneratorService.getGeneratorTextureStyles(),
            mapGeneratorService.getGeneratorResourceStyles(),
            mapGeneratorService.getGeneratorPropStyles()))
        .subscribe(data -> JavaFxUtil.runLater(() -> {
          controller.setSymmetries(data.getT1());
          controller.setStyles(data.getT2());
          controller.setTerrainStyles(data.getT3());
          controller.setTextureStyles(data.getT4());
          controller.setResourceStyles(data.getT5());
          controller.setPropStyles(data.getT6());
          Dialog dialog = uiService.showInDialog((StackPane) createGameRoot.getScene().getRoot(), controller.getRoot(),
              i18n.get("game.generateMap.dialog"));
          // The generator's close button closes the dialog that holds it.
          controller.setOnCloseButtonClickedListener(dialog::close);
        }), error -> JavaFxUtil.runLater(() -> {
          log.warn("Opening the map generator failed", error);
          notificationService.addImmediateErrorNotification(error, "mapGenerator.generationUIFailed");
        }));
  }

  private void selectMap(String folderName) {
    // Clearing the search text widens the filter so the new map can be shown. If the name is not
    // found locally, nothing is selected.
    mapSearchTextField.clear();
    mapService.getMapLocallyFromName(folderName).ifPresent(mapVersion -> {
      mapListView.getSelectionModel().select(mapVersion);
      mapListView.scrollTo(mapVersion);
    });
  }

  public void onCloseButtonClicked() {
    onCloseButtonClickedListener.run();
  }

  public void onCreateButtonClicked() {
    MapVersionBean mapVersion = mapListView.getSelectionModel().getSelectedItem();
    FeaturedModBean featuredMod = featuredModListView.getSelectionModel().getSelectedItem();
    // A blank password is sent as null, so spaces alone mean no password.
    String password = passwordTextField.getText() == null || passwordTextField.getText().isBlank() ? null : passwordTextField.getText();
    // The disable binding ensures a map and a mod are selected whenever this button can be
    // clicked.
    HostGameRequest request = new HostGameRequest(
        titleTextField.getText().trim(),
        mapVersion.getFolderName(),
        featuredMod.getTechnicalName(),
        onlyForFriendsCheckBox.isSelected() ? GameVisibility.FRIENDS : GameVisibility.PUBLIC,
        password,
        parseRating(minRankingTextField),
        parseRating(maxRankingTextField),
        enforceRankingCheckBox.isSelected());
    // Mod choices are applied before the host request is sent.
    if (modManagerController != null) {
      modManagerController.apply();
    }
    // A bound property cannot be set, so the binding is dropped before the button is disabled for
    // the request.
    createGameButton.disableProperty().unbind();
    createGameButton.setDisable(true);
    // On failure the button is re-enabled, a notification shows and the dialog stays open. On
    // success the close listener runs.
    gameService.hostGame(request).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      createGameButton.setDisable(false);
      if (error != null) {
        log.warn("Hosting the game failed", error);
        notificationService.addImmediateErrorNotification(error, "game.create.failed");
        return;
      }
      onCloseButtonClickedListener.run();
    }));
  }

  /**
   * Empty, blank or non-numeric text gives null. For example, " 1500 " gives 1500 after trim, and
   * "abc" gives null.
   */
  private static Integer parseRating(TextField field) {
    try {
      return field.getText() == null || field.getText().isBlank() ? null : Integer.parseInt(field.getText().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public GridPane getRoot() {
    return createGameRoot;
  }
}
