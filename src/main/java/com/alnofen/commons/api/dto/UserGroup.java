/*
 * Describes a group of type userGroup, with its members as Player relationships.
 */
package com.alnofen.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A group of users with permissions. */
@Getter
@Setter
@NoArgsConstructor
@Type("userGroup")
public class UserGroup extends AbstractEntity {
  private String technicalName;
  private String nameKey;
  /**
   * public is a Java keyword, so the field is named public_ and mapped back to the JSON name
   * public.
   */
  @JsonProperty("public")
  private Boolean public_;
  @Relationship("members")
  private List<Player> members;
}
