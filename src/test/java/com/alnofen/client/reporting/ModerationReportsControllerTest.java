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
import com.alnofen.client.fx2j.theme.reporting.ModerationReportsBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.mapstruct.ModerationReportMapper;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.api.dto.ModerationReportStatus;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** The moderator's report list from the stand-in's seeded reports, filtered by status and name. */
class ModerationReportsControllerTest {

  private static GameServerStandIn.Handle standIn;
  private static AnnotationConfigApplicationContext mappers;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    // Scans the mapstruct package so that the mapper can be taken from the context as a bean.
    mappers = new AnnotationConfigApplicationContext("com.alnofen.client.mapstruct");
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
  }

  @AfterAll
  static void stop() {
    mappers.close();
    standIn.stop();
  }

  @Test
  void listsFetchedReportsAndFiltersThemByStatusAndPlayerName() throws Exception {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getApi().setBaseUrl(standIn.baseUrl());
    TokenService tokenService = mock(TokenService.class);
    // Every API call gets a token from TokenRegistry.issue for alice.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(1, "alice")));
    var objectMapper = Jackson2ObjectMapperBuilder.json().build();
    GapApiAccessor accessor = new GapApiAccessor(clientProperties, tokenService, new JsonApiReader(objectMapper),
        new JsonApiWriter(objectMapper), new EventBus(), WebClient.builder());
    Preferences preferences = new Preferences();
    // Asks for every status, so both seeded reports are fetched whatever their state.
    preferences.getModerationReportsUi().setApiFetchStatusesFromEnums(EnumSet.allOf(ModerationReportStatus.class));
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    ModeratorService moderatorService = mock(ModeratorService.class);
    when(moderatorService.getPermissions()).thenReturn(Set.of("ADMIN_MODERATION_REPORT"));
    ModerationReportsController controller = new ModerationReportsController(
        new ModerationService(accessor, mappers.getBean(ModerationReportMapper.class)), mock(UiService.class), accessor,
        mock(PlayerService.class), mock(ReplayService.class), moderatorService, mock(NotificationService.class),
        mock(I18n.class), mock(TimeService.class), clientProperties, preferencesService);

    onFxThread(() -> new ModerationReportsBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), null));
    // The fetch finishes asynchronously, so this waits up to 10 s for the two seeded reports to be
    // listed.
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> controller.reportTableView.getItems().size() == 2);

    // The choices are All, Awaiting, Processing, Completed, Discarded.
    onFxThread(() -> controller.statusChoiceBox.getSelectionModel().select(3));
    assertThat(ids(controller)).containsExactly(2);
    // The moderator notice comes from the seed data for report 2.
    assertThat(controller.reportTableView.getItems().getFirst().getModeratorNotice()).isEqualTo("Warned.");

    // A name matches the reporter (bob reported report 1) or a reported player, whatever its case.
    onFxThread(() -> {
      // Switches back to All so that only the name filter narrows the list.
      controller.statusChoiceBox.getSelectionModel().select(0);
      controller.playerNameFilterTextField.setText("BO");
    });
    assertThat(ids(controller)).containsExactly(1);
    // Only report 2 of the seed names frank, as the reporter or a reported player.
    onFxThread(() -> controller.playerNameFilterTextField.setText("frank"));
    assertThat(ids(controller)).containsExactly(2);
  }

  private static List<Integer> ids(ModerationReportsController controller) throws Exception {
    CompletableFuture<List<Integer>> ids = new CompletableFuture<>();
    // The items are read on the FX thread, where the filtered list is changed.
    Platform.runLater(() -> ids.complete(controller.reportTableView.getItems().stream().map(ModerationReportBean::getId).toList()));
    return ids.get(10, TimeUnit.SECONDS);
  }

  /**
   * Only a RuntimeException is passed back; an Error from the action leaves the future open, and
   * the wait ends with a TimeoutException after 10 s.
   */
  private static void onFxThread(Runnable action) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        action.run();
        done.complete(null);
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
  }
}
