/*
 * Shows the reviews of one reviewed entity in three parts. A summary gives the average score, the
 * total and a bar per star count. The current player's own review sits in an embedded
 * ReviewController, and the other reviews are shown four per page. setReviews attaches a listener
 * to the given list, and every change calls render, which recomputes the own review, the summary
 * and the current page. Saving and deleting are left to listeners passed through to the embedded
 * controller; once the caller's list changes, the view follows.
 */
package com.alnofen.client.vault.review;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The reviews of a map, mod or replay: the average with a bar per star count, the user's own review
 * (written, edited or deleted here), and the others a page at a time.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReviewsController implements Controller<GridPane> {

  private static final int REVIEWS_PER_PAGE = 4;

  private final UiService uiService;
  private final I18n i18n;
  private final PlayerService playerService;

  @FXML
  public GridPane reviewsRoot;
  @FXML
  public Label ownReviewLabel;
  @FXML
  public ReviewController ownReviewPaneController;
  @FXML
  public Button createReviewButton;
  @FXML
  public Label scoreLabel;
  @FXML
  public StarsController averageStarsController;
  @FXML
  public Label totalReviewsLabel;
  @FXML
  public GridPane ratingsGrid;
  @FXML
  public Pane fiveStarsBar;
  @FXML
  public Pane fourStarsBar;
  @FXML
  public Pane threeStarsBar;
  @FXML
  public Pane twoStarsBar;
  @FXML
  public Pane oneStarBar;
  @FXML
  public HBox reviewsPagination;
  @FXML
  public Button pageLeftButton;
  @FXML
  public VBox otherReviewsContainer;
  @FXML
  public Button pageRightButton;

  /**
   * Kept in a field so setReviews can detach it from a previous list.
   */
  private final ListChangeListener<ReviewBean> reviewsListener = change -> render();
  private ObservableList<ReviewBean> reviews;
  /**
   * The reviews other than the own one, in list order; renderPage cuts its pages from this.
   */
  private List<ReviewBean> otherReviews = List.of();
  private int page;
  private boolean canWriteReview = true;

  @Override
  public void initialize() {
    createReviewButton.managedProperty().bind(createReviewButton.visibleProperty());
    ownReviewLabel.managedProperty().bind(ownReviewLabel.visibleProperty());
    reviewsPagination.managedProperty().bind(reviewsPagination.visibleProperty());
    ownReviewPaneController.getRoot().managedProperty().bind(ownReviewPaneController.getRoot().visibleProperty());
    // After a new review is cancelled, render shows the create button again.
    ownReviewPaneController.setOnCancelListener(this::render);
    // Keeps the own pane hidden until reviews arrive.
    ownReviewPaneController.setReview(null);
  }

  /** The reviews to show; the list is followed, so reviews saved or deleted show at once. */
  @SuppressWarnings("unchecked")
  public void setReviews(ObservableList<? extends ReviewBean> reviews) {
    // Detaching first stops a list set earlier from redrawing this view.
    if (this.reviews != null) {
      this.reviews.removeListener(reviewsListener);
    }
    this.reviews = (ObservableList<ReviewBean>) reviews;
    this.reviews.addListener(reviewsListener);
    // A new list starts on the first page.
    page = 0;
    render();
  }

  public void setNewReviewSupplier(Supplier<ReviewBean> supplier) {
    ownReviewPaneController.setNewReviewSupplier(supplier);
  }

  public void setOnSendReviewListener(Consumer<ReviewBean> listener) {
    ownReviewPaneController.setOnSendReviewListener(listener);
  }

  public void setOnDeleteReviewListener(Consumer<ReviewBean> listener) {
    ownReviewPaneController.setOnDeleteReviewListener(listener);
  }

  /** Whether the user may write a review (e.g. only for installed maps or played games). */
  public void setCanWriteReview(boolean canWriteReview) {
    this.canWriteReview = canWriteReview;
    render();
  }

  private void render() {
    // Works on a copy so the streams below don't see changes made to the list while rendering.
    List<ReviewBean> all = reviews == null ? List.of() : new ArrayList<>(reviews);
    PlayerBean current = playerService.getCurrentPlayer();
    // The own review is the first one whose author id matches the current player's. With no
    // current player there is none.
    Optional<ReviewBean> own = all.stream()
        .filter(review -> current != null && review.getPlayer() != null
            && Objects.equals(current.getId(), review.getPlayer().getId()))
        .findFirst();
    own.ifPresentOrElse(ownReviewPaneController::setReview, () -> {
      // With no own review, the pane is reset unless it is open on a brand-new review (editor
      // visible, no review). That way a list change while writing doesn't throw the draft away.
      if (!ownReviewPaneController.editReviewPane.isVisible() || ownReviewPaneController.getReview() != null) {
        ownReviewPaneController.setReview(null);
      }
    });
    ownReviewLabel.setVisible(own.isPresent());
    createReviewButton.setVisible(own.isEmpty() && canWriteReview);

    // Compares by identity, so only the own bean itself is left out.
    otherReviews = all.stream().filter(review -> own.map(o -> o != review).orElse(true)).toList();
    renderSummary(all);
    renderPage();
  }

  private void renderSummary(List<ReviewBean> all) {
    int[] counts = new int[5];
    // Scores are clamped into 1 to 5 for counting, so 0 counts as one star and 7 as five.
    all.forEach(review -> counts[Math.max(1, Math.min(5, review.getScore())) - 1]++);
    // Scores 5, 4 and 3 give 4.0, shown with one decimal in the user's locale.
    float average = all.isEmpty() ? 0 : (float) all.stream().mapToInt(ReviewBean::getScore).average().orElse(0);
    scoreLabel.setText(String.format(i18n.getUserSpecificLocale(), "%.1f", average));
    averageStarsController.setValue(average);
    totalReviewsLabel.setText(i18n.number(all.size()));
    Pane[] bars = {oneStarBar, twoStarsBar, threeStarsBar, fourStarsBar, fiveStarsBar};
    for (int i = 0; i < bars.length; i++) {
      double share = all.isEmpty() ? 0 : (double) counts[i] / all.size();
      Pane bar = bars[i];
      // Each bar's width is bound to its share of its parent's width, so 3 five-star reviews out
      // of 12 give a quarter. Binding again replaces the earlier binding, and bars whose parent
      // isn't a Pane keep their width.
      if (bar.getParent() instanceof Pane track) {
        bar.prefWidthProperty().bind(track.widthProperty().multiply(share));
      }
    }
  }

  private void renderPage() {
    // Rounds up with at least one page: 9 others make (9 + 3) / 4 = 3 pages, and none make 1.
    int pages = Math.max(1, (otherReviews.size() + REVIEWS_PER_PAGE - 1) / REVIEWS_PER_PAGE);
    // Pulls page back into range after reviews were removed or after page right went past the end.
    page = Math.min(page, pages - 1);
    otherReviewsContainer.getChildren().clear();
    otherReviews.stream().skip((long) page * REVIEWS_PER_PAGE).limit(REVIEWS_PER_PAGE).forEach(review -> {
      // A new review view is loaded for each shown review on every render.
      ReviewController controller = uiService.loadFxml("theme/vault/review/review.fxml");
      controller.setReview(review);
      otherReviewsContainer.getChildren().add(controller.getRoot());
    });
    reviewsPagination.setVisible(!otherReviews.isEmpty());
    pageLeftButton.setDisable(page == 0);
    // Disabled on the last page. onPageRightButtonClicked increments without a bound and relies on
    // this and the clamp above.
    pageRightButton.setDisable(page >= pages - 1);
  }

  public void onCreateReviewButtonClicked() {
    // Hidden at once; render shows it again if the new review is cancelled.
    createReviewButton.setVisible(false);
    ownReviewPaneController.startNewReview();
  }

  public void onPageLeftButtonClicked() {
    page = Math.max(0, page - 1);
    renderPage();
  }

  public void onPageRightButtonClicked() {
    page++;
    renderPage();
  }

  @Override
  public GridPane getRoot() {
    return reviewsRoot;
  }
}
