/*
 * Stand-in for the game's file hosts (map, mod, avatar and image vaults): an in-memory store of
 * files served under /files/..., filled at start with files made from the seeded resources (a map
 * zip with its scenario file, a mod zip with its mod_info.lua, a picture for every image URL; map
 * previews answer with or without ".png") and
 * by the uploads of clients. /files/replays/{game id} is the replay of a game of the data, written
 * as the client's replay container (metadata line, then the options and chat records).
 * /files/gap-engine/manifest.json and /files/gap-engine/server-manifest.json describe engine
 * packages (schema 1: version, archive, size, sha256, files) made at start, whose archives hold a
 * Windows x64 PE header as GapEngine.exe, the two DirectX libraries and the replay UI hooks.
 * /files/featured/{technical name}/bin/... are the featured mods' files (see seedFeaturedModFiles).
 * /files/game/game.zip is the base game download: a bin folder with a placeholder executable
 * (the game itself is the game stand-in the client launches).
 * /files/mods/delta/{base uid}/{target uid}[.zip] is the difference between two stored versions of a
 * mod, in the gaf-mod-delta-v1 form (manifest of the target's files, changed and deleted paths,
 * and the changed files).
 */
package com.alnofen.stub;

import com.alnofen.commons.replay.ReplayDataParser;
import com.alnofen.commons.replay.ReplayMetadata;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.compressors.CompressorException;

final class FileHost {

  private record StoredFile(String contentType, byte[] content) {}

  private static final Pattern DELTA = Pattern.compile("mods/delta/([^/]+)/([^/]+?)(?:\\.zip)?");

  /** The time of the engine archive's entries, so the archive and its hash stay the same between runs. */
  private static final long FIXED_TIME = 946684800000L;

  private final String base;
  private final DataStore store;
  private final JsonNode replayChat;
  private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

  FileHost(String base, DataStore store, JsonNode replayChat) {
    this.base = base;
    this.store = store;
    this.replayChat = replayChat;
  }

  /** The public URL of a stored path. */
  String url(String path) {
    return base + "/files/" + path;
  }

  /** The stored path of one of this host's URLs, else null. */
  String pathOf(String url) {
    String prefix = base + "/files/";
    return url != null && url.startsWith(prefix) ? url.substring(prefix.length()) : null;
  }

  void put(String path, byte[] content) {
    files.put(path, new StoredFile(contentType(path), content));
  }

  /** The content of a stored path, else null. */
  byte[] get(String path) {
    StoredFile file = path == null ? null : files.get(path);
    return file == null ? null : file.content();
  }

  boolean remove(String path) {
    return path != null && files.remove(path) != null;
  }

  /** Makes the files the seeded resources point at. */
  void seedFrom(DataStore store) {
    for (String type : new String[] {"avatar", "mapVersion", "modVersion", "coopMission", "leagueSeasonDivisionSubdivision"}) {
      for (DataStore.Resource resource : store.all(type)) {
        resource.attributes.properties().forEach(entry -> {
          String path = pathOf(entry.getValue().asText(null));
          if (path == null || files.containsKey(path)) {
            return;
          }
          if (path.endsWith(".png")) {
            boolean avatar = "avatar".equals(type);
            put(path, picture(path, avatar ? 40 : 256, avatar ? 20 : 256));
          } else if (path.endsWith(".zip") && ("mapVersion".equals(type) || "coopMission".equals(type))) {
            put(path, mapZip(resource, store));
          } else if (path.endsWith(".zip") && "modVersion".equals(type)) {
            put(path, modZip(resource, store));
          }
        });
      }
    }
  }

  /** Makes the base game download. */
  void seedGame() {
    byte[] exe = new byte[512];
    exe[0] = 'M';
    exe[1] = 'Z';
    put("game/game.zip", zip(Map.of("bin/ForgedAlliance.exe", new String(exe, StandardCharsets.ISO_8859_1),
        "gamedata/README.txt", "Base game files of the local game-server stand-in.\n")));
  }

  /**
   * Makes the files of every featured mod (the client copies them into its data folder before a
   * launch): bin/ForgedAlliance.exe, a placeholder of the game executable, and bin/init.lua, each
   * a featuredModFile of the data (group, name, md5, url) under /files/featured/{technical name}/.
   */
  void seedFeaturedModFiles() {
    byte[] exe = new byte[512];
    exe[0] = 'M';
    exe[1] = 'Z';
    for (DataStore.Resource featuredMod : store.all("featuredMod")) {
      String technicalName = featuredMod.attributes.path("technicalName").asText();
      Map<String, byte[]> content = new TreeMap<>(Map.of("ForgedAlliance.exe", exe,
          "init.lua", ("-- init of the featured mod " + technicalName + "\n").getBytes(StandardCharsets.US_ASCII)));
      content.forEach((name, bytes) -> {
        String path = "featured/" + technicalName + "/bin/" + name;
        put(path, bytes);
        ObjectNode attributes = Http.JSON.createObjectNode().put("version", 1).put("group", "bin").put("name", name)
            .put("md5", com.google.common.hash.Hashing.md5().hashBytes(bytes).toString()).put("url", url(path));
        DataStore.Resource file = new DataStore.Resource("featuredModFile", store.nextId("featuredModFile"), attributes);
        file.relationships.put("featuredMod", featuredMod.ref());
        store.put(file);
      });
    }
  }

