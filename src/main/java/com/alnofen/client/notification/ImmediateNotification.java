/*
 * Carries the fixed data of one dialog notification. ImmediateNotificationController renders the
 * text, the stack trace of throwable when one is set, and one button per action.
 */
package com.alnofen.client.notification;

import java.util.List;
import lombok.Getter;

/** A notification that needs the user's attention at once; shown as a dialog over the main window. */
@Getter
public class ImmediateNotification {

  private final String title;
  private final String text;
  private final Severity severity;
  private final Throwable throwable;
  private final List<Action> actions;

  public ImmediateNotification(String title, String text, Severity severity) {
    // The shorter constructors pass no throwable, so their dialogs show no error section.
    this(title, text, severity, null, List.of());
  }

  public ImmediateNotification(String title, String text, Severity severity, List<Action> actions) {
    this(title, text, severity, null, actions);
  }

  public ImmediateNotification(String title, String text, Severity severity, Throwable throwable, List<Action> actions) {
    this.title = title;
    this.text = text;
    this.severity = severity;
    this.throwable = throwable;
    // A null action list becomes empty, so renderers can iterate without a null check.
    this.actions = actions == null ? List.of() : actions;
  }
}
