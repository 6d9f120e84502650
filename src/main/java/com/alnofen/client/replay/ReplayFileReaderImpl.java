/*
 * Parses a replay file by giving its path and the shared Jackson mapper to ReplayDataParser. Read
 * and decompression failures go to the caller unchanged; ReplayService turns the
 * CompressorException into an IOException.
 */
package com.alnofen.client.replay;

import com.alnofen.commons.replay.ReplayDataParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.apache.commons.compress.compressors.CompressorException;
import org.springframework.stereotype.Component;

/** Reads replay containers (metadata line and compressed body) with {@link ReplayDataParser}. */
@Component
@RequiredArgsConstructor
public class ReplayFileReaderImpl implements ReplayFileReader {

  private final ObjectMapper objectMapper;

  @Override
  public ReplayDataParser parseReplay(Path file) throws IOException, CompressorException {
    return new ReplayDataParser(file, objectMapper);
  }
}
