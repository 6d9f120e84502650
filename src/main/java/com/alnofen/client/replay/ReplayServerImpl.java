/*
 * Runs a one-shot local relay for a game's replay stream. start binds a loopback port on a daemon
 * thread, completes its future with that port, then accepts a single connection. relay copies
 * every chunk to the live-replay uploader, when one could be opened, and records the bytes after
 * the stream header. At end of stream it writes the recording with metadata of the game the
 * supplier returns. stop sets a flag and closes the socket, so the resulting accept or read
 * failure is not logged as a warning.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.commons.replay.ReplayMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The local live-replay relay: the game writes its replay stream to this server; the stream goes on
 * to the live-replay server (through {@link ReplayUploader}) and, when the game ends, into a replay
 * file of the replays folder.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ReplayServerImpl implements ReplayServer {

  /**
   * The number of ports tried per start: the given port and the 19 above it.
   */
  private static final int MAX_PORT_ATTEMPTS = 20;

  private final ReplayServerHostResolver replayServerHostResolver;
  private final ReplayFileWriter replayFileWriter;

  /**
   * Volatile because start's thread assigns it while stop may run on another thread.
   */
  private volatile ServerSocket serverSocket;
  private volatile boolean stoppedGracefully;

  @Override
  public void stop() throws IOException {
    stoppedGracefully = true;
    if (serverSocket != null) {
      serverSocket.close();
    }
  }

  @Override
  public CompletableFuture<Integer> start(int initialPort, Supplier<GameBean> currentGameProvider) {
    // Reset so that a server started again after stop still logs real failures.
    stoppedGracefully = false;
    CompletableFuture<Integer> future = new CompletableFuture<>();
    Thread thread = new Thread(() -> {
      try {
        serverSocket = bind(initialPort);
      } catch (IOException e) {
        future.completeExceptionally(e);
        return;
      }
      // Completed before accept blocks, so the caller learns the port while the relay waits for
      // the game.
      future.complete(serverSocket.getLocalPort());
      // Both sockets close after the one connection, so each start serves a single game stream.
      try (ServerSocket ignored = serverSocket; Socket game = serverSocket.accept()) {
        relay(game.getInputStream(), currentGameProvider);
      } catch (IOException e) {
        if (!stoppedGracefully) {
          log.warn("Live replay relay failed", e);
        }
      }
    }, "replay-server");
    thread.setDaemon(true);
    thread.start();
    return future;
  }

  private static ServerSocket bind(int initialPort) throws IOException {
    IOException last = null;
    for (int port = initialPort; port < initialPort + MAX_PORT_ATTEMPTS; port++) {
      try {
        // Binds only on the loopback address, with a backlog of one. For an initial port of 15000,
        // ports 15000 to 15019 are tried in order and the last failure is thrown.
        return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
      } catch (IOException e) {
        last = e;
      }
    }
    throw last == null ? new IOException("No port to bind") : last;
  }

  private void relay(InputStream in, Supplier<GameBean> currentGameProvider) throws IOException {
    ByteArrayOutputStream recording = new ByteArrayOutputStream();
    ReplayUploader uploader = openUploader();
    byte[] buffer = new byte[8192];
    boolean headerDone = false;
    int read;
    try {
      while ((read = in.read(buffer)) != -1) {
        if (uploader != null) {
          // The uploader gets every byte, header included, from the shared buffer that the next
          // read overwrites.
          uploader.offer(buffer, read);
        }
        int start = 0;
        if (!headerDone) {
          // The game first names the stream ("P/<game>/<player>.SCFAreplay") ended by a NUL byte.
          for (int i = 0; i < read; i++) {
            if (buffer[i] == 0) {
              headerDone = true;
              start = i + 1;
              break;
            }
          }
          // Chunks before the NUL byte belong to the header and are not recorded. Once the NUL is
          // found, recording starts at the byte after it.
          if (!headerDone) {
            continue;
          }
        }
        recording.write(buffer, start, read - start);
      }
    } finally {
      if (uploader != null) {
        uploader.close();
      }
    }
    GameBean game = currentGameProvider.get();
    // Nothing is written when no game is known or only the header arrived.
    if (game != null && recording.size() > 0) {
      replayFileWriter.writeReplayDataToFile(recording, metadataOf(game));
    }
  }

  private ReplayUploader openUploader() {
    try {
      Socket socket = replayServerHostResolver.openReplaySocket();
      // A null socket or a connection failure leaves the relay recording locally only.
      return socket == null ? null : new ReplayUploader(socket);
    } catch (RuntimeException e) {
      log.warn("Could not connect to the live replay server; recording locally only", e);
      return null;
    }
  }

  static ReplayMetadata metadataOf(GameBean game) {
    ReplayMetadata metadata = new ReplayMetadata();
    metadata.setUid(game.getId());
    metadata.setTitle(game.getTitle());
    metadata.setMapname(game.getMapFolderName());
    metadata.setFeaturedMod(game.getFeaturedMod());
    metadata.setHost(game.getHost());
    metadata.setState("closed");
    metadata.setComplete(true);
    // The end time is when the stream closed on this machine.
    metadata.setGameEnd((double) Instant.now().getEpochSecond());
    if (game.getStartTime() != null) {
      metadata.setLaunchedAt((double) game.getStartTime().toEpochSecond());
    }
    Map<String, List<String>> teams = new LinkedHashMap<>();
    if (game.getTeams() != null) {
      // Team keys become strings and players become usernames. With teams {1=[a, b], 2=[c]}, the
      // metadata gets two teams and numPlayers is 3; the LinkedHashMap keeps the source order.
      game.getTeams().forEach((team, players) -> teams.put(String.valueOf(team),
          players.stream().map(PlayerBean::getUsername).toList()));
    }
    metadata.setTeams(teams);
    metadata.setNumPlayers(teams.values().stream().mapToInt(List::size).sum());
    return metadata;
  }
}
