/*
 * Menu entry keyed by a user name that posts an InitiatePrivateChatEvent on the EventBus; whether
 * it shows depends on the name, the own user name, the online players and the nativeConversation
 * flag.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.chat.InitiatePrivateChatEvent;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.user.UserService;
import com.google.common.eventbus.EventBus;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Opens a private conversation with the user name (the chat view takes the event).
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class SendPrivateMessageMenuItem extends AbstractMenuItem<String> {

    private final EventBus eventBus;
    private final UserService userService;
    private final PlayerService playerService;
    private final I18n i18n;

    /**
     * The native chat can open a conversation with any player; the IRC chat only with one online.
     */
    @Setter
    private boolean nativeConversation;

    @Override
    protected void onClicked() {
        eventBus.post(new InitiatePrivateChatEvent(object));
    }

    @Override
    protected boolean isItemVisible() {
        // Blank names and the own name are hidden; the own name is matched ignoring case, so "Bob"
        // hides the entry for the user bob.
        if (object == null || object.isBlank() || object.equalsIgnoreCase(userService.getUsername())) {
            return false;
        }
        // Example: an offline "Ann" hides the entry unless nativeConversation is true; the flag
        // has to be set through addConfiguredItem, because visibility is fixed when setObject
        // runs.
        return nativeConversation || playerService.getPlayerByNameIfOnline(object).isPresent();
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.privateMessage");
    }
}
