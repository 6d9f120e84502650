/*
 * Context-menu entry that lifts a local mute. It is visible only when a player is set who is
 * neither a foe nor the user and is muted locally by username. A click passes the player to
 * PlayerService.removeMute.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.util.Assert;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class RemoveMuteMenuItem extends AbstractMenuItem<PlayerBean>{
    private final I18n i18n;
    private final PlayerService playerService;

    @Override
    protected void onClicked() {
        Assert.checkNullIllegalState(object, "no player has been set");
        playerService.removeMute(object);
    }

    @Override
    protected boolean isItemVisible() {
        if (object == null) {
            return false;
        }
        SocialStatus socialStatus = object.getSocialStatus();
        // Foes and the user's own entry never show this item, even when they are muted locally.
        return  socialStatus != SocialStatus.FOE &&
                socialStatus != SocialStatus.SELF &&
                playerService.isMutedLocally(object.getUsername());
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.removeMute");
    }
}
