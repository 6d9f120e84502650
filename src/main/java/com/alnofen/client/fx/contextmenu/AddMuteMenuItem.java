/*
 * Context-menu entry that mutes a player locally. It is visible only when a player is set who is
 * neither a foe nor the user and is not already muted by username. A click passes that player to
 * PlayerService.addMute.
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
public class AddMuteMenuItem extends AbstractMenuItem<PlayerBean>{
    private final PlayerService playerService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        Assert.checkNullIllegalState(object, "no player has been set");
        playerService.addMute(object);
    }

    @Override
    protected boolean isItemVisible() {
        if (object == null) {
            return false;
        }
        SocialStatus socialStatus = object.getSocialStatus();
        // The remove-mute item uses the same check except for the isMutedLocally test, so for any
        // other player exactly one of the two items is shown.
        return  socialStatus != SocialStatus.FOE &&
                socialStatus != SocialStatus.SELF &&
                !playerService.isMutedLocally(object.getUsername());
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.addMute");
    }
}
