/*
 * Menu entry that joins the player's game through JoinGameHelper; its visibility combines the
 * player's status, the game's status and type, and the own player's status.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.game.JoinGameHelper;
import com.alnofen.client.game.PlayerStatus;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.client.i18n.I18n;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class JoinGameMenuItem extends AbstractMenuItem<PlayerBean> {
    private final JoinGameHelper joinGameHelper;
    private final PlayerService playerService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        joinGameHelper.join(object.getGame());
    }

    @Override
    protected boolean isItemVisible() {
        // Only an open, non-matchmaker game of another player, and only while the own player is idle.
        if (object == null || object.getSocialStatus() == SocialStatus.SELF || object.getGame() == null) {
            return false;
        }
        // The own player is fetched on each setObject, so its status counts as of the moment the
        // menu is built.
        PlayerBean currentPlayer = playerService.getCurrentPlayer();
        // Example: a player HOSTING an OPEN non-MATCHMAKER game while the own player is IDLE shows
        // the entry; the same game typed MATCHMAKER, or the own player PLAYING, hides it.
        return (object.getStatus() == PlayerStatus.LOBBYING || object.getStatus() == PlayerStatus.HOSTING)
                && object.getGame().getStatus() == GameStatus.OPEN
                && object.getGame().getGameType() != GameType.MATCHMAKER
                && currentPlayer != null && currentPlayer.getStatus() == PlayerStatus.IDLE;
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.joinGame");
    }
}
