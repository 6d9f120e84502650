/*
 * Also carries only PLAY, so only its class distinguishes it from OpenCoopEvent.
 */
package com.alnofen.client.main.event;

/** Opens the play view on the custom games list. */
public class OpenCustomGamesEvent extends NavigateEvent {
  public OpenCustomGamesEvent() {
    super(NavigationItem.PLAY);
  }
}
