/*
 * Fills one row of the maps management list from a map version: its name, a small preview and a
 * remove button. The button is disabled for official maps, and removal runs asynchronously through
 * the map service.
 */
package com.alnofen.client.map.management;

import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.notification.NotificationService;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** An installed map in the maps management list, with a button that uninstalls it. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class RemovableMapCellController implements Controller<HBox> {

  private final MapService mapService;
  private final NotificationService notificationService;

  @FXML
  public HBox root;
  @FXML
  public ImageView previewMapView;
  @FXML
  public Label mapNameLabel;
  @FXML
  public Button removeButton;

  public void setMapVersion(MapVersionBean mapVersion) {
    // Falls back to the folder name when the version carries no map.
    mapNameLabel.setText(mapVersion.getMap() == null ? mapVersion.getFolderName()
        : mapVersion.getMap().getDisplayName());
    previewMapView.setImage(mapService.loadPreview(mapVersion.getFolderName(), PreviewSize.SMALL));
    boolean official = mapService.isOfficialMap(mapVersion.getFolderName());
    removeButton.setDisable(official);
    removeButton.setOnAction(event -> {
      // Disabled at once so a second click cannot start another uninstall while one is running.
      removeButton.setDisable(true);
      mapService.uninstallMap(mapVersion).exceptionally(error -> {
        // On failure the button is enabled again on the FX thread and an error notification names
        // the folder; on success it stays disabled.
        JavaFxUtil.runLater(() -> removeButton.setDisable(false));
        notificationService.addImmediateErrorNotification(error, "mapVault.couldNotDeleteMap",
            mapVersion.getFolderName());
        return null;
      });
    });
  }

  @Override
  public HBox getRoot() {
    return root;
  }
}
