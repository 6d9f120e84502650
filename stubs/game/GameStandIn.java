/*
 * Stand-in for the game executable (ForgedAlliance.exe / GapEngine.exe), which can not be shipped.
 * The client starts it in the game's place through the Linux runtime's custom mode, e.g. with the
 * launch script:  exec java /path/to/stubs/game/GameStandIn.java "$GAME_PATH" "$@"
 * It reads the command line the client built, writes the game log that /log names, sends or
 * writes a replay when /savereplay asks for one, stays up for GAP_GAME_STANDIN_SECONDS (default
 * 5) as a running game would, and exits with 0. A /replay gpgnet://host:port/path is read from the live-replay
 * server until the running game's stream ends. With GAP_GAME_STANDIN_DESYNC=<beat> in its environment (or
 * "/desync <beat>" on its command line) a live game also leaves a desync dump beside its log, as the
 * engine does: desync_<game>_beat<beat>_army<army>.zip (header.json, hashes.csv, state.txt).
 * With "/gpgnet host:port" it sends the client its states as the game does (GameState Lobby, GameState
 * Launching, GameEnded) and sits in its lobby for GAP_GAME_STANDIN_LOBBY_SECONDS (default 0) before it launches.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameStandIn {

  /** The client's end of the game's connection (/gpgnet), or null. */
  private static OutputStream gpgnet;

  public static void main(String[] args) throws Exception {
    List<String> arguments = new ArrayList<>(List.of(args));
    // The custom launch script passes the executable path first; it is not an option.
    if (!arguments.isEmpty() && arguments.get(0).toLowerCase().endsWith(".exe")) {
      arguments.remove(0);
    }
    Map<String, String> options = parse(arguments);
    List<String> log = new ArrayList<>();
    log.add(Instant.now() + " game stand-in started with: " + String.join(" ", arguments));
    options.forEach((key, value) -> log.add("option " + key + " = " + value));
    if (options.get("/gpgnet") != null) {
      String[] hostPort = options.get("/gpgnet").split(":");
      gpgnet = new Socket(hostPort[0], Integer.parseInt(hostPort[1])).getOutputStream();
    }

    if (options.get("/replay") != null && options.get("/replay").startsWith("gpgnet://")) {
      log.add(watchLive(URI.create(options.get("/replay"))));
    } else if (options.containsKey("/replay")) {
      Path replay = Path.of(options.get("/replay"));
      log.add("watching replay " + replay + " (" + (Files.isRegularFile(replay) ? Files.size(replay) + " bytes" : "missing") + ")");
    } else {
      log.add("GameState Lobby");
      send("GameState", "Lobby");
      Thread.sleep(Long.parseLong(System.getenv().getOrDefault("GAP_GAME_STANDIN_LOBBY_SECONDS", "0")) * 1000);
      log.add("GameState Launching");
      send("GameState", "Launching");
    }
    String saveReplay = options.get("/savereplay");
    if (saveReplay != null) {
      log.add(saveReplay(saveReplay, arguments));
    }

    long seconds = Long.parseLong(System.getenv().getOrDefault("GAP_GAME_STANDIN_SECONDS", "5"));
    Thread.sleep(seconds * 1000);
    log.add("GameEnded");
    send("GameEnded");
    String logFile = options.get("/log");
    if (logFile != null) {
      Path path = Path.of(logFile);
      if (path.getParent() != null) {
        Files.createDirectories(path.getParent());
      }
      Files.write(path, log, StandardCharsets.UTF_8);
      String desyncBeat = options.getOrDefault("/desync", System.getenv("GAP_GAME_STANDIN_DESYNC"));
      if (desyncBeat != null && !options.containsKey("/replay")) {
        writeDesyncDump(path, Integer.parseInt(desyncBeat.trim()));
      }
    } else {
      log.forEach(System.out::println);
    }
  }

  /**
   * Sends a message to the client as the game does, little-endian: the command, the number of arguments as an int32,
   * then each argument as the tag 1 and a string; a string is its byte length as an int32 and its UTF-8 bytes.
   */
  private static void send(String command, String... args) throws IOException {
    if (gpgnet == null) {
      return;
    }
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    writeString(message, command);
    message.write(int32(args.length));
    for (String arg : args) {
      message.write(1);
      writeString(message, arg);
    }
    gpgnet.write(message.toByteArray());
    gpgnet.flush();
  }

  private static void writeString(ByteArrayOutputStream out, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    out.write(int32(bytes.length));
    out.write(bytes);
  }

  private static byte[] int32(int value) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }

  private static final Set<String> FLAGS = Set.of("/nobugreport", "/nomovie", "/fullscreen", "/d3d9", "/d3d10",
      "/d3d11", "/d3d12", "/vulkan");

  /** Options are "/name value", except the flags above and "/windowed width height". */
  private static Map<String, String> parse(List<String> arguments) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < arguments.size(); i++) {
      String option = arguments.get(i).toLowerCase();
      if (FLAGS.contains(option)) {
        options.put(option, "");
      } else if (option.equals("/windowed") && i + 2 < arguments.size()) {
        options.put(option, arguments.get(i + 1) + "x" + arguments.get(i + 2));
        i += 2;
      } else if (i + 1 < arguments.size()) {
        options.put(option, arguments.get(++i));
      }
    }
    return options;
  }

  /**
   * A gpgnet://host:port/path target gets the replay streamed over TCP after a "P/path\0" header,
   * the way the game streams a live replay; any other target is written as a file.
   */
  private static String saveReplay(String target, List<String> arguments) {
    byte[] body = ("stand-in replay of: " + String.join(" ", arguments) + "\n").getBytes(StandardCharsets.UTF_8);
    try {
      if (target.startsWith("gpgnet://")) {
        URI uri = URI.create(target);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort()); OutputStream out = socket.getOutputStream()) {
          out.write(("P" + uri.getPath() + "\0").getBytes(StandardCharsets.UTF_8));
          out.write(body);
        }
        return "replay streamed to " + target;
      }
      Path file = Path.of(target);
      if (file.getParent() != null) {
        Files.createDirectories(file.getParent());
      }
      Files.write(file, body);
      return "replay written to " + file;
    } catch (IOException | IllegalArgumentException e) {
      return "replay not saved: " + e;
    }
  }

  /** Reads a running game's replay stream after a "G/path\0" header, as the game watches a live replay. */
  private static String watchLive(URI uri) {
    try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
      socket.getOutputStream().write(("G" + uri.getPath() + "\0").getBytes(StandardCharsets.UTF_8));
      return "watching live replay " + uri + " (" + socket.getInputStream().readAllBytes().length + " bytes)";
    } catch (IOException | IllegalArgumentException e) {
      return "live replay not read: " + e;
    }
  }

  /** The dump of a desync at the beat, for the game that the log's name game_<id>.log gives; army 1 is the local one. */
  private static void writeDesyncDump(Path gameLog, int beat) throws IOException {
    Matcher game = Pattern.compile("game_([1-9][0-9]*)\\.log").matcher(gameLog.getFileName().toString());
    if (!game.matches()) {
      return;
    }
    String id = game.group(1);
    int army = 1;
    Map<String, String> members = new LinkedHashMap<>();
    members.put("header.json", "{\"format\":1,\"game\":{\"faf_game_id\":\"" + id + "\",\"replay\":false},\"local_army\":" + army
        + ",\"desync\":{\"first_mismatched_beat\":" + beat + "}}");
    members.put("hashes.csv", "beat,army,hash\n" + beat + "," + army + ",0f0f0f0f\n" + beat + ",2,f0f0f0f0\n");
    members.put("state.txt", "stand-in simulation state at beat " + beat + "\n");
    Path dump = gameLog.resolveSibling("desync_" + id + "_beat" + beat + "_army" + army + ".zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dump))) {
      for (Map.Entry<String, String> member : members.entrySet()) {
        zip.putNextEntry(new ZipEntry(member.getKey()));
        zip.write(member.getValue().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
  }
}
