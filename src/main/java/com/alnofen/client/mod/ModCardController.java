/*
 * Drives one vault result tile. setModVersion fills the labels, thumbnail, rating and button
 * visibility from a mod version, and the button handlers call ModService and report failures as
 * notifications. The controller watches the installed mod versions so that install and uninstall
 * swap whenever that list changes. Opening the detail view and reacting to a deletion are left to
 * listeners the owner sets. Because it is prototype-scoped, each tile gets its own controller and
 * state.
 */
package com.alnofen.client.mod;

import com.alnofen.client.domain.ModBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ReviewsSummaryBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.vault.review.StarsController;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A mod in the vault's result list: thumbnail, facts, rating, install and uninstall. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ModCardController implements Controller<GridPane> {

  private final ModService modService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final ModeratorService moderatorService;
  private final PlayerService playerService;

  @FXML
  public GridPane modTileRoot;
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
  public Button serverDeleteButton;
  @FXML
  public Label nameLabel;
  @FXML
  public Label authorLabel;
  @FXML
  public Label numberOfReviewsLabel;
  @FXML
  public StarsController starsController;
  @FXML
  public Label typeLabel;
  @FXML
  public Label downloadsLabel;

  /**
   * This stays null until setModVersion is called, and the handlers below expect it to be set.
   */
  private ModVersionBean modVersion;
  @Setter
  private Consumer<ModVersionBean> onOpenDetailListener;
  @Setter
  private Runnable onDeletedListener;
  /**
   * The listener is held in a field because only a weak wrapper is registered. Without this strong
   * reference it could be collected and stop firing, while the wrapper still lets a discarded card
   * be collected.
   */
  private final ListChangeListener<ModVersionBean> installedModsListener = change -> updateInstallButtons();

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(installButton, uninstallButton, recommendedButton, serverDeleteButton);
    // The button is shown only when canManageRecommendedMods is true at initialization, and this
    // is not checked again later.
    recommendedButton.setVisible(moderatorService.canManageRecommendedMods());
    // Any change to the installed list re-runs updateInstallButtons.
    modService.getInstalledModVersions().addListener(new WeakListChangeListener<>(installedModsListener));
  }

  public void setModVersion(ModVersionBean modVersion) {
    this.modVersion = modVersion;
    ModBean mod = modVersion.getMod();
    // A remote thumbnail wins over a local icon path. With neither, the image view keeps whatever
    // it showed before. The true flag loads the image in the background.
    if (modVersion.getThumbnailUrl() != null) {
      thumbnailImageView.setImage(new Image(modVersion.getThumbnailUrl().toString(), true));
    } else if (modVersion.getImagePath() != null) {
      thumbnailImageView.setImage(new Image(modVersion.getImagePath().toUri().toString(), true));
    }
    // Without a mod, the version's uid stands in for the name, and the author, downloads and
    // reviews fall back to empty or zero.
    nameLabel.setText(mod == null ? modVersion.getUid() : mod.getDisplayName());
    authorLabel.setText(mod == null ? "" : mod.getAuthor());
    // The key comes from the enum name; for example, UI gives modType.ui.
    typeLabel.setText(modVersion.getModType() == null ? "" : i18n.get("modType." + modVersion.getModType().name().toLowerCase()));
    downloadsLabel.setText(i18n.number(mod == null ? 0 : mod.getDownloads()));
    ReviewsSummaryBean summary = mod == null ? null : mod.getModReviewsSummary();
    numberOfReviewsLabel.setText(i18n.number(summary == null ? 0 : summary.getReviews()));
    starsController.setValue(summary == null ? 0 : summary.getAverageScore());
    // The current player counts as the uploader when both ids match. If the uploader or the
    // current player is missing, the result is false.
    boolean uploader = mod != null && mod.getUploader() != null && playerService.getCurrentPlayer() != null
        && Objects.equals(mod.getUploader().getId(), playerService.getCurrentPlayer().getId());
    // Delete appears only for a version with an id, and then only for its uploader or for anyone
    // who may manage recommended mods.
    serverDeleteButton.setVisible(modVersion.getId() != null && (uploader || moderatorService.canManageRecommendedMods()));
    // This call is needed once here, because the list listener only fires on later changes.
    updateInstallButtons();
  }

  private void updateInstallButtons() {
    // The installed-list listener can fire before any version has been set.
    if (modVersion == null) {
      return;
    }
    JavaFxUtil.runLater(() -> {
      // The check runs when the queued task runs, so it sees the install state at that moment.
      boolean installed = modService.isInstalled(modVersion);
      installButton.setVisible(!installed);
      uninstallButton.setVisible(installed);
    });
  }

  public void onInstallButtonClicked() {
    // The button stays disabled until the download future completes, whether it succeeds or fails,
    // so a second click cannot start another install.
    installButton.setDisable(true);
    modService.downloadAndInstallMod(modVersion, null, null).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      installButton.setDisable(false);
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "modVault.installationFailed",
            nameLabel.getText());
      }
    }));
  }

  public void onUninstallButtonClicked() {
    // Button visibility is not touched here; it changes only through installedModsListener.
    modService.uninstallMod(modVersion).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "modVault.couldNotDeleteMod", nameLabel.getText());
      return null;
    });
  }

  public void onRecommendedButtonClicked() {
    ModBean mod = modVersion.getMod();
    if (mod == null) {
      return;
    }
    // Flips the mod's current recommended flag.
    modService.setRecommended(mod, !mod.isRecommended()).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "modVault.recommendFailed");
      return null;
    });
  }

  public void onServerDeleteButtonClicked() {
    modService.deleteModVersion(modVersion).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "modVault.deleteFailed", nameLabel.getText());
      } else {
        // On success, the tile hides and leaves the layout before the owner is told through
        // onDeletedListener.
        modTileRoot.setVisible(false);
        modTileRoot.setManaged(false);
        if (onDeletedListener != null) {
          onDeletedListener.run();
        }
      }
    }));
  }

  public void onShowModDetail() {
    // Without a listener set, a click does nothing.
    if (onOpenDetailListener != null) {
      onOpenDetailListener.accept(modVersion);
    }
  }

  @Override
  public GridPane getRoot() {
    return modTileRoot;
  }
}
