/*
 * Transient notification shown over the client content; both constructors pass straight through,
 * leaving duration, position override and style class null.
 */
package com.alnofen.client.notification;

import javafx.scene.image.Image;

/**
 * A notification that is displayed over the client content.
 */
public final class InClientNotification extends TransientNotification {
    public InClientNotification(String title, String text, Image image) {
        super(title, text, image);
    }

    public InClientNotification(String title, String text, Image image, Action.ActionCallback actionCallback) {
        super(title, text, image, actionCallback);
    }
}
