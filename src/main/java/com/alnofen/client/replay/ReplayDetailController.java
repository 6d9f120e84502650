/*
 * Shows one replay in a modal overlay and carries out its actions. setReplay fills the facts and
 * decides, by whether the replay has a local file, which parts apply. Local replays get a delete
 * button; vault replays get rating changes, the performance breakdown and reviews. Game options
 * and chat appear only after onDownloadMoreInfoClicked has obtained and parsed the file.
 * Downloading, parsing and deleting run in the background and return to the UI thread through
 * runLater before any control changes; closing removes the root from its parent pane.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.reporting.ReportDialogController;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.ClipboardUtil;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.client.vault.review.ReviewService;
import com.alnofen.client.vault.review.ReviewsController;
import com.alnofen.commons.replay.GameOption;
import com.alnofen.commons.replay.ReplayChatMessage;
import com.alnofen.commons.replay.ReplayDataParser;

import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The detail of a replay over the vault: facts, teams with rating changes, the performance
 * breakdown, reviews, and (after loading the file) its game options and chat.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReplayDetailController implements Controller<AnchorPane> {

  private final ReplayService replayService;
  private final MapService mapService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final UiService uiService;
  private final ReviewService reviewService;

  @FXML
  public AnchorPane replayDetailRoot;
  @FXML
  public AnchorPane modalPopup;
  @FXML
  public ScrollPane scrollPane;
  @FXML
  public ImageView mapThumbnailImageView;
  @FXML
  public Label titleLabel;
  @FXML
  public Label dateLabel;
  @FXML
  public Label timeLabel;
  @FXML
  public Label modLabel;
  @FXML
  public Label durationLabel;
  @FXML
  public Label replayDurationLabel;
  @FXML
  public Label playerCountLabel;
  @FXML
  public Label ratingLabel;
  @FXML
  public Label qualityLabel;
  @FXML
  public Button watchButton;
  @FXML
  public Label onMapLabel;
  @FXML
  public TextField replayIdField;
  @FXML
  public Button copyButton;
  @FXML
  public HBox teamsInfoBox;
  @FXML
  public Button showRatingChangeButton;
  @FXML
  public Label notRatedReasonLabel;
  @FXML
  public FlowPane teamsContainer;
  @FXML
  public ReplayPerformanceController performanceController;
  @FXML
  public Button reportButton;
  @FXML
  public Button deleteButton;
  @FXML
  public Separator ratingSeparator;
  @FXML
  public VBox reviewsContainer;
  @FXML
  public ReviewsController reviewsController;
  @FXML
  public Separator reviewSeparator;
  @FXML
  public Button downloadMoreInfoButton;
  @FXML
  public VBox moreInformationPane;
  @FXML
  public TableView<GameOption> optionsTable;
  @FXML
  public TableColumn<GameOption, String> optionKeyColumn;
  @FXML
  public TableColumn<GameOption, String> optionValueColumn;
  @FXML
  public TableView<ReplayChatMessage> chatTable;
  @FXML
  public TableColumn<ReplayChatMessage, String> chatGameTimeColumn;
  @FXML
  public TableColumn<ReplayChatMessage, String> chatSenderColumn;
  @FXML
  public TableColumn<ReplayChatMessage, String> chatMessageColumn;

  private ReplayBean replay;
  /**
   * Flipped by showRatingChange. It decides whether the team rendering includes rating changes.
   */
  private boolean showRatingChange;
  @Setter
  private Runnable onDeleteListener;

  @Override
  public void initialize() {
    // Managed follows visible for these nodes, so the parts hidden for local replays or before
    // loading take no space.
    JavaFxUtil.bindManagedToVisible(moreInformationPane, deleteButton, reviewsContainer, reviewSeparator,
        downloadMoreInfoButton, notRatedReasonLabel, showRatingChangeButton, qualityLabel, replayDurationLabel);
    moreInformationPane.setVisible(false);
    notRatedReasonLabel.setVisible(false);
    qualityLabel.setVisible(false);
    // Each cell wraps its value in a new string property. The rows are filled later by
    // showMoreInfo.
    optionKeyColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getKey()));
    optionValueColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getValue()));
    // Chat times use the same h:mm:ss format as the durations.
    chatGameTimeColumn.setCellValueFactory(cell -> new SimpleStringProperty(format(cell.getValue().getTime())));
    chatSenderColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSender()));
    chatMessageColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getMessage()));
  }

  private static String format(Duration duration) {
    // Hours don't wrap at 24. For 3725 seconds this gives "1:02:05".
    return String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
  }

  public void setReplay(ReplayBean replay) {
    this.replay = replay;
    // Having a file is what separates a local replay from a vault replay for every choice below.
    boolean local = LocalReplayBean.fileOf(replay) != null;
    if (replay.getMapVersion() != null && replay.getMapVersion().getFolderName() != null) {
      mapThumbnailImageView.setImage(mapService.loadPreview(replay.getMapVersion(), PreviewSize.LARGE));
    }
    onMapLabel.setText(replay.getMapVersion() == null || replay.getMapVersion().getMap() == null
        ? i18n.get("game.onUnknownMap") : i18n.get("game.onMapFormat", replay.getMapVersion().getMap().getDisplayName()));
    titleLabel.setText(replay.getTitle());
    replayIdField.setText(replay.getId() == null ? "" : "#" + replay.getId());
    if (replay.getStartTime() != null) {
      dateLabel.setText(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(i18n.getUserSpecificLocale())
          .format(replay.getStartTime()));
      timeLabel.setText(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(i18n.getUserSpecificLocale())
          .format(replay.getStartTime()));
    }
    // If either the start or the end time is missing, the duration shows a dash.
    durationLabel.setText(replay.getStartTime() == null || replay.getEndTime() == null ? "-"
        : format(Duration.between(replay.getStartTime(), replay.getEndTime())));
    replayDurationLabel.setVisible(replay.getReplayTicks() != null);
    if (replay.getReplayTicks() != null) {
      // Each tick counts as 100 milliseconds, so 36000 ticks give 3600000 ms, shown as "1:00:00".
      // The long literal keeps the product in long arithmetic.
      replayDurationLabel.setText(format(Duration.ofMillis(replay.getReplayTicks() * 100L)));
    }
    modLabel.setText(replay.getFeaturedMod() == null ? "" : replay.getFeaturedMod().getDisplayName());
    playerCountLabel.setText(i18n.number(ReplayTeams.playerCount(replay)));
    ratingLabel.setText(ReplayTeams.averageRating(replay).isPresent()
        ? i18n.number(Math.round(ReplayTeams.averageRating(replay).getAsDouble())) : "-");
    watchButton.setDisable(!replay.isReplayAvailable());
    deleteButton.setVisible(local);
    // Rating changes are offered only for vault replays.
    showRatingChangeButton.setVisible(!local);
    renderTeams();

    // The performance breakdown needs a game id and applies only to vault replays. For local ones
    // its root is hidden and taken out of the layout.
    if (replay.getId() != null && !local) {
      performanceController.setGameId(replay.getId());
    }
    performanceController.getRoot().setVisible(!local);
    performanceController.getRoot().setManaged(!local);

    reviewsContainer.setVisible(!local);
    reviewSeparator.setVisible(!local);
    // Writing a review needs a vault replay that has an id.
    reviewsController.setCanWriteReview(!local && replay.getId() != null);
    reviewsController.setNewReviewSupplier(ReviewBean::new);
    // These listeners capture the replay passed to this call. Save and delete failures become
    // error notifications and end the chain normally.
    reviewsController.setOnSendReviewListener(review -> reviewService.saveGameReview(review, replay)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.save.error");
          return null;
        }));
    reviewsController.setOnDeleteReviewListener(review -> reviewService.deleteGameReview(review, replay)
        .exceptionally(error -> {
          notificationService.addImmediateErrorNotification(error, "review.delete.error");
          return null;
        }));
    reviewsController.setReviews(replay.getReviews());
  }

  private void renderTeams() {
    // setAll replaces every team node, so re-rendering never duplicates them.
    teamsContainer.getChildren().setAll(ReplayTeams.render(replay, i18n, showRatingChange));
  }

  public void showRatingChange() {
    // Each call flips the flag and re-renders, so the button toggles between the two views.
    showRatingChange = !showRatingChange;
    renderTeams();
  }

  public void onWatchButtonClicked() {
    replayService.runReplay(replay).exceptionally(error -> {
      notificationService.addImmediateErrorNotification(error, "replayCouldNotBeStarted", replay.getId());
      return null;
    });
  }

  /** Loads the replay file (downloading an online one) and shows its game options and chat. */
  public void onDownloadMoreInfoClicked() {
    // Disabled while loading, so repeated clicks don't start parallel downloads. It is enabled
    // again when the work ends, whether it succeeded or failed.
    downloadMoreInfoButton.setDisable(true);
    // A local replay uses its own file; a vault replay is downloaded by id first.
    CompletableFuture<Path> file = LocalReplayBean.fileOf(replay) != null
        ? CompletableFuture.completedFuture(LocalReplayBean.fileOf(replay))
        : replayService.downloadReplay(replay.getId());
    file.thenApply(path -> {
      // thenApply can't throw checked exceptions, so the IOException is wrapped and reaches
      // whenComplete as the error.
      try {
        return replayService.parseReplay(path);
      } catch (java.io.IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    }).whenComplete((parser, error) -> JavaFxUtil.runLater(() -> {
      downloadMoreInfoButton.setDisable(false);
      // On failure the button stays visible and enabled, so the user can try again.
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "replay.couldNotParse");
        return;
      }
      showMoreInfo(parser);
    }));
  }

  private void showMoreInfo(ReplayDataParser parser) {
    // On success the options and chat replace any earlier rows, and the load button is hidden for
    // the rest of this detail's life.
    optionsTable.getItems().setAll(parser.getGameOptions());
    chatTable.getItems().setAll(parser.getChatMessages());
    moreInformationPane.setVisible(true);
    downloadMoreInfoButton.setVisible(false);
  }

  public void copyLink() {
    // Copies the same "#id" text that the id field shows.
    ClipboardUtil.copyToClipboard("#" + replay.getId());
  }

  public void onReport() {
    ReportDialogController reportDialog = uiService.loadFxml("theme/reporting/report_dialog.fxml");
    reportDialog.setAutoCompleteWithOnlinePlayers();
    // A detail not attached to a scene opens the dialog without an owner window.
    if (replayDetailRoot.getScene() != null) {
      reportDialog.setOwnerWindow(replayDetailRoot.getScene().getWindow());
    }
    reportDialog.show();
  }

  public void onDeleteButtonClicked() {
    replayService.deleteReplayFile(LocalReplayBean.fileOf(replay)).whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        notificationService.addImmediateErrorNotification(error, "replay.couldNotDeleteLocal", LocalReplayBean.fileOf(replay));
        return;
      }
      // The detail closes before the listener runs, so the list is told only after the overlay is
      // gone.
      onCloseButtonClicked();
      if (onDeleteListener != null) {
        onDeleteListener.run();
      }
    }));
  }

  public void onMapPreviewImageClicked() {
    if (replay.getMapVersion() != null) {
      // The popup gets no owner when the detail isn't in a scene.
      PopupUtil.showImagePopup(mapService.loadPreview(replay.getMapVersion(), PreviewSize.LARGE),
          replayDetailRoot.getScene() == null ? null : replayDetailRoot.getScene().getWindow());
    }
  }

  public void onCloseButtonClicked() {
    // Does nothing when the root is detached or its parent isn't a Pane.
    if (replayDetailRoot.getParent() instanceof Pane parent) {
      parent.getChildren().remove(replayDetailRoot);
    }
  }

  public void onDimmerClicked() {
    onCloseButtonClicked();
  }

  public void onContentPaneClicked(MouseEvent event) {
    // Consuming the event stops the click from bubbling up to handlers of enclosing nodes.
    event.consume();
  }

  @Override
  public AnchorPane getRoot() {
    return replayDetailRoot;
  }
}
