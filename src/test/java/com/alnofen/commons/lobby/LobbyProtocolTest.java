/*
 * Round-trip tests for LobbyProtocol's JSON lines. Each message is written with the client or
 * server writer and read back with the matching reader, then checked for equality; a few tests
 * also check raw fields. Together they pin the wire names: the "command" key, snake_case field
 * keys, lower-case enum values, and a null result for commands the reader does not know.
 */
package com.alnofen.commons.lobby;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LobbyProtocolTest {

  @Test
  void requestsGoOutWithTheirCommandAndSnakeCaseKeys() throws Exception {
    // The Kotlin-side uniqueId field is expected under the key unique_id, and the command is
    // expected to be authenticate.
    String line = LobbyProtocol.writeClient(new AuthenticateRequest("token", 42L, "device"));

    assertThat(LobbyProtocol.MAPPER.readTree(line).path("command").asText()).isEqualTo("authenticate");
    assertThat(LobbyProtocol.MAPPER.readTree(line).path("unique_id").asText()).isEqualTo("device");
    assertThat(LobbyProtocol.readClient(line)).isEqualTo(new AuthenticateRequest("token", 42L, "device"));
  }

  @Test
  void requestsSharingACommandAreToldApartByTheirAction() {
    // The two requests are told apart by their action field. A message with only a command, such
    // as leave_party, reads back as the bare command string.
    assertThat(LobbyProtocol.readClient(LobbyProtocol.writeClient(new SelectAvatarRequest("http://a/b.png", "select"))))
        .isEqualTo(new SelectAvatarRequest("http://a/b.png", "select"));
    assertThat(LobbyProtocol.readClient(LobbyProtocol.writeClient(new ClosePlayerLobbyRequest(3, "closelobby"))))
        .isEqualTo(new ClosePlayerLobbyRequest(3, "closelobby"));
    assertThat(LobbyProtocol.readClient(LobbyProtocol.writeCommand(LobbyProtocol.LEAVE_PARTY))).isEqualTo("leave_party");
  }

  @Test
  void gameMessagesKeepTheirOwnCommand() {
    // The game's own command, GameState, must survive the round trip together with the target
    // "game".
    GpgGameOutboundMessage message = new GpgGameOutboundMessage("GameState", List.of("Lobby"), "game");

    assertThat(LobbyProtocol.readClient(LobbyProtocol.writeClient(message))).isEqualTo(message);
  }

  @Test
  void serverMessagesComeBackAsWritten() {
    ClientLobbyInfo lobby = new ClientLobbyInfo(7, null, "scmp_009", 8, List.of(), null, false, Map.of("Victory", "demoralization"),
        List.of(new ClientLobbyInfo.Member(1, "alice", "ADMIN", null, 1, 2, 3, 1, true, false, null, false, false, null)),
        null, List.of(), List.of(), List.of(), null, false);
    GameInfo game = new GameInfo(5, "title", "alice", "scmp_009", null, "faf", null, GameStatus.PLAYING, GameType.CUSTOM,
        GameVisibility.PUBLIC, false, 2, 8, "global", null, null, null, null, Map.of("1", List.of("alice")), null, null);

    assertThat(LobbyProtocol.readServer(LobbyProtocol.writeServer(lobby))).isEqualTo(lobby);
    assertThat(LobbyProtocol.readServer(LobbyProtocol.writeServer(game))).isEqualTo(game);
    // GameStatus.PLAYING is expected in lower case, and GameInfo is expected under the command
    // game_info.
    assertThat(LobbyProtocol.writeServer(game)).contains("\"state\":\"playing\"", "\"command\":\"game_info\"");
    // An unknown command gives null rather than an exception.
    assertThat(LobbyProtocol.readServer("{\"command\":\"something_new\"}")).isNull();
  }
}
