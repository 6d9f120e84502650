package com.alnofen.client.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alnofen.client.StandInClients;
import com.alnofen.client.avatar.AvatarManagementService;
import com.alnofen.client.mapstruct.AvatarMapperImpl;
import com.alnofen.client.mapstruct.PlayerMapperImpl;
import com.alnofen.client.mapstruct.UrlMapper;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.commons.api.dto.MapVersion;
import com.alnofen.commons.api.dto.Player;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.test.util.ReflectionTestUtils;

import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/** The API client against the stand-in's /data JSON:API, signed in as alice. */
class GapApiAccessorTest {

  /**
   * Shared by all tests, so a change one test makes, such as the rename of avatar 2, stays visible
   * to tests that run after it.
   */
  private static GameServerStandIn.Handle standIn;

  private GapApiAccessor accessor;

  @BeforeAll
  static void startStandIn() throws Exception {
    // The seed path is relative, so it resolves against the working directory, which must hold
    // stubs/data.
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop();
  }

  @BeforeEach
  void setUp() {
    // A new accessor per test, so no client-side state carries over between tests.
    accessor = StandInClients.api(standIn, 1, "alice");
  }

  @Test
  void findsPlayerByName() {
    List<Player> players = accessor.getMany(ElideNavigator.of(Player.class).collection()
        .setFilter(ElideNavigator.qBuilder().string("login").eq("bob"))).collectList().block(Duration.ofSeconds(10));

    // Ids come back as strings, so bob is matched as the tuple ("2", "bob").
    assertThat(players).extracting(Player::getId, Player::getLogin).containsExactly(org.assertj.core.groups.Tuple.tuple("2", "bob"));
  }

  @Test
  void readsFilteredPageOfMapsWithIncludedMapsAndPageCount() {
    // Passing false to addSortingRule sorts createTime descending, which gives the newest-first
    // order asserted below; a page size of 2 and page 1 ask for the first two matches.
    var navigator = ElideNavigator.of(MapVersion.class).collection()
        .setFilter(ElideNavigator.qBuilder().bool("hidden").isFalse())
        .addInclude("map")
        .addSortingRule("createTime", false)
        .pageSize(2)
        .pageNumber(1);

    // The second argument is an extra RSQL filter, here at least four players, applied together
    // with the navigator's hidden filter; the result pairs the page's items with the page count.
    var page = accessor.getManyWithPageCount(navigator, "maxPlayers=ge=4").block(Duration.ofSeconds(10));

    // Of the three visible versions only those for four or more players match; newest first.
    assertThat(page.getT1()).extracting(MapVersion::getId).containsExactly("4", "2");
    // Each version's map is filled from the included resources, which is why getMap() is not null
    // here.
    assertThat(page.getT1()).extracting(version -> version.getMap().getId()).containsExactly("3", "1");
    // Two matching versions at a page size of 2 fill exactly one page, so the count is 1.
    assertThat(page.getT2()).isEqualTo(1);
  }

  @Test
  void aRequestRetriedAfterTooManyRequestsCarriesOneBearerToken() {
    // A thread-safe list, because the filter may run on a Reactor thread while the test thread
    // reads the list afterwards.
    List<List<String>> authorizations = new CopyOnWriteArrayList<>();
    WebClient.Builder builder = WebClient.builder().filter((request, next) -> {
      // Copies the header values as they were when this attempt was sent.
      authorizations.add(List.copyOf(request.headers().get(HttpHeaders.AUTHORIZATION)));
      return authorizations.size() == 1
          ? Mono.just(ClientResponse.create(HttpStatus.TOO_MANY_REQUESTS).build())
          : next.exchange(request);
    });
    var objectMapper = Jackson2ObjectMapperBuilder.json().build();
    // Built by hand rather than through StandInClients.api so that the recording builder is the
    // one that sends requests.
    GapApiAccessor retrying = new GapApiAccessor(StandInClients.properties(standIn), StandInClients.token(1, "alice"),
        new JsonApiReader(objectMapper), new JsonApiWriter(objectMapper), new EventBus(), builder);

    List<Player> players = retrying.getMany(ElideNavigator.of(Player.class).collection()
        .setFilter(ElideNavigator.qBuilder().string("login").eq("bob"))).collectList().block(Duration.ofSeconds(10));

    assertThat(players).extracting(Player::getLogin).containsExactly("bob");
    // Two attempts, each with exactly one Authorization value: a retry that added a second bearer
    // header would give the second list two entries.
    assertThat(authorizations).hasSize(2).allSatisfy(values -> assertThat(values).hasSize(1));
  }

  @Test
  void failsWithNotFoundForMissingResource() {
    // Id 999 is absent from the seed, so the 404 surfaces from block as the typed NotFound
    // exception.
    assertThatThrownBy(() -> accessor.getOne(ElideNavigator.of(Player.class).id("999")).block(Duration.ofSeconds(10)))
        .isInstanceOf(WebClientResponseException.NotFound.class);
  }

  @Test
  void removingAnAlreadyRemovedAssignmentSucceeds() throws Exception {
    // The stand-in answers 404 for an assignment that does not exist; the service takes that as done.
    assertThat(avatarService().removeAvatarAssignment("999").get(10, TimeUnit.SECONDS)).isNull();
  }

  @Test
  void renamingAnAvatarKeepsItsPicture() throws Exception {
    AvatarBean renamed = avatarService().updateAvatarMetadata("2", "Renamed").get(10, TimeUnit.SECONDS);

    // The patch goes out as a JSON:API document; the answer is the stored avatar, read back.
    assertThat(renamed.getDescription()).isEqualTo("Renamed");
    // Only the description is patched, so the picture URL read back must survive the update.
    assertThat(renamed.getUrl()).isNotNull();
  }

  /**
   * The generated mappers are created directly here, so the mappers they use are set by
   * reflection; without both fields the avatar mapping would meet null collaborators.
   */
  private AvatarManagementService avatarService() {
    AvatarMapperImpl avatarMapper = new AvatarMapperImpl();
    PlayerMapperImpl playerMapper = new PlayerMapperImpl();
    ReflectionTestUtils.setField(avatarMapper, "playerMapper", playerMapper);
    ReflectionTestUtils.setField(avatarMapper, "urlMapper", new UrlMapper());
    return new AvatarManagementService(accessor, avatarMapper, playerMapper);
  }
}
