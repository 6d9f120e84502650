package com.alnofen.client.chat.nativechat;

import com.alnofen.client.net.ConnectionState;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Holds the native chat connection state and the reconnect handler. */
@Component
public final class NativeChatConnectionStatus {
    private static final Logger LOG = LoggerFactory.getLogger(NativeChatConnectionStatus.class);

    private final ReadOnlyObjectWrapper<ConnectionState> state =
            new ReadOnlyObjectWrapper<>(ConnectionState.DISCONNECTED);
    private Runnable reconnect;
    /**
     * Remembers a reconnect request made while no handler was registered.
     */
    private boolean reconnectPending;

    public ReadOnlyObjectProperty<ConnectionState> stateProperty() {
        return state.getReadOnlyProperty();
    }

    /**
     * Repeating the current state neither logs nor notifies listeners.
     */
    public void update(ConnectionState value) {
        if (state.get() == value) {
            return;
        }
        state.set(value);
        LOG.info("[GAF Chat] connection: {}", value);
    }

    /** Registers the active chat surface's reconnect handler. */
    public void onReconnect(Runnable action) {
        reconnect = action;
        if (reconnectPending) {
            reconnectPending = false;
            // A pending request runs later on the FX thread. reconnect() runs the handler directly
            // on the caller's thread.
            Platform.runLater(action);
        }
    }

    /**
     * Runs the registered reconnect handler, or keeps the request pending until a handler
     * is registered.
     */
    public void reconnect() {
        if (reconnect == null) {
            reconnectPending = true;
        } else {
            reconnect.run();
        }
    }

    /** Removes only the currently registered handler for the surface being closed. */
    public void clearReconnect(Runnable action) {
        // Identity check, so a closing surface cannot remove a newer surface's handler.
        if (reconnect != action) {
            return;
        }
        reconnect = null;
        reconnectPending = false;
    }
}
