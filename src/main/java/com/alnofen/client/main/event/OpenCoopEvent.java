/*
 * Carries only PLAY, so its class alone sets it apart from other PLAY events.
 */
package com.alnofen.client.main.event;

/** Opens the play view on the co-op missions. */
public class OpenCoopEvent extends NavigateEvent {
  public OpenCoopEvent() {
    super(NavigationItem.PLAY);
  }
}
