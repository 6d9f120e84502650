/*
 * A request stores the room with the session current at that moment; ready, called again whenever
 * the host becomes ready, opens the room only while that same session is still current. The open
 * predicate reports whether opening worked, and only success ends the pending state.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.user.UserService;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Opens a chat room in the native chat once it is ready: a requested room stays pending until the
 * host takes it. The room twin of {@link NativeChatConversationLink}.
 */
final class NativeChatRoomLink {

    private final Supplier<UserService.AuthenticatedSession> session;
    private final Predicate<String> open;
    private final Runnable reveal;
    /**
     * Both fields are volatile because requests, readiness and clear can come from different
     * threads.
     */
    private volatile String pending;
    private volatile UserService.AuthenticatedSession expected;

    NativeChatRoomLink(Supplier<UserService.AuthenticatedSession> session, Predicate<String> open, Runnable reveal) {
        this.session = session;
        this.open = open;
        this.reveal = reveal;
    }

    void request(String roomId) {
        expected = session.get();
        // The earlier pending room is dropped first, so a request without a session or with a
        // blank room id cancels it.
        pending = null;
        if (expected == null || roomId == null || roomId.isBlank()) {
            return;
        }
        pending = roomId;
        ready();
    }

    void ready() {
        // After a login change the room is not opened, but it stays pending in case the expected
        // session comes back.
        if (pending == null || expected == null || !expected.equals(session.get())) {
            return;
        }
        // The room stays pending until open succeeds; ready runs again when the host is ready.
        if (open.test(pending)) {
            pending = null;
        }
    }

    /**
     * What a click on a notification of the room does: shows the chat and opens the room.
     */
    Runnable activation(String roomId) {
        return () -> {
            reveal.run();
            request(roomId);
        };
    }

    void clear() {
        pending = null;
        expected = null;
    }
}
