/*
 * Stand-in for the game's live-replay server (TCP). A connection first names its stream, ended
 * by a NUL byte: "P/<game id>/<player>.SCFAreplay" puts a running game's replay stream (what the
 * client's replay relay uploads), "G/<game id>/<player>.SCFAreplay" gets it: the bytes received
 * so far, then the rest as it arrives, until the upload ends. A put tells the lobby part that
 * the game runs.
 */
package com.alnofen.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

/**
 * Keeps one Stream per game id, and each new put for that id replaces it. A put connection appends
 * everything it reads and ends the stream when its socket closes. Each get connection copies the
 * bytes from its offset on, blocking in Stream.after until more arrive or the put ends. A
 * connection is closed without an answer when its name reaches MAX_HEADER, ends before a NUL, has
 * no slash or names an id nobody has put. Only a numeric id reaches onUploadStarted.
 */
final class LiveReplayServer implements AutoCloseable {

  private static final int MAX_HEADER = 1024;

  /** The stream of one game: the bytes so far, and whether its upload ended. */
  private static final class Stream {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean ended;

    synchronized void append(byte[] bytes, int length) {
      data.write(bytes, 0, length);
      notifyAll();
    }

    synchronized void end() {
      ended = true;
      notifyAll();
    }

    /** The bytes from the offset on, waiting for some while there are none and the upload runs; null at the end. */
    synchronized byte[] after(int offset) throws InterruptedException {
      while (data.size() <= offset && !ended) {
        wait();
      }
      return data.size() <= offset ? null : Arrays.copyOfRange(data.toByteArray(), offset, data.size());
    }
  }

  private final ServerSocket serverSocket;
  private final Map<String, Stream> streams = new ConcurrentHashMap<>();
  /** Told the game id when a running game starts putting its stream. */
  private volatile IntConsumer onUploadStarted = gameId -> { };

  private LiveReplayServer(ServerSocket serverSocket) {
    this.serverSocket = serverSocket;
  }

  static LiveReplayServer start(InetAddress address, int port) throws IOException {
    LiveReplayServer server = new LiveReplayServer(new ServerSocket(port, 50, address));
    Thread.ofVirtual().name("live-replay-accept").start(server::accept);
    return server;
  }

  void setOnUploadStarted(IntConsumer onUploadStarted) {
    this.onUploadStarted = onUploadStarted;
  }

  int getPort() {
    return serverSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        Thread.ofVirtual().name("live-replay-connection").start(() -> serve(socket));
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          System.err.println("Live-replay stand-in: accept failed: " + e);
        }
      }
    }
  }

  private void serve(Socket socket) {
    try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) > 0 && header.size() < MAX_HEADER) {
        header.write(b);
      }
      String[] name = header.toString(StandardCharsets.UTF_8).split("/", 3);
      if (b != 0 || name.length < 2) {
        return;
      }
      if ("P".equals(name[0])) {
        Stream stream = new Stream();
        streams.put(name[1], stream);
        if (name[1].matches("\\d+")) {
          onUploadStarted.accept(Integer.parseInt(name[1]));
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
          while ((read = in.read(buffer)) != -1) {
            stream.append(buffer, read);
          }
        } finally {
          stream.end();
        }
      } else if ("G".equals(name[0])) {
        Stream stream = streams.get(name[1]);
        if (stream == null) {
          return;
        }
        int offset = 0;
        for (byte[] chunk = stream.after(offset); chunk != null; chunk = stream.after(offset)) {
          out.write(chunk);
          out.flush();
          offset += chunk.length;
        }
      }
    } catch (IOException e) {
      // the other side went away
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
