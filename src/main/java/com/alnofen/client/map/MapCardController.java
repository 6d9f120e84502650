/*
 * Shows one MapVersionBean as a card and keeps its install and uninstall buttons in step with the
 * map service's list of installed maps. initialize must run before setMapVersion. setMapVersion
 * fills every label, with fallbacks for a missing map, author, version, size or review summary,
 * then updates the buttons. The actions hand the version to MapService and report failures through
 * NotificationService. Opening the details is left to a listener set from outside.
 */
package com.alnofen.client.map;

import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.ReviewsSummaryBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.vault.review.StarsController;

import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A map in the vault's result list: preview, facts, rating, install and uninstall. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MapCardController implements Controller<GridPane> {

  private final MapService mapService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final ModeratorService moderatorService;

  @FXML
  public GridPane mapTileRoot;
  @FXML
  public ImageView thumbnailImageView;
  @FXML
  public VBox actionButtonsContainer;
  @FXML
  public Button installButton;
  @FXML
  public Button uninstallButton;
  @FXML
  public Button recommendedButton;
  @FXML
  public Label nameLabel;
  @FXML
  public Label authorLabel;
  @FXML
  public Label versionLabel;
  @FXML
  public Label numberOfPlaysLabel;
  @FXML
  public Label sizeLabel;
  @FXML
  public Label numberOfReviewsLabel;
  @FXML
  public StarsController starsController;
  @FXML
  public Label maxPlayersLabel;

  /**
   * Null until setMapVersion is called, and until then the installed-maps listener ignores
   * changes.
   */
  private MapVersionBean mapVersion;
  @Setter
  private Consumer<MapVersionBean> onOpenDetailListener;
  /**
   * Held in a field because only a weak wrapper is added to the service's list. Without this
   * strong reference the listener could be garbage-collected and the buttons would stop updating.
   * The weak wrapper still lets a dropped card be collected.
   */
  private final ListChangeListener<MapVersionBean> installedMapsListener = change -> updateInstallButtons();

  @Override
  public void initialize() {
    // Hidden buttons also stop taking layout space, so the container closes up around the visible
    // ones.
    JavaFxUtil.bindManagedToVisible(installButton, uninstallButton, recommendedButton);
    // Set only here, so a change in moderator rights after the card is built isn't reflected.
    recommendedButton.setVisible(moderatorService.canManageRecommendedMaps());
    mapService.getInstalledMaps().addListener(new WeakListChangeListener<>(installedMapsListener));
  }

  public void setMapVersion(MapVersionBean mapVersion) {
    this.mapVersion = mapVersion;
    MapBean map = mapVersion.getMap();
    thumbnailImageView.setImage(mapService.loadPreview(mapVersion, PreviewSize.SMALL));
    // With no MapBean the folder name stands in for the name, the plays and reviews counts show 0
    // and the author shows the unknown-author text.
    nameLabel.setText(map == null ? mapVersion.getFolderName() : map.getDisplayName());
    authorLabel.setText(map == null || map.getAuthor() == null ? i18n.get("map.unknownAuthor")
        : map.getAuthor().getUsername());
    versionLabel.setText(mapVersion.getVersion() == null ? "" : mapVersion.getVersion().toString());
    numberOfPlaysLabel.setText(i18n.number(map == null ? 0 : map.getGamesPlayed()));
    sizeLabel.setText(mapVersion.getSize() == null ? "" : i18n.get("mapPreview.size",
        mapVersion.getSize().getWidthInKm(), mapVersion.getSize().getHeightInKm()));
    maxPlayersLabel.setText(i18n.number(mapVersion.getMaxPlayers()));
    ReviewsSummaryBean summary = map == null ? null : map.getReviewsSummary();
    numberOfReviewsLabel.setText(i18n.number(summary == null ? 0 : summary.getReviews()));
    starsController.setValue(summary == null ? 0 : summary.getAverageScore());
    recommendedButton.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("selected"),
        map != null && map.isRecommended());
    updateInstallButtons();
  }

  private void updateInstallButtons() {
    if (mapVersion == null) {
      return;
    }
    // Deferred to the JavaFX thread, and the installed state is read when the block runs, not when
    // the list change fired.
    JavaFxUtil.runLater(() -> {
      boolean installed = mapService.isInstalled(mapVersion);
      installButton.setVisible(!installed);
      // Official maps are never offered for uninstall, even when installed.
      uninstallButton.setVisible(installed && !mapService.isOfficialMap(mapVersion.getFolderName()));
    });
  }

  public void onInstallButtonClicked() {
    // Disabled while the download runs so it can't be started twice, then re-enabled on completion
    // whether it failed or not. Which button shows is changed by the installed-maps listener.
    installButton.setDisable(true);
    mapService.downloadAndInstallMap(mapVersion, null, null).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      installButton.setDisable(false);
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "mapVault.installationFailed",
            mapVersion.getFolderName());
      }
    }));
  }

  public void onUninstallButtonClicked() {
    // Only failures are handled here; on success the installed-maps listener swaps the buttons.
    mapService.uninstallMap(mapVersion).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "mapVault.couldNotDeleteMap",
          mapVersion.getFolderName());
      return null;
    });
  }

  public void onRecommendedButtonClicked() {
    MapBean map = mapVersion.getMap();
    // A version without a MapBean can't be recommended, so the click is ignored.
    if (map == null) {
      return;
    }
    // The new state is the opposite of the map's current flag, and it reaches the button's
    // selected style only once the call succeeds.
    boolean recommended = !map.isRecommended();
    mapService.setRecommended(map, recommended).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "mapVault.recommendFailed");
      } else {
        recommendedButton.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("selected"), recommended);
      }
    }));
  }

  public void onShowMapDetail() {
    // With no listener set, the click does nothing.
    if (onOpenDetailListener != null) {
      onOpenDetailListener.accept(mapVersion);
    }
  }

  @Override
  public GridPane getRoot() {
    return mapTileRoot;
  }
}
