/*
 * Fills the popup with one group view per group from the emoticon service, routing every click to
 * onEmoticonClicked. Where a click goes is decided at click time: a handler set with
 * setOnEmoticonSelected wins, otherwise the display text is typed into the text input, and with
 * neither set the click does nothing. Both setters can therefore be called after initialize.
 */
package com.alnofen.client.chat.emoticons;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.theme.UiService;

import java.util.function.Consumer;

import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The emoticons popup: every group; a click inserts the shortcode into the text input, or hands it
 * to the handler given with {@link #setOnEmoticonSelected(Consumer)}.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class EmoticonsWindowController implements Controller<VBox> {

    private final EmoticonService emoticonService;
    private final UiService uiService;

    public VBox root;

    private TextInputControl textInputControl;
    private Consumer<String> onEmoticonSelected;

    public void initialize() {
        // Groups are added in the order the service returns them, each with a fresh controller
        // from its own FXML load.
        emoticonService.getEmoticonsGroups().forEach(group -> {
            EmoticonsGroupController controller = uiService.loadFxml("theme/chat/emoticons/emoticons_group.fxml");
            controller.setGroup(group, this::onEmoticonClicked);
            root.getChildren().add(controller.getRoot());
        });
    }

    public void setTextInputControl(TextInputControl textInputControl) {
        this.textInputControl = textInputControl;
    }

    public void setOnEmoticonSelected(Consumer<String> onEmoticonSelected) {
        this.onEmoticonSelected = onEmoticonSelected;
    }

    private void onEmoticonClicked(String shortcode) {
        // The handler takes precedence even when a text input is also set.
        if (onEmoticonSelected != null) {
            onEmoticonSelected.accept(shortcode);
        } else if (textInputControl != null) {
            // The emoticon button took the focus, which put the caret at the start: the emoticon goes
            // to the end, and the caret back behind it once the field has the focus again.
            textInputControl.end();
            // The text is padded with a space on each side, so "hi" becomes "hi " plus the display
            // text plus " ", keeping it apart from the words around it.
            textInputControl.replaceSelection(" " + emoticonService.getDisplayText(shortcode) + " ");
            textInputControl.requestFocus();
            textInputControl.end();
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }
}
