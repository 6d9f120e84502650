/*
 * Fills one result card from a replay bean and forwards its buttons to ReplayService. The
 * controller is prototype-scoped, so each card has its own instance. initialize runs first, then
 * setReplay writes every label from the bean and stores it for the click handlers. Deletion and
 * detail opening reach the list through the two listener fields, which may stay null.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.domain.ReviewsSummaryBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.vault.review.StarsController;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A replay in the vault's result list: map, time, mod, teams, rating, watch (and delete for local ones). */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReplayCardController implements Controller<VBox> {

  private final ReplayService replayService;
  private final MapService mapService;
  private final NotificationService notificationService;
  private final I18n i18n;

  @FXML
  public VBox replayTileRoot;
  @FXML
  public ImageView mapThumbnailImageView;
  @FXML
  public Label numberOfReviewsLabel;
  @FXML
  public StarsController starsController;
  @FXML
  public Label dateLabel;
  @FXML
  public Label timeLabel;
  @FXML
  public Label modLabel;
  @FXML
  public Label gameTitleLabel;
  @FXML
  public Label onMapLabel;
  @FXML
  public HBox teamsContainer;
  @FXML
  public Label playerCountLabel;
  @FXML
  public Label ratingLabel;
  @FXML
  public Label qualityLabel;
  @FXML
  public TextField replayIdField;
  @FXML
  public Button deleteButton;
  @FXML
  public Button watchButton;

  /**
   * Set by setReplay, and read by every click handler.
   */
  private ReplayBean replay;
  @Setter
  private Consumer<ReplayBean> onOpenDetailListener;
  @Setter
  private Runnable onDeleteListener;

  @Override
  public void initialize() {
    // Managed follows visible, so hidden nodes such as the delete button of a vault replay take no
    // room in the layout.
    JavaFxUtil.bindManagedToVisible(deleteButton, qualityLabel, numberOfReviewsLabel);
    qualityLabel.setVisible(false);
  }

  public void setReplay(ReplayBean replay) {
    this.replay = replay;
    // A missing map version or folder name leaves the thumbnail unchanged.
    String folder = replay.getMapVersion() == null ? null : replay.getMapVersion().getFolderName();
    if (folder != null) {
      mapThumbnailImageView.setImage(mapService.loadPreview(replay.getMapVersion(), PreviewSize.SMALL));
    }
    onMapLabel.setText(replay.getMapVersion() == null || replay.getMapVersion().getMap() == null
        ? i18n.get("game.onUnknownMap") : i18n.get("game.onMapFormat", replay.getMapVersion().getMap().getDisplayName()));
    gameTitleLabel.setText(replay.getTitle());
    // A replay without an id shows an empty field instead of a "#" prefix with nothing after it.
    replayIdField.setText(replay.getId() == null ? "" : "#" + replay.getId());
    // Without a start time, the date and time labels keep their previous text.
    if (replay.getStartTime() != null) {
      dateLabel.setText(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(i18n.getUserSpecificLocale())
          .format(replay.getStartTime()));
      timeLabel.setText(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(i18n.getUserSpecificLocale())
          .format(replay.getStartTime()));
    }
    modLabel.setText(replay.getFeaturedMod() == null ? "" : replay.getFeaturedMod().getDisplayName());
    playerCountLabel.setText(i18n.number(ReplayTeams.playerCount(replay)));
    // The average is rounded to a whole number, for example 1234.6 becomes 1235. With no average
    // the label shows a dash.
    ratingLabel.setText(ReplayTeams.averageRating(replay).isPresent()
        ? i18n.number(Math.round(ReplayTeams.averageRating(replay).getAsDouble())) : "-");
    ReviewsSummaryBean summary = replay.getReviewsSummary();
    // A replay without a reviews summary shows zero reviews and zero stars.
    numberOfReviewsLabel.setText(i18n.number(summary == null ? 0 : summary.getReviews()));
    starsController.setValue(summary == null ? 0 : summary.getAverageScore());
    teamsContainer.getChildren().setAll(ReplayTeams.render(replay, i18n, false));
    // Only local replays, which have a file, can be deleted.
    deleteButton.setVisible(LocalReplayBean.fileOf(replay) != null);
    watchButton.setDisable(!replay.isReplayAvailable());
    // The duration is appended to the time text set just above, since both need a start time. A
    // game of 3909 seconds adds " (1:05:09)". Setting a replay again rewrites the time first, so
    // the suffix never doubles.
    if (replay.getStartTime() != null && replay.getEndTime() != null) {
      Duration duration = Duration.between(replay.getStartTime(), replay.getEndTime());
      timeLabel.setText(timeLabel.getText() + " (" + String.format("%d:%02d:%02d", duration.toHours(),
          duration.toMinutesPart(), duration.toSecondsPart()) + ")");
    }
  }

  public void onWatchButtonClicked() {
    // A failed start, including a failed download of a vault replay, becomes an error
    // notification. Returning null ends the chain normally.
    replayService.runReplay(replay).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "replayCouldNotBeStarted", replay.getId());
      return null;
    });
  }

  public void onDeleteButtonClicked() {
    // The deletion runs off the UI thread, so its outcome is handled in runLater before
    // notifications or listeners are touched.
    replayService.deleteReplayFile(LocalReplayBean.fileOf(replay)).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "replay.couldNotDeleteLocal", LocalReplayBean.fileOf(replay));
      } else if (onDeleteListener != null) {
        onDeleteListener.run();
      }
    }));
  }

  public void onShowReplayDetail() {
    if (onOpenDetailListener != null) {
      onOpenDetailListener.accept(replay);
    }
  }

  @Override
  public VBox getRoot() {
    return replayTileRoot;
  }
}
