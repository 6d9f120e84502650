/*
 * Menu entry that puts the user name it holds on the system clipboard as plain text; it shows only
 * for a non-blank name.
 */
package com.alnofen.client.fx.contextmenu;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import com.alnofen.client.i18n.I18n;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class CopyUsernameMenuItem extends AbstractMenuItem<String> {

    private final I18n i18n;

    @Override
    protected void onClicked() {
        ClipboardContent content = new ClipboardContent();
        content.putString(object);
        // setContent replaces whatever the clipboard held before.
        Clipboard.getSystemClipboard().setContent(content);
    }

    @Override
    protected boolean isItemVisible() {
        return object != null && !object.isBlank();
    }

    @Override
    protected String getItemText() {
        return i18n.get("chat.userContext.copyUsername");
    }
}
