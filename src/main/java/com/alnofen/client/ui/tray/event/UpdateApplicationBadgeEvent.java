/*
 * A record that carries a signed change to the badge count; ofDelta builds the same record as the
 * constructor.
 */
package com.alnofen.client.ui.tray.event;

/** Changes the number shown on the application's badge (unread messages) by the delta. */
public record UpdateApplicationBadgeEvent(int delta) {

  public static UpdateApplicationBadgeEvent ofDelta(int delta) {
    return new UpdateApplicationBadgeEvent(delta);
  }
}
