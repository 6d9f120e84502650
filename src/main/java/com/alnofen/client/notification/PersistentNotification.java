/*
 * Holds the data of one entry in the notification list. NotificationService keeps these entries,
 * and PersistentNotificationController draws one card for each.
 */
package com.alnofen.client.notification;

import java.util.List;
import lombok.Getter;

/** A notification that stays in the main window's notification list until the user removes it. */
@Getter
public class PersistentNotification {

  private final String text;
  private final Severity severity;
  /**
   * Never null, because a null list passed in becomes empty.
   */
  private final List<Action> actions;
  /** Names the notification, e.g. "server-return:42"; null when it needs no name. */
  private final String id;

  public PersistentNotification(String text, Severity severity) {
    this(text, severity, List.of());
  }

  public PersistentNotification(String text, Severity severity, List<Action> actions) {
    // The shorter constructors give no id, and the two-argument one also gives no actions.
    this(text, severity, actions, null);
  }

  public PersistentNotification(String text, Severity severity, List<Action> actions, String id) {
    this.text = text;
    this.severity = severity;
    this.actions = actions == null ? List.of() : actions;
    this.id = id;
  }
}
