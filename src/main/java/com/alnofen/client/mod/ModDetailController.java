/*
 * Shows one mod version in a popup with its facts, install and uninstall buttons, and reviews.
 * initialize must run first: it hides the progress and dependency nodes and subscribes to
 * ModService's installed-mods list, so the buttons follow every install or removal. setModVersion
 * then fills the labels from the bean, asks for the download size in the background, and connects
 * the reviews controller to ReviewService. Installing hands the progress bar and label to
 * ModService, which may bind them, and takes them back when the future completes. Closing removes
 * the root from its parent pane.
 */
package com.alnofen.client.mod;

import com.alnofen.client.domain.ModBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ModVersionReviewBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.vault.review.ReviewService;
import com.alnofen.client.vault.review.ReviewsController;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The detail of a mod version over the vault: facts, install/uninstall and its reviews. */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ModDetailController implements Controller<AnchorPane> {

  private final ModService modService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final ReviewService reviewService;

  @FXML
  public AnchorPane modDetailRoot;
  @FXML
  public AnchorPane modalPopup;
  @FXML
  public ScrollPane scrollPane;
  @FXML
  public Label nameLabel;
  @FXML
  public ImageView thumbnailImageView;
  @FXML
  public Label progressLabel;
  @FXML
  public ProgressBar progressBar;
  @FXML
  public Button uninstallButton;
  @FXML
  public Button installButton;
  @FXML
  public Label authorLabel;
  @FXML
  public Label idLabel;
  @FXML
  public Label uploaderLabel;
  @FXML
  public Label modDescriptionLabel;
  @FXML
  public ReviewsController reviewsController;
  @FXML
  public Label updatedLabel;
  @FXML
  public Label sizeLabel;
  @FXML
  public Label versionLabel;
  @FXML
  public Label downloadsLabel;
  @FXML
  public Label dependenciesTitle;
  @FXML
  public VBox dependenciesContainer;

  private ModVersionBean modVersion;
  /**
   * Kept in a field because initialize registers it only through a WeakListChangeListener. Without
   * this strong reference the listener could be collected and the buttons would stop updating. The
   * weak wrapper also keeps the service's long-lived list from holding a closed popup in memory.
   */
  private final ListChangeListener<ModVersionBean> installedModsListener = change -> updateInstallButtons();

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(installButton, uninstallButton, progressBar, progressLabel, dependenciesTitle,
        dependenciesContainer);
    progressBar.setVisible(false);
    progressLabel.setVisible(false);
    // The vault does not tell a mod's dependencies.
    dependenciesTitle.setVisible(false);
    dependenciesContainer.setVisible(false);
    modService.getInstalledModVersions().addListener(new WeakListChangeListener<>(installedModsListener));
  }

  public void setModVersion(ModVersionBean modVersion) {
    this.modVersion = modVersion;
    ModBean mod = modVersion.getMod();
    // Second argument true loads the image in the background. Without a thumbnail URL the view
    // stays empty.
    if (modVersion.getThumbnailUrl() != null) {
      thumbnailImageView.setImage(new Image(modVersion.getThumbnailUrl().toString(), true));
    }
    // A version without a mod shows its uid as the name, and leaves author and uploader blank.
    nameLabel.setText(mod == null ? modVersion.getUid() : mod.getDisplayName());
    authorLabel.setText(mod == null ? "" : mod.getAuthor());
    idLabel.setText(modVersion.getId() == null ? "" : i18n.get("mod.idNumber", modVersion.getId()));
    uploaderLabel.setText(mod == null || mod.getUploader() == null ? "" : mod.getUploader().getUsername());
    modDescriptionLabel.setText(modVersion.getDescription());
    // Medium localized date in the user's locale. A missing update time leaves the label blank.
    updatedLabel.setText(modVersion.getUpdateTime() == null ? "" : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(i18n.getUserSpecificLocale()).format(modVersion.getUpdateTime()));
    // Cleared so the label stays empty until the background size lookup answers.
    sizeLabel.setText("");
    // The label is set on the FX thread. A negative size, as getFileSize returns when the host
    // gives none, shows nothing. Below 1,048,576 bytes the size is whole KB with a floor of 1: 300
    // bytes gives 1, and 5,000 bytes gives 4. Above that it is MB as a fraction: 3,145,728 bytes
    // gives 3.0.
    modService.getFileSize(modVersion).thenAccept(size -> JavaFxUtil.runLater(() -> sizeLabel.setText(size < 0 ? ""
        : size < 1_048_576 ? i18n.get("mod.detail.sizeKb", Math.max(1, size / 1024))
        : i18n.get("mod.detail.sizeMb", size / 1_048_576.0))))
        .exceptionally(error -> {
          // A failed lookup is only logged and the size label stays blank.
          log.warn("Could not read the size of mod {}", modVersion.getUid(), error);
          return null;
        });
    versionLabel.setText(modVersion.getVersion() == null ? "" : modVersion.getVersion().toString());
    // With no mod the download count shows as 0.
    downloadsLabel.setText(i18n.number(mod == null ? 0 : mod.getDownloads()));

    // A version without an id cannot take new reviews.
    reviewsController.setCanWriteReview(modVersion.getId() != null);
    reviewsController.setNewReviewSupplier(ModVersionReviewBean::new);
    // A failed save becomes an error notification, and the returned future completes normally with
    // null.
    reviewsController.setOnSendReviewListener(review -> reviewService.saveModVersionReview(review, modVersion)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.save.error");
          return null;
        }));
    reviewsController.setOnDeleteReviewListener(review -> reviewService.deleteModVersionReview(review, modVersion)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.delete.error");
          return null;
        }));
    reviewsController.setReviews(modVersion.getReviews());
    // Sets the buttons now that modVersion is known. Listener calls before this point return
    // early.
    updateInstallButtons();
  }

  private void updateInstallButtons() {
    // The installed-mods listener can fire before setModVersion has run.
    if (modVersion == null) {
      return;
    }
    // Posted to the FX thread because ModService changes the installed list on background threads,
    // and the listener runs on the thread that makes the change.
    JavaFxUtil.runLater(() -> {
      boolean installed = modService.isInstalled(modVersion);
      // The install button stays hidden while an install is running, even if the installed list
      // changes in the meantime.
      installButton.setVisible(!installed && !progressBar.isVisible());
      uninstallButton.setVisible(installed);
    });
  }

  public void onInstallButtonClicked() {
    // Hiding the button first blocks a second click. A progress of -1 draws an indeterminate bar
    // until the task reports real values.
    installButton.setVisible(false);
    progressBar.setVisible(true);
    progressLabel.setVisible(true);
    progressBar.setProgress(-1);
    // ModService may bind both properties to its delta task. They must be unbound when the install
    // ends, or the next setProgress(-1) on a still-bound property throws.
    modService.downloadAndInstallMod(modVersion, progressBar.progressProperty(), progressLabel.textProperty())
        .whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
          progressBar.progressProperty().unbind();
          progressLabel.textProperty().unbind();
          progressBar.setVisible(false);
          progressLabel.setVisible(false);
          if (error != null) {
            notificationService.addImmediateErrorNotification(error, "modVault.installationFailed",
                nameLabel.getText());
          }
          // The bar is hidden by now, so a failed install brings the install button back.
          updateInstallButtons();
        }));
  }

  public void onUninstallButtonClicked() {
    // Success needs no handling here: the service removes the mod from the installed list, and the
    // listener updates the buttons.
    modService.uninstallMod(modVersion).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "modVault.couldNotDeleteMod", nameLabel.getText());
      return null;
    });
  }

  public void onCloseButtonClicked() {
    // Closing does nothing unless the parent is a Pane.
    if (modDetailRoot.getParent() instanceof Pane parent) {
      parent.getChildren().remove(modDetailRoot);
    }
  }

  public void onDimmerClicked() {
    onCloseButtonClicked();
  }

  public void onContentPaneClicked(MouseEvent event) {
    // Stops the click from bubbling further, so a click on the content does not reach close
    // handlers on surrounding nodes.
    event.consume();
  }

  @Override
  public AnchorPane getRoot() {
    return modDetailRoot;
  }
}
