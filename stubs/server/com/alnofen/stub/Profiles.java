/*
 * Stand-in for the game's servers: the plain JSON player endpoints of the REST API, computed from
 * the stand-in's games, player stats and rating journals: /players/{id}/profile (with /statistics,
 * /report, /details, /achievements, /performance, /matches, /rating-history), /me/global-mute,
 * /games/{id}/performance (metrics and income computed from the seed's gameEconomy), the clans
 * (/clans, invitations, member actions) kept in memory, the player info the lobby server sends
 * (the ratings of the player's leaderboard entries and the own clan's tag), and
 * the ranking pages /leaderboards/{metric}/ranking?page=&size=&search=&previousNames= (metric: a
 * leaderboard's technical name, "exp" or "exp_mnb"; players with a game in the year before
 * the latest game, the cutoff the page names).
 */
package com.alnofen.stub;

import com.alnofen.commons.lobby.Player;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

final class Profiles {

  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final int MATCH_PAGE_SIZE = 20;
  private static final int RECENT_GAMES = 20;

  /** One game of a player, as the profile endpoints see it. */
  private record Played(DataStore.Resource stats, DataStore.Resource game, String result, int faction, String queue,
                        Double ratingChange, DataStore.Resource journal, String mapName, String mapFolder, Instant start, Instant end) {
    long minutes() {
      return start == null || end == null ? 0 : Math.max(0, Duration.between(start, end).toMinutes());
    }
  }

  private static final class Clan {
    int id;
    String name;
    String tag;
    String description;
    int leaderId;
    int founderId;
    String createdAt;
    String websiteUrl;
    boolean requiresInvitation;
    final Map<Integer, String> joinedAt = new LinkedHashMap<>();
  }

  private record Invitation(String id, int clanId, int inviterId, int recipientId, Instant createdAt, Instant expiresAt) {}

  private final DataStore store;
  private final JsonNode globalMutes;
  private final JsonNode achievements;
  /** Per game and player: massIncome per minute, massKilled, massLost, energyKilled, energyLost, reclaimed. */
  private final JsonNode gameEconomy;
  private final Map<Integer, Clan> clans = new LinkedHashMap<>();
  private final Map<String, Invitation> invitations = new LinkedHashMap<>();
  private final List<ObjectNode> responses = new ArrayList<>();

  Profiles(DataStore store, JsonNode seed) {
    this.store = store;
    this.globalMutes = seed.path("globalMutes");
    this.achievements = seed.path("achievements");
    this.gameEconomy = seed.path("gameEconomy");
    for (JsonNode node : seed.path("clans")) {
      Clan clan = new Clan();
      clan.id = node.path("id").asInt();
      clan.name = node.path("name").asText();
      clan.tag = node.path("tag").asText();
      clan.description = node.path("description").asText("");
      clan.leaderId = node.path("leaderId").asInt();
      clan.founderId = node.path("founderId").asInt(clan.leaderId);
      clan.createdAt = node.path("createdAt").asText(null);
      clan.websiteUrl = node.path("websiteUrl").asText(null);
      clan.requiresInvitation = node.path("requiresInvitation").asBoolean(true);
      node.path("members").forEach(member -> clan.joinedAt.put(member.path("playerId").asInt(), member.path("joinedAt").asText(clan.createdAt)));
      clans.put(clan.id, clan);
    }
  }

  // ---- routing

  void handlePlayers(HttpExchange exchange) throws IOException {
    int me = DataApi.authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/players/?", "").split("/");
    if (path.length < 2 || !"profile".equals(path[1])) {
      throw new Http.Failure(404, "No such path");
    }
    int playerId = parseId(path[0]);
    Map<String, List<String>> query = Http.query(exchange);
    JsonNode answer;
    synchronized (store) {
      DataStore.Resource player = store.get("player", String.valueOf(playerId));
      if (player == null) {
        throw new Http.Failure(404, "player.notFound");
      }
      List<Played> games = gamesOf(playerId);
      String part = path.length > 2 ? path[2] : "";
      answer = switch (part) {
        case "" -> profile(player, games, me);
        case "statistics" -> statistics(playerId, games);
        case "report" -> report(playerId, games, "true".equals(Http.first(query, "full")));
        case "details" -> details(player);
        case "achievements" -> achievements(playerId, games);
        case "performance" -> performance(games);
        case "matches" -> matches(games, Http.first(query, "page"));
        case "rating-history" -> ratingHistory(playerId, games, Objects.requireNonNullElse(Http.first(query, "queue"), "global"));
        default -> throw new Http.Failure(404, "No such profile part " + part);
      };
    }
    Http.sendJson(exchange, 200, answer);
  }

  void handleGlobalMute(HttpExchange exchange) throws IOException {
    int me = DataApi.authenticate(exchange);
    JsonNode mute = globalMutes.path(String.valueOf(me));
    Instant expiresAt = Rsql.temporal(mute.path("expiresAt").asText(null));
    boolean muted = !mute.isMissingNode() && (expiresAt == null || expiresAt.isAfter(Instant.now()));
    ObjectNode answer = NODES.objectNode().put("muted", muted);
    answer.put("reason", muted ? mute.path("reason").asText(null) : null);
    answer.put("expiresAt", muted && expiresAt != null ? expiresAt.atOffset(ZoneOffset.UTC).toString() : null);
    Http.sendJson(exchange, 200, answer);
  }

