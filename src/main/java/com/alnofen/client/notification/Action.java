/*
 * Describes one notification button as a title, a Type and an optional callback. The notification
 * controllers run the callback through call and then read the Type to decide whether to close the
 * notification.
 */
package com.alnofen.client.notification;

import javafx.event.Event;
import lombok.Getter;

/** A button of a notification: its title, whether it closes the notification, and what it does. */
@Getter
public class Action {

  private final String title;
  private final Type type;
  private final ActionCallback callback;

  public Action(String title) {
    // Both shorter constructors default to OK_DONE, so their buttons close the notification after
    // running.
    this(title, Type.OK_DONE, null);
  }

  public Action(String title, ActionCallback callback) {
    this(title, Type.OK_DONE, callback);
  }

  public Action(String title, Type type, ActionCallback callback) {
    this.title = title;
    this.type = type;
    this.callback = callback;
  }

  /** Runs the callback, if any. */
  public void call(Event event) {
    // A null callback is allowed; it gives a button that only closes, or, with OK_STAY, does
    // nothing.
    if (callback != null) {
      callback.call(event);
    }
  }

  public enum Type {
    /** The notification closes after the action ran. */
    OK_DONE,
    /** The notification stays open after the action ran. */
    OK_STAY
  }

  @FunctionalInterface
  public interface ActionCallback {
    void call(Event event);
  }
}
