/*
 * Admin-only menu entry that asks for a message in a text dialog and sends it through
 * ModeratorService; its rules ignore the object, so it fits the builder's addItem without an
 * object.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;

import javafx.scene.control.TextInputDialog;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Lets an administrator send a message to every connected user.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class BroadcastMessageMenuItem extends AbstractMenuItem<Object> {

    private final ModeratorService moderatorService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(i18n.get("chat.userContext.broadcast"));
        dialog.setHeaderText(null);
        // An item outside a popup has no window to pass, so the dialog then opens without an
        // owner.
        if (getParentPopup() != null) {
            dialog.initOwner(getParentPopup().getOwnerWindow());
        }
        // showAndWait blocks until the dialog closes; cancelling gives an empty Optional and a
        // blank text is filtered out, so in both cases nothing is sent.
        dialog.showAndWait()
                .filter(message -> !message.isBlank())
                .ifPresent(moderatorService::broadcastMessage);
    }

    @Override
    protected boolean isItemVisible() {
        return moderatorService.getPermissions().contains("ROLE_ADMINISTRATOR");
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.broadcast");
    }
}
