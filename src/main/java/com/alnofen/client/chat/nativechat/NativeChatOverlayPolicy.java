/*
 * Clips the overlay to the chat's mapped bounds, makes the result relative to the chat's top-left
 * corner and scales it to pixels. It rounds outward so the hole covers the whole overlap. Missing
 * bounds, bad scales or no overlap give null.
 */
package com.alnofen.client.chat.nativechat;

import javafx.geometry.Bounds;

/** Computes the scaled intersection of an overlay with the chat area as a native hole. */
final class NativeChatOverlayPolicy {

    record Hole(int left, int top, int right, int bottom, int radiusX, int radiusY) {
        Hole(int left, int top, int right, int bottom) {
            this(left, top, right, bottom, 0, 0);
        }
    }

    static Hole hole(Bounds mapped, Bounds assignedOverlay, double scaleX, double scaleY) {
        if (mapped == null || assignedOverlay == null
                || !Double.isFinite(scaleX) || !Double.isFinite(scaleY)
                || scaleX <= 0 || scaleY <= 0 || assignedOverlay.isEmpty()) {
            return null;
        }
        double left = Math.max(mapped.getMinX(), assignedOverlay.getMinX());
        double top = Math.max(mapped.getMinY(), assignedOverlay.getMinY());
        double right = Math.min(mapped.getMaxX(), assignedOverlay.getMaxX());
        double bottom = Math.min(mapped.getMaxY(), assignedOverlay.getMaxY());
        if (left >= right || top >= bottom) {
            return null;
        }
        // Example: with mapped minX 100, an overlap from 110.3 to 150 and scaleX 1.5, left is
        // floor(15.45) = 15 and right is ceil(75) = 75.
        return new Hole((int) Math.floor((left - mapped.getMinX()) * scaleX),
            (int) Math.floor((top - mapped.getMinY()) * scaleY),
            (int) Math.ceil((right - mapped.getMinX()) * scaleX),
            (int) Math.ceil((bottom - mapped.getMinY()) * scaleY));
    }
}
