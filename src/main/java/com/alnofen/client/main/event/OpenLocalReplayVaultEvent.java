/*
 * Carries only REPLAY, so its class alone separates it from the other replay events.
 */
package com.alnofen.client.main.event;

/** Opens the replay view on the local replays. */
public class OpenLocalReplayVaultEvent extends NavigateEvent {
  public OpenLocalReplayVaultEvent() {
    super(NavigationItem.REPLAY);
  }
}
