/*
 * Holds a leaderboard resource of type leaderboard; nameKey and descriptionKey are kept as given,
 * and this class resolves no text from them.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A rating leaderboard. */
@Getter
@Setter
@NoArgsConstructor
@Type("leaderboard")
public class Leaderboard extends AbstractEntity {
  private String technicalName;
  private String nameKey;
  private String descriptionKey;
}
