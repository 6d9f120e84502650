/*
 * Transient notification with a title, text and action callback, but never an image.
 */
package com.alnofen.client.notification;

public final class LobbyFullNotification extends TransientNotification {
    public LobbyFullNotification(String title, String text, Action.ActionCallback actionCallback) {
        super(title, text, null, actionCallback);
    }
}
