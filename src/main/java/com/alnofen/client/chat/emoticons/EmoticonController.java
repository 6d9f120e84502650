/*
 * Drives one emoticon tile. setEmoticon sets the image, installs a tooltip with the shortcode and
 * registers a click handler that passes the shortcode to the supplied consumer.
 */
package com.alnofen.client.chat.emoticons;

import com.alnofen.client.fx.Controller;

import java.util.function.Consumer;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * One emoticon button of the emoticons window; a click hands its shortcode on.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class EmoticonController implements Controller<StackPane> {

    public StackPane root;
    public ImageView emoticonImageView;

    /**
     * Empty because nothing can be wired before setEmoticon provides the shortcode, image and
     * callback.
     */
    public void initialize() {
    }

    public void setEmoticon(String shortcode, Image image, Consumer<String> onEmoticonClicked) {
        emoticonImageView.setImage(image);
        // The tooltip is installed on the root pane, so hovering anywhere on the tile shows the
        // shortcode.
        javafx.scene.control.Tooltip.install(root, new javafx.scene.control.Tooltip(shortcode));
        // Any mouse click on the tile, whichever button, passes the shortcode.
        root.setOnMouseClicked(event -> onEmoticonClicked.accept(shortcode));
    }

    @Override
    public StackPane getRoot() {
        return root;
    }
}
