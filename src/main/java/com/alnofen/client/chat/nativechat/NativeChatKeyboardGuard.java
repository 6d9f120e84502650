/*
 * Installs itself as a key event filter on one scene at a time and consumes key events while the
 * supplier reports that the native chat has the keyboard. It also remembers keys pressed during
 * native focus. Their release and typed events are then consumed even if focus returns to JavaFX
 * before the key goes up.
 */
package com.alnofen.client.chat.nativechat;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/** Suppresses JavaFX key events while the native chat owns the keyboard. */
final class NativeChatKeyboardGuard implements EventHandler<KeyEvent>, AutoCloseable {

    private final BooleanSupplier nativeOwnsKeyboard;
    private final EnumSet<KeyCode> suppressedKeys = EnumSet.noneOf(KeyCode.class);
    private boolean nativeKeySequence;
    private Scene scene;

    NativeChatKeyboardGuard(BooleanSupplier nativeOwnsKeyboard) {
        this.nativeOwnsKeyboard = nativeOwnsKeyboard;
    }

    void attach(Scene nextScene) {
        if (scene == nextScene) {
            return;
        }
        if (scene != null) {
            scene.removeEventFilter(KeyEvent.ANY, this);
        }
        releaseKeyboard();
        scene = nextScene;
        if (scene != null) {
            scene.addEventFilter(KeyEvent.ANY, this);
        }
    }

    @Override
    public void handle(KeyEvent event) {
        boolean nativeFocused = nativeOwnsKeyboard.getAsBoolean();
        boolean suppress = nativeFocused;
        // Example: A pressed with native focus is consumed and recorded. After focus moves back,
        // its release is still consumed because remove returns true, and the emptied set ends the
        // sequence.
        if (event.getEventType() == KeyEvent.KEY_PRESSED) {
            nativeKeySequence = nativeFocused;
            if (nativeFocused) {
                suppressedKeys.add(event.getCode());
            }
        } else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
            suppress |= suppressedKeys.remove(event.getCode());
            if (suppressedKeys.isEmpty()) {
                nativeKeySequence = false;
            }
        } else if (event.getEventType() == KeyEvent.KEY_TYPED) {
            suppress |= nativeKeySequence;
        }
        if (suppress) {
            event.consume();
        }
    }

    /**
     * Forgets pending keys, so later releases are judged only by the current focus.
     */
    void releaseKeyboard() {
        suppressedKeys.clear();
        nativeKeySequence = false;
    }

    @Override
    public void close() {
        attach(null);
    }
}
