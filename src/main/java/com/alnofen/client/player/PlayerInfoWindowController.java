/*
 * Hosts the profile hub in a window of its own. initialize loads the hub and makes navigate its
 * navigator, so it must run before setPlayer, which hands the player on to the hub. show builds a
 * new stage, titled with the username if a player is set. It calls loadProfile only after the
 * stage is showing, and disposes the hub when the stage is hidden.
 */
package com.alnofen.client.player;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;

import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The player profile window (theme/user_info_window.fxml): hosts the profile hub of
 * {@link PlayerProfileController} and selects its tabs when the profile navigates.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class PlayerInfoWindowController implements Controller<StackPane> {

  private final UiService uiService;
  private final I18n i18n;

  public StackPane userInfoRoot;

  /**
   * Created in initialize; setPlayer, show and navigate all rely on it.
   */
  private PlayerProfileController profileController;
  private PlayerBean player;
  private Window ownerWindow;

  @Override
  public void initialize() {
    profileController = uiService.loadFxml("theme/player/profile_hub.fxml");
    profileController.setNavigator(this::navigate);
    userInfoRoot.getChildren().setAll(profileController.getRoot());
  }

  public void setPlayer(PlayerBean player) {
    this.player = player;
    profileController.setPlayer(player);
  }

  public void setOwnerWindow(Window ownerWindow) {
    this.ownerWindow = ownerWindow;
  }

  public void show() {
    Stage stage = new Stage();
    if (ownerWindow != null) {
      stage.initOwner(ownerWindow);
    }
    // Without a player, the window gets an empty title.
    stage.setTitle(player == null ? "" : player.getUsername());
    Scene scene = uiService.createScene(userInfoRoot);
    stage.setScene(scene);
    // Hiding the window disposes the hub.
    stage.setOnHidden(event -> profileController.dispose());
    stage.show();
    profileController.loadProfile();
  }

  /**
   * Selects the tab that a profile link names ("matches" selects matchesTab); "rating:queue" opens the rating history
   * on its own tab; others show the overview.
   */
  private void navigate(String target) {
    // Navigation only works when the hub's root is a TabPane; otherwise the request is ignored.
    if (!(profileController.getRoot() instanceof TabPane tabs)) {
      return;
    }
    // The rating tab is created on first use, put at index 1 and found again by its id, so it is
    // never added twice.
    if (target.startsWith("rating:")) {
      if (tabs.getTabs().stream().noneMatch(candidate -> "ratingTab".equals(candidate.getId()))) {
        Tab ratingTab = new Tab(i18n.get("profile.ratings"), profileController.ratingHistoryPane());
        ratingTab.setId("ratingTab");
        tabs.getTabs().add(1, ratingTab);
      }
      // The part after the prefix is passed on; for example, "rating:x" passes "x".
      profileController.activateRatingHistory(target.substring("rating:".length()));
    }
    // "rating:x" gives "ratingTab" and "matches" gives "matchesTab".
    String tabId = target.split(":")[0] + "Tab";
    // An unknown id falls back to the first tab; with no tabs at all, nothing is selected.
    Tab tab = tabs.getTabs().stream().filter(candidate -> tabId.equals(candidate.getId())).findFirst()
        .orElse(tabs.getTabs().isEmpty() ? null : tabs.getTabs().get(0));
    if (tab != null) {
      tabs.getSelectionModel().select(tab);
    }
  }

  @Override
  public StackPane getRoot() {
    return userInfoRoot;
  }
}