  void handleGames(HttpExchange exchange) throws IOException {
    DataApi.authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/games/?", "").split("/");
    if (path.length != 2 || !"performance".equals(path[1])) {
      throw new Http.Failure(404, "No such path");
    }
    ObjectNode answer;
    synchronized (store) {
      DataStore.Resource game = store.get("game", path[0]);
      if (game == null) {
        throw new Http.Failure(404, "game.notFound");
      }
      List<DataStore.Resource> stats = store.related(game, "playerStats");
      boolean rated = stats.stream().anyMatch(stat -> !store.related(stat, "ratingChanges").isEmpty());
      answer = NODES.objectNode().put("gameId", parseId(game.id)).put("version", 1).put("status", rated ? "RECORDED" : "NOT_RATED");
      ArrayNode players = answer.putArray("players");
      Instant start = instant(game, "startTime");
      Instant end = instant(game, "endTime");
      JsonNode economy = gameEconomy.path(game.id);
      Map<String, Double> means = new LinkedHashMap<>();
      for (String key : PERFORMANCE_METRICS) {
        List<Double> values = new ArrayList<>();
        economy.forEach(own -> values.add(metricParts(own, key)[0]));
        means.put(key, values.stream().mapToDouble(Double::doubleValue).average().orElse(0));
      }
      for (DataStore.Resource stat : stats) {
        DataStore.Resource player = store.related(stat, "player").stream().findFirst().orElse(null);
        if (player == null) {
          continue;
        }
        DataStore.Resource journal = store.related(stat, "ratingChanges").stream().findFirst().orElse(null);
        int gamesBefore = (int) gamesOf(parseId(player.id)).stream().filter(p -> p.start() != null && start != null && p.start().isBefore(start)).count();
        ObjectNode entry = players.addObject().put("playerId", parseId(player.id)).put("login", player.attributes.path("login").asText())
            .put("matchScore", stat.attributes.path("score").asDouble(0));
        entry.put("ratingBefore", journal == null ? null : displayed(journal, "Before"));
        entry.put("ratingAfter", journal == null ? 0 : displayed(journal, "After"));
        entry.put("ratingChange", journal == null ? null : displayed(journal, "After") - displayed(journal, "Before"));
        entry.put("gamesBefore", gamesBefore).put("gamesAfter", gamesBefore + 1);
        ArrayNode metrics = entry.putArray("metrics");
        JsonNode own = economy.path(player.id);
        double points = 0;
        for (String key : own.isMissingNode() ? List.<String>of() : PERFORMANCE_METRICS) {
          double[] parts = metricParts(own, key);
          double step = Math.signum(parts[0] - means.get(key));
          points += step;
          metrics.addObject().put("key", key).put("value", parts[0]).put("mean", means.get(key)).put("points", step)
              .put("numerator", parts[1]).put("denominator", parts[2]);
        }
        if (!own.isMissingNode()) {
          // version 1: the match score is the metrics' points divided by 4
          entry.put("matchScore", points / 4);
        }
        entry.set("massIncome", own.path("massIncome").isArray() ? own.path("massIncome") : NODES.arrayNode());
        entry.put("durationSeconds", start == null || end == null ? 0 : (int) Duration.between(start, end).toSeconds());
      }
      ArrayNode meanIncome = answer.putArray("meanMassIncome");
      for (int minute = 0; ; minute++) {
        int at = minute;
        List<Double> samples = new ArrayList<>();
        economy.forEach(own -> { if (own.path("massIncome").has(at)) samples.add(own.path("massIncome").get(at).asDouble()); });
        if (samples.isEmpty()) {
          break;
        }
        meanIncome.add(samples.stream().mapToDouble(Double::doubleValue).average().orElse(0));
      }
      answer.putNull("formula");
    }
    Http.sendJson(exchange, 200, answer);
  }

  private static final List<String> PERFORMANCE_METRICS = List.of("economy", "mass", "reclaim", "energy");

  /** A metric's value, numerator and denominator: total income, killed / lost ratios, reclaimed mass. */
  private static double[] metricParts(JsonNode own, String key) {
    double numerator = switch (key) {
      case "economy" -> {
        double sum = 0;
        for (JsonNode income : own.path("massIncome")) {
          sum += income.asDouble();
        }
        yield sum;
      }
      case "mass" -> own.path("massKilled").asDouble();
      case "energy" -> own.path("energyKilled").asDouble();
      default -> own.path("reclaimed").asDouble();
    };
    double denominator = "mass".equals(key) ? own.path("massLost").asDouble() : "energy".equals(key) ? own.path("energyLost").asDouble() : 1;
    return new double[]{denominator == 0 ? numerator : numerator / denominator, numerator, denominator};
  }

  void handleClans(HttpExchange exchange) throws IOException {
    int me = DataApi.authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/clans/?", "").split("/");
    String method = exchange.getRequestMethod();
    JsonNode body = "POST".equals(method) ? readBody(exchange) : NODES.objectNode();
    synchronized (store) {
      if (path.length == 1 && path[0].isEmpty() && "POST".equals(method)) {
        Http.sendJson(exchange, 200, createClan(me, body));
      } else if ("invitations".equals(path[0]) && path.length == 1 && "GET".equals(method)) {
        Http.sendJson(exchange, 200, inbox(invitation -> invitation.recipientId() == me, response -> response.path("recipient").path("id").asInt() == me));
      } else if ("invitations".equals(path[0]) && path.length == 2) {
        Invitation invitation = invitations.get(path[1]);
        if (invitation == null) {
          throw new Http.Failure(404, "clan.invitation.notFound");
        }
        if ("DELETE".equals(method)) {
          Clan clan = clan(invitation.clanId());
          if (clan.leaderId != me && invitation.inviterId() != me) {
            throw new Http.Failure(403, "clan.notLeader");
          }
          invitations.remove(invitation.id());
          Http.send(exchange, 204, null, null);
        } else if ("POST".equals(method)) {
          Http.sendJson(exchange, 200, respond(me, invitation, body.path("status").asText()));
        } else {
          throw new Http.Failure(405, method + " is not allowed");
        }
      } else if (path.length == 2) {
        Clan clan = clan(parseId(path[0]));
        if ("invitations".equals(path[1]) && "GET".equals(method)) {
          Http.sendJson(exchange, 200, inbox(invitation -> invitation.clanId() == clan.id, response -> response.path("clan").path("id").asInt() == clan.id));
        } else if ("invitations".equals(path[1]) && "POST".equals(method)) {
          Http.sendJson(exchange, 200, invite(me, clan, body.path("login").asText()));
        } else if ("POST".equals(method)) {
          clanAction(me, clan, path[1], body);
          Http.send(exchange, 204, null, null);
        } else {
          throw new Http.Failure(405, method + " is not allowed");
        }
      } else {
        throw new Http.Failure(404, "No such clan path");
      }
    }
  }

  void handleRanking(HttpExchange exchange) throws IOException {
    DataApi.authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/leaderboards/?", "").split("/");
    if (path.length != 2 || !"ranking".equals(path[1])) {
      throw new Http.Failure(404, "No such path");
    }
    Map<String, List<String>> query = Http.query(exchange);
    int page = positive(Http.first(query, "page"), 1);
    int size = positive(Http.first(query, "size"), 50);
    String search = Objects.requireNonNullElse(Http.first(query, "search"), "").trim().toLowerCase(java.util.Locale.ROOT);
    boolean previousNames = "true".equals(Http.first(query, "previousNames"));
    ObjectNode answer;
    synchronized (store) {
      answer = ranking(path[0], page, size, search, previousNames);
    }
    Http.sendJson(exchange, 200, answer);
  }

