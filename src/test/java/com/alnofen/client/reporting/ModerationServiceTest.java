package com.alnofen.client.reporting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.mapstruct.ModerationReportMapper;
import com.alnofen.commons.api.dto.ModerationReportStatus;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** A user's report reaches the moderators' list, and a moderator's edit of it is kept. */
class ModerationServiceTest {

  private static GameServerStandIn.Handle standIn;
  /**
   * A Spring context that scans only the mapstruct package, so ModerationReportMapper is taken
   * from the container as a bean instead of being constructed by hand.
   */
  private static AnnotationConfigApplicationContext mappers;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    mappers = new AnnotationConfigApplicationContext("com.alnofen.client.mapstruct");
  }

  @AfterAll
  static void stop() {
    mappers.close();
    standIn.stop();
  }

  @Test
  void reportOfAUserIsListedForModeratorsAndKeepsTheirEdit() throws Exception {
    ModerationService asBob = service(2, "bob");
    ModerationService asAlice = service(1, "alice");
    PlayerBean carol = new PlayerBean();
    carol.setId(3);
    ReplayBean game = new ReplayBean();
    game.setId(102);
    ModerationReportBean report = new ModerationReportBean();
    report.setReportDescription("Spammed the lobby.");
    report.setReportedUsers(List.of(carol));
    report.setGame(game);

    // The timed get turns a hung request into a test failure instead of a stalled run; the
    // returned id is the only handle on this report afterwards.
    int id = asBob.postModerationReport(report).get(10, TimeUnit.SECONDS).getId();

    // Alice asks only for AWAITING reports; the freshly posted report must be among them, and
    // orElseThrow fails the test if it is not.
    ModerationReportBean listed = asAlice.getAllModerationReports(Set.of(ModerationReportStatus.AWAITING)).get(10, TimeUnit.SECONDS)
        .stream().filter(candidate -> candidate.getId() == id).findFirst().orElseThrow();
    assertThat(listed.getReporter().getUsername()).isEqualTo("bob");
    assertThat(listed.getReportedUsers()).extracting(PlayerBean::getUsername).containsExactly("carol");
    assertThat(listed.getGame().getId()).isEqualTo(102);

    // The edit is made on the listed bean itself, so fields not touched here, such as the reported
    // users, are sent back as listed and are checked again after the update.
    listed.setReportStatus(ModerationReportStatus.COMPLETED);
    listed.setModeratorNotice("Muted for a day.");
    listed.setModeratorPrivateNote("Second time.");
    asAlice.updateModerationReport(listed).get(10, TimeUnit.SECONDS);

    // Bob reads reports through his own player id, 2, so the edit is seen from the reporter's side
    // rather than the moderator's.
    ModerationReportBean edited = asBob.getModerationReports(2).get(10, TimeUnit.SECONDS)
        .stream().filter(candidate -> candidate.getId() == id).findFirst().orElseThrow();
    assertThat(edited.getReportStatus()).isEqualTo(ModerationReportStatus.COMPLETED);
    assertThat(edited.getModeratorNotice()).isEqualTo("Muted for a day.");
    assertThat(edited.getModeratorPrivateNote()).isEqualTo("Second time.");
    // Nothing on the bean names alice as moderator, so this value can only come from the identity
    // behind her token on the update call.
    assertThat(edited.getLastModerator().getUsername()).isEqualTo("alice");
    assertThat(edited.getReportedUsers()).extracting(PlayerBean::getUsername).containsExactly("carol");
  }

  private static ModerationService service(int playerId, String login) {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getApi().setBaseUrl(standIn.baseUrl());
    TokenService tokenService = mock(TokenService.class);
    // Every token refresh yields the same issued token, so no real sign-in flow takes part.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, login)));
    // One ObjectMapper serves both the reader and the writer, so request and response JSON follow
    // the same settings.
    var objectMapper = Jackson2ObjectMapperBuilder.json().build();
    GapApiAccessor accessor = new GapApiAccessor(clientProperties, tokenService, new JsonApiReader(objectMapper),
        new JsonApiWriter(objectMapper), new EventBus(), WebClient.builder());
    return new ModerationService(accessor, mappers.getBean(ModerationReportMapper.class));
  }
}
