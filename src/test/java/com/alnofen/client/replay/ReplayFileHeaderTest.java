/*
 * Writes a replay file with ReplayDataParser.write: a JSON header from ReplayMetadata, followed by
 * a body of typed records. It then reads the file back with ReplayFileReaderImpl, and with
 * readMetadata, which reads only the header. The body holds a game options record, a record of
 * another type and a chat record. Parsing must therefore pass over the other record while keeping
 * the options and the chat.
 */
package com.alnofen.client.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.commons.replay.ReplayChatMessage;
import com.alnofen.commons.replay.ReplayDataParser;
import com.alnofen.commons.replay.ReplayMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A replay file: its JSON header line, then the compressed body with game options and chat. */
class ReplayFileHeaderTest {

  private final ObjectMapper objectMapper = new ObjectMapper();

  @TempDir
  Path tempDir;

  @Test
  void readsHeaderAndBody() throws Exception {
    ReplayMetadata metadata = new ReplayMetadata();
    metadata.setUid(42);
    metadata.setTitle("Alice vs Bob");
    metadata.setMapname("twin_lakes.v0002");
    metadata.setFeaturedMod("faf");
    // The team keys are strings, and the assertion reads team "3".
    metadata.setTeams(Map.of("2", List.of("alice"), "3", List.of("bob")));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(ReplayDataParser.record(ReplayDataParser.RECORD_GAME_OPTIONS,
        "{\"Victory\":\"demoralization\"}".getBytes(StandardCharsets.UTF_8)));
    // Type 7 is neither options nor chat, and the chat list must still hold only the one message.
    body.write(ReplayDataParser.record(7, new byte[]{1, 2, 3}));
    body.write(ReplayDataParser.record(ReplayDataParser.RECORD_CHAT,
        "{\"tick\":655,\"sender\":\"alice\",\"receiver\":\"all\",\"message\":\"gl hf\"}".getBytes(StandardCharsets.UTF_8)));
    Path file = tempDir.resolve("42.gapreplay");
    try (OutputStream out = Files.newOutputStream(file)) {
      ReplayDataParser.write(out, metadata, body.toByteArray(), objectMapper);
    }

    ReplayDataParser parser = new ReplayFileReaderImpl(objectMapper).parseReplay(file);

    assertEquals(42, parser.getMetadata().getUid());
    assertEquals("Alice vs Bob", parser.getMetadata().getTitle());
    // readMetadata reads the header straight from the file, apart from the parser above.
    assertEquals("twin_lakes.v0002", ReplayDataParser.readMetadata(file, objectMapper).getMapname());
    assertEquals(List.of("bob"), parser.getTeams().get("3"));
    // The options JSON becomes name-value entries, and its only entry holds demoralization.
    assertEquals("demoralization", parser.getGameOptions().getFirst().getValue());
    // Tick 655 is expected as 65,500 ms, which is 100 ms per tick.
    assertEquals(List.of(new ReplayChatMessage(Duration.ofMillis(65_500), "alice", "all", "gl hf")),
        parser.getChatMessages());
  }
}
