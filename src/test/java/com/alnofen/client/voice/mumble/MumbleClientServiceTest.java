/*
 * Tests MumbleClientService against a real voice server process started by a script for each test.
 * The server gets a free port and its own temporary folder. Two client instances connect under the
 * names alice and bob. Each test then polls until a change made by one client is seen by the
 * other. After each test both clients disconnect and the process is stopped and awaited.
 */
package com.alnofen.client.voice.mumble;

import com.alnofen.client.voice.VoiceUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Connects, joins a lobby channel and mutes against Debian's mumble-server (murmurd). */
class MumbleClientServiceTest {

  @TempDir
  Path dir;
  private Process server;
  private int port;
  private final MumbleClientService alice = new MumbleClientService();
  private final MumbleClientService bob = new MumbleClientService();

  @BeforeEach
  void startServer() throws Exception {
    // Binding port 0 makes the OS pick a free port; the socket is closed again so the server can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Server output goes to murmur.out in the temporary folder, keeping it for inspection.
    server = new ProcessBuilder("stubs/mumble/run-mumble-server.sh", dir.toString(), String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(dir.resolve("murmur.out").toFile()).start();
    // The server is ready once a TCP connection to its port succeeds.
    waitFor(() -> {
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  @AfterEach
  void stop() throws InterruptedException {
    alice.disconnect();
    bob.disconnect();
    server.destroy();
    // the server writes its database as it stops; the folder is removed after that
    server.waitFor();
  }

  @Test
  void connectsJoinsLobbyChannelAndMutes() throws Exception {
    connect(alice, "alice");
    connect(bob, "bob");

    // Creates or looks up lobby_42 under parent channel 0, waiting up to 10 seconds for its id.
    int lobby = alice.getOrCreateChannel("lobby_42", 0).get(10, TimeUnit.SECONDS);
    alice.joinChannel(lobby);
    // The first check guards against null until bob has learned of alice at all.
    waitFor(() -> userOf(bob, "alice") != null && userOf(bob, "alice").getChannelId() == lobby);

    alice.setSelfMuted(true);
    waitFor(() -> userOf(bob, "alice").isSelfMuted());
    assertEquals(lobby, alice.getMyChannelId());
    assertTrue(bob.findChannel("lobby_42").isPresent());
  }

  @Test
  void linkedChannelsKeepTheirNames() throws Exception {
    // The server is stopped so its SQLite database can be edited while it is not running.
    server.destroy();
    server.waitFor();
    // Adds two channels under parent 0, lobby_42 and lobby_43, and links them in both directions.
    new ProcessBuilder("sqlite3", dir.resolve("murmur.sqlite").toString(),
        "insert into channels values (1, 1, 0, 'lobby_42', 1), (1, 2, 0, 'lobby_43', 1);"
            + " insert into channel_links values (1, 1, 2), (1, 2, 1);").start().waitFor();
    // The restarted server reuses the same folder and database but gets a newly chosen port.
    startServer();

    connect(alice, "alice");

    assertTrue(alice.findChannel("lobby_42").isPresent());
  }

  /**
   * The latch is released by the client's connected callback; waiting more than 15 seconds fails
   * the test with the client's name.
   */
  private void connect(MumbleClientService client, String name) throws InterruptedException {
    CountDownLatch connected = new CountDownLatch(1);
    client.setOnConnected(connected::countDown);
    client.connect("127.0.0.1", port, name, "");
    assertTrue(connected.await(15, TimeUnit.SECONDS), name + " did not connect");
  }

  /**
   * Returns the first user with that name in the client's view, or null when there is none.
   */
  private static VoiceUser userOf(MumbleClientService client, String name) {
    return client.getUsers().values().stream().filter(u -> name.equals(u.getName())).findFirst().orElse(null);
  }

  /**
   * Checks every 50 ms and fails with "timed out" once 15 seconds have passed; nanoTime is used
   * because it is monotonic.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < end, "timed out");
      Thread.sleep(50);
    }
  }
}
