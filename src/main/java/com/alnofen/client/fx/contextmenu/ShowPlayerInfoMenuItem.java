/*
 * Menu entry that loads the player info window view, hands it the player and shows it, owned by
 * the popup's window when the item sits in one; it shows for any non-null player, the own one
 * included.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.theme.UiService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Opens the player's profile window.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ShowPlayerInfoMenuItem extends AbstractMenuItem<PlayerBean> {

    private final UiService uiService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        PlayerInfoWindowController controller = uiService.loadFxml("theme/user_info_window.fxml");
        controller.setPlayer(object);
        // The owner step is skipped when the item has no parent popup.
        if (getParentPopup() != null) {
            controller.setOwnerWindow(getParentPopup().getOwnerWindow());
        }
        controller.show();
    }

    @Override
    protected boolean isItemVisible() {
        return object != null;
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.userInfo");
    }
}
