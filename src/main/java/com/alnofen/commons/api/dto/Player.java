/*
 * Describes a player account of type player with login, email and user agent, plus its NameRecord
 * entries and avatar assignments, both filled from JSON:API relationships.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A player account of the API. */
@Getter
@Setter
@NoArgsConstructor
@Type("player")
public class Player extends AbstractEntity {
  private String login;
  private String email;
  private String userAgent;
  @Relationship("names")
  private List<NameRecord> names;
  @Relationship("avatarAssignments")
  private List<AvatarAssignment> avatarAssignments;
}
