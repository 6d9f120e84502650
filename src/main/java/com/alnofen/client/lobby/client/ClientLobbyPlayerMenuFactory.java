/*
 * Builds the right-click menu for a player in a lobby slot and runs the ban flow. create first
 * resolves the slot's player, then fills a menu of standard player items through the context-menu
 * builder. It then adjusts the menu: an autohosted lobby loses the join item and gains a kick vote
 * for other players, and players the lobby service lets us moderate get kick and ban entries. Each
 * menu fades and slides in when shown. Ban opens a text dialog and sends its trimmed, non-blank
 * reason to the lobby service with the slot owner's id.
 */
package com.alnofen.client.lobby.client;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.contextmenu.AbstractCustomMenuItemController;
import com.alnofen.client.fx.contextmenu.AddFoeMenuItem;
import com.alnofen.client.fx.contextmenu.AddFriendMenuItem;
import com.alnofen.client.fx.contextmenu.AddMuteMenuItem;
import com.alnofen.client.fx.contextmenu.BroadcastMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.CopyUsernameMenuItem;
import com.alnofen.client.fx.contextmenu.EditPlayerNoteMenuItem;
import com.alnofen.client.fx.contextmenu.GrantBoostyMenuItem;
import com.alnofen.client.fx.contextmenu.InvitePlayerMenuItem;
import com.alnofen.client.fx.contextmenu.JoinGameMenuItem;
import com.alnofen.client.fx.contextmenu.KickGameMenuItem;
import com.alnofen.client.fx.contextmenu.KickLobbyMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveFoeMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveFriendMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveMuteMenuItem;
import com.alnofen.client.fx.contextmenu.RemovePlayerNoteMenuItem;
import com.alnofen.client.fx.contextmenu.ReportPlayerMenuItem;
import com.alnofen.client.fx.contextmenu.RequestDiagnosticsMenuItem;
import com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem;
import com.alnofen.client.fx.contextmenu.ViewReplaysMenuItem;
import com.alnofen.client.fx.contextmenu.WatchGameMenuItem;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.binding.Bindings;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ClientLobbyPlayerMenuFactory {
  /**
   * Checked by the editor's formatter before trimming, so leading and trailing spaces count toward
   * the 500 characters.
   */
  private static final int MAX_BAN_REASON_LENGTH = 500;

  /**
   * All lobby state checks and moderation or vote actions go through connector.getService().
   */
  private final ClientLobbyConnector connector;
  private final PlayerService playerService;
  private final ContextMenuBuilder contextMenuBuilder;
  private final UiService uiService;
  private final I18n i18n;

  /**
   * Builds a new menu on each call; nothing is cached between targets.
   */
  public ContextMenu create(LobbySlot target) {
    String username = target.getPlayerName();
    // Tries the online player by id, then any known player by id, then by name; yields null if
    // none match, and that null is still passed to the menu items.
    PlayerBean player = playerService.getPlayerByIdIfOnline(target.getOwnerId())
        .or(() -> playerService.getPlayerByIdIfKnown(target.getOwnerId()))
        .or(() -> playerService.getPlayerByNameIfKnown(username))
        .orElse(null);

    ContextMenu menu = contextMenuBuilder.newBuilder()
        .addItem(ShowPlayerInfoMenuItem.class, player)
        .addItem(GrantBoostyMenuItem.class, player)
        .addItem(RequestDiagnosticsMenuItem.class, player)
        .addItem(SendPrivateMessageMenuItem.class, username)
        .addItem(CopyUsernameMenuItem.class, username)
        .addSeparator()
        .addItem(InvitePlayerMenuItem.class, player)
        .addItem(AddFriendMenuItem.class, player)
        .addItem(RemoveFriendMenuItem.class, player)
        .addItem(EditPlayerNoteMenuItem.class, player)
        .addItem(RemovePlayerNoteMenuItem.class, player)
        .addItem(AddMuteMenuItem.class, player)
        .addItem(RemoveMuteMenuItem.class, player)
        .addSeparator()
        .addItem(AddFoeMenuItem.class, player)
        .addItem(RemoveFoeMenuItem.class, player)
        .addSeparator()
        .addItem(ReportPlayerMenuItem.class, player)
        .addSeparator()
        .addItem(JoinGameMenuItem.class, player)
        .addItem(WatchGameMenuItem.class, player)
        .addItem(ViewReplaysMenuItem.class, player)
        .addSeparator()
        .addItem(KickGameMenuItem.class, player)
        .addItem(KickLobbyMenuItem.class, player)
        .addItem(BroadcastMessageMenuItem.class)
        .addCustomItem((AbstractCustomMenuItemController)uiService.loadFxml("theme/chat/avatar_picker_menu_item.fxml"), player)
        .build();

    if (connector.isCurrentLobbyAutohost()) {
      // An autohosted lobby has no joinable host game, so the generic join entry is dropped.
      menu.getItems().removeIf(item -> item instanceof JoinGameMenuItem);

      // The vote is offered only for other players, so nobody can start a kick vote on themselves.
      if (target.getOwnerId() != connector.getService().getCurrentPlayerId()) {
        MenuItem vote = new MenuItem(i18n.get("lobby.action.voteKick"));
        // Shown but greyed out when a vote cannot start, so the option stays visible.
        vote.setDisable(!connector.getService().canStartKickVote(target));
        vote.setOnAction(event -> connector.getService().startKickVote(target));
        menu.getItems().addAll(new SeparatorMenuItem(), vote);
      }
    }
    // Only attaches show and hide handlers, so items added after this call are still animated.
    animateMenu(menu);

    // Kick and ban are appended last and only when the service reports moderation rights over this
    // slot.
    if (connector.getService().canModerate(target)) {
      MenuItem kick = new MenuItem(i18n.get("lobby.action.kick"));
      kick.setOnAction(event -> connector.getService().kickPlayer(target.getOwnerId()));

      MenuItem ban = new MenuItem(i18n.get("lobby.action.ban"));
      // Passes the dialog through JavaFxUtil.runLater instead of opening it directly inside the
      // menu's action handler.
      ban.setOnAction(event -> JavaFxUtil.runLater(() -> requestBan(target)));
      menu.getItems().addAll(new SeparatorMenuItem(), kick, ban);
    }

    return menu;
  }

  /**
   * One ParallelTransition is shared by all showings of this menu, and each show replaces its
   * children.
   */
  private void animateMenu(ContextMenu menu) {
    ParallelTransition animation = new ParallelTransition();

    menu.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> {
      // Hides the root before the first frame, so the menu is not drawn fully opaque before the
      // fade starts.
      menu.getScene().getRoot().setOpacity(0);
    });

    menu.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
      Parent root = menu.getScene().getRoot();
      // Both animations run for 150 ms: opacity goes from 0 to 1 while the root slides from 6
      // pixels above into place.
      FadeTransition fade = new FadeTransition(Duration.millis(150), root);
      fade.setFromValue(0);
      fade.setToValue(1);

      TranslateTransition slide = new TranslateTransition(Duration.millis(150), root);
      slide.setFromY(-6);
      slide.setToY(0);
      slide.setInterpolator(Interpolator.EASE_OUT);

      animation.getChildren().setAll(fade, slide);
      animation.playFromStart();
    });

    // Stopping and resetting here means a menu hidden mid-animation reopens from a clean state,
    // not half faded or offset.
    menu.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
      animation.stop();
      menu.getScene().getRoot().setOpacity(1);
      menu.getScene().getRoot().setTranslateY(0);
    });
  }

  /**
   * Public, so it re-checks the target and moderation rights itself and silently returns on null
   * or no permission.
   */
  public void requestBan(LobbySlot target) {
    if (target == null || !connector.getService().canModerate(target)) {
      return;
    }

    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle(i18n.get("lobby.ban.dialog.title"));
    dialog.setHeaderText(i18n.get("lobby.ban.dialog.header", target.getPlayerName()));
    dialog.setContentText(i18n.get("lobby.ban.dialog.reason"));
    dialog.setGraphic(null);
    dialog.getEditor().setPromptText(i18n.get("lobby.ban.dialog.prompt"));
    // Reject edits that would make the reason longer than allowed
    dialog.getEditor().setTextFormatter(new TextFormatter<String>(change ->
        change.getControlNewText().length() <= MAX_BAN_REASON_LENGTH ? change : null));

    // The OK button becomes the ban button; it stays disabled while the text is null, empty or
    // only whitespace.
    Button confirm = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
    confirm.setText(i18n.get("lobby.action.ban"));
    confirm.disableProperty().bind(Bindings.createBooleanBinding(
        () -> dialog.getEditor().getText() == null || dialog.getEditor().getText().trim().isEmpty(),
        dialog.getEditor().textProperty()
    ));

    // An empty Optional (cancel or close) sends nothing; the reason is trimmed and checked again
    // before banPlayer, so the service never gets a blank reason.
    dialog.showAndWait()
        .map(String::trim)
        .filter(reason -> !reason.isEmpty())
        .ifPresent(reason -> connector.getService().banPlayer(target.getOwnerId(), reason));
  }
}
