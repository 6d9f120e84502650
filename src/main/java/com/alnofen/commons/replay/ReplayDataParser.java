/*
 * Loads a whole replay file in the constructor. The bytes before the first newline bind to
 * ReplayMetadata. The rest is trimmed, MIME-Base64 decoded and decompressed by the version the
 * metadata names, and then parseRecords fills chatMessages and gameOptions from the body. write
 * and record produce the same layout, so a body built from record calls and written with write
 * reads back with the same records. readMetadata reads only the header for listings.
 */
package com.alnofen.commons.replay;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Reads a replay container: one JSON line of {@link ReplayMetadata}, then the replay body, Base64
 * encoded and compressed (deflate for version 1, zstd for version 2).
 *
 * <p>The decompressed body is a sequence of records {@code [u8 type][u32 little-endian length]
 * [payload]}: type {@value #RECORD_GAME_OPTIONS} holds the game options as a JSON object, type
 * {@value #RECORD_CHAT} one chat message as JSON {@code {tick, sender, receiver, message}} (ten ticks a
 * second). Records of other types belong to the game's simulation and are skipped; a body that is
 * not a record stream yields no chat and no options.
 */
public class ReplayDataParser {

  public static final int RECORD_GAME_OPTIONS = 1;
  public static final int RECORD_CHAT = 2;
  /**
   * Converts chat ticks to milliseconds as tick * 1000 / 10, e.g. tick 25 gives 2500 ms.
   */
  private static final int TICKS_PER_SECOND = 10;

  private final ObjectMapper objectMapper;
  @Getter
  private final ReplayMetadata metadata;
  @Getter
  private final byte[] data;
  @Getter
  private final List<ReplayChatMessage> chatMessages = new ArrayList<>();
  @Getter
  private final List<GameOption> gameOptions = new ArrayList<>();

  public ReplayDataParser(Path path, ObjectMapper objectMapper) throws IOException, CompressorException {
    this.objectMapper = objectMapper;
    byte[] bytes = Files.readAllBytes(path);
    // Splits at the first newline; a file without one throws before any JSON is parsed.
    int newline = indexOf(bytes, (byte) '\n');
    if (newline < 0) {
      throw new IOException("Replay file has no metadata line: " + path);
    }
    // The header is decoded as UTF-8 and the body after it as ASCII.
    metadata = objectMapper.readValue(new String(bytes, 0, newline, StandardCharsets.UTF_8), ReplayMetadata.class);
    // strip removes the trailing line break and surrounding whitespace from the Base64 text.
    byte[] encoded = new String(bytes, newline + 1, bytes.length - newline - 1, StandardCharsets.US_ASCII).strip()
        .getBytes(StandardCharsets.US_ASCII);
    // The MIME decoder skips line breaks inside the Base64, so wrapped text still decodes. Version
    // 2 or above selects zstd, and anything else selects deflate.
    data = decompress(Base64.getMimeDecoder().decode(encoded), metadata.getVersion());
    // Runs only after data is assigned, since it reads that field.
    parseRecords();
  }

  /** Reads only the metadata line, without decoding the body. */
  public static ReplayMetadata readMetadata(Path path, ObjectMapper objectMapper) throws IOException {
    try (InputStream in = Files.newInputStream(path)) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      // Reads byte by byte up to the first newline or the end of the stream, so a file with no
      // body still yields its metadata.
      while ((b = in.read()) != -1 && b != '\n') {
        line.write(b);
      }
      // Decodes as UTF-8, the same way the constructor reads the header.
      return objectMapper.readValue(line.toString(StandardCharsets.UTF_8), ReplayMetadata.class);
    }
  }

  /** Writes a container that this parser reads back. */
  public static void write(OutputStream out, ReplayMetadata metadata, byte[] body, ObjectMapper objectMapper)
      throws IOException, CompressorException {
    // Compresses into memory first. Closing the compressor at the end of the try block flushes the
    // final data before the bytes are read out.
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    try (OutputStream compressor = new CompressorStreamFactory()
        .createCompressorOutputStream(compressionOf(metadata.getVersion()), compressed)) {
      compressor.write(body);
    }
    // The reader splits at the first newline, so this reads back only if the mapper writes the
    // metadata on one line.
    out.write(objectMapper.writeValueAsBytes(metadata));
    out.write('\n');
    // The basic encoder emits no line breaks, and the reader's MIME decoder accepts it either way.
    out.write(Base64.getEncoder().encode(compressed.toByteArray()));
  }

  /** Encodes one body record. */
  public static byte[] record(int type, byte[] payload) {
    // Five header bytes come first: the type, then the length in little-endian order. For example,
    // a 3-byte payload gives 8 bytes: type, 03 00 00 00, payload. A type above 255 keeps only its
    // low byte.
    return ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) type).putInt(payload.length).put(payload).array();
  }

  public Map<String, List<String>> getTeams() {
    // Null teams in the metadata come back as an immutable empty map.
    return metadata.getTeams() == null ? Collections.emptyMap() : metadata.getTeams();
  }

  private void parseRecords() {
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    // Fewer than five remaining bytes cannot hold a header, so trailing bytes are ignored.
    while (buffer.remaining() >= 5) {
      // Masking with 0xFF turns the signed byte into 0..255.
      int type = buffer.get() & 0xFF;
      int length = buffer.getInt();
      // A negative length (top bit set) or one past the end stops parsing, and records already
      // read are kept.
      if (length < 0 || length > buffer.remaining()) {
        // Not a record stream (a raw game stream, or cut off): keep what was read.
        return;
      }
      byte[] payload = new byte[length];
      buffer.get(payload);
      try {
        if (type == RECORD_GAME_OPTIONS) {
          // A payload that is a JSON array or a scalar has no fields, so it adds no options.
          JsonNode options = objectMapper.readTree(payload);
          for (Iterator<Map.Entry<String, JsonNode>> it = options.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> option = it.next();
            // asText gives "" for object and array values, so only scalar options keep their
            // value.
            gameOptions.add(new GameOption(option.getKey(), option.getValue().asText()));
          }
        } else if (type == RECORD_CHAT) {
          JsonNode chat = objectMapper.readTree(payload);
          // A missing tick gives 0, and missing text fields give "". The code multiplies before
          // dividing, e.g. tick 7 gives 7000 / 10 = 700 ms.
          chatMessages.add(new ReplayChatMessage(
              Duration.ofMillis(chat.path("tick").asLong() * 1000 / TICKS_PER_SECOND),
              chat.path("sender").asText(), chat.path("receiver").asText(), chat.path("message").asText()));
        }
      } catch (IOException e) {
        // A record with malformed JSON ends parsing the same way a bad length does: earlier
        // records stay.
        return;
      }
    }
  }

  private static byte[] decompress(byte[] compressed, int version) throws IOException, CompressorException {
    try (InputStream in = new CompressorStreamFactory()
        .createCompressorInputStream(compressionOf(version), new ByteArrayInputStream(compressed))) {
      // The whole body is decompressed into memory.
      return in.readAllBytes();
    }
  }

  private static String compressionOf(int version) {
    // Any version below 2, including 0 and negatives, selects deflate.
    return version >= 2 ? CompressorStreamFactory.ZSTANDARD : CompressorStreamFactory.DEFLATE;
  }

  private static int indexOf(byte[] bytes, byte value) {
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == value) {
        return i;
      }
    }
    return -1;
  }
}
