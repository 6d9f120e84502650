/*
 * Context menu entry that lets the game's host, or a moderator holding a kick permission, rename a
 * game. A click loads the rename dialog controller, fills in the current title and sets a callback
 * that logs the change and sends it to the server. The dialog is then shown on the owner window's
 * root pane, and the controller is given the dialog so that cancel can close it.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;

import java.beans.ConstructorProperties;
import java.util.Optional;

import javafx.scene.layout.StackPane;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"uiService", "i18n", "gapServerAccessor", "moderatorService", "playerService"})))
@Slf4j
public class RenameGameMenuItem extends AbstractMenuItem<GameBean> {

	private final UiService uiService;
	private final I18n i18n;
	private final GapServerAccessor gapServerAccessor;
	private final ModeratorService moderatorService;
	private final PlayerService playerService;

	@Override
	protected void onClicked() {
		if (object == null)
			return;

		final RenameGameController controller = uiService.loadFxml("theme/rename_game.fxml");

		controller.setInitialTitle(object.getTitle());
		// The callback only asks the server to change the title; the local `GameBean` is not
		// updated here.
		controller.setCallback(newTitle -> {
			log.info("Renaming game '{}' (id={}) to '{}'", object.getTitle(), object.getId(), newTitle);
			gapServerAccessor.changeGameTitle(object.getId(), newTitle);
		});

		// The owner window's scene root must be a `StackPane`, otherwise this cast throws
		// `ClassCastException`.
		final StackPane root = (StackPane) getParentPopup().getOwnerWindow().getScene().getRoot();
		final Dialog dialog = uiService.showInDialog(root, controller.getRoot(), i18n.get("game.rename"));
		// This must come after `showInDialog`, because the controller needs the created dialog to
		// close it.
		controller.setCloseDialogAction(dialog);
		// Focus is requested once the dialog has opened, so the field is in a showing scene when
		// it takes the caret.
		dialog.setOnDialogOpened(e -> controller.requestFocus());

		dialog.show();
	}

	@Override
	protected boolean isItemVisible() {
		if (object == null)
			return false;

		// With no current player the result is false, so then only the moderator check can show
		// the item.
		final boolean isHost = Optional.ofNullable(playerService.getCurrentPlayer())
				.map(p -> p.getUsername().equals(object.getHost()))
				.orElse(false);

		// A user with this permission can rename any game, not just games they host.
		final boolean isMod = moderatorService.getPermissions().contains("ROLE_ADMIN_KICK_SERVER");

		return isHost || isMod;
	}

	@Override
	protected String getItemText() {
		return i18n.get("game.rename");
	}

}