  private ObjectNode ranking(String metric, int page, int size, String search, boolean previousNames) {
    boolean experience = "exp".equals(metric) || "exp_mnb".equals(metric);
    DataStore.Resource leaderboard = store.findBy("leaderboard", "technicalName", metric);
    if (!experience && leaderboard == null) {
      throw new Http.Failure(404, "leaderboard.notFound");
    }
    List<ObjectNode> entries = new ArrayList<>();
    // Only players with a game since the cutoff, a year before the latest game, count as recently active.
    Instant cutoff = store.all("game").stream().map(game -> instant(game, "startTime")).filter(Objects::nonNull)
        .max(Comparator.naturalOrder()).orElse(Instant.EPOCH).minus(Duration.ofDays(365));
    for (DataStore.Resource player : store.all("player")) {
      int playerId = parseId(player.id);
      List<Played> games = gamesOf(playerId);
      if (games.stream().noneMatch(played -> played.start() != null && played.start().isAfter(cutoff))) {
        continue;
      }
      Map<String, Double> ratings = new TreeMap<>();
      Double rating = null;
      long totalGames = games.size();
      for (DataStore.Resource entry : store.all("leaderboardEntry")) {
        if (player.ref().equals(entry.relationships.get("player"))) {
          DataStore.Resource board = store.related(entry, "leaderboard").stream().findFirst().orElse(null);
          if (board != null) {
            ratings.put(board.attributes.path("technicalName").asText(), entry.attributes.path("rating").asDouble());
            if (board == leaderboard) {
              rating = entry.attributes.path("rating").asDouble();
              totalGames = entry.attributes.path("totalGames").asLong();
            }
          }
        }
      }
      double exp = games.stream().mapToDouble(played -> Math.max(0, played.stats().attributes.path("score").asDouble(0))).sum();
      double mnbExp = games.stream().filter(played -> played.journal() != null)
          .mapToDouble(played -> Math.max(0, played.stats().attributes.path("score").asDouble(0))).sum();
      Double value = "exp".equals(metric) ? Double.valueOf(exp) : "exp_mnb".equals(metric) ? Double.valueOf(mnbExp) : rating;
      if (value == null || experience && games.isEmpty()) {
        continue;
      }
      List<Played> inQueue = games.stream().filter(played -> played.journal() != null && metric.equals(played.queue())).toList();
      DataStore.Resource last = inQueue.isEmpty() ? null : inQueue.getLast().journal();
      ObjectNode entry = NODES.objectNode();
      entry.putObject("player").put("id", player.id).put("login", player.attributes.path("login").asText());
      entry.put("avatarUrl", selectedAvatarUrl(player));
      entry.put("rating", value).put("exp", exp).put("mnbExp", mnbExp);
      entry.put("mean", last == null ? rating : Double.valueOf(last.attributes.path("meanAfter").asDouble()));
      entry.put("deviation", last == null ? null : last.attributes.path("deviationAfter").asDouble());
      entry.put("totalGames", totalGames).put("lastRatedAt", inQueue.isEmpty() ? null : text(inQueue.getLast().start()));
      ObjectNode ratingMap = entry.putObject("ratings");
      ratings.forEach(ratingMap::put);
      List<String> names = new ArrayList<>(List.of(player.attributes.path("login").asText().toLowerCase(java.util.Locale.ROOT)));
      if (previousNames) {
        store.related(player, "names").forEach(name -> names.add(name.attributes.path("name").asText().toLowerCase(java.util.Locale.ROOT)));
      }
      entry.set("_names", NODES.textNode(String.join("\n", names)));
      entries.add(entry);
    }
    entries.sort(Comparator.comparingDouble((ObjectNode entry) -> entry.path("rating").asDouble()).reversed());
    for (int i = 0; i < entries.size(); i++) {
      entries.get(i).put("rank", i + 1);
    }
    List<ObjectNode> found = entries.stream().filter(entry -> search.isEmpty()
        || java.util.Arrays.stream(entry.path("_names").asText().split("\n")).anyMatch(name -> name.contains(search))).toList();
    int pages = Math.max(1, (found.size() + size - 1) / size);
    ObjectNode answer = NODES.objectNode().put("page", page).put("pages", pages).put("total", found.size());
    answer.put("cutoff", text(cutoff));
    ArrayNode list = answer.putArray("entries");
    found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size)).forEach(entry -> {
      ObjectNode copy = entry.deepCopy();
      copy.remove("_names");
      list.add(copy);
    });
    return answer;
  }

  private static int positive(String text, int fallback) {
    try {
      return text == null || text.isBlank() ? fallback : Math.max(1, Integer.parseInt(text.trim()));
    } catch (NumberFormatException e) {
      throw new Http.Failure(400, "Not a number: " + text);
    }
  }

  // ---- profile parts

  private ObjectNode profile(DataStore.Resource player, List<Played> games, int me) {
    int playerId = parseId(player.id);
    ObjectNode profile = NODES.objectNode().put("playerId", playerId).put("login", player.attributes.path("login").asText())
        .put("createdAt", player.attributes.path("createTime").asText(null)).put("totalGames", games.size());
    profile.put("lastGameAt", games.isEmpty() ? null : text(games.getLast().start()));
    profile.put("ownProfile", playerId == me);
    profile.set("performance", performance(games));
    Clan clan = clanOf(playerId);
    profile.set("clan", clan == null ? NODES.nullNode() : clanNode(clan, me));
    return profile;
  }

  /** The experience pool: the running sum of a player's game scores. */
  private ObjectNode performance(List<Played> games) {
    ObjectNode performance = NODES.objectNode();
    ArrayNode history = NODES.arrayNode();
    double total = 0;
    int number = 0;
    for (Played played : games) {
      double score = played.stats().attributes.path("score").asDouble(0);
      total += Math.max(0, score);
      history.addObject().put("gameId", parseId(played.game().id)).put("recordedAt", text(played.end() != null ? played.end() : played.start()))
          .put("score", score).put("rating", total).put("gameNumber", ++number);
    }
    performance.put("rating", games.isEmpty() ? null : total);
    performance.put("games", games.size());
    performance.set("history", history);
    return performance;
  }

  private ObjectNode statistics(int playerId, List<Played> games) {
    List<Played> rated = games.stream().filter(played -> played.journal() != null).toList();
    ObjectNode statistics = NODES.objectNode().put("ratedGames", rated.size()).put("ratedWins", count(rated, "VICTORY"))
        .put("recordedGames", games.size()).put("wins", count(games, "VICTORY")).put("losses", count(games, "DEFEAT"))
        .put("draws", count(games, "DRAW")).put("unknownResults", count(games, "UNKNOWN"));
    statistics.put("lastRatedGameAt", rated.isEmpty() ? null : text(rated.getLast().start()));
    ArrayNode queues = statistics.putArray("queues");
    for (DataStore.Resource entry : store.all("leaderboardEntry")) {
      if (!new DataStore.Ref("player", String.valueOf(playerId)).equals(entry.relationships.get("player"))) {
        continue;
      }
      DataStore.Resource leaderboard = store.related(entry, "leaderboard").stream().findFirst().orElse(null);
      if (leaderboard == null) {
        continue;
      }
      String queue = leaderboard.attributes.path("technicalName").asText();
      DataStore.Resource last = latestJournal(games, queue);
      ObjectNode node = queues.addObject().put("id", parseId(leaderboard.id)).put("technicalName", queue)
          .put("nameKey", leaderboard.attributes.path("nameKey").asText(null))
          .put("mean", last == null ? entry.attributes.path("rating").asDouble() : last.attributes.path("meanAfter").asDouble());
      node.put("deviation", last == null ? 0.0 : last.attributes.path("deviationAfter").asDouble());
      node.put("games", entry.attributes.path("totalGames").asLong()).put("wins", entry.attributes.path("wonGames").asLong());
    }
    ArrayNode factions = statistics.putArray("factions");
    group(games, Played::faction).forEach((faction, list) -> factions.addObject().put("id", faction).put("games", list.size())
        .put("wins", count(list, "VICTORY")).put("losses", count(list, "DEFEAT")).put("draws", count(list, "DRAW")).put("unknownResults", count(list, "UNKNOWN")));
    ArrayNode maps = statistics.putArray("maps");
    group(games, played -> Objects.requireNonNullElse(played.mapFolder(), "")).forEach((folder, list) -> {
      DataStore.Resource map = mapOf(list.getFirst().game());
      maps.addObject().put("id", map == null ? 0 : parseId(map.id)).put("name", list.getFirst().mapName()).put("games", list.size()).put("wins", count(list, "VICTORY"));
    });
    statistics.set("report", report(playerId, games, false));
    return statistics;
  }

  private ObjectNode report(int playerId, List<Played> games, boolean full) {
    ObjectNode report = NODES.objectNode();
    long ranked = games.stream().filter(played -> played.journal() != null).count();
    report.put("loadedGames", games.size()).put("rankedGames", ranked).put("unrankedGames", games.size() - ranked)
        .put("unknownResults", count(games, "UNKNOWN")).put("wins", count(games, "VICTORY")).put("losses", count(games, "DEFEAT"))
        .put("draws", count(games, "DRAW"))
        .put("averageMinutes", games.isEmpty() ? 0 : games.stream().mapToLong(Played::minutes).sum() / (double) games.size());
    List<Played> recent = games.subList(Math.max(0, games.size() - RECENT_GAMES), games.size());
    report.put("recentWins", count(recent, "VICTORY")).put("recentDecided", count(recent, "VICTORY") + count(recent, "DEFEAT"));
    ObjectNode winStreak = streak(games, "VICTORY");
    ObjectNode lossStreak = streak(games, "DEFEAT");
    report.set("maxWinStreak", winStreak);
    report.set("maxLossStreak", lossStreak);
    report.put("worstLossStreak", lossStreak.path("size").asInt());
    Map<String, List<Played>> months = group(games, played -> played.start() == null ? "unknown" : text(played.start()).substring(0, 7));
    Map<String, List<Played>> days = group(games, played -> played.start() == null ? "unknown" : text(played.start()).substring(0, 10));
    List<ObjectNode> monthPeriods = periods(months);
    List<ObjectNode> dayPeriods = periods(days);
    report.set("months", array(monthPeriods));
    Comparator<ObjectNode> byChange = Comparator.comparingDouble(node -> node.path("ratingChange").asDouble());
    report.set("bestMonths", array(monthPeriods.stream().filter(node -> node.path("ratingChange").asDouble() > 0).sorted(byChange.reversed()).limit(3).toList()));
    report.set("worstMonths", array(monthPeriods.stream().filter(node -> node.path("ratingChange").asDouble() < 0).sorted(byChange).limit(3).toList()));
    report.set("bestDays", array(dayPeriods.stream().filter(node -> node.path("ratingChange").asDouble() > 0).sorted(byChange.reversed()).limit(3).toList()));
    report.set("worstDays", array(dayPeriods.stream().filter(node -> node.path("ratingChange").asDouble() < 0).sorted(byChange).limit(3).toList()));
    report.put("recentFrom", recent.isEmpty() ? null : text(recent.getFirst().start()));
    report.put("recentTo", recent.isEmpty() ? null : text(recent.getLast().start()));
    List<ObjectNode> mapTrends = new ArrayList<>();
    group(games, played -> Objects.requireNonNullElse(played.mapFolder(), "")).forEach((folder, list) -> {
      ObjectNode trend = NODES.objectNode().put("map", list.getFirst().mapName()).put("folder", folder).put("games", list.size())
          .put("wins", count(list, "VICTORY")).put("losses", count(list, "DEFEAT")).put("draws", count(list, "DRAW"))
          .put("ratingChange", ratingChange(list)).put("lastPlayed", text(list.getLast().start())).put("generated", folder.startsWith("neroxis_map_generator_"));
      mapTrends.add(trend);
    });
    report.set("mapsGaining", array(mapTrends.stream().filter(node -> node.path("ratingChange").asDouble() > 0).sorted(byChange.reversed()).toList()));
    report.set("mapsLosing", array(mapTrends.stream().filter(node -> node.path("ratingChange").asDouble() < 0).sorted(byChange).toList()));
    report.set("runbacks", runbacks(playerId, games));
    report.set("teammates", relations(playerId, games, true));
    report.set("opponents", relations(playerId, games, false));
    ArrayNode factions = report.putArray("factions");
    group(games, Played::faction).forEach((faction, list) -> factions.addObject().put("faction", faction).put("games", list.size())
        .put("wins", count(list, "VICTORY")).put("losses", count(list, "DEFEAT")).put("draws", count(list, "DRAW")));
    ArrayNode queues = report.putArray("queues");
    group(games, Played::queue).forEach((queue, list) -> queues.addObject().put("queue", queue).put("games", list.size())
        .put("wins", count(list, "VICTORY")).put("losses", count(list, "DEFEAT")).put("draws", count(list, "DRAW")).put("ratingChange", ratingChange(list)));
    report.set("maps", array(mapTrends));
    report.set("activity", activity(games));
    ArrayNode history = report.putArray("history");
    for (Played played : games.reversed()) {
      ObjectNode game = history.addObject().put("gameId", parseId(played.game().id)).put("startedAt", text(played.start()))
          .put("endedAt", text(played.end())).put("result", played.result()).put("faction", played.faction()).put("queue", played.queue())
          .put("mapName", played.mapName()).put("mapFolder", played.mapFolder());
      game.put("ratingChange", played.ratingChange());
      game.put("generated", played.mapFolder() != null && played.mapFolder().startsWith("neroxis_map_generator_"));
    }
    report.put("totalGames", games.size()).put("fullHistory", true);
    report.set("allMaps", full ? array(mapTrends) : NODES.nullNode());
    return report;
  }

  private ObjectNode details(DataStore.Resource player) {
    ObjectNode details = NODES.objectNode().put("userAgent", player.attributes.path("userAgent").asText(null));
    ArrayNode avatars = details.putArray("avatars");
    for (DataStore.Resource assignment : store.related(player, "avatarAssignments")) {
      DataStore.Resource avatar = store.related(assignment, "avatar").stream().findFirst().orElse(null);
      if (avatar != null) {
        avatars.addObject().put("id", parseId(avatar.id)).put("url", avatar.attributes.path("url").asText())
            .put("tooltip", avatar.attributes.path("tooltip").asText(null)).put("selected", assignment.attributes.path("selected").asBoolean())
            .put("expiresAt", assignment.attributes.path("expiresAt").asText(null));
      }
    }
    Clan clan = clanOf(parseId(player.id));
    if (clan == null) {
      details.putNull("clan");
    } else {
      DataStore.Resource founder = store.get("player", String.valueOf(clan.founderId));
      ObjectNode clanDetails = details.putObject("clan").put("id", clan.id).put("createdAt", clan.createdAt)
          .put("joinedAt", clan.joinedAt.get(parseId(player.id))).put("founder", founder == null ? null : founder.attributes.path("login").asText())
          .put("websiteUrl", clan.websiteUrl).put("requiresInvitation", clan.requiresInvitation);
      ArrayNode members = clanDetails.putArray("members");
      clan.joinedAt.forEach((memberId, joined) -> {
        DataStore.Resource member = store.get("player", String.valueOf(memberId));
        if (member != null) {
          members.addObject().put("playerId", memberId).put("login", member.attributes.path("login").asText()).put("joinedAt", joined)
              .put("registeredAt", member.attributes.path("createTime").asText(null)).put("avatarUrl", selectedAvatarUrl(member));
        }
      });
    }
    details.putNull("clientVersion");
    return details;
  }

  /** The seeded achievements, with each player's progress counted from its games. */
  private ArrayNode achievements(int playerId, List<Played> games) {
    ArrayNode result = NODES.arrayNode();
    List<Integer> players = store.all("player").stream().map(player -> parseId(player.id)).toList();
    for (JsonNode achievement : achievements) {
      int total = achievement.path("totalSteps").asInt(1);
      long steps = progress(achievement.path("metric").asText("games"), games);
      long unlockers = players.stream().filter(id -> progress(achievement.path("metric").asText("games"), gamesOf(id)) >= total).count();
      boolean unlocked = steps >= total;
      result.addObject().put("id", achievement.path("id").asText()).put("name", achievement.path("name").asText())
          .put("description", achievement.path("description").asText()).put("state", unlocked ? "UNLOCKED" : "REVEALED")
          .put("currentSteps", (int) Math.min(steps, total)).put("totalSteps", total).put("experiencePoints", achievement.path("experiencePoints").asInt())
          .put("revealedIconUrl", achievement.path("revealedIconUrl").asText(null)).put("unlockedIconUrl", achievement.path("unlockedIconUrl").asText(null))
          .put("updatedAt", unlocked && !games.isEmpty() ? text(games.getLast().start()) : null).put("unlockersCount", unlockers)
          .put("unlockersPercent", players.isEmpty() ? 0 : 100.0 * unlockers / players.size());
    }
    return result;
  }

  private static long progress(String metric, List<Played> games) {
    return switch (metric) {
      case "wins" -> count(games, "VICTORY");
      case "minutes" -> games.stream().mapToLong(Played::minutes).sum();
      default -> games.size();
    };
  }

  private ObjectNode matches(List<Played> games, String pageText) {
    int page = 1;
    try {
      page = Math.max(1, Integer.parseInt(Objects.requireNonNullElse(pageText, "1")));
    } catch (NumberFormatException e) {
      throw new Http.Failure(400, "page must be a number");
    }
    List<Played> newestFirst = games.reversed();
    int pages = Math.max(1, (newestFirst.size() + MATCH_PAGE_SIZE - 1) / MATCH_PAGE_SIZE);
    ObjectNode answer = NODES.objectNode();
    ArrayNode matches = answer.putArray("matches");
    for (Played played : newestFirst.subList(Math.min(newestFirst.size(), (page - 1) * MATCH_PAGE_SIZE), Math.min(newestFirst.size(), page * MATCH_PAGE_SIZE))) {
      ObjectNode match = matches.addObject().put("gameId", parseId(played.game().id)).put("title", played.game().attributes.path("name").asText(null))
          .put("startedAt", text(played.start())).put("endedAt", text(played.end())).put("result", played.result()).put("faction", played.faction())
          .put("queue", played.queue()).put("mapName", played.mapName()).put("mapFolder", played.mapFolder());
      match.put("ratingChange", played.ratingChange());
    }
    return answer.put("total", games.size()).put("page", page).put("pages", pages);
  }

  /** The rating journal of the player's latest game on the leaderboard, or null. */
  private static DataStore.Resource latestJournal(List<Played> games, String queue) {
    return games.stream().filter(played -> queue.equals(played.queue())).map(Played::journal).reduce((a, b) -> b).orElse(null);
  }

  /**
   * The player as the lobby server sends it: per leaderboard entry the total games and the rating
   * (mean and deviation after the latest game on that leaderboard, else the entry's rating), and
   * the tag of the clan that lists the player as a member.
   */
  Player lobbyPlayer(int playerId, String login) {
    synchronized (store) {
      List<Played> games = gamesOf(playerId);
      Map<String, Player.LeaderboardStats> ratings = new LinkedHashMap<>();
      for (DataStore.Resource entry : store.all("leaderboardEntry")) {
        DataStore.Resource leaderboard = store.related(entry, "leaderboard").stream().findFirst().orElse(null);
        if (leaderboard == null || !new DataStore.Ref("player", String.valueOf(playerId)).equals(entry.relationships.get("player"))) {
          continue;
        }
        String queue = leaderboard.attributes.path("technicalName").asText();
        DataStore.Resource last = latestJournal(games, queue);
        ratings.put(queue, new Player.LeaderboardStats(entry.attributes.path("totalGames").asInt(), new Player.LeaderboardStats.LeaderboardRating(
            (float) (last == null ? entry.attributes.path("rating").asDouble() : last.attributes.path("meanAfter").asDouble()),
            (float) (last == null ? 0 : last.attributes.path("deviationAfter").asDouble()))));
      }
      Clan clan = clanOf(playerId);
      return new Player(playerId, login, null, null, clan == null ? null : clan.tag, ratings, null);
    }
  }

  private ObjectNode ratingHistory(int playerId, List<Played> games, String queue) {
    List<Played> inQueue = games.stream().filter(played -> played.journal() != null && queue.equals(played.queue())).toList();
    ObjectNode answer = NODES.objectNode().put("queue", queue).put("totalGames", inQueue.size());
    ArrayNode points = NODES.arrayNode();
    ObjectNode maximum = null;
    int number = 0;
    for (Played played : inQueue) {
      DataStore.Resource journal = played.journal();
      ObjectNode point = points.addObject().put("gameId", parseId(played.game().id)).put("at", text(played.start()))
          .put("rating", displayed(journal, "After")).put("mean", journal.attributes.path("meanAfter").asDouble())
          .put("deviation", journal.attributes.path("deviationAfter").asDouble()).put("gameNumber", ++number);
      if (maximum == null || point.path("rating").asDouble() > maximum.path("rating").asDouble()) {
        maximum = point;
      }
    }
    DataStore.Resource last = inQueue.isEmpty() ? null : inQueue.getLast().journal();
    answer.put("current", last == null ? null : displayed(last, "After"));
    answer.put("mean", last == null ? null : last.attributes.path("meanAfter").asDouble());
    answer.put("deviation", last == null ? null : last.attributes.path("deviationAfter").asDouble());
    answer.set("maximum", maximum == null ? NODES.nullNode() : maximum.deepCopy());
    answer.set("points", points);
    return answer;
  }

  // ---- clans

  private ObjectNode createClan(int me, JsonNode draft) {
    String name = draft.path("name").asText("").trim();
    String tag = draft.path("tag").asText("").trim();
    if (name.isEmpty() || tag.isEmpty() || tag.length() > 3) {
      throw new Http.Failure(400, "clan.invalidDraft");
    }
    if (clanOf(me) != null) {
      throw new Http.Failure(409, "clan.alreadyMember");
    }
    if (clans.values().stream().anyMatch(clan -> clan.tag.equalsIgnoreCase(tag) || clan.name.equalsIgnoreCase(name))) {
      throw new Http.Failure(409, "clan.nameOrTagTaken");
    }
    Clan clan = new Clan();
    clan.id = clans.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    clan.name = name;
    clan.tag = tag;
    clan.description = draft.path("description").asText("");
    clan.leaderId = me;
    clan.founderId = me;
    clan.createdAt = text(Instant.now());
    clan.requiresInvitation = true;
    clan.joinedAt.put(me, clan.createdAt);
    clans.put(clan.id, clan);
    return clanNode(clan, me);
  }

  private void clanAction(int me, Clan clan, String action, JsonNode body) {
    boolean leader = clan.leaderId == me;
    switch (action) {
      case "edit" -> {
        requireLeader(leader);
        String name = body.path("name").asText(clan.name).trim();
        String tag = body.path("tag").asText(clan.tag).trim();
        if (clans.values().stream().anyMatch(other -> other != clan && (other.tag.equalsIgnoreCase(tag) || other.name.equalsIgnoreCase(name)))) {
          throw new Http.Failure(409, "clan.nameOrTagTaken");
        }
        clan.name = name;
        clan.tag = tag;
        clan.description = body.path("description").asText(clan.description);
      }
      case "leave" -> {
        if (!clan.joinedAt.containsKey(me)) {
          throw new Http.Failure(409, "clan.notMember");
        }
        if (leader && clan.joinedAt.size() > 1) {
          throw new Http.Failure(409, "clan.leaderMustTransfer");
        }
        clan.joinedAt.remove(me);
        if (clan.joinedAt.isEmpty()) {
          clans.remove(clan.id);
        }
      }
      case "remove" -> {
        requireLeader(leader);
        int target = body.path("playerId").asInt();
        if (target == me || clan.joinedAt.remove(target) == null) {
          throw new Http.Failure(409, "clan.notMember");
        }
      }
      case "transfer" -> {
        requireLeader(leader);
        int target = body.path("playerId").asInt();
        if (!clan.joinedAt.containsKey(target)) {
          throw new Http.Failure(409, "clan.notMember");
        }
        clan.leaderId = target;
      }
      case "disband" -> {
        requireLeader(leader);
        clans.remove(clan.id);
        invitations.values().removeIf(invitation -> invitation.clanId() == clan.id);
      }
      default -> throw new Http.Failure(404, "clan.unknownAction");
    }
  }

  private ObjectNode invite(int me, Clan clan, String login) {
    requireLeader(clan.leaderId == me);
    DataStore.Resource recipient = store.findBy("player", "login", login);
    if (recipient == null) {
      throw new Http.Failure(404, "player.notFound");
    }
    int recipientId = parseId(recipient.id);
    if (clanOf(recipientId) != null) {
      throw new Http.Failure(409, "clan.alreadyMember");
    }
    if (invitations.values().stream().anyMatch(invitation -> invitation.clanId() == clan.id && invitation.recipientId() == recipientId)) {
      throw new Http.Failure(409, "clan.alreadyInvited");
    }
    Invitation invitation = new Invitation(UUID.randomUUID().toString(), clan.id, me, recipientId, Instant.now(), Instant.now().plus(Duration.ofDays(7)));
    invitations.put(invitation.id(), invitation);
    return invitationNode(invitation);
  }

  private ObjectNode respond(int me, Invitation invitation, String status) {
    if (invitation.recipientId() != me) {
      throw new Http.Failure(403, "clan.invitation.notRecipient");
    }
    if (!"accepted".equals(status) && !"declined".equals(status)) {
      throw new Http.Failure(400, "clan.invitation.invalidStatus");
    }
    if (invitation.expiresAt().isBefore(Instant.now())) {
      invitations.remove(invitation.id());
      throw new Http.Failure(410, "clan.invitation.expired");
    }
    Clan clan = clan(invitation.clanId());
    if ("accepted".equals(status)) {
      if (clanOf(me) != null) {
        throw new Http.Failure(409, "clan.alreadyMember");
      }
      clan.joinedAt.put(me, text(Instant.now()));
    }
    invitations.remove(invitation.id());
    ObjectNode response = invitationNode(invitation);
    response.remove("createdAt");
    response.remove("expiresAt");
    response.put("status", status).put("respondedAt", text(Instant.now()));
    responses.add(response);
    return NODES.objectNode().put("id", invitation.id()).put("status", status);
  }

  private ObjectNode inbox(java.util.function.Predicate<Invitation> invitationFilter, java.util.function.Predicate<ObjectNode> responseFilter) {
    invitations.values().removeIf(invitation -> invitation.expiresAt().isBefore(Instant.now()));
    ObjectNode inbox = NODES.objectNode().put("schema", 1);
    ArrayNode list = inbox.putArray("invitations");
    invitations.values().stream().filter(invitationFilter).forEach(invitation -> list.add(invitationNode(invitation)));
    ArrayNode answered = inbox.putArray("responses");
    responses.stream().filter(responseFilter).forEach(response -> answered.add(response.deepCopy()));
    return inbox;
  }

  private ObjectNode invitationNode(Invitation invitation) {
    Clan clan = clans.get(invitation.clanId());
    ObjectNode node = NODES.objectNode().put("id", invitation.id());
    node.putObject("clan").put("id", invitation.clanId()).put("tag", clan == null ? null : clan.tag).put("name", clan == null ? null : clan.name);
    node.set("inviter", playerRef(invitation.inviterId()));
    node.set("recipient", playerRef(invitation.recipientId()));
    return node.put("createdAt", text(invitation.createdAt())).put("expiresAt", text(invitation.expiresAt()));
  }

  private ObjectNode playerRef(int playerId) {
    DataStore.Resource player = store.get("player", String.valueOf(playerId));
    return NODES.objectNode().put("id", playerId).put("login", player == null ? null : player.attributes.path("login").asText());
  }

  private ObjectNode clanNode(Clan clan, int me) {
    ObjectNode node = NODES.objectNode().put("id", clan.id).put("name", clan.name).put("tag", clan.tag).put("description", clan.description)
        .put("leaderId", clan.leaderId).put("founderId", clan.founderId);
    ArrayNode members = node.putArray("members");
    clan.joinedAt.keySet().forEach(memberId -> members.add(playerRef(memberId).put("playerId", memberId)));
    members.forEach(member -> ((ObjectNode) member).remove("id"));
    return node.put("canManage", clan.leaderId == me).put("canLeave", clan.joinedAt.containsKey(me) && (clan.leaderId != me || clan.joinedAt.size() == 1));
  }

  private Clan clan(int id) {
    Clan clan = clans.get(id);
    if (clan == null) {
      throw new Http.Failure(404, "clan.notFound");
    }
    return clan;
  }

  private Clan clanOf(int playerId) {
    return clans.values().stream().filter(clan -> clan.joinedAt.containsKey(playerId)).findFirst().orElse(null);
  }

  private static void requireLeader(boolean leader) {
    if (!leader) {
      throw new Http.Failure(403, "clan.notLeader");
    }
  }

  // ---- games of a player

  private List<Played> gamesOf(int playerId) {
    DataStore.Ref player = new DataStore.Ref("player", String.valueOf(playerId));
    List<Played> games = new ArrayList<>();
    for (DataStore.Resource stats : store.all("gamePlayerStats")) {
      if (!player.equals(stats.relationships.get("player"))) {
        continue;
      }
      DataStore.Resource game = store.related(stats, "game").stream().findFirst().orElse(null);
      if (game == null) {
        continue;
      }
      DataStore.Resource journal = store.related(stats, "ratingChanges").stream().findFirst().orElse(null);
      DataStore.Resource leaderboard = journal == null ? null : store.related(journal, "leaderboard").stream().findFirst().orElse(null);
      DataStore.Resource mapVersion = store.related(game, "mapVersion").stream().findFirst().orElse(null);
      DataStore.Resource map = mapOf(game);
      JsonNode score = stats.attributes.path("score");
      String result = score.isNumber() ? score.asInt() > 0 ? "VICTORY" : score.asInt() < 0 ? "DEFEAT" : "DRAW" : "UNKNOWN";
      games.add(new Played(stats, game, result, factionNumber(stats.attributes.path("faction").asText("")),
          leaderboard == null ? "unrated" : leaderboard.attributes.path("technicalName").asText(),
          journal == null ? null : displayed(journal, "After") - displayed(journal, "Before"), journal,
          map == null ? null : map.attributes.path("displayName").asText(), mapVersion == null ? null : mapVersion.attributes.path("folderName").asText(),
          instant(game, "startTime"), instant(game, "endTime")));
    }
    games.sort(Comparator.comparing(Played::start, Comparator.nullsFirst(Comparator.naturalOrder())));
    return games;
  }

  private DataStore.Resource mapOf(DataStore.Resource game) {
    return store.related(game, "mapVersion").stream().flatMap(version -> store.related(version, "map").stream()).findFirst().orElse(null);
  }

  private String selectedAvatarUrl(DataStore.Resource player) {
    return store.related(player, "avatarAssignments").stream().filter(assignment -> assignment.attributes.path("selected").asBoolean())
        .flatMap(assignment -> store.related(assignment, "avatar").stream()).map(avatar -> avatar.attributes.path("url").asText()).findFirst().orElse(null);
  }

  private ArrayNode relations(int playerId, List<Played> games, boolean teammates) {
    Map<Integer, List<Played>> byOther = new TreeMap<>();
    for (Played played : games) {
      int team = played.stats().attributes.path("team").asInt(-1);
      for (DataStore.Resource other : store.related(played.game(), "playerStats")) {
        DataStore.Ref ref = other.relationships.get("player") instanceof DataStore.Ref r ? r : null;
        if (ref == null || ref.id().equals(String.valueOf(playerId))) {
          continue;
        }
        boolean sameTeam = team != 1 && team == other.attributes.path("team").asInt(-2);
        if (sameTeam == teammates) {
          byOther.computeIfAbsent(parseId(ref.id()), id -> new ArrayList<>()).add(played);
        }
      }
    }
    ArrayNode result = NODES.arrayNode();
    byOther.forEach((otherId, list) -> {
      double gained = list.stream().map(Played::ratingChange).filter(Objects::nonNull).filter(change -> change > 0).mapToDouble(Double::doubleValue).sum();
      double lost = list.stream().map(Played::ratingChange).filter(Objects::nonNull).filter(change -> change < 0).mapToDouble(Double::doubleValue).sum();
      ObjectNode relation = playerRef(otherId);
      relation.remove("id");
      result.add(NODES.objectNode().put("playerId", otherId).put("login", relation.path("login").asText(null)).put("games", list.size())
          .put("wins", count(list, "VICTORY")).put("net", gained + lost).put("gained", gained).put("lost", lost));
    });
    return result;
  }

  /** Games against each opponent, split into the earlier and the later half. */
  private ArrayNode runbacks(int playerId, List<Played> games) {
    ArrayNode result = NODES.arrayNode();
    for (JsonNode opponent : relations(playerId, games, false)) {
      int otherId = opponent.path("playerId").asInt();
      List<Played> against = games.stream().filter(played -> store.related(played.game(), "playerStats").stream()
          .anyMatch(other -> new DataStore.Ref("player", String.valueOf(otherId)).equals(other.relationships.get("player")))).toList();
      if (against.size() < 2) {
        continue;
      }
      List<Played> early = against.subList(0, against.size() / 2);
      List<Played> late = against.subList(against.size() / 2, against.size());
      result.addObject().put("playerId", otherId).put("login", opponent.path("login").asText(null)).put("earlyGames", early.size())
          .put("earlyWins", count(early, "VICTORY")).put("lateGames", late.size()).put("lateWins", count(late, "VICTORY"));
    }
    return result;
  }

  private ObjectNode activity(List<Played> games) {
    ObjectNode activity = NODES.objectNode().put("playedMinutes", games.stream().mapToLong(Played::minutes).sum());
    ArrayNode months = activity.putArray("months");
    group(games, played -> played.start() == null ? "unknown" : text(played.start()).substring(0, 7)).forEach((period, list) -> {
      ObjectNode month = months.addObject().put("period", period).put("games", list.size()).put("minutes", list.stream().mapToLong(Played::minutes).sum());
      ArrayNode queues = month.putArray("queues");
      group(list, Played::queue).forEach((queue, inQueue) -> queues.addObject().put("queue", queue).put("minutes", inQueue.stream().mapToLong(Played::minutes).sum()));
    });
    ArrayNode week = activity.putArray("weekMinutes");
    for (DayOfWeek day : DayOfWeek.values()) {
      week.add(games.stream().filter(played -> played.start() != null && played.start().atOffset(ZoneOffset.UTC).getDayOfWeek() == day).mapToLong(Played::minutes).sum());
    }
    ArrayNode factions = activity.putArray("factions");
    group(games, Played::faction).forEach((faction, list) -> factions.addObject().put("faction", faction).put("games", list.size())
        .put("minutes", list.stream().mapToLong(Played::minutes).sum()));
    ArrayNode milestones = activity.putArray("milestones");
    for (int milestone : new int[] {1, 10, 50, 100, 500, 1000}) {
      if (games.size() >= milestone) {
        milestones.addObject().put("games", milestone).put("reached", text(games.get(milestone - 1).start()));
      }
    }
    return activity.put("complete", true);
  }

  private static List<ObjectNode> periods(Map<String, List<Played>> groups) {
    List<ObjectNode> periods = new ArrayList<>();
    groups.forEach((period, list) -> periods.add(NODES.objectNode().put("period", period).put("games", list.size()).put("wins", count(list, "VICTORY"))
        .put("losses", count(list, "DEFEAT")).put("draws", count(list, "DRAW")).put("ratingChange", ratingChange(list))));
    return periods;
  }

  private static ObjectNode streak(List<Played> games, String result) {
    int best = 0;
    int current = 0;
    Played first = null;
    Played bestFirst = null;
    Played bestLast = null;
    for (Played played : games) {
      if (result.equals(played.result())) {
        if (current++ == 0) {
          first = played;
        }
        if (current > best) {
          best = current;
          bestFirst = first;
          bestLast = played;
        }
      } else {
        current = 0;
      }
    }
    return NODES.objectNode().put("size", best).put("first", bestFirst == null ? null : text(bestFirst.start()))
        .put("last", bestLast == null ? null : text(bestLast.start()));
  }

  private static <K> Map<K, List<Played>> group(List<Played> games, Function<Played, K> key) {
    Map<K, List<Played>> groups = new LinkedHashMap<>();
    games.forEach(played -> groups.computeIfAbsent(key.apply(played), k -> new ArrayList<>()).add(played));
    return groups;
  }

  private static double ratingChange(List<Played> games) {
    return games.stream().map(Played::ratingChange).filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
  }

  private static long count(List<Played> games, String result) {
    return games.stream().filter(played -> result.equals(played.result())).count();
  }

  private static ArrayNode array(List<ObjectNode> nodes) {
    ArrayNode array = NODES.arrayNode();
    nodes.forEach(array::add);
    return array;
  }

  /** The displayed rating of a journal side: mean less three deviations. */
  private static double displayed(DataStore.Resource journal, String side) {
    return journal.attributes.path("mean" + side).asDouble() - 3 * journal.attributes.path("deviation" + side).asDouble();
  }

  private static int factionNumber(String faction) {
    return switch (faction.toLowerCase(java.util.Locale.ROOT)) {
      case "uef" -> 1;
      case "aeon" -> 2;
      case "cybran" -> 3;
      case "seraphim" -> 4;
      default -> 0;
    };
  }

  private static Instant instant(DataStore.Resource resource, String attribute) {
    return Rsql.temporal(resource.attributes.path(attribute).asText(null));
  }

  private static String text(Instant instant) {
    return instant == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.ofInstant(instant.truncatedTo(ChronoUnit.SECONDS), ZoneOffset.UTC));
  }

  private static int parseId(String id) {
    try {
      return Integer.parseInt(id);
    } catch (NumberFormatException e) {
      throw new Http.Failure(404, "No such id " + id);
    }
  }

  private static JsonNode readBody(HttpExchange exchange) throws IOException {
    byte[] body = Http.body(exchange);
    return body.length == 0 ? NODES.objectNode() : Http.JSON.readTree(body);
  }
}
