/*
 * Lets the user file a report about another player and shows the reports they filed before.
 * initialize binds each table column to text drawn from the report and loads the user's past
 * reports. onReportButtonClicked checks the form, looks the offender up by name and posts a new
 * report; on success it clears the form and reloads the table. Service results are always handed
 * to runLater before controls are touched, and the report button stays disabled while a report is
 * being sent.
 */
package com.alnofen.client.reporting;

import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.api.dto.ModerationReportStatus;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.TextFields;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Reports a player to the moderators (offender, description, optional game id and time) and lists
 * the user's previous reports with the moderators' answers.
 */
@Slf4j
@Component
@Scope(SCOPE_PROTOTYPE)
@RequiredArgsConstructor
public class ReportDialogController implements Controller<VBox> {

  private final ModerationService moderationService;
  private final PlayerService playerService;
  private final NotificationService notificationService;
  private final UiService uiService;
  private final TimeService timeService;
  private final I18n i18n;

  public VBox reportDialogRoot;
  public Label reportLabel;
  public TextField offender;
  public TextArea reportDescription;
  public TextField gameId;
  public TextField gameTime;
  public Button reportButton;
  public TableView<ModerationReportBean> reportTable;
  public TableColumn<ModerationReportBean, String> idColumn;
  public TableColumn<ModerationReportBean, String> createTimeColumn;
  public TableColumn<ModerationReportBean, String> offenderColumn;
  public TableColumn<ModerationReportBean, String> gameColumn;
  public TableColumn<ModerationReportBean, String> descriptionColumn;
  public TableColumn<ModerationReportBean, String> moderatorColumn;
  public TableColumn<ModerationReportBean, String> noticeColumn;
  public TableColumn<ModerationReportBean, String> statusColumn;

  private Window ownerWindow;

  @Override
  public void initialize() {
    column(idColumn, report -> String.valueOf(report.getId()));
    // A missing creation time shows as an empty cell instead of reaching the formatter.
    column(createTimeColumn, report -> report.getCreateTime() == null ? "" : timeService.asDateTime(report.getCreateTime()));
    // Several reported users are joined into one cell, separated by commas.
    column(offenderColumn, report -> report.getReportedUsers().stream().map(PlayerBean::getUsername).collect(Collectors.joining(", ")));
    column(gameColumn, report -> Optional.ofNullable(report.getGame()).map(ReplayBean::getId).map(String::valueOf).orElse(""));
    column(descriptionColumn, ModerationReportBean::getReportDescription);
    column(moderatorColumn, report -> Optional.ofNullable(report.getLastModerator()).map(PlayerBean::getUsername).orElse(""));
    column(noticeColumn, ModerationReportBean::getModeratorNotice);
    column(statusColumn, report -> Optional.ofNullable(report.getReportStatus())
        .map(status -> i18n.get("moderationReports.status." + status.name().toLowerCase())).orElse(""));
    // Past reports load as soon as the columns are set, so the table fills without any further
    // call.
    loadPreviousReports();
  }

  private void column(TableColumn<ModerationReportBean, String> column, Function<ModerationReportBean, String> value) {
    // Wraps the computed text in a read-only property; the text is taken from the bean when the
    // table asks for it.
    column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
  }

  private void loadPreviousReports() {
    PlayerBean me = playerService.getCurrentPlayer();
    // Without a current player there is no reporter id to query, so the table stays empty.
    if (me == null) {
      return;
    }
    moderationService.getModerationReports(me.getId()).whenComplete((reports, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        // A failed load is only logged, and the table keeps whatever it showed.
        log.warn("Loading own moderation reports failed", error);
        return;
      }
      reportTable.getItems().setAll(reports);
    }));
  }

  /** Offers the names of the players online now while the offender is typed. */
  public void setAutoCompleteWithOnlinePlayers() {
    // Matches names case-insensitively anywhere in the name and offers them sorted; typing "ab"
    // matches both "Abel" and "Cabot".
    TextFields.bindAutoCompletion(offender, request -> playerService.getPlayerNames().stream()
        .filter(name -> name.toLowerCase().contains(request.getUserText().toLowerCase()))
        .sorted()
        .toList());
  }

  public void setOwnerWindow(Window ownerWindow) {
    this.ownerWindow = ownerWindow;
  }

  public void show() {
    // Each call opens a new stage around the same root; the owner is set only when one was given.
    Stage stage = new Stage();
    if (ownerWindow != null) {
      stage.initOwner(ownerWindow);
    }
    stage.setTitle(i18n.get("report.title"));
    stage.setScene(uiService.createScene(reportDialogRoot));
    stage.show();
  }

  public void onReportButtonClicked() {
    String offenderName = offender.getText() == null ? "" : offender.getText().trim();
    String description = reportDescription.getText() == null ? "" : reportDescription.getText().trim();
    // Both fields are trimmed first, so input of only spaces counts as missing.
    if (offenderName.isEmpty() || description.isEmpty()) {
      notificationService.addImmediateWarnNotification("report.missingFields");
      return;
    }
    Integer game = null;
    String gameIdText = gameId.getText() == null ? "" : gameId.getText().trim();
    if (!gameIdText.isEmpty()) {
      try {
        // A game id that is not an integer, such as "12a", stops the report with a warning that
        // names the text.
        game = Integer.parseInt(gameIdText);
      } catch (NumberFormatException e) {
        notificationService.addImmediateWarnNotification("report.invalidGameId", gameIdText);
        return;
      }
    }
    // The lambda below needs an effectively final copy of the parsed id.
    Integer reportedGameId = game;
    // Disabling the button blocks a second submit until the completion handler enables it again.
    reportButton.setDisable(true);
    playerService.getPlayerByName(offenderName)
        .thenCompose(player -> {
          if (player.isEmpty()) {
            // An unknown name fails the chain with the name as the message, which the completion
            // handler tells apart from send failures.
            throw new IllegalArgumentException(offenderName);
          }
          ModerationReportBean report = new ModerationReportBean();
          report.setReportDescription(description);
          // The report is sent as awaiting, and it carries the game only as a bean holding its id.
          report.setReportStatus(ModerationReportStatus.AWAITING);
          report.setReportedUsers(List.of(player.get()));
          // A blank incident time is sent as null; other text is trimmed.
          report.setGameIncidentTimeCode(gameTime.getText() == null || gameTime.getText().isBlank() ? null : gameTime.getText().trim());
          if (reportedGameId != null) {
            ReplayBean replay = new ReplayBean();
            replay.setId(reportedGameId);
            report.setGame(replay);
          }
          return moderationService.postModerationReport(report);
        })
        .whenComplete((created, error) -> JavaFxUtil.runLater(() -> {
          reportButton.setDisable(false);
          // A failure thrown inside a later stage usually reaches whenComplete wrapped in a
          // CompletionException, so the cause is checked to recognise the unknown-player case.
          Throwable cause = error != null && error.getCause() != null ? error.getCause() : error;
          if (cause instanceof IllegalArgumentException) {
            notificationService.addImmediateWarnNotification("report.noSuchPlayer", offenderName);
          } else if (error != null) {
            log.error("Sending the report failed", error);
            notificationService.addImmediateErrorNotification(error, "report.failed");
          } else {
            notificationService.addImmediateInfoNotification("report.success");
            offender.clear();
            reportDescription.clear();
            gameId.clear();
            gameTime.clear();
            // After success the form is emptied and the table reloaded, so the new report shows.
            loadPreviousReports();
          }
        }));
  }

  @Override
  public VBox getRoot() {
    return reportDialogRoot;
  }
}
