/*
 * Edits a player's note. setPlayer fills the text area with the current note, and a formatter caps
 * its length. OK strips the text and hands it to PlayerService.updateNote, where blank text
 * removes the note. Both OK and Cancel then run the close action set by whoever opened the editor.
 */
package com.alnofen.client.player;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Edits the local note on a player (player_note.fxml); OK saves it through {@link PlayerService}.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class PlayerNoteController implements Controller<VBox> {

    /**
     * The limit is enforced by the formatter and shown in the counter label.
     */
    private static final int MAX_NOTE_LENGTH = 500;

    private final PlayerService playerService;
    private final I18n i18n;

    public VBox root;
    public TextArea textArea;
    public Label charactersCountLabel;
    public Button cancelButton;
    public Button okButton;

    private PlayerBean player;
    /**
     * A no-op by default, so the buttons do nothing extra when no close action is set.
     */
    private Runnable closeAction = () -> {};

    public void initialize() {
        // A change that would go over the limit is rejected whole; pasting 10 characters at 495
        // inserts nothing, rather than 5 of them.
        textArea.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().length() <= MAX_NOTE_LENGTH ? change : null));
        // The counter updates only when the text changes; until then it shows whatever the FXML
        // gave it.
        textArea.textProperty().addListener((observable, oldValue, newValue) ->
                charactersCountLabel.setText(newValue.length() + " / " + MAX_NOTE_LENGTH));
        cancelButton.setOnAction(event -> closeAction.run());
    }

    public void setPlayer(PlayerBean player) {
        this.player = player;
        // A player with no note gets an empty text area.
        textArea.setText(player.getNote() == null ? "" : player.getNote());
    }

    public void setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
    }

    public void okButtonClicked() {
        // Whitespace-only text strips to "", so OK removes the note; for example, "  hi " is saved
        // as "hi".
        playerService.updateNote(player, textArea.getText().strip());
        closeAction.run();
    }

    public void requestFocus() {
        textArea.requestFocus();
    }

    @Override
    public VBox getRoot() {
        return root;
    }
}
