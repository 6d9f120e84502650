/*
 * Holds one file entry of type featuredModFile as the API returns it: version, group, name, the
 * md5 string, both URLs and the hmac token and parameter, all filled by the JSON:API converter.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One file of a featured mod's current version. */
@Getter
@Setter
@NoArgsConstructor
@Type("featuredModFile")
public class FeaturedModFile extends AbstractEntity {
  private Integer version;
  private String group;
  private String name;
  private String md5;
  private String url;
  private String cacheableUrl;
  private String hmacToken;
  private String hmacParameter;
}
