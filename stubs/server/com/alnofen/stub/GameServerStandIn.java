/*
 * Stand-in for the game's servers: one program that serves, on this machine, the sign-in
 * (OAuth2 authorize page and token endpoint), the REST API (/data JSON:API, /me and the plain
 * endpoints), the remote client configuration (/config), the news feed, live stats, the file
 * hosts (/files), the unit database site (/units), the native chat's page and hand-off (NativeChat),
 * the lobby server (TCP) and the live-replay server (TCP). State is kept in memory, seeded from a small data
 * file (stubs/data/seed.json by default).
 *
 * Start: java -cp <client classpath> com.alnofen.stub.GameServerStandIn [seed.json]
 * Settings (system properties): standin.seed, standin.host (127.0.0.1), standin.httpPort (18100),
 * standin.lobbyPort (18101), standin.liveReplayPort (18102), standin.ircPort (6667), standin.chatHandoffPort (18083),
 * standin.chatCertificate (the hand-off certificate's PEM file, <tmp>/gap-standin-chat/certificate.pem).
 */
package com.alnofen.stub;

import com.alnofen.commons.lobby.LobbyProtocol;
import com.alnofen.commons.lobby.MatchmakerInfo;
import com.alnofen.commons.lobby.Player;
import com.alnofen.stub.lobby.ClientLobbies;
import com.alnofen.stub.lobby.CustomGames;
import com.alnofen.stub.lobby.OpenLobbyRecoveries;
import com.alnofen.stub.lobby.Moderation;
import com.alnofen.stub.lobby.Parties;
import com.alnofen.stub.lobby.LobbyServer;
import com.alnofen.stub.lobby.Matchmaker;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

public final class GameServerStandIn {

  public static final int HTTP_PORT = 18100;
  public static final int LOBBY_PORT = 18101;
  public static final int LIVE_REPLAY_PORT = 18102;

  private GameServerStandIn() {
  }

  /** A running stand-in. */
  public static final class Handle implements AutoCloseable {
    private final HttpServer http;
    private final ExecutorService executor;
    private final LobbyServer lobby;
    private final LiveReplayServer liveReplay;
    private final PlainApi plainApi;
    private final String baseUrl;
    /** The native chat's hand-off endpoint (HTTPS), or null. */
    private HttpsServer handoff;

    private Handle(HttpServer http, ExecutorService executor, LobbyServer lobby, LiveReplayServer liveReplay, PlainApi plainApi,
                   String baseUrl) {
      this.http = http;
      this.executor = executor;
      this.lobby = lobby;
      this.liveReplay = liveReplay;
      this.plainApi = plainApi;
      this.baseUrl = baseUrl;
    }

    /** The HTTP address, e.g. http://127.0.0.1:18100. */
    public String baseUrl() {
      return baseUrl;
    }

    public int httpPort() {
      return http.getAddress().getPort();
    }

    public int lobbyPort() {
      return lobby.getPort();
    }

    public int liveReplayPort() {
      return liveReplay.getPort();
    }

    public LobbyServer lobby() {
      return lobby;
    }

    /** Where /stats?resource=games reads the number of open games (the lobby's game part sets it). */
    public void setOpenGamesCounter(IntSupplier counter) {
      plainApi.openGames = counter;
    }

    public void stop() {
      http.stop(0);
      if (handoff != null) {
        handoff.stop(0);
      }
      executor.shutdownNow();
      try {
        lobby.close();
        liveReplay.close();
      } catch (IOException e) {
        System.err.println("Stand-in: could not close a TCP server: " + e);
      }
    }

    @Override
    public void close() {
      stop();
    }
  }

  public static void main(String[] args) throws Exception {
    Path seed = Path.of(args.length > 0 ? args[0] : System.getProperty("standin.seed", "stubs/data/seed.json"));
    Handle handle = start(seed, Integer.getInteger("standin.httpPort", HTTP_PORT), Integer.getInteger("standin.lobbyPort", LOBBY_PORT),
        Integer.getInteger("standin.liveReplayPort", LIVE_REPLAY_PORT));
    Runtime.getRuntime().addShutdownHook(new Thread(handle::stop, "stand-in-stop"));
    System.out.println("Game-server stand-in: HTTP " + handle.baseUrl() + " (config " + handle.baseUrl() + "/config), lobby TCP "
        + handle.lobbyPort() + ", live-replay TCP " + handle.liveReplayPort() + ", seed " + seed.toAbsolutePath());
    Thread.currentThread().join();
  }

