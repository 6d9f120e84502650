/*
 * Shows one review with stars and text. For the current player's own review it switches between a
 * display pane and an edit pane. The edit pane either edits the shown review or, after
 * startNewReview, writes a new one made by newReviewSupplier. Nothing is saved here: send, delete
 * and cancel hand the bean to listeners set by the parent. Parts are hidden through visible, and
 * managed is bound to it so hidden parts take no space.
 */
package com.alnofen.client.vault.review;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Shows one review; the author's own review can be edited (stars and text) and deleted. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReviewController implements Controller<VBox> {

  /**
   * Labels for one to five stars, indexed by score minus one.
   */
  private static final String[] SCORE_KEYS = {"reviewScore.one", "reviewScore.two", "reviewScore.three",
      "reviewScore.four", "reviewScore.five"};

  private final I18n i18n;
  private final PlayerService playerService;

  @FXML
  public VBox ownReviewRoot;
  @FXML
  public GridPane displayReviewPane;
  @FXML
  public ImageView avatarImageView;
  @FXML
  public Label usernameLabel;
  @FXML
  public StarsController displayStarsController;
  @FXML
  public Label versionLabel;
  @FXML
  public Label reviewTextLabel;
  @FXML
  public Button deleteButton;
  @FXML
  public Button editButton;
  @FXML
  public VBox editReviewPane;
  @FXML
  public StarsController selectionStarsController;
  @FXML
  public Label starsTipLabel;
  @FXML
  public TextArea reviewTextArea;

  @Getter
  private ReviewBean review;
  /** Makes the bean of a new review (the right kind for the map, mod or replay). */
  @Setter
  private Supplier<ReviewBean> newReviewSupplier;
  @Setter
  private Consumer<ReviewBean> onSendReviewListener;
  @Setter
  private Consumer<ReviewBean> onDeleteReviewListener;
  @Setter
  private Runnable onCancelListener;

  @Override
  public void initialize() {
    displayReviewPane.managedProperty().bind(displayReviewPane.visibleProperty());
    editReviewPane.managedProperty().bind(editReviewPane.visibleProperty());
    versionLabel.managedProperty().bind(versionLabel.visibleProperty());
    editButton.managedProperty().bind(editButton.visibleProperty());
    deleteButton.managedProperty().bind(deleteButton.visibleProperty());
    selectionStarsController.setSelectable(true);
    starsTipLabel.setText("");
    // Shows a tip for the stars picked. A value of 3.6 rounds to 4 and picks "reviewScore.four".
    // Below one star the tip is empty, and values above five use the five-star text.
    selectionStarsController.valueProperty().addListener((obs, old, value) -> {
      int score = Math.round(value.floatValue());
      starsTipLabel.setText(score < 1 ? "" : i18n.get(SCORE_KEYS[Math.min(score, 5) - 1]));
    });
    versionLabel.setVisible(false);
    // Starts in display mode; the edit pane only shows after startNewReview or the edit button.
    showDisplay();
  }

  /** Shows a review; null leaves the pane empty until {@link #startNewReview()}. */
  public void setReview(ReviewBean review) {
    this.review = review;
    if (review == null) {
      // Hiding the whole root leaves the space to the parent's create button.
      ownReviewRoot.setVisible(false);
      return;
    }
    ownReviewRoot.setVisible(true);
    PlayerBean player = review.getPlayer();
    usernameLabel.setText(player == null ? "" : player.getUsername());
    displayStarsController.setValue(review.getScore());
    reviewTextLabel.setText(review.getText());
    // Edit and delete are shown only for the current player's own review.
    boolean own = isOwnReview(review);
    editButton.setVisible(own);
    deleteButton.setVisible(own);
    showDisplay();
  }

  public void setVersion(String version) {
    // A null version hides the label and, through the managed binding, its space.
    versionLabel.setVisible(version != null);
    versionLabel.setText(version == null ? "" : i18n.get("review.forVersion", version));
  }

  private boolean isOwnReview(ReviewBean review) {
    PlayerBean current = playerService.getCurrentPlayer();
    // Compares player ids. Without a current player, or for a review without a player, the result
    // is always false.
    return current != null && review.getPlayer() != null && Objects.equals(current.getId(), review.getPlayer().getId());
  }

  private void showDisplay() {
    displayReviewPane.setVisible(true);
    editReviewPane.setVisible(false);
  }

  private void showEdit() {
    displayReviewPane.setVisible(false);
    editReviewPane.setVisible(true);
  }

  /** Opens the editor for a review not written yet. */
  public void startNewReview() {
    // review stays null while writing, which tells onCancelButtonClicked and onSendReview that
    // this is a new review rather than an edit.
    review = null;
    ownReviewRoot.setVisible(true);
    selectionStarsController.setValue(0);
    reviewTextArea.clear();
    showEdit();
  }

  public void onEditButtonClicked() {
    // Needs a shown review; the edit button is only visible for one.
    selectionStarsController.setValue(review.getScore());
    reviewTextArea.setText(review.getText());
    showEdit();
  }

  public void onCancelButtonClicked() {
    // Cancelling a new review hides the pane and tells the parent. Cancelling an edit only
    // switches back to display.
    if (review == null) {
      ownReviewRoot.setVisible(false);
      if (onCancelListener != null) {
        onCancelListener.run();
      }
    } else {
      showDisplay();
    }
  }

  public void onSendReview() {
    // A value of 0.4 rounds to 0, which is refused with a prompt in the tip label.
    int score = Math.round(selectionStarsController.getValue());
    if (score < 1) {
      starsTipLabel.setText(i18n.get("review.selectStars"));
      return;
    }
    // An existing review is changed in place and passed on. Otherwise a fresh bean comes from the
    // supplier.
    ReviewBean toSend = review != null ? review : newReviewSupplier.get();
    if (toSend.getPlayer() == null) {
      // A bean without an author gets the current player.
      toSend.setPlayer(playerService.getCurrentPlayer());
    }
    toSend.setScore(score);
    toSend.setText(reviewTextArea.getText());
    if (onSendReviewListener != null) {
      onSendReviewListener.accept(toSend);
    }
  }

  public void onDeleteButtonClicked() {
    if (review != null && onDeleteReviewListener != null) {
      onDeleteReviewListener.accept(review);
    }
  }

  @Override
  public VBox getRoot() {
    return ownReviewRoot;
  }
}
