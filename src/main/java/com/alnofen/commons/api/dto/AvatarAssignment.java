/*
 * A JSON:API resource of type avatarAssignment that links one avatar and one player through
 * relationships. Selected and expiresAt are plain attributes, and both may be null.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.time.OffsetDateTime;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An avatar given to a player. */
@Getter
@Setter
@NoArgsConstructor
@Type("avatarAssignment")
public class AvatarAssignment extends AbstractEntity {
  private Boolean selected;
  private OffsetDateTime expiresAt;
  @Relationship("avatar")
  private Avatar avatar;
  @Relationship("player")
  private Player player;
}
