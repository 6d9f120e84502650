/*
 * Hosts the mod vault inside this view's StackPane and forwards display and hide to it. It loads
 * the shared vault_entity.fxml with ModVaultController named as the controller class; the replay
 * view loads the same file with its own replay controllers. initialize must run before onDisplay
 * or onHide use the stored controller.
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

/** The mods view (theme/vault/mod.fxml): holds the vault view with the mod vault's controller. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ModController extends AbstractViewController<StackPane> {

  private final UiService uiService;

  @FXML
  public StackPane root;
  private ModVaultController modVaultController;

  @Override
  public void initialize() {
    modVaultController = uiService.loadFxml("theme/vault/vault_entity.fxml", ModVaultController.class);
    // setAll replaces any earlier children, so the vault's root is the only child.
    root.getChildren().setAll(modVaultController.getRoot());
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    modVaultController.display(navigateEvent);
  }

  @Override
  public void onHide() {
    modVaultController.hide();
  }

  @Override
  public StackPane getRoot() {
    return root;
  }
}
