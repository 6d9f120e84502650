package com.alnofen.client.chat.nativechat;

import static org.assertj.core.api.Assertions.assertThat;

import com.alnofen.client.user.UserService;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Mono;

/**
 * The native chat's sign-in hand-off without the browser: the host's bootstrap, the page's ready and hand-off
 * frames, confirmed at the stand-in's pinned hand-off endpoint (127.0.0.1:18083) with the player's access token.
 */
class NativeChatAuthProtocolTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  Path temp;

  @Test
  void handoffOfThePageIsConfirmedForTheSignedInPlayer() throws Exception {
    // The client pins the hand-off port; a stand-in already running on this machine holds it.
    try (ServerSocket pinned = new ServerSocket(18083, 1, InetAddress.getLoopbackAddress())) {
      pinned.close();
    } catch (BindException taken) {
      // abort marks the test as skipped rather than failed when the port is already taken.
      Assumptions.abort("127.0.0.1:18083 is held by a running stand-in");
    }
    Path certificate = temp.resolve("certificate.pem");
    // The same certificate path is passed to NativeChatHandoffClient below, so this property and
    // the client refer to one file. The finally block clears the property so later tests do not
    // see it.
    System.setProperty("standin.chatCertificate", certificate.toString());
    int httpPort;
    try (ServerSocket free = new ServerSocket(0)) {
      httpPort = free.getLocalPort();
    }
    // A fixed HTTP port makes the stand-in open the hand-off endpoint that the client pins.
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), httpPort, 0, 0)) {
      // Player id 2 and "bob" match the token issued below, which is why the result is expected to
      // carry playerId 2.
      UserService.AuthenticatedSession session = new UserService.AuthenticatedSession(2, "bob", 1);
      NativeChatSessionLease lease = new NativeChatSessionLease(session, () -> session);
      NativeChatAuthProtocol protocol = new NativeChatAuthProtocol(lease, new NativeChatHandoffClient(
          URI.create("https://127.0.0.1:18083/chat/auth/handoff"), certificate, () -> Mono.just(TokenRegistry.issue(2, "bob"))));

      // bootstrap returns a prefixed frame, and read strips the prefix before its capability is
      // parsed.
      String capability = read(protocol.bootstrap()).path("capability").asText();
      // A correct "ready" frame yields an empty Mono, so block returns null and no frame is sent
      // back.
      assertThat(protocol.receive(frame(Map.of("type", "ready", "capability", capability))).block(Duration.ofSeconds(5))).isNull();
      String state = "state-0123456789abcdef";
      String codeChallenge = "c".repeat(43);
      // The same state and code challenge are repeated in the handoff frame, next to the challenge
      // and authorization that this response supplies.
      JsonNode login = JSON.readTree(URI.create(standIn.baseUrl() + "/_gaf/embedded/v1/authorize?state=" + state
          + "&code_challenge=" + codeChallenge).toURL());
      // The longer 20 second block leaves room for the HTTPS call that the handoff client makes to
      // the pinned endpoint.
      JsonNode result = read(protocol.receive(frame(Map.of("type", "handoff", "capability", capability,
          "challenge", login.path("challenge").asText(), "state", state, "codeChallenge", codeChallenge,
          "authorization", login.path("authorization").asText()))).block(Duration.ofSeconds(20)));

      assertThat(result.path("type").asText()).isEqualTo("handoff-result");
      assertThat(result.path("playerId").asInt()).isEqualTo(2);
      assertThat(result.toString()).contains("login_verifier=");
    } finally {
      System.clearProperty("standin.chatCertificate");
    }
  }

  /**
   * read and frame are inverses: one strips PREFIX before parsing JSON, and the other adds PREFIX
   * in front of serialized JSON.
   */
  private static JsonNode read(String frame) throws Exception {
    return JSON.readTree(frame.substring(NativeChatAuthProtocol.PREFIX.length()));
  }

  private static String frame(Map<String, Object> message) throws Exception {
    return NativeChatAuthProtocol.PREFIX + JSON.writeValueAsString(message);
  }
}
