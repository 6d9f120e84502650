/*
 * Runs the coop tab. initialize wires the combo boxes, binds the play button to a chosen mission
 * and a non-empty title, shows a table of open coop games and starts the first mission load.
 * Choosing a category refills the mission list, choosing a mission shows its description and
 * preview, and play installs the map if needed before hosting. Mission loading is asynchronous,
 * its results and failures are handled on the FX thread, and the upload dialog can reload the list
 * through loadMissions.
 */
package com.alnofen.client.coop;

import com.alnofen.client.domain.CoopMissionBean;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameService;
import com.alnofen.client.game.GamesTableController;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.mapstruct.UrlMapper;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The coop tab: pick a mission by category, host it as a coop game, see the open coop games, and
 * upload a mission.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CoopController extends AbstractViewController<GridPane> {

  private final CoopService coopService;
  private final GameService gameService;
  private final MapService mapService;
  private final UiService uiService;
  private final I18n i18n;
  private final NotificationService notificationService;
  private final ModeratorService moderatorService;

  public GridPane coopRoot;
  public ComboBox<CoopCategory> scenarioComboBox;
  public ComboBox<CoopMissionBean> missionComboBox;
  public ImageView mapPreviewImageView;
  public Button uploadMissionButton;
  public TextField titleTextField;
  public PasswordField passwordTextField;
  public Button playButton;
  public StackPane descriptionWebViewContainer;
  public AnchorPane gameViewContainer;
  public Region leaderboardInfoIcon;
  public TextField leaderboardSearchTextField;
  public ComboBox<Integer> numberOfPlayersComboBox;
  public TableView<Object> leaderboardTable;
  public TableColumn<Object, ?> rankColumn;
  public TableColumn<Object, ?> playerCountColumn;
  public TableColumn<Object, ?> playerNamesColumn;
  public TableColumn<Object, ?> secondaryObjectivesColumn;
  public TableColumn<Object, ?> dateColumn;
  public TableColumn<Object, ?> timeColumn;
  public TableColumn<Object, ?> replayColumn;
  public StackPane coopLoadingOverlay;
  public StackPane coopDialogRoot;

  private final Label descriptionLabel = new Label();
  /**
   * Every loaded mission; filterMissions narrows it to the chosen category.
   */
  private List<CoopMissionBean> missions = List.of();

  @Override
  public void initialize() {
    descriptionLabel.setWrapText(true);
    descriptionWebViewContainer.getChildren().setAll(descriptionLabel);
    // Categories come in CoopMissionCategories order, whose first entry is the default.
    scenarioComboBox.getItems().setAll(CoopMissionCategories.ORDER);
    scenarioComboBox.valueProperty().addListener(observable -> filterMissions());
    // The drop-down cells and the button cell are separate instances, since a cell can be shown in
    // only one place; both show the mission name.
    missionComboBox.setCellFactory(view -> missionCell());
    missionComboBox.setButtonCell(missionCell());
    missionComboBox.valueProperty().addListener((observable, oldValue, newValue) -> showMission(newValue));
    // Play stays disabled until a mission is chosen and the title is not empty.
    playButton.disableProperty().bind(missionComboBox.valueProperty().isNull().or(titleTextField.textProperty().isEmpty()));
    // Only players who may upload missions see the upload button.
    uploadMissionButton.setVisible(moderatorService.canUploadCoopMissions());
    // Managed follows visible, so the hidden button leaves no gap.
    uploadMissionButton.setManaged(uploadMissionButton.isVisible());

    GamesTableController gamesTableController = uiService.loadFxml("theme/play/games_table.fxml");
    gamesTableController.initializeGameTable(new FilteredList<>(gameService.getGames(),
        (GameBean game) -> game.getStatus() == GameStatus.OPEN && "coop".equals(game.getFeaturedMod())));
    gameViewContainer.getChildren().setAll(gamesTableController.getRoot());
    JavaFxUtil.setAnchors(gamesTableController.getRoot(), 0d);

    // With a null folder no mission is picked by folder; the current or first category is used.
    loadMissions(null);
  }

  private ListCell<CoopMissionBean> missionCell() {
    return new ListCell<>() {
      @Override
      protected void updateItem(CoopMissionBean item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.getName());
      }
    };
  }

  /** Loads the missions and selects the one in the folder, e.g. "mission_a.v0012" after an upload. */
  private void loadMissions(String selectFolder) {
    coopLoadingOverlay.setVisible(true);
    // The result is handled on the FX thread, because it changes controls.
    coopService.getMissions().whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
      coopLoadingOverlay.setVisible(false);
      if (error != null) {
        log.warn("Could not load the coop missions", error);
        notificationService.addImmediateErrorNotification(error, "coop.couldNotLoad");
        return;
      }
      missions = result;
      // selected stays null when no loaded mission has the given folder.
      CoopMissionBean selected = missions.stream().filter(mission -> Objects.equals(mission.getMapFolderName(), selectFolder))
          .findFirst().orElse(null);
      // The category is the picked mission's, else the one already chosen, else the first in the
      // order.
      CoopCategory category = selected == null ? scenarioComboBox.getValue() : CoopMissionCategories.categoryOf(selected);
      scenarioComboBox.setValue(category == null ? CoopMissionCategories.ORDER.getFirst() : category);
      // filterMissions is called directly because setting an unchanged category fires no listener,
      // and the list must still show the new missions.
      filterMissions();
      if (selected != null) {
        // Set after filtering, since filterMissions first selects the first mission of the
        // category.
        missionComboBox.setValue(selected);
      }
    }));
  }

  private void filterMissions() {
    CoopCategory category = scenarioComboBox.getValue();
    missionComboBox.getItems().setAll(missions.stream()
        .filter(mission -> CoopMissionCategories.matches(mission, category)).toList());
    // On an empty list no mission gets selected, so showMission receives null and clears the
    // description and preview.
    missionComboBox.getSelectionModel().selectFirst();
  }

  private void showMission(CoopMissionBean mission) {
    descriptionLabel.setText(mission == null || mission.getDescription() == null ? "" : mission.getDescription());
    mapPreviewImageView.setImage(previewOf(mission));
  }

  private Image previewOf(CoopMissionBean mission) {
    if (mission == null) {
      return null;
    }
    if (mission.getThumbnailUrlLarge() != null) {
      // The large thumbnail loads in the background; without one, the map preview by folder is
      // used, and with neither there is no image.
      return new Image(mission.getThumbnailUrlLarge(), true);
    }
    return mission.getMapFolderName() == null ? null
        : mapService.loadPreview(mission.getMapFolderName(), MapService.PreviewSize.LARGE);
  }

  public void onMapPreviewImageClicked() {
    Image preview = previewOf(missionComboBox.getValue());
    if (preview != null) {
      PopupUtil.showImagePopup(preview, coopRoot.getScene().getWindow());
    }
  }

  public void onPlayButtonClicked() {
    CoopMissionBean mission = missionComboBox.getValue();
    // A blank password is sent as null.
    String password = passwordTextField.getText() == null || passwordTextField.getText().isBlank() ? null : passwordTextField.getText();
    playButton.disableProperty().unbind();
    // The binding is lifted so the button stays disabled while installing and hosting, which keeps
    // a second click from hosting again.
    playButton.setDisable(true);
    String title = titleTextField.getText().trim();
    // Hosting starts only after the map install finished; a failed install skips it and goes
    // straight to the error handling.
    installMap(mission).thenCompose(ignored -> gameService.hostGame(new HostGameRequest(title, mission.getMapFolderName(), "coop",
            GameVisibility.PUBLIC, password, null, null, false)))
        .whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
          // The same binding as in initialize comes back on the FX thread, whether hosting worked
          // or not.
          playButton.disableProperty().bind(missionComboBox.valueProperty().isNull().or(titleTextField.textProperty().isEmpty()));
          if (error != null) {
            log.warn("Hosting the coop mission failed", error);
            notificationService.addImmediateErrorNotification(error, "coop.couldNotHost");
          }
        }));
  }

  /** Installs the mission's map folder from the mission's download unless it is installed. */
  private CompletableFuture<Void> installMap(CoopMissionBean mission) {
    if (mapService.isInstalled(mission.getMapFolderName())) {
      return CompletableFuture.completedFuture(null);
    }
    MapVersionBean map = new MapVersionBean();
    map.setFolderName(mission.getMapFolderName());
    try {
      // A malformed download URL ends in a failed future, which onPlayButtonClicked reports like a
      // hosting error.
      map.setDownloadUrl(new UrlMapper().map(mission.getDownloadUrl()));
    } catch (MalformedURLException e) {
      return CompletableFuture.failedFuture(e);
    }
    return mapService.downloadAndInstallMap(map, null, null);
  }

  public void onUploadMission() {
    CoopUploadController controller = uiService.loadFxml("theme/play/coop/coop_upload.fxml");
    Dialog dialog = uiService.showInDialog(coopDialogRoot, controller.getRoot(), i18n.get("coop.upload.title"));
    // loadMissions is passed as a callback taking a folder name, so the dialog can reload the list
    // and select a mission by folder.
    controller.configure(missions, missionComboBox.getValue(), dialog, this::loadMissions);
  }

  @Override
  public GridPane getRoot() {
    return coopRoot;
  }
}
