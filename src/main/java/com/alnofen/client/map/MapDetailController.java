/*
 * Fills a detail view from one MapVersionBean and runs the actions on it. setMapVersion must be
 * called before any handler, because it stores the version that updateInstallButtons, the install,
 * uninstall and hide handlers and the preview popup all read. It also fills the labels, decides
 * whether the hide box is offered and hands the reviews to the nested ReviewsController. Install
 * and uninstall go through MapService. The buttons are refreshed when a download ends and whenever
 * MapService's installed-maps list changes, through a listener registered in initialize. Results
 * of background work are applied on the FX thread through JavaFxUtil.runLater.
 */
package com.alnofen.client.map;

import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.OpenCustomGamesEvent;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.client.vault.review.ReviewService;
import com.alnofen.client.vault.review.ReviewsController;
import com.google.common.eventbus.EventBus;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The detail of a map version over the vault: facts, install/uninstall, hide, and its reviews. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MapDetailController implements Controller<AnchorPane> {

  private final MapService mapService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final PlayerService playerService;
  private final ModeratorService moderatorService;
  private final ReviewService reviewService;
  private final EventBus eventBus;

  @FXML
  public AnchorPane mapDetailRoot;
  @FXML
  public AnchorPane modalPopup;
  @FXML
  public ScrollPane scrollPane;
  @FXML
  public ImageView thumbnailImageView;
  @FXML
  public Label nameLabel;
  @FXML
  public Label mapIdLabel;
  @FXML
  public Label dimensionsLabel;
  @FXML
  public Label maxPlayersLabel;
  @FXML
  public Label dateLabel;
  @FXML
  public Button installButton;
  @FXML
  public Button uninstallButton;
  @FXML
  public VBox loadingContainer;
  @FXML
  public Label progressLabel;
  @FXML
  public ProgressBar progressBar;
  @FXML
  public Label authorLabel;
  @FXML
  public Label mapVersionLabel;
  @FXML
  public Label mapDescriptionLabel;
  @FXML
  public Label isRankedLabel;
  @FXML
  public HBox hideBox;
  @FXML
  public Label isHiddenLabel;
  @FXML
  public Button hideButton;
  @FXML
  public Label mapPlaysLabel;
  @FXML
  public Label versionPlaysLabel;
  @FXML
  public RowConstraints hideRow;
  /**
   * Nested controller of the included reviews view; setMapVersion configures it with who may
   * write, how new reviews are made and what saving or deleting does.
   */
  @FXML
  public ReviewsController reviewsController;

  /**
   * Null until setMapVersion runs; updateInstallButtons returns early while it is null, so list
   * changes arriving before then are ignored.
   */
  private MapVersionBean mapVersion;
  /**
   * Kept in a field because the list only holds it through a WeakListChangeListener, which
   * references it weakly; without this strong reference it could be collected and the buttons
   * would stop following installs and uninstalls.
   */
  private final ListChangeListener<MapVersionBean> installedMapsListener = change -> updateInstallButtons();

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(installButton, uninstallButton, loadingContainer, hideBox);
    loadingContainer.setVisible(false);
    // Any change to the installed maps, including the removal done by an uninstall, re-evaluates
    // which of the install and uninstall buttons to show.
    mapService.getInstalledMaps().addListener(new WeakListChangeListener<>(installedMapsListener));
  }

  public void setMapVersion(MapVersionBean mapVersion) {
    this.mapVersion = mapVersion;
    MapBean map = mapVersion.getMap();
    thumbnailImageView.setImage(mapService.loadPreview(mapVersion, PreviewSize.LARGE));
    // A version without a MapBean, such as one read only from disk, shows its folder name instead.
    nameLabel.setText(map == null ? mapVersion.getFolderName() : map.getDisplayName());
    // Missing id, size or creation time leave the label empty rather than showing a placeholder
    // text.
    mapIdLabel.setText(mapVersion.getId() == null ? "" : i18n.get("map.id", mapVersion.getId()));
    dimensionsLabel.setText(mapVersion.getSize() == null ? "" : i18n.get("mapPreview.size",
        mapVersion.getSize().getWidthInKm(), mapVersion.getSize().getHeightInKm()));
    maxPlayersLabel.setText(i18n.number(mapVersion.getMaxPlayers()));
    dateLabel.setText(mapVersion.getCreateTime() == null ? "" : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(i18n.getUserSpecificLocale()).format(mapVersion.getCreateTime()));
    PlayerBean author = map == null ? null : map.getAuthor();
    authorLabel.setText(author == null ? i18n.get("map.unknownAuthor") : author.getUsername());
    mapVersionLabel.setText(mapVersion.getVersion() == null ? "" : mapVersion.getVersion().toString());
    mapDescriptionLabel.setText(mapVersion.getDescription());
    isRankedLabel.setText(i18n.get(mapVersion.isRanked() ? "yes" : "no"));
    isHiddenLabel.setText(i18n.get(mapVersion.isHidden() ? "yes" : "no"));
    // With no MapBean the map play count shows 0; the per-version play count is always shown as
    // not available.
    mapPlaysLabel.setText(i18n.number(map == null ? 0 : map.getGamesPlayed()));
    versionPlaysLabel.setText(i18n.get("notAvailable"));

    PlayerBean current = playerService.getCurrentPlayer();
    // Ownership compares player ids, so it is false whenever the author or the logged-in player is
    // unknown.
    boolean owner = author != null && current != null && Objects.equals(author.getId(), current.getId());
    // Hiding needs a vault id, because hideMapVersion patches by id; given that, the author or
    // anyone allowed to manage recommended maps may hide it. Example: the author with id 7 viewing
    // their own version with id 12 sees the hide box, and a local version with no id never does.
    boolean canHide = mapVersion.getId() != null && (owner || moderatorService.canManageRecommendedMaps());
    hideBox.setVisible(canHide);
    // An already hidden version keeps the box visible but the button disabled; hideMap disables it
    // after a successful hide.
    hideButton.setDisable(mapVersion.isHidden());

    // Reviews are saved against the version id, so only vault versions can be reviewed.
    reviewsController.setCanWriteReview(mapVersion.getId() != null);
    reviewsController.setNewReviewSupplier(ReviewBean::new);
    // Save and delete failures are turned into error notifications and swallowed, so the returned
    // future completes normally.
    reviewsController.setOnSendReviewListener(review -> reviewService.saveMapVersionReview(review, mapVersion)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.save.error");
          return null;
        }));
    reviewsController.setOnDeleteReviewListener(review -> reviewService.deleteMapVersionReview(review, mapVersion)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.delete.error");
          return null;
        }));
    reviewsController.setReviews(mapVersion.getReviews());
    // Sets the initial button state at once, since no list change may follow.
    updateInstallButtons();
  }

  private void updateInstallButtons() {
    if (mapVersion == null) {
      return;
    }
    // Deferred to the FX thread because list changes may arrive from the background threads that
    // load, install or uninstall maps.
    JavaFxUtil.runLater(() -> {
      boolean installed = mapService.isInstalled(mapVersion);
      // The install button stays hidden while the progress container is visible, so a change to
      // the list during a download doesn't offer a second install.
      installButton.setVisible(!installed && !loadingContainer.isVisible());
      // Official maps are never offered for removal, which matches uninstallMap refusing them.
      uninstallButton.setVisible(installed && !mapService.isOfficialMap(mapVersion.getFolderName()));
    });
  }

  public void onInstallButtonClicked() {
    // Swaps the install button for the progress container before the download starts; a negative
    // progress shows the bar as indeterminate until the task reports a value.
    installButton.setVisible(false);
    loadingContainer.setVisible(true);
    progressBar.setProgress(-1);
    mapService.downloadAndInstallMap(mapVersion, progressBar.progressProperty(), progressLabel.textProperty())
        .whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
          loadingContainer.setVisible(false);
          if (error != null) {
            notificationService.addImmediateErrorNotification(error, "mapVault.installationFailed",
                mapVersion.getFolderName());
          }
          updateInstallButtons();
        }));
  }

  public void onUninstallButtonClicked() {
    // Only failures are handled here; on success the removal from the installed list triggers
    // installedMapsListener, which updates the buttons.
    mapService.uninstallMap(mapVersion).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "mapVault.couldNotDeleteMap",
          mapVersion.getFolderName());
      return null;
    });
  }

  public void hideMap() {
    // The hidden label and button change only after the server accepted the patch; hideMapVersion
    // also marks the bean hidden then.
    mapService.hideMapVersion(mapVersion).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "map.couldNotHide");
      } else {
        isHiddenLabel.setText(i18n.get("yes"));
        hideButton.setDisable(true);
      }
    }));
  }

  /** Opens the custom games, where the map can be picked for a new game. */
  public void onCreateGameButtonClicked() {
    // Closes the detail first, so it isn't left over the custom games view that the event opens.
    onCloseButtonClicked();
    eventBus.post(new OpenCustomGamesEvent());
  }

  public void onMapPreviewImageClicked() {
    PopupUtil.showImagePopup(mapService.loadPreview(mapVersion, PreviewSize.LARGE),
        mapDetailRoot.getScene() == null ? null : mapDetailRoot.getScene().getWindow());
  }

  public void onCloseButtonClicked() {
    // Closing just detaches the root from its parent; if the parent isn't a Pane, or there is
    // none, nothing happens.
    if (mapDetailRoot.getParent() instanceof Pane parent) {
      parent.getChildren().remove(mapDetailRoot);
    }
  }

  public void onDimmerClicked() {
    onCloseButtonClicked();
  }

  public void onContentPaneClicked(MouseEvent event) {
    // Consuming the click stops it from bubbling to enclosing nodes, so a click on the content
    // doesn't reach an outer handler such as the one that closes the view on a dimmer click.
    event.consume();
  }

  @Override
  public AnchorPane getRoot() {
    return mapDetailRoot;
  }
}
