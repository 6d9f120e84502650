/*
 * Lombok supplies getters, setters, and an equals and hashCode built only on the field marked for
 * inclusion. @Id tells the JSON:API converter which field holds the resource id.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Id;

import java.time.OffsetDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/** Base of the API's resources: the id and the create and update times. Equal by type and id. */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class AbstractEntity {
  @Id
  @EqualsAndHashCode.Include
  private String id;
  private OffsetDateTime createTime;
  private OffsetDateTime updateTime;
}
