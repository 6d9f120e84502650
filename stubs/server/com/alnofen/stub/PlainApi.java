/*
 * Stand-in for the game's servers: the plain (non-JSON:API) HTTP endpoints the client calls, over
 * the stand-in's state. /config (the remote client configuration: every endpoint on this machine),
 * /news (the feed, and posting, editing and deleting posts), /news/images, /stats (live counts of
 * players online in the lobby and of open games), /statping (the service status, probed, and the
 * seeded announcements), avatar uploads, map, mod and coop uploads that add searchable vault
 * entries from the uploaded archive, and an image host like the one of the chat's image upload
 * (POST /3/image, form image=<base64>, answering {data: {link}, success, status}).
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers the client's plain HTTP requests: each handler reads the exchange, calls
 * DataApi.authenticate where a player is needed, and writes records through DataStore and bytes
 * through FileHost, holding the store's lock while it reads and changes records, while news posts
 * keep their own list and lock. Map, mod and coop uploads pull names, versions and sizes out of
 * the zipped Lua files with regular expressions. A mod upload may take two calls: the first
 * compares file hashes with the latest stored version and parks the request under a random id, and
 * the second merges the sent files with the stored ones into a new archive.
 */
final class PlainApi {

  /** The categories of a new coop mission by the index that the upload dialog sends. */
  private static final List<String> COOP_CATEGORIES = List.of("FA", "AEON", "CYBRAN", "UEF", "CUSTOM");
  private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*['\"](.*?)['\"]");
  private static final Pattern DESCRIPTION = Pattern.compile("\\bdescription\\s*=\\s*['\"](.*?)['\"]", Pattern.DOTALL);
  private static final Pattern SIZE = Pattern.compile("\\bsize\\s*=\\s*\\{\\s*(\\d+)\\s*,\\s*(\\d+)\\s*}");
  private static final Pattern MAP_VERSION = Pattern.compile("\\bmap_version\\s*=\\s*(\\d+)");
  private static final Pattern ARMY = Pattern.compile("['\"](ARMY_\\d+)['\"]");
  private static final Pattern FOLDER_VERSION = Pattern.compile("^(.*)\\.v(\\d+)$");

  private final DataStore store;
  private final FileHost files;
  private final String base;
  private final int lobbyPort;
  private final int liveReplayPort;
  private final JsonNode release;
  private final JsonNode announcements;
  private final List<ObjectNode> news = new ArrayList<>();
  private final Map<String, PendingModUpload> pendingModUploads = new ConcurrentHashMap<>();
  volatile IntSupplier onlinePlayers = () -> 0;
  volatile IntSupplier openGames = () -> 0;

  private record PendingModUpload(int playerId, JsonNode request, Map<String, byte[]> baseFiles) {}

  PlainApi(DataStore store, FileHost files, String base, int lobbyPort, int liveReplayPort, JsonNode seed) {
    this.store = store;
    this.files = files;
    this.base = base;
    this.lobbyPort = lobbyPort;
    this.liveReplayPort = liveReplayPort;
    this.release = seed.path("release");
    this.announcements = seed.path("announcements");
    seed.path("news").forEach(post -> news.add((ObjectNode) post.deepCopy()));
  }

  // ---- remote client configuration

