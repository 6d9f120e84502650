/*
 * Holds the answer of type me; unlike the other DTOs it extends no base class and declares its own
 * @Id field, userId. Groups and permissions are sets, so duplicates collapse.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The signed-in user as the API's /me endpoint describes it: name, groups and permissions. */
@Getter
@Setter
@NoArgsConstructor
@Type("me")
public class MeResult {
  @Id
  private String userId;
  private String userName;
  private String email;
  private Set<String> groups;
  private Set<String> permissions;
}
