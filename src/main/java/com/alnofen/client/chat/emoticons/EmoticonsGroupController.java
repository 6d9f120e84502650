/*
 * Builds the view of one emoticon group: its title, an attribution link shown only when the group
 * has a non-blank attribution, and one loaded emoticon view per emoticon in a flow pane. The click
 * handler given to setGroup is passed down to every emoticon view, so a click reaches whoever
 * built the group.
 */
package com.alnofen.client.chat.emoticons;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.theme.UiService;

import java.util.function.Consumer;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class EmoticonsGroupController implements Controller<VBox> {

    private final UiService uiService;
    private final EmoticonService emoticonService;
    private final PlatformService platformService;

    public VBox root;
    public Label groupLabel;
    public HBox attributionPane;
    public Hyperlink attributionHyperlink;
    public FlowPane emoticonsPane;

    public void initialize() {
        // Tying managed to visible makes the hidden attribution pane also give up its space in the
        // layout.
        attributionPane.managedProperty().bind(attributionPane.visibleProperty());
    }

    public void setGroup(EmoticonsGroup group, Consumer<String> onEmoticonClicked) {
        groupLabel.setText(group.name());
        // Null and blank attributions are treated the same: the pane is hidden and the link gets
        // no action.
        boolean attributed = group.attribution() != null && !group.attribution().isBlank();
        attributionPane.setVisible(attributed);
        if (attributed) {
            attributionHyperlink.setText(group.attribution());
            attributionHyperlink.setOnAction(event -> platformService.showDocument(group.attribution()));
        }
        group.emoticons().forEach(emoticon -> {
            // Only the first shortcode stands for the emoticon; it is both the image key and the
            // value passed to the click handler.
            String shortcode = emoticon.shortcodes().getFirst();
            EmoticonController controller = uiService.loadFxml("theme/chat/emoticons/emoticon.fxml");
            controller.setEmoticon(shortcode, emoticonService.getImageByShortcode(shortcode), onEmoticonClicked);
            // Views are appended, so each call adds to what earlier calls placed in the pane.
            emoticonsPane.getChildren().add(controller.getRoot());
        });
    }

    @Override
    public VBox getRoot() {
        return root;
    }
}
