/*
 * Wraps the map vault in this view's StackPane. initialize loads the map vault's FXML and puts its
 * root in place, and display and hide calls are forwarded to that controller. initialize must run
 * before onDisplay or onHide, because both use the controller it stores.
 */
package com.alnofen.client.vault;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.theme.UiService;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The maps view (theme/vault/map.fxml): holds the map vault. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MapController extends AbstractViewController<StackPane> {

  private final UiService uiService;

  @FXML
  public StackPane root;
  private MapVaultController mapVaultController;

  @Override
  public void initialize() {
    mapVaultController = uiService.loadFxml("theme/vault/map/map_vault.fxml");
    // setAll replaces whatever the StackPane held, so only the vault's root remains in it.
    root.getChildren().setAll(mapVaultController.getRoot());
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    mapVaultController.display(navigateEvent);
  }

  @Override
  public void onHide() {
    mapVaultController.hide();
  }

  @Override
  public StackPane getRoot() {
    return root;
  }
}
