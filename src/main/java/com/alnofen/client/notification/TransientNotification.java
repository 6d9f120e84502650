/*
 * Immutable value describing a short-lived notification: title, text, optional image, action
 * callback, display duration, position override and style class. The shorter constructors chain to
 * the seven-argument one and leave omitted fields null, so readers must treat those fields as
 * possibly null. Equality and hashing cover all seven fields, while ordering uses only the text.
 */
package com.alnofen.client.notification;

import com.alnofen.client.preferences.ToastPosition;

import java.util.Objects;

import javafx.scene.image.Image;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a transient notification.
 */
public class TransientNotification implements Comparable<TransientNotification> {
    private final String title;
    private final String text;
    private final Image image;
    private final Action.ActionCallback actionCallback;
    private final Integer durationMs;
    /**
     * Null means no override; LobbyFullDesktopAlert then uses its fallback position, or bottom
     * right.
     */
    private final ToastPosition positionOverride;
    private final String styleClass;

    public TransientNotification(String title, String text) {
        this(title, text, null, null, null, null, null);
    }

    public TransientNotification(String title, String text, Image image, Action.ActionCallback actionCallback) {
        this(title, text, image, actionCallback, null, null, null);
    }

    public TransientNotification(String title, String text, Image image) {
        this(title, text, image, null, null, null, null);
    }

    public TransientNotification(String title, String text, Image image, Action.ActionCallback actionCallback, Integer durationMs) {
        this(title, text, image, actionCallback, durationMs, null, null);
    }

    public TransientNotification(String title, String text, Image image, Action.ActionCallback actionCallback, Integer durationMs, ToastPosition positionOverride) {
        this(title, text, image, actionCallback, durationMs, positionOverride, null);
    }

    public TransientNotification(String title, String text, Image image, Action.ActionCallback actionCallback, Integer durationMs, ToastPosition positionOverride, String styleClass) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.actionCallback = actionCallback;
        this.durationMs = durationMs;
        this.positionOverride = positionOverride;
        this.styleClass = styleClass;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Image getImage() {
        return image;
    }

    public Action.ActionCallback getActionCallback() {
        return actionCallback;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public ToastPosition getPositionOverride() {
        return positionOverride;
    }

    public String getStyleClass() {
        return styleClass;
    }

    /**
     * Orders by text alone, so notifications that differ only in other fields compare as 0 even
     * though equals is false. Both texts must be non-null, or a NullPointerException is thrown.
     */
    @Override
    public int compareTo(@NotNull TransientNotification o) {
        return text.compareTo(o.text);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(title, text, image, actionCallback, durationMs, positionOverride, styleClass);
    }

    /**
     * Using getClass rather than instanceof means an InClientNotification never equals a plain
     * TransientNotification with the same fields. Callbacks written as lambdas compare by
     * identity, so separately created lambdas make otherwise identical notifications unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        var that = (TransientNotification) o;
        return Objects.equals(title, that.title)
                && Objects.equals(text, that.text)
                && Objects.equals(image, that.image)
                && Objects.equals(actionCallback, that.actionCallback)
                && Objects.equals(durationMs, that.durationMs)
                && Objects.equals(positionOverride, that.positionOverride)
                && Objects.equals(styleClass, that.styleClass);
    }
}
