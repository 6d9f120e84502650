/*
 * Builds a real GapApiAccessor whose mocked token is issued for player 1 and points it at
 * GameServerStandIn. It then writes, edits and deletes a review of Twin Rivers through
 * ReviewService. After each step it reloads the map version through MapService's search to check
 * what the server stored. The review list of the local MapVersionBean is checked too, after the
 * JavaFX queue has drained.
 */
package com.alnofen.client.vault.review;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.map.MapService;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.client.vault.search.SearchController.SortConfig;
import com.alnofen.client.vault.search.SearchController.SortOrder;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** A map review written, edited and deleted against the stand-in, read back as the map detail gets it. */
class ReviewRoundTripTest {

  /**
   * Static fields, because setUp starts them once for the class.
   */
  private static GameServerStandIn.Handle standIn;
  private static ReviewService reviewService;
  private static MapService mapService;

  @BeforeAll
  static void setUp() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getApi().setBaseUrl(standIn.baseUrl());
    TokenService tokenService = mock(TokenService.class);
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(1, "alice")));
    // One ObjectMapper is shared by the reader and the writer, so both use the same Jackson
    // settings.
    var objectMapper = Jackson2ObjectMapperBuilder.json().build();
    GapApiAccessor accessor = new GapApiAccessor(clientProperties, tokenService, new JsonApiReader(objectMapper),
        new JsonApiWriter(objectMapper), new EventBus(), WebClient.builder());
    reviewService = new ReviewService(accessor);
    // MapService gets only the properties, the accessor and the mapper; its other dependencies are
    // null.
    mapService = new MapService(null, clientProperties, accessor, StandInClients.mapMapper(), null, null, null, null);
  }

  @AfterAll
  static void tearDown() {
    standIn.stop();
  }

  /** Twin Rivers (map version 3) as the vault search finds it. */
  private static MapVersionBean twinRivers() throws Exception {
    // Every call runs a fresh search, so the returned bean reflects the server's state and not the
    // local bean's.
    SearchConfig search = new SearchConfig(new SortConfig("createTime", SortOrder.DESC), "map.displayName==\"Twin Rivers\"");
    return mapService.findByQueryWithPageCount(search, 10, 1).get(10, TimeUnit.SECONDS).getT1().getFirst();
  }

  /**
   * Queues a no-op on the JavaFX thread and fails unless it runs within ten seconds.
   */
  private static void waitForFx() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater(latch::countDown);
    assertThat(latch.await(10, TimeUnit.SECONDS)).isTrue();
  }

  @Test
  void writesEditsAndDeletesReview() throws Exception {
    MapVersionBean mapVersion = twinRivers();
    // The seed data starts with no reviews on this map version.
    assertThat(mapVersion.getReviews()).isEmpty();
    PlayerBean alice = new PlayerBean();
    alice.setId(1);
    ReviewBean review = new ReviewBean();
    review.setPlayer(alice);
    review.setScore(4);
    review.setText("Four stars.");

    // The first save creates the review. The id compared below shows that the local bean now
    // carries the server's id.
    reviewService.saveMapVersionReview(review, mapVersion).get(10, TimeUnit.SECONDS);
    waitForFx();
    assertThat(mapVersion.getReviews()).containsExactly(review);
    assertThat(twinRivers().getReviews()).singleElement().satisfies(stored -> {
      assertThat(stored.getId()).isEqualTo(review.getId());
      assertThat(stored.getScore()).isEqualTo(4);
      assertThat(stored.getText()).isEqualTo("Four stars.");
      assertThat(stored.getPlayer().getId()).isEqualTo(1);
    });

    // Saving the same object again with a new score and text must update it; singleElement proves
    // that no second review was made.
    review.setScore(2);
    review.setText("Two stars.");
    reviewService.saveMapVersionReview(review, mapVersion).get(10, TimeUnit.SECONDS);
    assertThat(twinRivers().getReviews()).singleElement()
        .extracting(ReviewBean::getScore, ReviewBean::getText).containsExactly(2, "Two stars.");

    // After the delete, both the local list and the server's list must be empty.
    reviewService.deleteMapVersionReview(review, mapVersion).get(10, TimeUnit.SECONDS);
    waitForFx();
    assertThat(mapVersion.getReviews()).isEmpty();
    assertThat(twinRivers().getReviews()).isEmpty();
  }
}
