/*
 * Walks the user through uploading one map folder, with four panes of which exactly one is visible
 * at a time. setMapPath parses the folder through MapService.readMap in the background and shows
 * its facts, or closes with a warning if there is no scenario. onUploadClicked requires the rules
 * checkbox, then hands the folder and ranked flag to MapService.uploadMap and reports byte
 * progress. uploadFuture is shared between the upload and cancel handlers. The two listeners let
 * the owner react to cancellation and completion.
 */
package com.alnofen.client.map;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.notification.NotificationService;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Uploads a map folder to the vault: shows what will be uploaded, asks for the rules, shows progress. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MapUploadController implements Controller<VBox> {

  private final MapService mapService;
  private final NotificationService notificationService;
  private final PlatformService platformService;
  private final ClientProperties clientProperties;
  private final I18n i18n;

  @FXML
  public VBox mapUploadRoot;
  @FXML
  public VBox mapInfoPane;
  @FXML
  public Label mapNameLabel;
  @FXML
  public ImageView thumbnailImageView;
  @FXML
  public Label descriptionLabel;
  @FXML
  public Label versionLabel;
  @FXML
  public Label sizeLabel;
  @FXML
  public Label playersLabel;
  @FXML
  public Label rankedLabel;
  @FXML
  public CheckBox rankedCheckbox;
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

  private Path mapPath;
  /**
   * Set only once an upload starts; the cancel handler ignores it while it is still null.
   */
  private CompletableFuture<Void> uploadFuture;
  @Setter
  private Runnable onCancelButtonClickedListener;
  @Setter
  private Runnable onUploadCompletedListener;

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(mapInfoPane, parseProgressPane, uploadProgressPane, uploadCompletePane);
    show(parseProgressPane);
  }

  private void show(VBox pane) {
    // Makes exactly the given pane visible and hides the other three.
    for (VBox each : new VBox[]{mapInfoPane, parseProgressPane, uploadProgressPane, uploadCompletePane}) {
      each.setVisible(each == pane);
    }
  }

  public void setMapPath(Path mapPath) {
    this.mapPath = mapPath;
    show(parseProgressPane);
    // Parsing runs off the FX thread and the result is applied through runLater.
    CompletableFuture.supplyAsync(() -> mapService.readMap(mapPath)).thenAccept(map -> JavaFxUtil.runLater(() -> {
      if (map.isEmpty()) {
        notificationService.addImmediateWarnNotification("mapVault.upload.noScenario", mapPath.getFileName());
        close();
        return;
      }
      MapVersionBean mapVersion = map.get();
      mapNameLabel.setText(mapVersion.getMap().getDisplayName());
      descriptionLabel.setText(mapVersion.getDescription());
      versionLabel.setText(mapVersion.getVersion() == null ? "" : mapVersion.getVersion().toString());
      sizeLabel.setText(mapVersion.getSize() == null ? "" : i18n.get("mapPreview.size",
          mapVersion.getSize().getWidthInKm(), mapVersion.getSize().getHeightInKm()));
      playersLabel.setText(i18n.number(mapVersion.getMaxPlayers()));
      thumbnailImageView.setImage(mapService.loadPreview(mapVersion.getFolderName(), PreviewSize.LARGE));
      show(mapInfoPane);
    }));
  }

  public void onShowRulesClicked() {
    platformService.showDocument(clientProperties.getVault().getMapRulesUrl());
  }

  public void onShowValidationClicked() {
    platformService.showDocument(clientProperties.getVault().getMapValidationUrl());
  }

  public void onUploadClicked() {
    if (!rulesCheckBox.isSelected()) {
      // Without the rules accepted, the rules label is marked with the "bad" style class and no
      // upload starts.
      rulesLabel.getStyleClass().add("bad");
      return;
    }
    show(uploadProgressPane);
    uploadProgressBar.setProgress(-1);
    uploadFuture = mapService.uploadMap(mapPath, rankedCheckbox.isSelected(), (written, total) ->
        JavaFxUtil.runLater(() -> uploadProgressBar.setProgress(total > 0 ? (double) written / total : -1)));
    uploadFuture.whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error == null) {
        show(uploadCompletePane);
        if (onUploadCompletedListener != null) {
          onUploadCompletedListener.run();
        }
      } else if (!uploadFuture.isCancelled()) {
        notificationService.addImmediateErrorNotification(error, "mapVault.upload.failed");
        show(mapInfoPane);
      }
    }));
  }

  public void onCancelUploadClicked() {
    if (uploadFuture != null) {
      // Cancelling completes the future exceptionally, which the completion handler in
      // onUploadClicked skips.
      uploadFuture.cancel(true);
    }
    show(mapInfoPane);
  }

  public void onCancelClicked() {
    close();
  }

  private void close() {
    if (onCancelButtonClickedListener != null) {
      onCancelButtonClickedListener.run();
    }
  }

  @Override
  public VBox getRoot() {
    return mapUploadRoot;
  }
}
