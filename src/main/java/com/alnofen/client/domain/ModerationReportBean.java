/*
 * Holds one moderation report as JavaFX properties, so screens can bind to each field and see
 * changes as they are set. Every getter and setter reads or writes the matching property, and the
 * property accessors hand out those same live objects. The reported users sit in one observable
 * list that is refilled, never replaced, so bindings and listeners on it keep working when a new
 * set of users arrives. Player and replay beans describe who reported, who last handled the report
 * and which game it concerns.
 */
package com.alnofen.client.domain;

import com.alnofen.commons.api.dto.ModerationReportStatus;
import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A report about players, handled by moderators. */
public class ModerationReportBean extends AbstractEntityBean {

  /**
   * Every string and object property here starts as null, and no setter checks or trims what it is
   * given.
   */
  private final StringProperty reportDescription = new SimpleStringProperty(this, "reportDescription");
  private final ObjectProperty<ModerationReportStatus> reportStatus = new SimpleObjectProperty<>(this, "reportStatus");
  /**
   * Kept as free text; nothing in this class parses or validates it.
   */
  private final StringProperty gameIncidentTimeCode = new SimpleStringProperty(this, "gameIncidentTimeCode");
  private final StringProperty moderatorNotice = new SimpleStringProperty(this, "moderatorNotice");
  private final StringProperty moderatorPrivateNote = new SimpleStringProperty(this, "moderatorPrivateNote");
  /**
   * Separate from the reporter property; nothing here ties the two together.
   */
  private final ObjectProperty<PlayerBean> lastModerator = new SimpleObjectProperty<>(this, "lastModerator");
  private final ObjectProperty<PlayerBean> reporter = new SimpleObjectProperty<>(this, "reporter");
  /**
   * Final and created once, so code that holds this list or listens to it keeps seeing later
   * updates.
   */
  private final ObservableList<PlayerBean> reportedUsers = FXCollections.observableArrayList();
  /**
   * Refers to the replay bean of the game, not to a live GameBean.
   */
  private final ObjectProperty<ReplayBean> game = new SimpleObjectProperty<>(this, "game");

  public String getReportDescription() {
    return reportDescription.get();
  }

  public void setReportDescription(String reportDescription) {
    this.reportDescription.set(reportDescription);
  }

  public StringProperty reportDescriptionProperty() {
    return reportDescription;
  }

  public ModerationReportStatus getReportStatus() {
    return reportStatus.get();
  }

  public void setReportStatus(ModerationReportStatus reportStatus) {
    this.reportStatus.set(reportStatus);
  }

  public ObjectProperty<ModerationReportStatus> reportStatusProperty() {
    return reportStatus;
  }

  public String getGameIncidentTimeCode() {
    return gameIncidentTimeCode.get();
  }

  public void setGameIncidentTimeCode(String gameIncidentTimeCode) {
    this.gameIncidentTimeCode.set(gameIncidentTimeCode);
  }

  public StringProperty gameIncidentTimeCodeProperty() {
    return gameIncidentTimeCode;
  }

  public String getModeratorNotice() {
    return moderatorNotice.get();
  }

  public void setModeratorNotice(String moderatorNotice) {
    this.moderatorNotice.set(moderatorNotice);
  }

  public StringProperty moderatorNoticeProperty() {
    return moderatorNotice;
  }

  public String getModeratorPrivateNote() {
    return moderatorPrivateNote.get();
  }

  public void setModeratorPrivateNote(String moderatorPrivateNote) {
    this.moderatorPrivateNote.set(moderatorPrivateNote);
  }

  public StringProperty moderatorPrivateNoteProperty() {
    return moderatorPrivateNote;
  }

  public PlayerBean getLastModerator() {
    return lastModerator.get();
  }

  public void setLastModerator(PlayerBean lastModerator) {
    this.lastModerator.set(lastModerator);
  }

  public ObjectProperty<PlayerBean> lastModeratorProperty() {
    return lastModerator;
  }

  public PlayerBean getReporter() {
    return reporter.get();
  }

  public void setReporter(PlayerBean reporter) {
    this.reporter.set(reporter);
  }

  public ObjectProperty<PlayerBean> reporterProperty() {
    return reporter;
  }

  public ObservableList<PlayerBean> getReportedUsers() {
    return reportedUsers;
  }

  /**
   * setAll copies the given elements into the existing list as one replacement change, and the
   * caller's list itself is not kept; null empties the list instead of failing.
   */
  public void setReportedUsers(List<PlayerBean> reportedUsers) {
    if (reportedUsers == null) {
      this.reportedUsers.clear();
    } else {
      this.reportedUsers.setAll(reportedUsers);
    }
  }

  public ReplayBean getGame() {
    return game.get();
  }

  public void setGame(ReplayBean game) {
    this.game.set(game);
  }

  public ObjectProperty<ReplayBean> gameProperty() {
    return game;
  }
}
