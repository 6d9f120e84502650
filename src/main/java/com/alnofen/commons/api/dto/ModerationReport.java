/*
 * Holds a report of type moderationReport: description, notice and private note, a
 * ModerationReportStatus, the reporter, the reported players, the last moderator and the game
 * concerned.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A report about players, handled by moderators. */
@Getter
@Setter
@NoArgsConstructor
@Type("moderationReport")
public class ModerationReport extends AbstractEntity {
  private String reportDescription;
  private ModerationReportStatus reportStatus;
  /**
   * A free string; nothing here parses or checks its format.
   */
  private String gameIncidentTimecode;
  private String moderatorNotice;
  private String moderatorPrivateNote;
  @Relationship("reporter")
  private Player reporter;
  @Relationship("lastModerator")
  private Player lastModerator;
  @Relationship("reportedUsers")
  private List<Player> reportedUsers;
  @Relationship("game")
  private Game game;
}
