/*
 * Runs ReplayService's paged query against GameServerStandIn's seed data, with a filter that asks
 * for at least three players, and checks that only game 102 comes back. ReplayMapper is mocked to
 * copy just the game id into a ReplayBean, so the test checks which games the server returns and
 * not how they are mapped.
 */
package com.alnofen.client.vault.replay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.mapstruct.ReplayMapper;
import com.alnofen.client.replay.ReplayService;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.client.vault.search.SearchController.SortConfig;
import com.alnofen.client.vault.search.SearchController.SortOrder;
import com.alnofen.commons.api.dto.Game;
import com.alnofen.stub.GameServerStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The online replay vault's search against the stand-in, with the query its filters build. */
class OnlineReplaySearchTest {

  private static GameServerStandIn.Handle standIn;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @Test
  void playersFilterFindsTheGamesWithThatManyPlayers() throws Exception {
    ReplayMapper replayMapper = mock(ReplayMapper.class);
    // Parses the game's string id into the bean; for example "102" becomes 102.
    when(replayMapper.map(any(Game.class), any())).thenAnswer(invocation -> {
      ReplayBean replay = new ReplayBean();
      replay.setId(Integer.valueOf(invocation.<Game>getArgument(0).getId()));
      return replay;
    });
    // Every dependency except the API client and the mapper is null, so this search may use only
    // those two.
    ReplayService replayService = new ReplayService(null, StandInClients.api(standIn, 1, "alice"), replayMapper,
        null, null, null, null, null, null, null);

    // Sorts by endTime descending and filters on playerStats.size=ge="3", with page size 10 and
    // page 1. getT1 takes the list of replays from the returned tuple.
    List<ReplayBean> found = replayService.findByQueryWithPageCount(new SearchConfig(
            new SortConfig("endTime", SortOrder.DESC), "playerStats.size=ge=\"3\""), 10, 1)
        .get(10, TimeUnit.SECONDS).getT1();

    // Game 102 has four players, game 101 two.
    assertThat(found).extracting(ReplayBean::getId).containsExactly(102);
  }
}
