/*
 * Shows one status-page announcement as a title, its start time formatted by the time service, and
 * its message. The nested record is what the status page's JSON maps into, with snake_case start
 * and end fields. The record also decides whether an announcement is current.
 */
package com.alnofen.client.login;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.util.TimeService;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One announcement of the service status page on the login view.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class AnnouncementController implements Controller<VBox> {

  private final TimeService timeService;

  public VBox loginAnnouncementRoot;
  public Label titleLabel;
  public Label timeLabel;
  public Label messageLabel;

  /** An announcement as the status page lists it; it is shown between its start and end. */
  public record Announcement(String title, String description,
                             @JsonProperty("start_on") OffsetDateTime startOn,
                             @JsonProperty("end_on") OffsetDateTime endOn) {

    public boolean isActive(OffsetDateTime now) {
      // Active from its start, inclusive, to its end, exclusive, with missing bounds open: an
      // announcement from 10:00 to 12:00 shows at 10:00 but not at 12:00.
      return (startOn == null || !startOn.isAfter(now)) && (endOn == null || endOn.isAfter(now));
    }
  }

  @Override
  public VBox getRoot() {
    return loginAnnouncementRoot;
  }

  public void setAnnouncement(Announcement announcement) {
    titleLabel.setText(announcement.title());
    // Without a start, the time label is left empty.
    timeLabel.setText(announcement.startOn() == null ? "" : timeService.asDateTime(announcement.startOn()));
    messageLabel.setText(announcement.description());
  }
}
