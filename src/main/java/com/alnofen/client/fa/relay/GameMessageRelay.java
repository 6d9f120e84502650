/*
 * Runs a one-connection TCP server on the loopback address for a starting game and turns the
 * game's byte stream into GpgGameOutboundMessage objects. start binds the socket and launches a
 * daemon reader thread, address gives the text to pass to the game, and close stops the server.
 * The reader decodes messages until the stream ends and passes each to the consumer on the reader
 * thread, not the JavaFX thread. The server socket is the only state the reader and close share.
 */
package com.alnofen.client.fa.relay;

import com.alnofen.commons.lobby.GpgGameOutboundMessage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * The running game's connection to the client (the game's "/gpgnet host:port" option): a local TCP
 * server that reads the messages the game sends and hands each on. A message is little-endian: its
 * command as a string, the number of arguments as an int32, then each argument as a tag byte (0 an
 * int32, else a string); a string is its byte length as an int32 and its UTF-8 bytes.
 */
@Slf4j
public final class GameMessageRelay implements AutoCloseable {

  private final ServerSocket serverSocket;
  private final Consumer<GpgGameOutboundMessage> onMessage;

  private GameMessageRelay(ServerSocket serverSocket, Consumer<GpgGameOutboundMessage> onMessage) {
    this.serverSocket = serverSocket;
    this.onMessage = onMessage;
  }

  /** Listens on a free local port for the game that is about to start. */
  public static GameMessageRelay start(Consumer<GpgGameOutboundMessage> onMessage) throws IOException {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single game
    // connection.
    GameMessageRelay relay = new GameMessageRelay(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), onMessage);
    Thread reader = new Thread(relay::read, "game-relay");
    // A daemon thread does not keep the JVM running if the game never connects.
    reader.setDaemon(true);
    reader.start();
    return relay;
  }

  /** The value of the game's "/gpgnet" option. */
  public String address() {
    return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
  }

  /** Stops listening; a game already connected is still read until it closes its side. */
  @Override
  public void close() {
    try {
      serverSocket.close();
    } catch (IOException e) {
      log.debug("Closing the game relay failed", e);
    }
  }

  private void read() {
    // Only one connection is ever accepted; when it ends the thread returns, so a later game needs
    // a new relay.
    try (Socket socket = serverSocket.accept();
         DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
      while (true) {
        String command = readString(in);
        // DataInputStream reads big-endian, so reverseBytes turns the little-endian count around:
        // bytes 02 00 00 00 read as 0x02000000 and become 2.
        int count = Integer.reverseBytes(in.readInt());
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < count; i++) {
          // Tag 0 means an int32; any other tag byte is taken as a string.
          args.add(in.readByte() == 0 ? Integer.reverseBytes(in.readInt()) : readString(in));
        }
        onMessage.accept(new GpgGameOutboundMessage(command, args));
      }
    } catch (EOFException e) {
      log.debug("The game closed its connection");
    } catch (IOException e) {
      // Closing the server socket while accept waits throws here too; that case is expected and
      // not logged.
      if (!serverSocket.isClosed()) {
        log.warn("Reading the game's messages failed", e);
      }
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    byte[] bytes = new byte[Integer.reverseBytes(in.readInt())];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
