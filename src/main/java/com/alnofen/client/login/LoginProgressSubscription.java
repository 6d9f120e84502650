/*
 * Keeps a subscriber registered on a Guava EventBus while either of two flags is set: attached,
 * which starts true, or active, which begin() sets and end() clears. The constructor registers at
 * once. Each synchronized mutator changes one flag and then reconciles registration, so a login in
 * progress still receives events after detaching.
 */
package com.alnofen.client.login;

import com.google.common.eventbus.EventBus;

final class LoginProgressSubscription {

    private final EventBus bus;
    private final Object subscriber;
    private boolean attached = true;
    private boolean active;
    private boolean registered;

    LoginProgressSubscription(final EventBus bus, final Object subscriber) {
        this.bus = bus;
        this.subscriber = subscriber;
        update();
    }

    synchronized void attached(final boolean attached) {
        this.attached = attached;
        update();
    }

    synchronized void begin() {
        active = true;
        update();
    }

    synchronized void end() {
        active = false;
        update();
    }

    // Keeps the subscriber registered while attached or while a login is in progress.
    private void update() {
        final boolean shouldRegister = attached || active;
        // Guava throws when unregistering an object that is not registered, so the registered flag
        // keeps register and unregister calls strictly paired.
        if (shouldRegister == registered) {
            return;
        }
        if (shouldRegister) {
            bus.register(subscriber);
        } else {
            bus.unregister(subscriber);
        }
        registered = shouldRegister;
    }
}
