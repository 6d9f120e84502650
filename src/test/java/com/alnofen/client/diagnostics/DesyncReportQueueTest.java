package com.alnofen.client.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.stub.GameServerStandIn;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A desync dump the game leaves beside its log is queued and leaves the machine only with consent. */
class DesyncReportQueueTest {

  /**
   * "beat120" in the name matches GAP_GAME_STANDIN_DESYNC=120 below. The file must appear next to
   * the log and is fetched from the collector under this name.
   */
  private static final String DUMP = "desync_7_beat120_army1.zip";
  private static GameServerStandIn.Handle standIn;

  @TempDir
  Path temp;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @Test
  void dumpOfAnExperimentalGameIsUploadedWithConsent() throws Exception {
    AtomicBoolean consent = new AtomicBoolean(true);
    DesyncReportQueue queue = playDesyncedGame(consent, standIn.baseUrl() + "/desync-reports");

    // One tick is enough to upload, because playDesyncedGame has already waited for the queue to
    // go idle.
    queue.tick();

    // A 200 at /desync-reports/ followed by the dump's name shows the collector received the file.
    assertEquals(200, reportStatus());
    try (var outbox = Files.list(temp.resolve("outbox"))) {
      // The outbox must hold exactly one file, and its name starts with "sent-".
      assertEquals(List.of("sent-"), outbox.map(path -> path.getFileName().toString().substring(0, 5)).toList());
    }
  }

  @Test
  void queuedDumpIsDroppedWhenConsentIsWithdrawn() throws Exception {
    AtomicBoolean consent = new AtomicBoolean(true);
    // The "/no-collector" URL makes the upload fail, so the dump stays in the outbox as pending.
    DesyncReportQueue queue = playDesyncedGame(consent, standIn.baseUrl() + "/no-collector");
    queue.tick();
    try (var outbox = Files.list(temp.resolve("outbox"))) {
      // The pending file is named with 64 lowercase hex characters and a .zip extension.
      assertEquals(1, outbox.filter(path -> path.getFileName().toString().matches("pending-[0-9a-f]{64}\\.zip")).count());
    }

    consent.set(false);
    // The supplier already returns false, and revokeConsent plus one tick must then remove the
    // pending file.
    queue.revokeConsent();
    queue.tick();

    try (var outbox = Files.list(temp.resolve("outbox"))) {
      assertEquals(List.of(), outbox.toList());
    }
  }

  /** Runs the game stand-in as the client launches an experimental game that desyncs, and waits until it has exited. */
  private DesyncReportQueue playDesyncedGame(AtomicBoolean consent, String collector) throws Exception {
    ClientProperties properties = new ClientProperties();
    properties.setDesyncReportUrl(collector);
    DesyncReportQueue queue = new DesyncReportQueue(temp.resolve("outbox"), consent::get, new DesyncReportTransport(properties), Duration.ZERO);
    // recover runs before the first reserve, while the outbox is still empty.
    queue.recover();
    Path log = temp.resolve("logs").resolve("game_7.log");
    List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        Path.of("stubs/game/GameStandIn.java").toAbsolutePath().toString(), "/log", log.toString());
    // The id returned here is tied to the process by started once the process has been launched
    // with the same command.
    UUID id = queue.reserve(command, true);
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    // These variables are read by GameStandIn: 0 seconds of play, and a desync at beat 120.
    builder.environment().put("GAP_GAME_STANDIN_SECONDS", "0");
    builder.environment().put("GAP_GAME_STANDIN_DESYNC", "120");
    Process game = builder.start();
    queue.started(id, game);
    // Exit code 0 and the dump's presence show the child process ran to completion before the
    // queue is polled.
    assertEquals(0, game.waitFor());
    assertTrue(Files.exists(log.resolveSibling(DUMP)));
    // This polls at most 100 times, 20 ms apart, about 2 seconds, for the queue to finish handling
    // the exited game. The loop ends quietly if that time runs out.
    for (int i = 0; i < 100 && !queue.idle(); i++) {
      Thread.sleep(20);
    }
    return queue;
  }

  /**
   * This is a plain GET with the body discarded, since only the status code is checked.
   */
  private static int reportStatus() throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(standIn.baseUrl() + "/desync-reports/" + DUMP)).build(),
        HttpResponse.BodyHandlers.discarding()).statusCode();
  }
}
