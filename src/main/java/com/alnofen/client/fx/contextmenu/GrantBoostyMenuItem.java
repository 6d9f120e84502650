/*
 * Context-menu entry that opens a dialog for granting boosty to a player. It is visible only when
 * a player is set and ModeratorService reports the permission. A click loads the dialog's FXML,
 * hands the player to its controller, and shows the controller's root as a dialog over the root of
 * the window that owns the popup.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.GrantBoostyDialogController;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.Assert;

import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GrantBoostyMenuItem extends AbstractMenuItem<PlayerBean> {
    private final I18n i18n;
    private final ModeratorService moderatorService;
    private final UiService uiService;

    @Override
    protected void onClicked() {
        Assert.checkNullIllegalState(object, "no player has been set");
        // The assignment requires this FXML to declare a GrantBoostyDialogController; any other
        // controller fails here.
        final GrantBoostyDialogController controller =
                uiService.loadFxml("theme/grant_boosty_dialog.fxml");
        controller.setPlayer(object);
        // The cast assumes the owner window's scene root is a StackPane, and any other root type
        // throws a ClassCastException here. The item must already sit in a popup shown from a
        // window, or this chain fails.
        final StackPane root = (StackPane) getParentPopup().getOwnerWindow().getScene().getRoot();

        uiService.showInDialog(root, controller.getRoot(), i18n.get("grantBoosty.title"));
    }

    @Override
    protected boolean isItemVisible() {
        return object != null && moderatorService.canGrantBoosty();
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.grantBoosty");
    }
}