  void handleConfig(HttpExchange exchange) throws IOException {
    String host = java.net.URI.create(base).getHost();
    ObjectNode config = JsonNodeFactory.instance.objectNode();
    ObjectNode latest = config.putObject("latestRelease");
    latest.setAll((ObjectNode) release.deepCopy());
    ObjectNode endpoint = config.putArray("endpoints").addObject();
    endpoint.put("name", "Local stand-in");
    endpoint.putArray("clientSwitchDomains");
    endpoint.putObject("lobby").put("host", host).put("port", lobbyPort);
    endpoint.putObject("irc").put("host", host).put("port", Integer.getInteger("standin.ircPort", 6667));
    endpoint.putObject("liveReplay").put("host", host).put("port", liveReplayPort);
    endpoint.putObject("api").put("url", base);
    ObjectNode oauth = endpoint.putObject("oauth").put("url", base);
    oauth.putArray("redirectUris").add(base + "/oauth2/callback");
    endpoint.putObject("vault").put("baseUrl", base + "/files").put("replayDownloadUrlFormat", base + "/files/replays/%s");
    endpoint.putObject("news").put("feedUrl", base + "/news");
    endpoint.putObject("website").put("baseUrl", base);
    endpoint.putObject("forgedAlliance").put("exeUrl", files.url("game/game.zip"));
    endpoint.putObject("links");
    endpoint.putObject("statping").put("apiRoot", base + "/statping");
    config.putObject("gitHubRepo").put("apiUrl", base + "/github");
    config.putObject("streamers");
    Http.sendJson(exchange, 200, config);
  }

  // ---- service status

