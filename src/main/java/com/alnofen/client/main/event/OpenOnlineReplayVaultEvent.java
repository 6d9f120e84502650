/*
 * Carries only REPLAY; ShowReplayEvent and ShowUserReplaysEvent extend it with extra data.
 */
package com.alnofen.client.main.event;

/** Opens the replay view on the online vault. */
public class OpenOnlineReplayVaultEvent extends NavigateEvent {
  public OpenOnlineReplayVaultEvent() {
    super(NavigationItem.REPLAY);
  }
}
