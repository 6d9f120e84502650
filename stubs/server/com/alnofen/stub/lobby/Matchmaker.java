/*
 * Stand-in for the lobby server's matchmaker: a player starts or stops the search of the own party
 * (all its members) in one of the seed's queues. Every signed-in client is told how many search in
 * each queue (matchmaker_info), the searchers their search state (search_info). When a queue holds
 * two teams of its team size, the stand-in waits a moment (the queue pops), sends match_found to
 * each matched player and, a moment later, the game launch: a new game id, a ranked map of the seed
 * and each player's team and faction (one of the factions the player searched with). A matched
 * player who leaves or signs out before the launch cancels the match for the others
 * (match_cancelled).
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.MatchmakerInfo;
import com.alnofen.commons.lobby.MatchmakerMatchCancelledResponse;
import com.alnofen.commons.lobby.MatchmakerMatchFoundResponse;
import com.alnofen.commons.lobby.MatchmakerSearchRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.SearchInfo;
import com.alnofen.commons.lobby.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public final class Matchmaker {

  /** Seconds from a full queue to match found, and from match found to the launch. */
  private static final long DELAY_SECONDS = 3;
  private static final List<Faction> PLAYABLE = List.of(Faction.UEF, Faction.AEON, Faction.CYBRAN, Faction.SERAPHIM);

  private final LobbyServer lobby;
  private final Parties parties;
  private final String featuredMod;
  /** Ranked maps of the seed by folder name, with their player count. */
  private final Map<String, Integer> maps;
  private final Map<String, MatchmakerInfo.MatchmakerQueue> queues = new LinkedHashMap<>();
  /** The searching parties of each queue, in the order they joined. */
  private final Map<String, List<List<Integer>>> searching = new HashMap<>();
  private final Map<Integer, List<Faction>> factions = new HashMap<>();
  private final Map<Integer, Match> matched = new HashMap<>();
  private final Set<String> popping = new HashSet<>();
  /** Apart from the ids of custom games and client lobbies. */
  private int nextGameId = 10_000;

  private record Match(int gameId, String queueName, List<List<Integer>> teams) {
    List<Integer> players() {
      return teams.stream().flatMap(List::stream).toList();
    }
  }

  private Matchmaker(LobbyServer lobby, Parties parties, String featuredMod, Map<String, Integer> maps) {
    this.lobby = lobby;
    this.parties = parties;
    this.featuredMod = featuredMod;
    this.maps = maps;
  }

  /** Adds the search request to the lobby stand-in; the queues are sent to each player who signs in. */
  public static Matchmaker register(LobbyServer lobby, Parties parties, List<MatchmakerInfo.MatchmakerQueue> queues,
      String featuredMod, Map<String, Integer> maps) {
    Matchmaker matchmaker = new Matchmaker(lobby, parties, featuredMod, maps);
    queues.forEach(queue -> {
      matchmaker.queues.put(queue.getQueueName(), queue);
      matchmaker.searching.put(queue.getQueueName(), new ArrayList<>());
    });
    if (!queues.isEmpty()) {
      lobby.addLoginListener(session -> session.send(matchmaker.info()));
    }
    lobby.registerHandler(MatchmakerSearchRequest.class, matchmaker::search);
    lobby.addLogoutListener(session -> matchmaker.leave(session.getPlayerId()));
    return matchmaker;
  }

  private synchronized void search(LobbyServer.Session session, MatchmakerSearchRequest request) {
    int playerId = session.getPlayerId();
    if (matched.containsKey(playerId) && "stop".equals(request.getState())) {
      cancel(matched.get(playerId), playerId);
      return;
    }
    List<List<Integer>> groups = searching.get(request.getQueueName());
    List<Integer> party = parties.membersOf(playerId);
    if (groups == null || party.stream().anyMatch(matched::containsKey)) {
      return;
    }
    boolean start = "start".equals(request.getState());
    if (start && party.size() > queues.get(request.getQueueName()).getTeamSize()) {
      session.send(new NoticeInfo("error", "Your party is too large for this queue."));
      return;
    }
    List<List<Integer>> left = groups.stream().filter(group -> group.stream().anyMatch(party::contains)).toList();
    groups.removeAll(left);
    left.forEach(group -> group.forEach(member -> send(member, new SearchInfo(request.getQueueName(), "stop"))));
    if (!start && left.isEmpty()) {
      // Not searching there (e.g. the search ended with a lost connection): the requester still gets its state.
      session.send(new SearchInfo(request.getQueueName(), "stop"));
    }
    if (start) {
      factions.put(playerId, request.getFactions());
      groups.add(party);
      party.forEach(member -> send(member, new SearchInfo(request.getQueueName(), "start")));
      pop(request.getQueueName());
    }
    lobby.broadcast(info());
  }

  /** A queue that holds two teams pops after a moment, matching those who still search then. */
  private void pop(String queueName) {
    if (teams(queueName) == null || !popping.add(queueName)) {
      return;
    }
    later(() -> {
      popping.remove(queueName);
      for (List<List<Integer>> teams = teams(queueName); teams != null; teams = teams(queueName)) {
        matchFound(new Match(nextGameId++, queueName, teams));
      }
    });
  }

  /** Two teams of the queue's size, filled with whole parties in the order they joined; null if they don't fill. */
  private List<List<Integer>> teams(String queueName) {
    int size = queues.get(queueName).getTeamSize();
    List<List<Integer>> teams = List.of(new ArrayList<>(), new ArrayList<>());
    for (List<Integer> group : searching.get(queueName)) {
      teams.stream().filter(team -> team.size() + group.size() <= size).findFirst().ifPresent(team -> team.addAll(group));
    }
    return teams.stream().allMatch(team -> team.size() == size) ? teams : null;
  }

  private void matchFound(Match match) {
    List<Integer> players = match.players();
    searching.values().forEach(groups -> groups.removeIf(group -> group.stream().anyMatch(players::contains)));
    players.forEach(player -> {
      matched.put(player, match);
      send(player, new MatchmakerMatchFoundResponse(match.queueName()));
    });
    lobby.broadcast(info());
    later(() -> launch(match));
  }

  /** Each player of a match not cancelled gets the launch: team 2 or 3, start spots alternating between the teams. */
  private void launch(Match match) {
    List<Integer> players = match.players();
    if (!players.stream().allMatch(player -> matched.get(player) == match)) {
      return;
    }
    players.forEach(matched::remove);
    List<String> fitting = maps.entrySet().stream().filter(map -> map.getValue() >= players.size()).map(Map.Entry::getKey).toList();
    List<String> pool = fitting.isEmpty() ? List.copyOf(maps.keySet()) : fitting;
    String map = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    for (int team = 0; team < 2; team++) {
      List<Integer> members = match.teams().get(team);
      for (int index = 0; index < members.size(); index++) {
        int position = 2 * index + team + 1;
        send(members.get(index), new GameLaunchResponse(match.gameId(), GameType.MATCHMAKER, featuredMod, map,
            faction(members.get(index)), team + 2, players.size(), position, position, List.of(), Map.of(), null));
      }
    }
  }

  private Faction faction(int playerId) {
    List<Faction> chosen = factions.getOrDefault(playerId, List.of()).stream().filter(PLAYABLE::contains).toList();
    List<Faction> pool = chosen.isEmpty() ? PLAYABLE : chosen;
    return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
  }

  private void cancel(Match match, int leaver) {
    match.players().forEach(player -> {
      matched.remove(player);
      send(player, player == leaver ? new SearchInfo(match.queueName(), "stop")
          : new MatchmakerMatchCancelledResponse(match.queueName(), match.gameId()));
    });
  }

  /** A player who signs out leaves every search, with the own party, and cancels a found match. */
  private synchronized void leave(int playerId) {
    Match match = matched.get(playerId);
    if (match != null) {
      cancel(match, playerId);
      return;
    }
    boolean left = false;
    for (Map.Entry<String, List<List<Integer>>> queue : searching.entrySet()) {
      for (List<Integer> group : queue.getValue().stream().filter(group -> group.contains(playerId)).toList()) {
        queue.getValue().remove(group);
        group.forEach(member -> send(member, new SearchInfo(queue.getKey(), "stop")));
        left = true;
      }
    }
    if (left) {
      lobby.broadcast(info());
    }
  }

  private MatchmakerInfo info() {
    return new MatchmakerInfo(queues.values().stream().map(queue -> new MatchmakerInfo.MatchmakerQueue(queue.getQueueName(),
        queue.getTeamSize(), searching.get(queue.getQueueName()).stream().mapToInt(List::size).sum(), null)).toList());
  }

  private void later(Runnable action) {
    Thread.ofVirtual().start(() -> {
      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(DELAY_SECONDS));
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        action.run();
      }
    });
  }

  private void send(int playerId, ServerMessage message) {
    LobbyServer.Session session = lobby.getSession(playerId);
    if (session != null) {
      session.send(message);
    }
  }
}