  void handleStatping(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/statping/messages")) {
      Http.sendJson(exchange, 200, announcements.isMissingNode() ? JsonNodeFactory.instance.arrayNode() : announcements);
      return;
    }
    if (!path.equals("/statping/services")) {
      throw new Http.Failure(404, "No such path");
    }
    String host = java.net.URI.create(base).getHost();
    ArrayNode services = JsonNodeFactory.instance.arrayNode();
    services.addObject().put("name", "API").put("online", true);
    services.addObject().put("name", "Lobby server").put("online", reachable(host, lobbyPort));
    services.addObject().put("name", "Chat (IRC)").put("online", reachable(host, Integer.getInteger("standin.ircPort", 6667)));
    services.addObject().put("name", "Voice").put("online", reachable(host, Integer.getInteger("standin.voicePort", 64738)));
    Http.sendJson(exchange, 200, services);
  }

  private static boolean reachable(String host, int port) {
    try (java.net.Socket socket = new java.net.Socket()) {
      socket.connect(new java.net.InetSocketAddress(host, port), 300);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // ---- live stats

  void handleStats(HttpExchange exchange) throws IOException {
    String resource = Http.first(Http.query(exchange), "resource");
    int value = switch (resource == null ? "" : resource) {
      case "players" -> onlinePlayers.getAsInt();
      case "games" -> openGames.getAsInt();
      default -> throw new Http.Failure(400, "resource must be players or games");
    };
    Http.sendText(exchange, 200, "text/plain; charset=utf-8", String.valueOf(value));
  }

  // ---- news

  void handleNews(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/news/?", "");
    String method = exchange.getRequestMethod();
    if (path.isEmpty() && "GET".equals(method)) {
      synchronized (news) {
        Http.sendJson(exchange, 200, news);
      }
      return;
    }
    DataApi.authenticate(exchange);
    if ("images".equals(path) && "POST".equals(method)) {
      Http.Part file = Http.part(Http.multipart(exchange), "file").orElseThrow(() -> new Http.Failure(400, "The image is the part 'file'"));
      String name = UUID.randomUUID() + extension(file.filename(), ".png");
      files.put("news/" + name, file.content());
      Http.sendJson(exchange, 200, Map.of("url", files.url("news/" + name)));
      return;
    }
    synchronized (news) {
      if (path.isEmpty() && "POST".equals(method)) {
        ObjectNode post = postFrom(Http.JSON.readTree(Http.body(exchange)));
        post.put("id", news.stream().mapToInt(item -> item.path("id").asInt()).max().orElse(0) + 1);
        news.add(post);
        Http.sendJson(exchange, 200, post);
        return;
      }
      ObjectNode existing = news.stream().filter(item -> item.path("id").asText().equals(path)).findFirst()
          .orElseThrow(() -> new Http.Failure(404, "No news post " + path));
      switch (method) {
        case "PUT" -> {
          ObjectNode post = postFrom(Http.JSON.readTree(Http.body(exchange)));
          post.set("id", existing.get("id"));
          news.set(news.indexOf(existing), post);
          Http.sendJson(exchange, 200, post);
        }
        case "DELETE" -> {
          news.remove(existing);
          Http.send(exchange, 204, null, null);
        }
        default -> throw new Http.Failure(405, method + " is not allowed on a news post");
      }
    }
  }

  private static ObjectNode postFrom(JsonNode request) {
    if (!request.hasNonNull("title") || request.get("title").asText().isBlank()) {
      throw new Http.Failure(400, "A news post needs a title");
    }
    ObjectNode post = JsonNodeFactory.instance.objectNode();
    for (String field : List.of("title", "content", "link", "author", "media", "date", "category", "sortIndex")) {
      post.set(field, request.path(field).isMissingNode() ? JsonNodeFactory.instance.nullNode() : request.get(field));
    }
    return post;
  }

  // ---- image host

  void handleImageUpload(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      throw new Http.Failure(405, "Use POST");
    }
    Map<String, List<String>> form = Http.parseForm(new String(Http.body(exchange), StandardCharsets.UTF_8));
    ObjectNode answer = JsonNodeFactory.instance.objectNode();
    byte[] image;
    try {
      image = java.util.Base64.getDecoder().decode(Objects.requireNonNullElse(Http.first(form, "image"), ""));
    } catch (IllegalArgumentException e) {
      image = new byte[0];
    }
    if (image.length == 0 || ImageIO.read(new ByteArrayInputStream(image)) == null) {
      answer.putObject("data").put("error", "The image is not a readable picture");
      Http.sendJson(exchange, 400, answer.put("success", false).put("status", 400));
      return;
    }
    String path = "images/" + UUID.randomUUID() + ".png";
    files.put(path, image);
    answer.putObject("data").put("link", files.url(path));
    Http.sendJson(exchange, 200, answer.put("success", true).put("status", 200));
  }

  // ---- avatars

  void handleAvatars(HttpExchange exchange) throws IOException {
    DataApi.authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/avatars/?", "").split("/");
    String method = exchange.getRequestMethod();
    synchronized (store) {
      if (path.length == 1 && "upload".equals(path[0]) && "POST".equals(method)) {
        List<Http.Part> parts = Http.multipart(exchange);
        byte[] png = avatarImage(parts);
        String name = FileHost.jsonPart(parts, "metadata").path("name").asText("");
        String id = store.nextId("avatar");
        String filePath = "avatars/" + id + "-" + safeName(name.isBlank() ? "avatar" : name) + ".png";
        files.put(filePath, png);
        DataStore.Resource avatar = new DataStore.Resource("avatar", id, JsonNodeFactory.instance.objectNode());
        avatar.attributes.put("url", files.url(filePath)).put("tooltip", name);
        store.stamp(avatar, true);
        store.put(avatar);
        Http.sendJson(exchange, 200, Map.of("id", id, "url", files.url(filePath), "tooltip", name));
        return;
      }
      DataStore.Resource avatar = store.get("avatar", path[0]);
      if (avatar == null) {
        throw new Http.Failure(404, "No avatar " + path[0]);
      }
      if (path.length == 2 && "upload".equals(path[1]) && "POST".equals(method)) {
        List<Http.Part> parts = Http.multipart(exchange);
        byte[] png = avatarImage(parts);
        String name = FileHost.jsonPart(parts, "metadata").path("name").asText("");
        if (!name.isBlank()) {
          avatar.attributes.put("tooltip", name);
        }
        String filePath = files.pathOf(avatar.attributes.path("url").asText());
        if (filePath == null) {
          filePath = "avatars/" + avatar.id + ".png";
          avatar.attributes.put("url", files.url(filePath));
        }
        files.put(filePath, png);
        store.stamp(avatar, false);
        Http.send(exchange, 204, null, null);
      } else if (path.length == 1 && "DELETE".equals(method)) {
        files.remove(files.pathOf(avatar.attributes.path("url").asText()));
        store.all("avatarAssignment").stream().filter(assignment -> avatar.ref().equals(assignment.relationships.get("avatar")))
            .forEach(assignment -> store.delete("avatarAssignment", assignment.id));
        store.delete("avatar", avatar.id);
        Http.send(exchange, 204, null, null);
      } else {
        throw new Http.Failure(404, "No such avatar endpoint");
      }
    }
  }

  private static byte[] avatarImage(List<Http.Part> parts) throws IOException {
    Http.Part file = Http.part(parts, "file").orElseThrow(() -> new Http.Failure(400, "The avatar is the part 'file'"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.content()));
    if (image == null) {
      throw new Http.Failure(400, "The avatar is not a readable image");
    }
    if (image.getWidth() != 40 || image.getHeight() != 20) {
      throw new Http.Failure(400, "An avatar must be 40x20 pixels, not " + image.getWidth() + "x" + image.getHeight());
    }
    return file.content();
  }

  // ---- map upload

  void handleMapUpload(HttpExchange exchange) throws IOException {
    int playerId = DataApi.authenticate(exchange);
    List<Http.Part> parts = Http.multipart(exchange);
    Http.Part file = Http.part(parts, "file").orElseThrow(() -> new Http.Failure(400, "The map is the part 'file'"));
    boolean ranked = FileHost.jsonPart(parts, "metadata").path("isRanked").asBoolean(false);
    Map<String, byte[]> entries = unzip(file.content());
    String scenarioPath = entries.keySet().stream().filter(name -> name.toLowerCase(Locale.ROOT).endsWith("_scenario.lua")).findFirst()
        .orElseThrow(() -> new Http.Failure(400, "The archive holds no _scenario.lua"));
    String lua = new String(entries.get(scenarioPath), StandardCharsets.ISO_8859_1);
    String folder = scenarioPath.contains("/") ? scenarioPath.substring(0, scenarioPath.lastIndexOf('/')) : stripZip(file.filename());
    folder = folder.contains("/") ? folder.substring(folder.lastIndexOf('/') + 1) : folder;
    String versionText = find(MAP_VERSION, lua);
    Matcher folderVersion = FOLDER_VERSION.matcher(folder);
    int version = versionText != null ? Integer.parseInt(versionText) : folderVersion.matches() ? Integer.parseInt(folderVersion.group(2)) : 1;
    String folderName = (folderVersion.matches() ? folderVersion.group(1) : folder).toLowerCase(Locale.ROOT) + String.format(".v%04d", version);
    String displayName = find(NAME, lua) != null ? find(NAME, lua) : folder;
    synchronized (store) {
      if (store.findBy("mapVersion", "folderName", folderName) != null) {
        throw new Http.Failure(409, "The map version " + folderName + " exists already");
      }
      DataStore.Resource map = store.all("map").stream().filter(candidate -> displayName.equalsIgnoreCase(candidate.attributes.path("displayName").asText()))
          .findFirst().orElse(null);
      DataStore.Ref uploader = new DataStore.Ref("player", String.valueOf(playerId));
      if (map != null && !uploader.equals(map.relationships.get("author"))) {
        throw new Http.Failure(403, "The map " + displayName + " belongs to another author");
      }
      if (map == null) {
        map = new DataStore.Resource("map", store.nextId("map"), JsonNodeFactory.instance.objectNode());
        map.attributes.put("displayName", displayName).put("gamesPlayed", 0).put("recommended", false);
        map.relationships.put("author", uploader);
        store.stamp(map, true);
        store.put(map);
      }
      Matcher size = SIZE.matcher(lua);
      boolean hasSize = size.find();
      DataStore.Resource mapVersion = new DataStore.Resource("mapVersion", store.nextId("mapVersion"), JsonNodeFactory.instance.objectNode());
      mapVersion.attributes.put("description", find(DESCRIPTION, lua) == null ? "" : find(DESCRIPTION, lua))
          .put("maxPlayers", (int) ARMY.matcher(lua).results().map(result -> result.group(1)).distinct().count())
          .put("width", hasSize ? Integer.parseInt(size.group(1)) : 0)
          .put("height", hasSize ? Integer.parseInt(size.group(2)) : 0)
          .put("version", String.valueOf(version)).put("folderName", folderName).put("ranked", ranked).put("hidden", false)
          .put("thumbnailUrlSmall", files.url("maps/previews/small/" + folderName + ".png"))
          .put("thumbnailUrlLarge", files.url("maps/previews/large/" + folderName + ".png"))
          .put("downloadUrl", files.url("maps/" + folderName + ".zip"));
      mapVersion.relationships.put("map", map.ref());
      store.stamp(mapVersion, true);
      store.put(mapVersion);
      map.relationships.put("latestVersion", mapVersion.ref());
      store.stamp(map, false);
      store.recomputeSummaries();
      files.put("maps/" + folderName + ".zip", file.content());
      files.put("maps/previews/small/" + folderName + ".png", FileHost.picture(folderName, 128, 128));
      files.put("maps/previews/large/" + folderName + ".png", FileHost.picture(folderName, 512, 512));
      Http.sendJson(exchange, 200, Map.of("mapId", map.id, "mapVersionId", mapVersion.id, "folderName", folderName));
    }
  }

  // ---- mod upload

  /** The first step of an incremental upload: which files of the new version the server lacks. */
  void handleModIncremental(HttpExchange exchange) throws IOException {
    int playerId = DataApi.authenticate(exchange);
    String rest = exchange.getRequestURI().getPath().replaceFirst("^/mods/upload/incremental/?", "");
    if (!rest.isEmpty()) {
      PendingModUpload pending = pendingModUploads.remove(rest);
      if (pending == null || pending.playerId() != playerId) {
        throw new Http.Failure(404, "No pending upload " + rest);
      }
      Map<String, byte[]> sent = unzip(Http.part(Http.multipart(exchange), "file")
          .orElseThrow(() -> new Http.Failure(400, "The files are the part 'file'")).content());
      String root = pending.request().path("rootDirectory").asText("mod");
      Map<String, byte[]> merged = new LinkedHashMap<>();
      for (JsonNode manifest : pending.request().path("files")) {
        String path = manifest.path("path").asText();
        byte[] content = sent.containsKey(path) ? sent.get(path) : sent.containsKey(root + "/" + path) ? sent.get(root + "/" + path)
            : pending.baseFiles().get(path);
        if (content == null) {
          throw new Http.Failure(400, "The upload lacks " + path);
        }
        merged.put(root + "/" + path, content);
      }
      addModVersion(exchange, playerId, zipBytes(merged));
      return;
    }
    JsonNode request = Http.JSON.readTree(Http.body(exchange));
    String displayName = request.path("displayName").asText("");
    ObjectNode answer = JsonNodeFactory.instance.objectNode();
    synchronized (store) {
      DataStore.Resource mod = store.all("mod").stream().filter(candidate -> displayName.equalsIgnoreCase(candidate.attributes.path("displayName").asText()))
          .findFirst().orElse(null);
      DataStore.Resource latest = mod == null ? null : store.related(mod, "latestVersion").stream().findFirst().orElse(null);
      byte[] latestZip = latest == null ? null : files.get(files.pathOf(latest.attributes.path("downloadUrl").asText()));
      long total = 0;
      for (JsonNode manifest : request.path("files")) {
        total += manifest.path("size").asLong();
      }
      if (latestZip == null) {
        answer.put("mode", "full").putNull("uploadId").putNull("baseUid").putNull("requiredFiles");
        answer.put("requiredBytes", total).put("totalBytes", total).put("reason", mod == null ? "new mod" : "no earlier version is stored");
      } else {
        Map<String, byte[]> baseFiles = new LinkedHashMap<>();
        unzip(latestZip).forEach((name, content) -> baseFiles.put(name.contains("/") ? name.substring(name.indexOf('/') + 1) : name, content));
        ArrayNode required = answer.put("mode", "incremental").putArray("requiredFiles");
        long requiredBytes = 0;
        for (JsonNode manifest : request.path("files")) {
          byte[] known = baseFiles.get(manifest.path("path").asText());
          if (known == null || !sha256(known).equalsIgnoreCase(manifest.path("sha256").asText())) {
            required.add(manifest.path("path").asText());
            requiredBytes += manifest.path("size").asLong();
          }
        }
        String uploadId = UUID.randomUUID().toString();
        pendingModUploads.put(uploadId, new PendingModUpload(playerId, request, baseFiles));
        answer.put("uploadId", uploadId).put("baseUid", latest.attributes.path("uid").asText())
            .put("requiredBytes", requiredBytes).put("totalBytes", total).putNull("reason");
      }
    }
    Http.sendJson(exchange, 200, answer);
  }

  void handleModUpload(HttpExchange exchange) throws IOException {
    int playerId = DataApi.authenticate(exchange);
    Http.Part file = Http.part(Http.multipart(exchange), "file").orElseThrow(() -> new Http.Failure(400, "The mod is the part 'file'"));
    addModVersion(exchange, playerId, file.content());
  }

  private void addModVersion(HttpExchange exchange, int playerId, byte[] zip) throws IOException {
    Map<String, byte[]> entries = unzip(zip);
    String infoPath = entries.keySet().stream().filter(name -> name.equals("mod_info.lua") || name.endsWith("/mod_info.lua"))
        .min((a, b) -> Integer.compare(a.length(), b.length())).orElseThrow(() -> new Http.Failure(400, "The archive holds no mod_info.lua"));
    String lua = new String(entries.get(infoPath), StandardCharsets.ISO_8859_1);
    String name = luaString(lua, "name");
    String uid = luaString(lua, "uid");
    if (name == null || uid == null) {
      throw new Http.Failure(400, "mod_info.lua needs a name and a uid");
    }
    Matcher versionMatch = Pattern.compile("(?m)^\\s*version\\s*=\\s*['\"]?(\\d+)").matcher(lua);
    String version = versionMatch.find() ? versionMatch.group(1) : "1";
    boolean uiOnly = Pattern.compile("(?m)^\\s*ui_only\\s*=\\s*true").matcher(lua).find();
    String filename = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "") + String.format(".v%04d", Integer.parseInt(version));
    synchronized (store) {
      if (store.findBy("modVersion", "uid", uid) != null) {
        throw new Http.Failure(409, "A mod version with uid " + uid + " exists already");
      }
      DataStore.Ref uploader = new DataStore.Ref("player", String.valueOf(playerId));
      DataStore.Resource mod = store.all("mod").stream().filter(candidate -> name.equalsIgnoreCase(candidate.attributes.path("displayName").asText()))
          .findFirst().orElse(null);
      if (mod != null && !uploader.equals(mod.relationships.get("uploader"))) {
        throw new Http.Failure(403, "The mod " + name + " belongs to another uploader");
      }
      if (mod == null) {
        mod = new DataStore.Resource("mod", store.nextId("mod"), JsonNodeFactory.instance.objectNode());
        String author = luaString(lua, "author");
        mod.attributes.put("displayName", name).put("author", author == null ? "" : author).put("recommended", false).put("downloads", 0);
        mod.relationships.put("uploader", uploader);
        store.stamp(mod, true);
        store.put(mod);
      }
      DataStore.Resource modVersion = new DataStore.Resource("modVersion", store.nextId("modVersion"), JsonNodeFactory.instance.objectNode());
      String description = luaString(lua, "description");
      modVersion.attributes.put("uid", uid).put("type", uiOnly ? "UI" : "SIM").put("description", description == null ? "" : description)
          .put("version", version).put("filename", filename + ".zip").put("icon", luaString(lua, "icon")).put("ranked", false).put("hidden", false)
          .put("thumbnailUrl", files.url("mods/thumbs/" + filename + ".png")).put("downloadUrl", files.url("mods/" + filename + ".zip"));
      modVersion.relationships.put("mod", mod.ref());
      store.stamp(modVersion, true);
      store.put(modVersion);
      mod.relationships.put("latestVersion", modVersion.ref());
      store.stamp(mod, false);
      store.recomputeSummaries();
      files.put("mods/" + filename + ".zip", zip);
      files.put("mods/thumbs/" + filename + ".png", FileHost.picture(filename, 128, 128));
      Http.sendJson(exchange, 200, Map.of("modId", mod.id, "modVersionId", modVersion.id, "uid", uid));
    }
  }

  // ---- coop upload

  void handleCoopUpload(HttpExchange exchange) throws IOException {
    DataApi.authenticate(exchange);
    List<Http.Part> parts = Http.multipart(exchange);
    Http.Part file = Http.part(parts, "file").orElseThrow(() -> new Http.Failure(400, "The mission is the part 'file'"));
    JsonNode metadata = FileHost.jsonPart(parts, "metadata");
    Map<String, byte[]> entries = unzip(file.content());
    String scenarioPath = entries.keySet().stream().filter(name -> name.toLowerCase(Locale.ROOT).endsWith("_scenario.lua")).findFirst()
        .orElseThrow(() -> new Http.Failure(400, "The archive holds no _scenario.lua"));
    String folder = scenarioPath.contains("/") ? scenarioPath.substring(0, scenarioPath.indexOf('/')) : stripZip(file.filename());
    synchronized (store) {
      DataStore.Resource mission;
      if (metadata.hasNonNull("targetMissionId")) {
        mission = store.get("coopMission", metadata.get("targetMissionId").asText());
        if (mission == null) {
          throw new Http.Failure(404, "No coop mission " + metadata.get("targetMissionId").asText());
        }
        mission.attributes.put("version", mission.attributes.path("version").asInt(0) + 1);
      } else {
        if (!metadata.hasNonNull("name") || metadata.get("name").asText().isBlank()) {
          throw new Http.Failure(400, "A new mission needs a name");
        }
        int category = metadata.path("category").asInt(-1);
        mission = new DataStore.Resource("coopMission", store.nextId("coopMission"), JsonNodeFactory.instance.objectNode());
        mission.attributes.put("name", metadata.get("name").asText()).put("description", metadata.path("description").asText(""))
            .put("version", 1).put("category", category >= 0 && category < COOP_CATEGORIES.size() ? COOP_CATEGORIES.get(category) : "CUSTOM");
        store.put(mission);
      }
      String folderName = folder.replaceFirst("\\.v\\d+$", "") + String.format(".v%04d", mission.attributes.path("version").asInt());
      mission.attributes.put("folderName", folderName).put("downloadUrl", files.url("coop/" + folderName + ".zip"))
          .put("thumbnailUrlSmall", files.url("maps/previews/small/" + folderName + ".png"))
          .put("thumbnailUrlLarge", files.url("maps/previews/large/" + folderName + ".png"));
      files.put("coop/" + folderName + ".zip", file.content());
      files.put("maps/previews/small/" + folderName + ".png", FileHost.picture(folderName, 128, 128));
      files.put("maps/previews/large/" + folderName + ".png", FileHost.picture(folderName, 512, 512));
      Http.sendJson(exchange, 200, Map.of("id", mission.id, "folderName", folderName));
    }
  }

  // ---- helpers

  private static String luaString(String lua, String key) {
    Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*['\"](.*?)['\"]").matcher(lua);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String find(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String stripZip(String filename) {
    return filename == null ? "upload" : filename.replaceFirst("(?i)\\.zip$", "");
  }

  private static String extension(String filename, String fallback) {
    return filename != null && filename.matches(".*\\.[A-Za-z0-9]{1,5}") ? filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.ROOT) : fallback;
  }

  private static String safeName(String name) {
    return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
  }

  static Map<String, byte[]> unzip(byte[] zip) throws IOException {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        if (!entry.isDirectory()) {
          entries.put(entry.getName().replace('\\', '/'), in.readAllBytes());
        }
      }
    }
    if (entries.isEmpty()) {
      throw new Http.Failure(400, "The upload is not a zip archive with files");
    }
    return entries;
  }

  private static byte[] zipBytes(Map<String, byte[]> entries) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  private static String sha256(byte[] content) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
