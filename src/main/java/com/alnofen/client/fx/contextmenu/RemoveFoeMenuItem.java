/*
 * Menu entry that drops the player's foe status through PlayerService.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.i18n.I18n;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class RemoveFoeMenuItem extends AbstractMenuItem<PlayerBean> {
    private final PlayerService playerService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        playerService.removeFoe(object);
    }

    @Override
    protected boolean isItemVisible() {
        // Shown only for a FOE; AddFoeMenuItem hides for foes, so at most one of the two appears
        // for a given player.
        return object != null && object.getSocialStatus() == SocialStatus.FOE;
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.removeFoe");
    }
}
