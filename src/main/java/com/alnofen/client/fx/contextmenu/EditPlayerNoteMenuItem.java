/*
 * Loads the note editor view, hands it the player and shows it in a dialog inside the owner
 * window's root pane; the label switches between edit and add depending on whether the player
 * already has a note.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerNoteController;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;

import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Opens the note editor for the player in a dialog over the owner window.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class EditPlayerNoteMenuItem extends AbstractMenuItem<PlayerBean> {

    private final UiService uiService;
    private final I18n i18n;

    @Override
    protected void onClicked() {
        PlayerNoteController controller = uiService.loadFxml("theme/player_note.fxml");
        controller.setPlayer(object);
        // The owner window's scene root must be a StackPane, since the dialog is placed inside it
        // and the cast fails for any other pane.
        StackPane root = (StackPane) getParentPopup().getOwnerWindow().getScene().getRoot();
        Dialog dialog = uiService.showInDialog(root, controller.getRoot(), i18n.get("chat.userContext.editNote"));
        // The editor closes the dialog through this action and takes focus once the dialog has
        // opened.
        controller.setCloseAction(dialog::close);
        dialog.setOnDialogOpened(event -> controller.requestFocus());
        dialog.show();
    }

    @Override
    protected boolean isItemVisible() {
        return object != null && object.getSocialStatus() != SocialStatus.SELF;
    }

    @Override
    protected String getItemText() {
        // Example: a note of "  " counts as blank, so the label uses the addNote key; any
        // non-blank note gives editNote.
        return i18n.get(object != null && object.getNote() != null && !object.getNote().isBlank()
                ? "chat.userContext.editNote" : "chat.userContext.addNote");
    }
}