  /**
   * Makes an engine package and its manifest (folder/manifestName; the archive beside it). The
   * server package carries the server-mode marker.
   */
  void seedGapEngine(String folder, String manifestName, String version, boolean serverMode) {
    Map<String, byte[]> content = new TreeMap<>();
    byte[] exe = new byte[512];
    exe[0] = 'M';
    exe[1] = 'Z';
    exe[0x3c] = (byte) 0x80;
    byte[] peHeader = {'P', 'E', 0, 0, 0x64, (byte) 0x86};
    System.arraycopy(peHeader, 0, exe, 0x80, peHeader.length);
    content.put("GapEngine.exe", exe);
    content.put("dxcompiler.dll", ("dxcompiler stand-in " + version).getBytes(StandardCharsets.US_ASCII));
    content.put("dxil.dll", ("dxil stand-in " + version).getBytes(StandardCharsets.US_ASCII));
    for (String hook : List.of("state", "timeline", "timeline_scoreboard")) {
      content.put("gapengine/lua/replay/" + hook + ".lua", ("-- replay " + hook + " hook\n").getBytes(StandardCharsets.US_ASCII));
    }
    content.put("gapengine/lua/ui/game/gamemain.lua", "-- game main hook\n".getBytes(StandardCharsets.US_ASCII));
    if (serverMode) {
      content.put("gap-engine-server-mode-v1", new byte[0]);
    }
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    ObjectNode manifest = Http.JSON.createObjectNode();
    var entries = Http.JSON.createArrayNode();
    try (ZipOutputStream zip = new ZipOutputStream(archive)) {
      for (Map.Entry<String, byte[]> entry : content.entrySet()) {
        ZipEntry zipEntry = new ZipEntry(entry.getKey());
        zipEntry.setTime(FIXED_TIME);
        zip.putNextEntry(zipEntry);
        zip.write(entry.getValue());
        zip.closeEntry();
        entries.addObject().put("path", entry.getKey()).put("size", entry.getValue().length).put("sha256", sha256(entry.getValue()));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    String archiveName = (serverMode ? "gap-engine-server-" : "gap-engine-") + version + ".zip";
    put(folder + "/" + archiveName, archive.toByteArray());
    manifest.put("schemaVersion", 1).put("version", version).put("archive", archiveName).put("size", archive.size())
        .put("sha256", sha256(archive.toByteArray())).set("files", entries);
    try {
      put(folder + "/" + manifestName, Http.JSON.writeValueAsBytes(manifest));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String sha256(byte[] content) {
    try {
      return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(content));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Makes a picture for one of this host's image URLs that holds no file yet. */
  void seedPicture(String url, int width, int height) {
    String path = pathOf(url);
    if (path != null && !files.containsKey(path)) {
      put(path, picture(path, width, height));
    }
  }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/files/", "");
    StoredFile file = files.get(path);
    if (file == null && path.startsWith("maps/previews/") && !path.endsWith(".png")) {
      file = files.get(path + ".png");
    }
    if (file == null && path.startsWith("replays/")) {
      byte[] replay = replay(path.substring("replays/".length()).replaceFirst("\\.[a-z]+$", ""));
      file = replay == null ? null : new StoredFile("application/octet-stream", replay);
    }
    Matcher delta = DELTA.matcher(path);
    if (file == null && delta.matches()) {
      byte[] zip = modDelta(delta.group(1), delta.group(2));
      file = zip == null ? null : new StoredFile("application/zip", zip);
    }
    if (file == null) {
      Http.sendText(exchange, 404, "text/plain; charset=utf-8", "No file " + path);
      return;
    }
    if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
      throw new Http.Failure(405, "Files are read with GET");
    }
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.content().length));
    }
    Http.send(exchange, 200, file.contentType(), file.content());
  }

