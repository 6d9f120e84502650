/*
 * Holds a league of type league; unlike most DTOs here it also has an all-arguments constructor,
 * and enabled is a primitive that defaults to false.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A league. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Type("league")
public class League extends AbstractEntity {
  private String technicalName;
  private boolean enabled;
  private String nameKey;
  private String descriptionKey;
}
