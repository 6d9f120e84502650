/*
 * Drives the user menu button. It registers itself on the event bus in initialize, and the login
 * and logout handlers then set the button's text and which moderation items show. Both handlers go
 * through JavaFxUtil.runLater, so the UI changes run on the JavaFX thread whatever thread posts
 * the event. Menu actions either post navigation or log-out events to the same bus, or load an
 * fxml controller through UiService and show it owned by the button's window. The public fields
 * must be filled before initialize, and each handler reads the current user at the time it runs.
 */
package com.alnofen.client.main;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.moderator.GrantBoostyDialogController;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.reporting.ReportDialogController;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.StackPane;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The plain main window's user menu: profile, moderation pages, report, own avatar and log out. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class UserButtonController implements Controller<MenuButton> {

  private final EventBus eventBus;
  private final UiService uiService;
  private final I18n i18n;
  private final PlayerService playerService;
  private final UserService userService;
  private final ModeratorService moderatorService;

  public MenuButton userMenuButtonRoot;
  public MenuItem moderationReportsMenuItem;
  public MenuItem avatarManagementMenuItem;
  public MenuItem grantBoostyMenuItem;
  public AvatarPickerCustomMenuItemController avatarPickerMenuItemController;
  public CustomMenuItem avatarPickerMenuItem;

  @Override
  public void initialize() {
    // Without this registration the @Subscribe methods below never run, so the button would keep
    // its initial text after login.
    eventBus.register(this);
  }

  @Override
  public MenuButton getRoot() {
    return userMenuButtonRoot;
  }

  @Subscribe
  public void onLoginSuccess(LoginSuccessEvent event) {
    JavaFxUtil.runLater(() -> {
      userMenuButtonRoot.setText(userService.getUsername());
      // Visibility is recomputed on every login, so a later login with fewer rights hides items
      // that an earlier session showed.
      moderationReportsMenuItem.setVisible(moderatorService.canAccessModerationReports());
      avatarManagementMenuItem.setVisible(moderatorService.canAccessAvatarManagement());
      grantBoostyMenuItem.setVisible(moderatorService.canAccessModerationReports());
      // The avatar picker controller may be null, and in that case the picker is left untouched.
      if (avatarPickerMenuItemController != null) {
        avatarPickerMenuItemController.setObject(playerService.getCurrentPlayer());
      }
    });
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    // Only the name is cleared; the moderation items keep their visibility until the next login
    // recomputes it.
    JavaFxUtil.runLater(() -> userMenuButtonRoot.setText(""));
  }

  public void onShowProfile(ActionEvent event) {
    PlayerBean currentPlayer = playerService.getCurrentPlayer();
    // Before login there is no current player, so the profile action does nothing.
    if (currentPlayer == null) {
      return;
    }
    PlayerInfoWindowController playerInfoWindowController = uiService.loadFxml("theme/user_info_window.fxml");
    playerInfoWindowController.setPlayer(currentPlayer);
    Scene scene = userMenuButtonRoot.getScene();
    // A button that isn't yet in a scene gets no owner window, and the profile window then opens
    // without one.
    if (scene != null) {
      playerInfoWindowController.setOwnerWindow(scene.getWindow());
    }
    playerInfoWindowController.show();
  }

  public void onModerationReports(ActionEvent event) {
    eventBus.post(new NavigateEvent(NavigationItem.MODERATION_REPORTS));
  }

  public void onAvatarManagement(ActionEvent event) {
    eventBus.post(new NavigateEvent(NavigationItem.AVATAR_MANAGEMENT));
  }

  public void onGrantBoosty(ActionEvent event) {
    GrantBoostyDialogController controller = uiService.loadFxml("theme/grant_boosty_dialog.fxml");
    Scene scene = userMenuButtonRoot.getScene();
    // The dialog needs a StackPane scene root to overlay. With any other root, or with no scene,
    // the loaded controller is dropped and nothing shows.
    if (scene != null && scene.getRoot() instanceof StackPane root) {
      Dialog dialog = uiService.showInDialog(root, controller.getRoot(), i18n.get("grantBoosty.title"));
      // The dialog's close is wired to the controller's close button, so no reference to the
      // dialog is kept here.
      controller.setOnCloseButtonClickedListener(dialog::close);
    }
  }

  public void onReport(ActionEvent event) {
    ReportDialogController reportDialogController = uiService.loadFxml("theme/reporting/report_dialog.fxml");
    reportDialogController.setAutoCompleteWithOnlinePlayers();
    Scene scene = userMenuButtonRoot.getScene();
    if (scene != null) {
      reportDialogController.setOwnerWindow(scene.getWindow());
    }
    reportDialogController.show();
  }

  public void onLogOut(ActionEvent event) {
    // The actual logout is left to whoever handles LogOutRequestEvent, and the menu text clears
    // only when a LoggedOutEvent arrives.
    eventBus.post(new LogOutRequestEvent());
  }
}
