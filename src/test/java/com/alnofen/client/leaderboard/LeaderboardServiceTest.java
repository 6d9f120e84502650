/*
 * Runs LeaderboardService against one GameServerStandIn started from the seed data for the whole
 * class. The API accessor is signed in as player 1, and every mapper and collaborator service is
 * mocked. Each test asks for a ranking page by leaderboard name, page number, page size, search
 * text and a former-names flag. It then blocks up to ten seconds on the returned future and checks
 * totals, page counts, overall ranks, ratings and logins.
 */
package com.alnofen.client.leaderboard;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.GapApiAccessor;


import com.alnofen.client.mapstruct.LeaderboardMapper;
import com.alnofen.client.mapstruct.PlayerMapper;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.AssetService;
import com.alnofen.stub.GameServerStandIn;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ranking pages the rankings view asks for, from the stand-in's games (EXP: alice 10, carol 5, dave 3, bob 0, erin 0). */
class LeaderboardServiceTest {

  /**
   * Started once in startStandIn and stopped once in stopStandIn, so every test talks to the same
   * server while setUp rebuilds the service for each test.
   */
  private static GameServerStandIn.Handle standIn;

  private LeaderboardService service;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stopStandIn() {
    standIn.stop();
  }

  @BeforeEach
  void setUp() {
    // The accessor is signed in as player 1, alice, though the rankings asked for here do not
    // depend on who is signed in.
    GapApiAccessor accessor = StandInClients.api(standIn, 1, "alice");
    service = new LeaderboardService(accessor, mock(LeaderboardMapper.class), mock(PlayerMapper.class),
        mock(PlayerService.class), mock(AssetService.class));
  }

  @Test
  void pagesKeepTheOverallRank() throws Exception {
    // Five ranked players with three per page give a total of 5 and 2 pages (5 / 3 rounded up),
    // leaving two entries on the second page.
    RankingsData first = service.getRankingPage("exp", 1, 3, "", false).get(10, TimeUnit.SECONDS);
    RankingsData second = service.getRankingPage("exp", 2, 3, "", false).get(10, TimeUnit.SECONDS);

    assertThat(first.total()).isEqualTo(5);
    assertThat(first.pages()).isEqualTo(2);
    assertThat(first.entries()).extracting(entry -> entry.player().login()).containsExactly("alice", "carol", "dave");
    assertThat(second.page()).isEqualTo(2);
    // Ranks continue across pages: on page 2 with page size 3, bob and erin are ranks 4 and 5, not
    // 1 and 2.
    assertThat(second.entries()).extracting(RankingsData.Entry::rank, entry -> entry.player().login())
        .containsExactly(org.assertj.core.groups.Tuple.tuple(4L, "bob"), org.assertj.core.groups.Tuple.tuple(5L, "erin"));
    assertThat(first.cutoff()).isNotNull();
  }

  @Test
  void oneVersusOneBoardListsItsPlayersByRating() throws Exception {
    // A page size of 25 holds the whole board, so the exact order shows that bob's 1650 ranks
    // above alice's 1200.
    RankingsData board = service.getRankingPage("ladder_1v1", 1, 25, "", false).get(10, TimeUnit.SECONDS);

    assertThat(board.entries()).extracting(entry -> entry.player().login(), RankingsData.Entry::rating)
        .containsExactly(org.assertj.core.groups.Tuple.tuple("bob", 1650.0),
            org.assertj.core.groups.Tuple.tuple("alice", 1200.0));
  }

  @Test
  void searchFindsFormerNamesOnlyWhenAsked() throws Exception {
    // The first query pads the name with spaces and leaves former names off, and it finds no one.
    // The second query sets the flag and finds bob by the former name, still at his overall rank
    // 4.
    RankingsData current = service.getRankingPage("exp", 1, 25, " bobby ", false).get(10, TimeUnit.SECONDS);
    RankingsData former = service.getRankingPage("exp", 1, 25, "bobby", true).get(10, TimeUnit.SECONDS);

    assertThat(current.total()).isZero();
    assertThat(former.entries()).extracting(RankingsData.Entry::rank, entry -> entry.player().login())
        .containsExactly(org.assertj.core.groups.Tuple.tuple(4L, "bob"));
  }

  @Test
  void playerDetailsMessageButtonIsLabelledAsThePrivateMessageItItFires() {
    java.util.ResourceBundle messages = java.util.ResourceBundle.getBundle("i18n/messages", java.util.Locale.ROOT);

    // Both keys are read from the root-locale bundle, so the base messages file must give them
    // identical text.
    assertThat(messages.getString("rankings.message")).isEqualTo(messages.getString("chat.userContext.privateMessage"));
  }
}
