/*
 * Turns a review bean into the matching API review object for a map version, mod version or game.
 * A new review (no id) is sent with POST, an existing one with PATCH, and a removal with DELETE.
 * When the request finishes, the reviewed entity's review list is updated on the FX thread. A new
 * review gets its server id and is appended, an edited one is set again at its index, and a
 * deleted one is removed. If a request fails, the returned future fails and the list is not
 * touched.
 */
package com.alnofen.client.vault.review;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.commons.api.dto.Game;
import com.alnofen.commons.api.dto.GameReview;
import com.alnofen.commons.api.dto.MapVersion;
import com.alnofen.commons.api.dto.MapVersionReview;
import com.alnofen.commons.api.dto.ModVersion;
import com.alnofen.commons.api.dto.ModVersionReview;
import com.alnofen.commons.api.dto.Player;
import com.alnofen.commons.api.dto.Review;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Writes, edits and deletes reviews of map versions, mod versions and games (replays) through the
 * API. A saved review is added to (or kept in) the reviewed entity's list, a deleted one removed.
 */
@Service
@RequiredArgsConstructor
public class ReviewService {

  private final GapApiAccessor gapApiAccessor;

  public CompletableFuture<Void> saveMapVersionReview(ReviewBean review, MapVersionBean mapVersion) {
    MapVersionReview dto = fill(new MapVersionReview(), review);
    MapVersion subject = new MapVersion();
    // The subject is sent as an object carrying only its id, as a string.
    subject.setId(String.valueOf(mapVersion.getId()));
    dto.setMapVersion(subject);
    return save(review, dto, MapVersionReview.class, mapVersion.getReviews());
  }

  public CompletableFuture<Void> saveModVersionReview(ReviewBean review, ModVersionBean modVersion) {
    ModVersionReview dto = fill(new ModVersionReview(), review);
    ModVersion subject = new ModVersion();
    subject.setId(String.valueOf(modVersion.getId()));
    dto.setModVersion(subject);
    return save(review, dto, ModVersionReview.class, modVersion.getReviews());
  }

  public CompletableFuture<Void> saveGameReview(ReviewBean review, ReplayBean replay) {
    GameReview dto = fill(new GameReview(), review);
    Game subject = new Game();
    subject.setId(String.valueOf(replay.getId()));
    dto.setGame(subject);
    return save(review, dto, GameReview.class, replay.getReviews());
  }

  public CompletableFuture<Void> deleteMapVersionReview(ReviewBean review, MapVersionBean mapVersion) {
    return delete(review, MapVersionReview.class, mapVersion.getReviews());
  }

  public CompletableFuture<Void> deleteModVersionReview(ReviewBean review, ModVersionBean modVersion) {
    return delete(review, ModVersionReview.class, modVersion.getReviews());
  }

  public CompletableFuture<Void> deleteGameReview(ReviewBean review, ReplayBean replay) {
    return delete(review, GameReview.class, replay.getReviews());
  }

  /**
   * Copies the text, and the score cast to a byte, into the API object.
   */
  private static <T extends Review> T fill(T dto, ReviewBean review) {
    dto.setText(review.getText());
    dto.setScore((byte) review.getScore());
    // The author is sent only when creating, so an edit never sends who wrote the review.
    if (review.getId() == null && review.getPlayer() != null) {
      Player player = new Player();
      player.setId(String.valueOf(review.getPlayer().getId()));
      dto.setPlayer(player);
    }
    return dto;
  }

  @SuppressWarnings("unchecked")
  private <T extends Review> CompletableFuture<Void> save(ReviewBean review, T dto, Class<T> type,
                                                         List<? extends ReviewBean> reviews) {
    if (review.getId() == null) {
      // The server answers with the created review, and its id is parsed into the bean before the
      // bean joins the list.
      return gapApiAccessor.post(ElideNavigator.of(type).collection(), dto)
          .toFuture()
          .thenAccept(created -> JavaFxUtil.runLater(() -> {
            review.setId(Integer.parseInt(created.getId()));
            ((List<ReviewBean>) reviews).add(review);
          }));
    }
    // PATCH carries the id both in the path and in the body.
    dto.setId(String.valueOf(review.getId()));
    return gapApiAccessor.patch(ElideNavigator.of(type).id(String.valueOf(review.getId())), dto)
        .toFuture()
        .thenRun(() -> JavaFxUtil.runLater(() -> {
          // The list is told of the change, so the summary and the own review are drawn again.
          int index = reviews.indexOf(review);
          // A review that isn't in the list (index -1) is left out.
          if (index >= 0) {
            ((List<ReviewBean>) reviews).set(index, review);
          }
        }));
  }

  private <T extends Review> CompletableFuture<Void> delete(ReviewBean review, Class<T> type,
                                                           List<? extends ReviewBean> reviews) {
    // Uses the bean's id, so it applies to a saved review.
    return gapApiAccessor.delete(ElideNavigator.of(type).id(String.valueOf(review.getId())))
        .toFuture()
        .thenRun(() -> JavaFxUtil.runLater(() -> reviews.remove(review)));
  }
}
