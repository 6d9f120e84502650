/*
 * Lombok @Data generates the getter, setter, equals, hashCode and toString for the single name
 * field.
 */
package com.alnofen.client.avatar;

import lombok.Data;

/** The "metadata" part of an avatar upload: the avatar's name (its tooltip). */
@Data
public class AvatarMetadata {
  private String name;
}
