/*
 * Drives a dialog through four panes, with exactly one visible at a time: a spinner while the
 * mod's info is read off the FX thread, the info card with the rules check, an upload progress
 * pane, and a done pane. setModPath must run before any upload, since onUploadClicked sends
 * whatever modPath holds. Results from ModService always come back through JavaFxUtil.runLater
 * before any control is touched. Closing is left to whoever set onCancelButtonClickedListener, and
 * a failed info load also closes through it.
 */
package com.alnofen.client.mod;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.notification.NotificationService;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Uploads a mod folder to the vault: shows its mod_info, asks for the rules, then sends only the
 * files the vault lacks (or the whole folder) with progress.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ModUploadController implements Controller<VBox> {

  private final ModService modService;
  private final NotificationService notificationService;
  private final PlatformService platformService;
  private final ClientProperties clientProperties;

  @FXML
  public VBox modUploadRoot;
  @FXML
  public VBox modInfoPane;
  @FXML
  public Label modNameLabel;
  @FXML
  public ImageView thumbnailImageView;
  @FXML
  public Label descriptionLabel;
  @FXML
  public Label versionLabel;
  @FXML
  public Label uidLabel;
  @FXML
  public Label rulesLabel;
  @FXML
  public CheckBox rulesCheckBox;
  @FXML
  public VBox parseProgressPane;
  @FXML
  public VBox uploadProgressPane;
  @FXML
  public Label uploadTaskTitleLabel;
  @FXML
  public ProgressBar uploadProgressBar;
  @FXML
  public Label uploadTaskMessageLabel;
  @FXML
  public VBox uploadCompletePane;

  /**
   * Set by setModPath and read by onUploadClicked; it is null until the first setModPath.
   */
  private Path modPath;
  /**
   * Null until the first upload starts; it is kept so that the cancel button and the completion
   * handler can tell whether this upload was cancelled.
   */
  private CompletableFuture<Void> uploadFuture;
  @Setter
  private Runnable onCancelButtonClickedListener;

  @Override
  public void initialize() {
    // Binding managed to visible makes hidden panes take no space, so show() alone decides the
    // layout.
    JavaFxUtil.bindManagedToVisible(modInfoPane, parseProgressPane, uploadProgressPane, uploadCompletePane);
    show(parseProgressPane);
  }

  private void show(VBox pane) {
    // Compares by identity, so a pane that is not in this array leaves all four hidden.
    for (VBox each : new VBox[]{modInfoPane, parseProgressPane, uploadProgressPane, uploadCompletePane}) {
      each.setVisible(each == pane);
    }
  }

  public void setModPath(Path modPath) {
    this.modPath = modPath;
    show(parseProgressPane);
    // supplyAsync runs the extraction on the common pool, and both outcomes move back to the FX
    // thread before touching labels. A failure shows an error that names the folder and closes the
    // dialog, instead of leaving the spinner up.
    CompletableFuture.supplyAsync(() -> modService.extractModInfo(modPath))
        .whenComplete((mod, error) -> JavaFxUtil.runLater(() -> {
          if (error != null) {
            notificationService.addImmediateErrorNotification(error, "modVault.upload.noModInfo", modPath.getFileName());
            close();
            return;
          }
          showMod(mod);
        }));
  }

  private void showMod(ModVersionBean mod) {
    // A missing mod or version shows an empty label instead of throwing on the null.
    modNameLabel.setText(mod.getMod() == null ? "" : mod.getMod().getDisplayName());
    descriptionLabel.setText(mod.getDescription());
    versionLabel.setText(mod.getVersion() == null ? "" : mod.getVersion().toString());
    uidLabel.setText(mod.getUid());
    if (mod.getImagePath() != null) {
      // The second argument loads the image in the background, so a large thumbnail does not stall
      // the card. Without an image path, the view keeps whatever image it had.
      thumbnailImageView.setImage(new Image(mod.getImagePath().toUri().toString(), true));
    }
    show(modInfoPane);
  }

  public void onShowRulesClicked() {
    platformService.showDocument(clientProperties.getVault().getModRulesUrl());
  }

  public void onUploadClicked() {
    // The upload does not start unless the box is ticked; the "bad" style class marks the rules
    // label and the info card stays shown.
    if (!rulesCheckBox.isSelected()) {
      rulesLabel.getStyleClass().add("bad");
      return;
    }
    show(uploadProgressPane);
    // -1 puts the bar into its indeterminate state until the first progress report.
    uploadProgressBar.setProgress(-1);
    uploadFuture = modService.uploadMod(modPath, (written, total) ->
        JavaFxUtil.runLater(() -> uploadProgressBar.setProgress(total > 0 ? (double) written / total : -1)));
    uploadFuture.whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error == null) {
        show(uploadCompletePane);
      } else if (!uploadFuture.isCancelled()) {
        notificationService.addImmediateErrorNotification(error, "modVault.upload.failed");
        show(modInfoPane);
      }
    }));
  }

  public void onCancelUploadClicked() {
    if (uploadFuture != null) {
      // Passing true asks for interruption; the pane switches back at once, without waiting for
      // the upload to stop.
      uploadFuture.cancel(true);
    }
    show(modInfoPane);
  }

  public void onCancelClicked() {
    close();
  }

  private void close() {
    // With no listener set, closing does nothing.
    if (onCancelButtonClickedListener != null) {
      onCancelButtonClickedListener.run();
    }
  }

  @Override
  public VBox getRoot() {
    return modUploadRoot;
  }
}
