/*
 * Loads chat badge PNGs from the classpath once, as shared JavaFX images scaled to fit within 32
 * pixels.
 */
package com.alnofen.client.chat;

import java.net.URL;

import javafx.scene.image.Image;

import lombok.experimental.UtilityClass;

/**
 * Общие текстуры бейджей чата.
 */
@UtilityClass
public class ChatPublicBadgeImages {

    public static final double DECODE_MAX_PX = 32;

    public static final Image YOUTUBE_PROMOTION = loadChatBadgePng("/theme/chat/chat-badge-youtube-promotion.png");
    public static final Image BALANCE_COUNCIL = loadChatBadgePng("/theme/chat/chat-badge-balance-council.png");
    public static final Image BOOSTY = loadChatBadgePng("/theme/chat/chat-badge-boosty.png");

    public static Image loadChatBadgePng(String classpathResource) {
        URL url = ChatPublicBadgeImages.class.getResource(classpathResource);

        if (url == null) {
            // A missing resource leaves the matching constant null.
            return null;
        }

        // The image keeps its aspect ratio, is smoothed, and loads synchronously because
        // background loading is off.
        return new Image(url.toExternalForm(), DECODE_MAX_PX, DECODE_MAX_PX, true, true, false);
    }
}
