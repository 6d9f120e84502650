/*
 * Decides whether a proposed popup rectangle intersects the host's bounds.
 */
package com.alnofen.client.chat.nativechat;

final class NativeChatPopupPolicy {

    private NativeChatPopupPolicy() {}

    static boolean overlaps(javafx.geometry.Bounds host, double x, double y, double width, double height) {
        // Missing bounds or a non-finite value count as overlapping; an empty rectangle never
        // overlaps, and edges that only touch don't count, because the comparisons are strict.
        if (host == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)) {
            return true;
        }
        if (width <= 0 || height <= 0) {
            return false;
        }
        return x < host.getMaxX() && x + width > host.getMinX()
                && y < host.getMaxY() && y + height > host.getMinY();
    }
}
