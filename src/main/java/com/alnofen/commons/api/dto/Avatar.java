/*
 * A JSON:API resource of type avatar with Lombok accessors. Assignments is a relationship that
 * links to assignment resources rather than a plain attribute.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An avatar picture. */
@Getter
@Setter
@NoArgsConstructor
@Type("avatar")
public class Avatar extends AbstractEntity {
  private String url;
  private String tooltip;
  @Relationship("assignments")
  private List<AvatarAssignment> assignments;
}
