/*
 * Four fixed relations of the own player to another, each carrying the CSS class name returned by
 * the Lombok getter getCssClass.
 */
package com.alnofen.client.player;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How the own player relates to another player; the CSS class styles the name.
 */
@Getter
@RequiredArgsConstructor
public enum SocialStatus {
  FRIEND("friend"),
  FOE("foe"),
  OTHER("other"),
  SELF("self");

  private final String cssClass;
}
