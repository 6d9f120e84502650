/*
 * Carries only REPLAY, like the other replay events, so its class is what marks it.
 */
package com.alnofen.client.main.event;

/** Opens the replay view on the live games. */
public class OpenLiveReplayViewEvent extends NavigateEvent {
  public OpenLiveReplayViewEvent() {
    super(NavigationItem.REPLAY);
  }
}
