/*
 * Uses the parent's no-argument constructor, so the item is REPLAY, and an instanceof
 * OpenOnlineReplayVaultEvent check also matches it.
 */
package com.alnofen.client.main.event;

import lombok.Getter;

/** Opens the replay view on the details of one replay. */
@Getter
public class ShowReplayEvent extends OpenOnlineReplayVaultEvent {
  private final int replayId;

  public ShowReplayEvent(int replayId) {
    this.replayId = replayId;
  }
}