  /** The delta between the stored zips of two versions of one mod; null when either is missing. */
  private byte[] modDelta(String baseUid, String targetUid) throws IOException {
    byte[] baseZip;
    byte[] targetZip;
    synchronized (store) {
      DataStore.Resource base = store.findBy("modVersion", "uid", baseUid);
      DataStore.Resource target = store.findBy("modVersion", "uid", targetUid);
      if (base == null || target == null || !Objects.equals(base.relationships.get("mod"), target.relationships.get("mod"))) {
        return null;
      }
      baseZip = get(pathOf(base.attributes.path("downloadUrl").asText()));
      targetZip = get(pathOf(target.attributes.path("downloadUrl").asText()));
    }
    if (baseZip == null || targetZip == null) {
      return null;
    }
    Map<String, byte[]> baseFiles = relativeEntries(PlainApi.unzip(baseZip));
    Map<String, byte[]> targetEntries = PlainApi.unzip(targetZip);
    String root = targetEntries.keySet().iterator().next().split("/", 2)[0];
    Map<String, byte[]> targetFiles = relativeEntries(targetEntries);
    ObjectNode manifest = Http.JSON.createObjectNode().put("format", "gaf-mod-delta-v1").put("baseUid", baseUid)
        .put("targetUid", targetUid).put("rootDirectory", root);
    var files = manifest.putArray("targetFiles");
    var changed = manifest.putArray("changedFiles");
    var deleted = manifest.putArray("deletedFiles");
    Map<String, byte[]> entries = new TreeMap<>();
    targetFiles.forEach((relative, content) -> {
      String path = root + "/" + relative;
      files.addObject().put("path", path).put("sha256", sha256(content)).put("size", content.length);
      if (!java.util.Arrays.equals(content, baseFiles.get(relative))) {
        changed.add(path);
        entries.put(path, content);
      }
    });
    baseFiles.keySet().stream().filter(relative -> !targetFiles.containsKey(relative)).forEach(relative -> deleted.add(root + "/" + relative));
    entries.put("__gaf_delta__/manifest.json", Http.JSON.writeValueAsBytes(manifest));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  /** The entries of a mod zip by their path below the mod's folder. */
  private static Map<String, byte[]> relativeEntries(Map<String, byte[]> entries) {
    Map<String, byte[]> relative = new TreeMap<>();
    entries.forEach((name, content) -> {
      String[] parts = name.split("/", 2);
      relative.put(parts.length == 2 ? parts[1] : parts[0], content);
    });
    return relative;
  }

  /** The replay container of a game with a replay, from its data; null when there is none. */
  private byte[] replay(String gameId) throws IOException {
    ReplayMetadata metadata = new ReplayMetadata();
    ObjectNode options = Http.JSON.createObjectNode();
    synchronized (store) {
      DataStore.Resource game = store.get("game", gameId);
      if (game == null || !game.attributes.path("replayAvailable").asBoolean(false)) {
        return null;
      }
      DataStore.Resource host = store.related(game, "host").stream().findFirst().orElse(null);
      DataStore.Resource mapVersion = store.related(game, "mapVersion").stream().findFirst().orElse(null);
      DataStore.Resource featuredMod = store.related(game, "featuredMod").stream().findFirst().orElse(null);
      Map<String, List<String>> teams = new TreeMap<>();
      List<DataStore.Resource> stats = store.related(game, "playerStats");
      for (DataStore.Resource stat : stats) {
        store.related(stat, "player").forEach(player -> teams.computeIfAbsent(stat.attributes.path("team").asText("1"), team -> new ArrayList<>())
            .add(player.attributes.path("login").asText()));
      }
      metadata.setUid(Integer.valueOf(game.id));
      metadata.setTitle(game.attributes.path("name").asText(null));
      metadata.setMapname(mapVersion == null ? null : mapVersion.attributes.path("folderName").asText());
      metadata.setFeaturedMod(featuredMod == null ? null : featuredMod.attributes.path("technicalName").asText());
      metadata.setHost(host == null ? null : host.attributes.path("login").asText());
      metadata.setRecorder(metadata.getHost());
      metadata.setNumPlayers(stats.size());
      metadata.setLaunchedAt(epochSeconds(game.attributes.path("startTime").asText(null)));
      metadata.setGameEnd(epochSeconds(game.attributes.path("endTime").asText(null)));
      metadata.setState("ENDED");
      metadata.setComplete(true);
      metadata.setTeams(teams);
      options.put("Victory", game.attributes.path("victoryCondition").asText("DEMORALIZATION").toLowerCase(Locale.ROOT));
      options.put("ScenarioFile", metadata.getMapname() == null ? "" : "/maps/" + metadata.getMapname() + "/" + metadata.getMapname().replaceFirst("\\.v\\d+$", "") + "_scenario.lua");
      options.put("Ranked", !store.related(game, "playerStats").stream().allMatch(stat -> store.related(stat, "ratingChanges").isEmpty()));
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(ReplayDataParser.record(ReplayDataParser.RECORD_GAME_OPTIONS, Http.JSON.writeValueAsBytes(options)));
    for (JsonNode message : replayChat.path(gameId)) {
      body.write(ReplayDataParser.record(ReplayDataParser.RECORD_CHAT, Http.JSON.writeValueAsBytes(message)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ReplayDataParser.write(out, metadata, body.toByteArray(), Http.JSON);
    } catch (CompressorException e) {
      throw new IOException(e);
    }
    return out.toByteArray();
  }

  private static Double epochSeconds(String time) {
    java.time.Instant instant = Rsql.temporal(time);
    return instant == null ? null : instant.getEpochSecond() + instant.getNano() / 1e9;
  }

  /** A plain picture whose colour comes from its name, so different files look different. */
  static byte[] picture(String name, int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f));
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(Color.DARK_GRAY);
    graphics.drawRect(0, 0, width - 1, height - 1);
    graphics.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  private static byte[] mapZip(DataStore.Resource version, DataStore store) {
    String folder = version.attributes.path("folderName").asText();
    String name = store.related(version, "map").stream().findFirst().map(map -> map.attributes.path("displayName").asText()).orElse(folder);
    int players = Math.max(1, version.attributes.path("maxPlayers").asInt(2));
    StringBuilder armies = new StringBuilder();
    for (int i = 1; i <= players; i++) {
      armies.append(i > 1 ? ", " : "").append("'ARMY_").append(i).append("'");
    }
    String base = folder.replaceFirst("\\.v\\d+$", "");
    String scenario = "version = 3\nScenarioInfo = {\n    name = '" + lua(name) + "',\n    description = '"
        + lua(version.attributes.path("description").asText("")) + "',\n    type = 'skirmish',\n    starts = true,\n"
        + "    size = {" + version.attributes.path("width").asInt(512) + ", " + version.attributes.path("height").asInt(512) + "},\n"
        + "    map = '/maps/" + folder + "/" + base + ".scmap',\n    save = '/maps/" + folder + "/" + base + "_save.lua',\n"
        + "    script = '/maps/" + folder + "/" + base + "_script.lua',\n    map_version = " + version.attributes.path("version").asText("1") + ",\n"
        + "    Configurations = {\n        ['standard'] = {\n            teams = {\n                { name = 'FFA', armies = {" + armies
        + "} },\n            },\n            customprops = {},\n        },\n    },\n}\n";
    return zip(Map.of(folder + "/" + base + "_scenario.lua", scenario, folder + "/" + base + "_save.lua", "Scenario = {}\n",
        folder + "/" + base + "_script.lua", "local ScenarioUtils = import('/lua/sim/ScenarioUtilities.lua')\n",
        folder + "/" + base + ".scmap", "Map\u001a"));
  }

  private static byte[] modZip(DataStore.Resource version, DataStore store) {
    String filename = version.attributes.path("filename").asText().replaceFirst("\\.zip$", "");
    DataStore.Resource mod = store.related(version, "mod").stream().findFirst().orElse(null);
    String name = mod == null ? filename : mod.attributes.path("displayName").asText();
    String author = mod == null ? "" : mod.attributes.path("author").asText("");
    String info = "name = '" + lua(name) + "'\nuid = '" + version.attributes.path("uid").asText() + "'\nversion = "
        + version.attributes.path("version").asText("1") + "\ndescription = '" + lua(version.attributes.path("description").asText(""))
        + "'\nauthor = '" + lua(author) + "'\nui_only = " + "UI".equals(version.attributes.path("type").asText()) + "\nselectable = true\n"
        + "exclusive = false\nrequires = {}\nconflicts = {}\nbefore = {}\nafter = {}\n";
    return zip(Map.of(filename + "/mod_info.lua", info));
  }

  static byte[] zip(Map<String, String> entries) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (Map.Entry<String, String> entry : new java.util.TreeMap<>(entries).entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue().getBytes(StandardCharsets.ISO_8859_1));
        zip.closeEntry();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  private static String lua(String text) {
    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
  }

  private static String contentType(String path) {
    String lower = path.toLowerCase(Locale.ROOT);
    if (lower.endsWith(".png")) {
      return "image/png";
    } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
      return "image/jpeg";
    } else if (lower.endsWith(".gif")) {
      return "image/gif";
    } else if (lower.endsWith(".zip")) {
      return "application/zip";
    } else if (lower.endsWith(".json")) {
      return "application/json";
    } else if (lower.endsWith(".html")) {
      return "text/html; charset=utf-8";
    } else if (lower.endsWith(".txt") || lower.endsWith(".lua")) {
      return "text/plain; charset=utf-8";
    }
    return "application/octet-stream";
  }

  /** Reads a JSON part of a multipart body, or an empty object. */
  static JsonNode jsonPart(java.util.List<Http.Part> parts, String name) throws IOException {
    var part = Http.part(parts, name);
    return part.isEmpty() || part.get().content().length == 0 ? Http.JSON.createObjectNode() : Http.JSON.readTree(part.get().content());
  }
}
