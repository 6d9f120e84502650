/*
 * Holds the session the lease was created in and compares it with the supplier's current session
 * on each requireCurrent call. The close flag and the one-attempt flag are atomic, so several
 * threads can share a lease, and once closed it stays closed.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.user.UserService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Ties one native-chat run to the login session it started in. Once the user logs out or in as
 * someone else, or the lease is closed, {@link #requireCurrent()} denies every further step.
 */
final class NativeChatSessionLease {

    private final UserService.AuthenticatedSession session;
    private final Supplier<UserService.AuthenticatedSession> current;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean attemptClaimed = new AtomicBoolean();

    NativeChatSessionLease(UserService.AuthenticatedSession session,
                           Supplier<UserService.AuthenticatedSession> current) {
        // A lease cannot exist without a session; creating one while logged out fails with the
        // denial at once.
        if (session == null) {
            throw new NativeChatHandoffClient.HandoffDenied();
        }
        this.session = session;
        this.current = current;
    }

    int playerId() {
        return session.playerId();
    }

    void requireCurrent() {
        if (closed.get() || !session.equals(current.get())) {
            throw new NativeChatHandoffClient.HandoffDenied();
        }
    }

    /**
     * One sign-in handoff per lease; a second one is denied.
     */
    void claimAttempt() {
        requireCurrent();
        // compareAndSet lets only the first caller through, even when two callers race; every
        // later call is denied, as is any call after the session changed.
        if (!attemptClaimed.compareAndSet(false, true)) {
            throw new NativeChatHandoffClient.HandoffDenied();
        }
    }

    void close() {
        closed.set(true);
    }
}
