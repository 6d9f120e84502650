/*
 * Checks the static predicates that decide which games the custom games list shows, against three
 * fixed games: an open one with no password or mods, an open one with a password, a sim mod and
 * another featured mod, and one already playing. OPEN_CUSTOM_GAMES is a plain Predicate. The
 * filter controller's entries take a filter value and a game, so each is wrapped into a
 * one-argument predicate for filter.
 */
package com.alnofen.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.filter.AbstractRangeSliderFilterController.Range;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class CustomGamesFilterTest {

  /**
   * All games share one map folder and the CUSTOM type, so only the parameters passed here can
   * decide a filter.
   */
  private static GameBean game(String title, String host, GameStatus status, boolean password, Map<String, String> mods,
                               String featuredMod, int players) {
    GameBean game = new GameBean();
    game.setTitle(title);
    game.setHost(host);
    game.setMapFolderName("scmp_009");
    game.setStatus(status);
    game.setGameType(GameType.CUSTOM);
    game.setPasswordProtected(password);
    game.setSimMods(mods);
    game.setFeaturedMod(featuredMod);
    game.setNumActivePlayers(players);
    return game;
  }

  /**
   * Player counts are 6, 2 and 8, so that a range can be checked at both of its bounds.
   */
  private final GameBean open = game("Setons 4v4", "alice", GameStatus.OPEN, false, Map.of(), "faf", 6);
  private final GameBean locked = game("Friends only", "bob", GameStatus.OPEN, true, Map.of("uid", "Some Mod"), "fafbeta", 2);
  private final GameBean running = game("Running", "carol", GameStatus.PLAYING, false, Map.of(), "faf", 8);
  private final List<GameBean> games = List.of(open, locked, running);

  private List<GameBean> filter(Predicate<GameBean> predicate) {
    return games.stream().filter(predicate).toList();
  }

  @Test
  void theListShowsOnlyOpenCustomGames() {
    GameBean matchmaker = game("Ladder", "dave", GameStatus.OPEN, false, Map.of(), "ladder1v1", 2);
    matchmaker.setGameType(GameType.MATCHMAKER);
    // The playing game is dropped. The second check drops a matchmaker game even though it is
    // OPEN, so the predicate tests the type as well as the status.
    assertEquals(List.of(open, locked), filter(CustomGamesController.OPEN_CUSTOM_GAMES));
    assertEquals(List.of(), List.of(matchmaker).stream().filter(CustomGamesController.OPEN_CUSTOM_GAMES).toList());
  }

  @Test
  void filtersNarrowTheGames() {
    // "BOB" matches only the game hosted by "bob", whose title doesn't contain it, so the text
    // filter ignores case and also searches the host.
    assertEquals(List.of(locked), filter(game -> CustomGamesFilterController.TEXT.test("BOB", game)));
    assertEquals(List.of(open, running), filter(game -> CustomGamesFilterController.HIDE_PRIVATE.test(true, game)));
    // With false, the private filter keeps every game.
    assertEquals(games, filter(game -> CustomGamesFilterController.HIDE_PRIVATE.test(false, game)));
    assertEquals(List.of(open, running), filter(game -> CustomGamesFilterController.HIDE_MODDED.test(true, game)));
    assertEquals(List.of(locked), filter(game -> CustomGamesFilterController.FEATURED_MOD.test(List.of("fafbeta"), game)));
    // Range(2, 6) keeps the games with 6 and 2 players and drops the one with 8, so both bounds
    // are inclusive.
    assertEquals(List.of(open, locked), filter(game -> CustomGamesFilterController.PLAYERS.test(new Range(2, 6), game)));
    // The hidden word "setons" removes the game titled "Setons 4v4", so this match also ignores
    // case.
    assertEquals(List.of(locked, running), filter(game -> CustomGamesFilterController.HIDDEN_WORDS.test(List.of("setons"), game)));
  }
}
