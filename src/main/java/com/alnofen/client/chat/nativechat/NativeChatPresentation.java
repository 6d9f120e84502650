/*
 * Maps a native chat status text to a coarse startup phase.
 */
package com.alnofen.client.chat.nativechat;

final class NativeChatPresentation {

    enum Phase {
        STARTING,
        READY,
        DISCONNECTED
    }

    /**
     * READY covers the authenticated text, alone or with a "[refresh N]" suffix such as "[refresh
     * 3]". Null and the known startup texts give STARTING, and any other text gives DISCONNECTED.
     */
    static Phase phase(String status) {
        if (status != null && (status.equals("GAF Chat authenticated")
                || status.matches("GAF Chat authenticated \\[refresh [0-9]+\\]")
                || status.startsWith("Native chat embedded"))) {
            return Phase.READY;
        }
        return status == null || status.equals("Not started") || status.equals("GAF Chat signing in")
                || status.startsWith("Starting native chat")
                ? Phase.STARTING : Phase.DISCONNECTED;
    }
}