  /**
   * Starts the stand-in on the ports (0 picks free ones) with the data of the seed file. The
   * live-replay server takes a free port too when the HTTP port is 0, else its usual one.
   */
  public static Handle start(Path seed, int httpPort, int lobbyPort) throws IOException {
    return start(seed, httpPort, lobbyPort, httpPort == 0 ? 0 : Integer.getInteger("standin.liveReplayPort", LIVE_REPLAY_PORT));
  }

  public static Handle start(Path seed, int httpPort, int lobbyPort, int liveReplayPort) throws IOException {
    String host = System.getProperty("standin.host", "127.0.0.1");
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), httpPort), 64);
    String baseUrl = "http://" + host + ":" + http.getAddress().getPort();
    JsonNode seedJson = Http.JSON.readTree(Files.readString(seed, StandardCharsets.UTF_8).replace("{base}", baseUrl));

    DataStore store = DataStore.fromSeed(seedJson);
    SignIn signIn = new SignIn(seedJson.path("users"));
    FileHost files = new FileHost(baseUrl, store, seedJson.path("replayChat"));
    files.seedFrom(store);
    files.seedGame();
    files.seedFeaturedModFiles();
    files.seedGapEngine("gap-engine", "manifest.json", seedJson.path("gapEngineVersion").asText("1.0.0"), false);
    files.seedGapEngine("gap-engine", "server-manifest.json", seedJson.path("gapEngineVersion").asText("1.0.0"), true);
    ClientUpdateFeed.seed(files, seedJson.path("release").path("version").asText(), seed.resolveSibling("update-test-key.pem"));
    seedJson.path("achievements").forEach(achievement -> {
      files.seedPicture(achievement.path("revealedIconUrl").asText(null), 64, 64);
      files.seedPicture(achievement.path("unlockedIconUrl").asText(null), 64, 64);
    });
    seedJson.path("news").forEach(post -> files.seedPicture(post.path("media").asText(null), 640, 360));
    store.all("leagueSeasonDivisionSubdivision").forEach(tier -> {
      for (String size : List.of("imageUrl", "mediumImageUrl", "smallImageUrl")) {
        files.seedPicture(tier.attributes.path(size).asText(null), 128, 128);
      }
    });
    DataApi dataApi = new DataApi(store, seedJson.path("groupPermissions"));

    Set<String> moderatorGroups = new HashSet<>();
    seedJson.path("moderatorGroups").forEach(group -> moderatorGroups.add(group.asText()));
    Set<Integer> moderatorIds = new HashSet<>();
    for (SignIn.User user : signIn.users().values()) {
      if (dataApi.groupsOf(user.playerId()).stream().anyMatch(group -> moderatorGroups.contains(group.attributes.path("technicalName").asText()))) {
        moderatorIds.add(user.playerId());
      }
    }
    List<Player.Avatar> avatars = store.all("avatar").stream()
        .map(avatar -> new Player.Avatar(avatar.attributes.path("url").asText(), avatar.attributes.path("tooltip").asText(null))).toList();
    // The lobby part (com.alnofen.stub.lobby, written with the sign-in and lobby connection work).
    Profiles profiles = new Profiles(store, seedJson);
    LobbyServer lobby = LobbyServer.start(lobbyPort, moderatorIds, avatars, profiles::lobbyPlayer);
    CustomGames customGames = CustomGames.register(lobby);
    Moderation.register(lobby);
    LobbyAvatars.register(lobby, store);
    ClientLobbies clientLobbies = ClientLobbies.register(lobby, customGames);
    store.all("mapVersion").stream().filter(version -> !version.attributes.path("hidden").asBoolean()).findFirst()
        .ifPresent(version -> clientLobbies.openAutohostLobby("Autohost", version.attributes.path("folderName").asText()));
    List<MatchmakerInfo.MatchmakerQueue> queues = new ArrayList<>();
    for (JsonNode queue : seedJson.path("matchmakerQueues")) {
      queues.add(LobbyProtocol.MAPPER.treeToValue(queue, MatchmakerInfo.MatchmakerQueue.class));
    }
    Map<String, Integer> rankedMaps = new java.util.LinkedHashMap<>();
    store.all("mapVersion").stream().filter(version -> version.attributes.path("ranked").asBoolean() && !version.attributes.path("hidden").asBoolean())
        .forEach(version -> rankedMaps.put(version.attributes.path("folderName").asText(), version.attributes.path("maxPlayers").asInt()));
    Matchmaker.register(lobby, Parties.register(lobby), queues,
        store.all("featuredMod").iterator().next().attributes.path("technicalName").asText(), rankedMaps);

    LiveReplayServer liveReplay = LiveReplayServer.start(InetAddress.getByName(host), liveReplayPort);
    // A game's replay stream starting is the stand-in's sign that the game runs (listed for live watching).
    liveReplay.setOnUploadStarted(customGames::launched);
    PlainApi plainApi = new PlainApi(store, files, baseUrl, lobby.getPort(), liveReplay.getPort(), seedJson);
    plainApi.onlinePlayers = () -> (int) signIn.users().values().stream().filter(user -> lobby.getSession(user.playerId()) != null).count();
    plainApi.openGames = customGames::count;

    Map<String, HttpHandler> routes = new java.util.LinkedHashMap<>();
    routes.put("/oauth2/auth", signIn::handleAuth);
    routes.put("/oauth2/token", signIn::handleToken);
    routes.put("/oauth2/callback", signIn::handleCallback);
    routes.put("/config", plainApi::handleConfig);
    routes.put("/data", dataApi::handleData);
    // HttpServer hands a request to the context with the longest matching path prefix, so this
    // context also receives paths such as /me/x that no longer context claims. This check answers
    // those with 404, while /me/global-mute reaches its own context.
    routes.put("/me", exchange -> {
      if (!"/me".equals(exchange.getRequestURI().getPath())) {
        throw new Http.Failure(404, "No such path");
      }
      dataApi.handleMe(exchange);
    });
    routes.put("/me/global-mute", profiles::handleGlobalMute);
    routes.put("/players/", profiles::handlePlayers);
    routes.put("/games/", profiles::handleGames);
    routes.put("/clans", profiles::handleClans);
    routes.put("/leaderboards/", profiles::handleRanking);
    routes.put("/news", plainApi::handleNews);
    routes.put("/stats", plainApi::handleStats);
    routes.put("/statping/", plainApi::handleStatping);
    routes.put("/files/", files::handle);
    routes.put("/avatars/", plainApi::handleAvatars);
    routes.put("/3/image", plainApi::handleImageUpload);
    routes.put("/units", new UnitSite(seedJson)::handle);
    routes.put("/maps/upload", plainApi::handleMapUpload);
    routes.put("/mods/upload", plainApi::handleModUpload);
    routes.put("/mods/upload/incremental", plainApi::handleModIncremental);
    routes.put("/coop/upload", plainApi::handleCoopUpload);
    routes.put("/admin/lobby/close-connection", OpenLobbyRecoveries.closeConnectionRoute(lobby));
    routes.put("/desync-reports", new DesyncReports()::handle);
    NativeChat nativeChat = new NativeChat();
    routes.put(NativeChat.PAGE_PATH, nativeChat::handlePage);
    // Catch-all context: longest-prefix matching sends a request here only when no other route's
    // path starts it.
    routes.put("/", exchange -> {
      throw new Http.Failure(404, "No such path " + exchange.getRequestURI().getPath());
    });
    routes.forEach((path, handler) -> http.createContext(path, guarded(handler)));

    ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    http.setExecutor(executor);
    http.start();
    Handle handle = new Handle(http, executor, lobby, liveReplay, plainApi, baseUrl);
    // The client pins the hand-off endpoint's port, so runs on free ports (tests) go without it.
    if (httpPort != 0) {
      handle.handoff = nativeChat.startHandoff(host, Integer.getInteger("standin.chatHandoffPort", 18083), Path.of(System.getProperty(
          "standin.chatCertificate", Path.of(System.getProperty("java.io.tmpdir"), "gap-standin-chat", "certificate.pem").toString())), executor);
    }
    return handle;
  }

  /** Turns failures into answers: JSON:API errors under /data and /me, else {"error": ...}. */
  static HttpHandler guarded(HttpHandler handler) {
    return exchange -> {
      try {
        handler.handle(exchange);
      } catch (Http.Failure failure) {
        fail(exchange, failure.status, failure.getMessage());
      } catch (JsonProcessingException e) {
        fail(exchange, 400, "The body is not valid JSON: " + e.getOriginalMessage());
      } catch (RuntimeException | IOException e) {
        e.printStackTrace();
        fail(exchange, 500, e.toString());
      }
    };
  }

  private static void fail(HttpExchange exchange, int status, String message) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.startsWith("/data") || path.equals("/me")) {
        DataApi.sendError(exchange, status, message);
      } else {
        Http.sendJson(exchange, status, Map.of("error", message));
      }
    } catch (IOException | RuntimeException e) {
      exchange.close();
    }
  }
}
