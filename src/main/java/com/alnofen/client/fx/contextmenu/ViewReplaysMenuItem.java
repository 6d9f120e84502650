/*
 * Posts a ShowUserReplaysEvent carrying the player's id on the EventBus when clicked.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.ShowUserReplaysEvent;
import com.google.common.eventbus.EventBus;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Opens the online replay vault on the player's replays.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ViewReplaysMenuItem extends AbstractMenuItem<PlayerBean> {

    private final EventBus eventBus;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        eventBus.post(new ShowUserReplaysEvent(object.getId()));
    }

    @Override
    protected boolean isItemVisible() {
        // A player without an id gets no entry, so a click always posts a non-null id; the own
        // player is not excluded.
        return object != null && object.getId() != null;
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.viewReplays");
    }
}
