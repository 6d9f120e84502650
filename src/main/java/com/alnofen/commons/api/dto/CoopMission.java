/*
 * A JSON:API resource of type coopMission with plain attributes only. Lombok supplies the
 * accessors and a no-argument constructor.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A coop mission. */
@Getter
@Setter
@NoArgsConstructor
@Type("coopMission")
public class CoopMission extends AbstractEntity {
  private String name;
  private String description;
  private Integer version;
  private String category;
  private String downloadUrl;
  private String thumbnailUrlSmall;
  private String thumbnailUrlLarge;
  private String folderName;
}
