/*
 * Tests the Kitteh-based chat service end to end against a real ngircd started once for the class.
 * Setup finds a free port, writes a minimal configuration, starts the server in the foreground and
 * polls until it accepts connections. The test is skipped when the binary is absent. A second
 * user, bob, speaks raw IRC over a socket and answers pings. The client's received messages are
 * collected from the event bus into a queue, and both sides wait with ten-second deadlines for
 * channel and private messages in each direction.
 */
package com.alnofen.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.audio.AudioService;
import com.alnofen.client.chat.event.ChatMessageEvent;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.user.UserService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;

/**
 * Chat over a real IRC server: Debian's ngircd, started here on a free local port.
 */
class KittehChatServiceTest {

  private static final Path NGIRCD = Path.of("/usr/sbin/ngircd");

  @TempDir
  static Path serverDir;
  private static Process ngircd;
  private static int port;

  @BeforeAll
  static void startIrcServer() throws Exception {
    // A failed assumption skips the whole class instead of failing it.
    assumeTrue(Files.isExecutable(NGIRCD), "ngircd is not installed");
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    // Binding port 0 lets the system pick a free port, which is read and then released for ngircd.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path config = serverDir.resolve("ngircd.conf");
    // Listens on loopback only, with PAM, ident and DNS lookups switched off, so local connections
    // register without external checks.
    Files.writeString(config, """
        [Global]
        Name = irc.test.local
        Info = test
        Listen = 127.0.0.1
        Ports = %d
        MotdPhrase = test
        [Options]
        PAM = no
        Ident = no
        DNS = no
        """.formatted(port));
    // -n keeps ngircd in the foreground, so this Process handle stays the server and destroy stops
    // it; its output goes to a log file in the temporary directory.
    ngircd = new ProcessBuilder(NGIRCD.toString(), "-n", "-f", config.toString())
        .redirectErrorStream(true).redirectOutput(serverDir.resolve("ngircd.log").toFile()).start();
    Instant deadline = Instant.now().plusSeconds(10);
    // Retries a plain connect every 100 ms until it succeeds or ten seconds have passed.
    while (true) {
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException notYet) {
        assertTrue(Instant.now().isBefore(deadline), "ngircd did not start");
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopIrcServer() {
    // Null when the assumption skipped setup before the server was started.
    if (ngircd != null) {
      ngircd.destroy();
    }
  }

  @Test
  void messagesGoBothWaysBetweenTheClientAndAnotherIrcUser() throws Exception {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getIrc().setHost("127.0.0.1");
    clientProperties.getIrc().setPort(port);
    UserService userService = mock(UserService.class);
    when(userService.getUsername()).thenReturn("alice");
    AudioService audioService = mock(AudioService.class);
    EventBus eventBus = new EventBus();
    BlockingQueue<ChatMessage> received = new LinkedBlockingQueue<>();
    // Guava's EventBus delivers on the posting thread, so the events are handed over through a
    // thread-safe queue.
    eventBus.register(new Object() {
      @Subscribe
      public void onMessage(ChatMessageEvent event) {
        received.add(event.getMessage());
      }
    });
    // The default channel comes from the environment property, matching the channel bob joins.
    KittehChatService chatService = new KittehChatService(clientProperties, userService, new ChatMessageStore(),
        audioService, eventBus, new MockEnvironment().withProperty("faf-client.irc.default-channel", "#aeolus"));

    try (Socket bobSocket = new Socket("127.0.0.1", port)) {
      // Every read on bob's socket gives up after ten seconds instead of blocking forever.
      bobSocket.setSoTimeout(10_000);
      PrintWriter bob = new PrintWriter(bobSocket.getOutputStream(), true, StandardCharsets.UTF_8);
      BufferedReader bobIn = new BufferedReader(new InputStreamReader(bobSocket.getInputStream(), StandardCharsets.UTF_8));
      // Bob registers and joins first, so he is in the channel to see alice's JOIN.
      bob.print("NICK bob\r\nUSER bob 0 * :bob\r\nJOIN #aeolus\r\n");
      bob.flush();

      chatService.connect();
      // The client joins the default channel by itself once connected.
      readUntil(bobIn, bob, line -> line.startsWith(":alice!") && line.contains("JOIN") && line.contains("#aeolus"));
      // Once the JOIN has been seen, the state must already be CONNECTED.
      assertEquals(ConnectionState.CONNECTED, chatService.connectionStateProperty().get());

      bob.print("PRIVMSG #aeolus :hello from bob\r\n");
      bob.flush();
      // The default filter skips messages whose username is alice.
      ChatMessage channelMessage = poll(received);
      assertEquals("#aeolus", channelMessage.getSource());
      assertEquals("bob", channelMessage.getUsername());
      assertEquals("hello from bob", channelMessage.getMessage());

      // Waits until the send completes before looking for it on bob's side.
      chatService.sendMessageInBackground("#aeolus", "hi bob").get(10, TimeUnit.SECONDS);
      readUntil(bobIn, bob, line -> line.startsWith(":alice!") && line.endsWith("PRIVMSG #aeolus :hi bob"));

      bob.print("PRIVMSG alice :psst\r\n");
      bob.flush();
      // Matched by text, since other messages may still be queued ahead of it.
      ChatMessage privateMessage = poll(received, message -> message.getMessage().equals("psst"));
      // For a private message the source is the sender, not a channel.
      assertEquals("bob", privateMessage.getSource());
      assertTrue(privateMessage.isPrivate());
      // Waits up to five seconds for the sound, which may be played after the event.
      verify(audioService, timeout(5000)).playPrivateMessageSound();
    } finally {
      // Disconnects even when an assertion fails.
      chatService.disconnect();
    }
  }

  private static ChatMessage poll(BlockingQueue<ChatMessage> received) throws InterruptedException {
    return poll(received, message -> !message.getUsername().equals("alice"));
  }

  /**
   * Takes messages until one matches, discarding the others, each wait bounded by the time left;
   * after ten seconds without a match it throws an AssertionError.
   */
  private static ChatMessage poll(BlockingQueue<ChatMessage> received,
                                  java.util.function.Predicate<ChatMessage> wanted) throws InterruptedException {
    Instant deadline = Instant.now().plusSeconds(10);
    while (Instant.now().isBefore(deadline)) {
      ChatMessage message = received.poll(Duration.between(Instant.now(), deadline).toMillis(), TimeUnit.MILLISECONDS);
      if (message != null && wanted.test(message)) {
        return message;
      }
    }
    throw new AssertionError("no chat message arrived");
  }

  /** Reads the IRC lines of the second user (answering pings) until one matches. */
  private static void readUntil(BufferedReader in, PrintWriter out, java.util.function.Predicate<String> wanted)
      throws java.io.IOException {
    String line;
    while ((line = in.readLine()) != null) {
      if (line.startsWith("PING")) {
        // Echoes the ping's argument: "PING :irc.test.local" is answered with "PONG
        // :irc.test.local".
        out.print("PONG" + line.substring(4) + "\r\n");
        out.flush();
      }
      if (wanted.test(line)) {
        return;
      }
    }
    // Reached only when the server closed the stream, so line is null and the assertion fails with
    // that message.
    assertNotNull(line, "IRC connection closed");
  }
}
