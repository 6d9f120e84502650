/*
 * Resolves a username to a player id and asks the host to open a direct conversation, keeping the
 * id until the host accepts it. Each request bumps a sequence number and records the session. The
 * asynchronous lookup result applies only if no newer request or clear happened and the session is
 * unchanged. ready() retries the open and keeps the id queued while the open predicate returns
 * false.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.user.UserService;

import java.util.concurrent.Executor;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

final class NativeChatConversationLink {
  private final PlayerService players;
  private final NotificationService notifications;
  private final Supplier<UserService.AuthenticatedSession> session;
  private final IntPredicate open;
  private final Executor fx;
  private volatile int sequence;
  private volatile Integer pending;
  private volatile UserService.AuthenticatedSession expected;

  NativeChatConversationLink(PlayerService players, NotificationService notifications,
                             Supplier<UserService.AuthenticatedSession> session,
                             IntPredicate open, Executor fx) {
    this.players = players;
    this.notifications = notifications;
    this.session = session;
    this.open = open;
    this.fx = fx;
  }

  /**
   * The sequence is bumped and pending cleared before validation, so even rejected input cancels
   * an earlier lookup. Null, blank or over-128-character names and a missing session are dropped
   * silently. A failed lookup, a missing player, a non-positive id or the user's own id raises a
   * warning.
   */
  void request(String username) {
    expected = session.get();
    pending = null;
    var origin = expected;
    int request = ++sequence;
    if (origin == null || username == null || username.isBlank() || username.length() > 128) {
      return;
    }
    try {
      players.getPlayerByName(username).whenComplete((player, error) -> fx.execute(() -> {
        if (request != sequence || !origin.equals(session.get())) {
          return;
        }
        if (error != null || player == null || player.isEmpty() ||
            player.get().getId().intValue() <= 0 || player.get().getId().intValue() == origin.playerId()) {
          notifications.addImmediateWarnNotification("nativeChat.conversationFailed");
          return;
        }
        pending = player.get().getId();
        ready();
      }));
    } catch (RuntimeException ignored) {
      if (request == sequence && origin.equals(session.get())) {
        notifications.addImmediateWarnNotification("nativeChat.conversationFailed");
      }
    }
  }

  /**
   * Called on READY and after a lookup; a false result from open leaves the id pending for the
   * next call.
   */
  void ready() {
    if (pending == null || expected == null || !expected.equals(session.get())) {
      return;
    }
    if (open.test(pending)) {
      pending = null;
    }
  }

  /**
   * Bumping the sequence makes any lookup still in flight discard its result.
   */
  void clear() {
    sequence++;
    pending = null;
    expected = null;
  }
}
