/*
 * Lets a moderator change one report's status and its public and private notes in a window.
 * initialize fills the status choice with every status and translates each one for display.
 * setModerationReportBean must be called before onSave, which reads the report's id. onSave sends
 * a fresh bean holding only the id and the three edited values, then on the JavaFX thread either
 * reports the failure and keeps the window open, or runs the save callback and hides the window.
 */
package com.alnofen.client.reporting;

import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.commons.api.dto.ModerationReportStatus;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/** The moderator's edit of one report: status, public note and private note. */
@Slf4j
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class EditModerationReportController implements Controller<GridPane> {

  private final ModerationService moderationService;
  private final NotificationService notificationService;
  private final I18n i18n;

  public GridPane root;
  public TextArea privateNoteTextArea;
  public TextArea publicNoteTextArea;
  public ChoiceBox<ModerationReportStatus> statusChoiceBox;

  private ModerationReportBean report;
  private Runnable onSaveRunnable;

  @Override
  public void initialize() {
    // Every status is offered, so the selection made in setModerationReportBean always finds the
    // report's current status among the items.
    statusChoiceBox.setItems(FXCollections.observableArrayList(ModerationReportStatus.values()));
    statusChoiceBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(ModerationReportStatus status) {
        return status == null ? "" : i18n.get("moderationReports.status." + status.name().toLowerCase());
      }

      @Override
      public ModerationReportStatus fromString(String string) {
        return null;
      }
    });
  }

  public void setModerationReportBean(ModerationReportBean report) {
    this.report = report;
    statusChoiceBox.getSelectionModel().select(report.getReportStatus());
    publicNoteTextArea.setText(report.getModeratorNotice());
    privateNoteTextArea.setText(report.getModeratorPrivateNote());
  }

  public void setOnSaveRunnable(Runnable onSaveRunnable) {
    this.onSaveRunnable = onSaveRunnable;
  }

  public void onSave() {
    // A new bean is built rather than the shown one being changed, so the shown report keeps its
    // values if saving fails.
    ModerationReportBean changed = new ModerationReportBean();
    changed.setId(report.getId());
    changed.setReportStatus(statusChoiceBox.getValue());
    changed.setModeratorNotice(publicNoteTextArea.getText());
    changed.setModeratorPrivateNote(privateNoteTextArea.getText());
    // The future may complete off the JavaFX thread, so the result is handled through runLater
    // before any control is touched.
    moderationService.updateModerationReport(changed).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        log.error("Saving moderation report {} failed", report.getId(), error);
        notificationService.addImmediateErrorNotification(error, "moderationReports.edit.failed");
        return;
      }
      // The optional callback runs before the window is hidden; without one the window only
      // closes.
      if (onSaveRunnable != null) {
        onSaveRunnable.run();
      }
      close();
    }));
  }

  public void close() {
    // A root that is not yet in a scene or window makes close do nothing.
    Window window = root.getScene() == null ? null : root.getScene().getWindow();
    if (window != null) {
      window.hide();
    }
  }

  @Override
  public GridPane getRoot() {
    return root;
  }
}
