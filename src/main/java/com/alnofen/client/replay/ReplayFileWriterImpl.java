/*
 * Saves a recorded replay stream into the configured replays folder, one file per game uid.
 */
package com.alnofen.client.replay;

import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.commons.replay.ReplayDataParser;
import com.alnofen.commons.replay.ReplayMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.compressors.CompressorException;
import org.springframework.stereotype.Component;

/** Writes a recorded replay into the replays folder as "<game id>.gapreplay". */
@Slf4j
@Component
@RequiredArgsConstructor
public class ReplayFileWriterImpl implements ReplayFileWriter {

  private final PreferencesService preferencesService;
  private final ObjectMapper objectMapper;

  @Override
  public void writeReplayDataToFile(ByteArrayOutputStream data, ReplayMetadata metadata) throws IOException {
    // The folder is created if it is missing. The file name is the metadata uid plus the replay
    // extension.
    Path replaysDirectory = preferencesService.getPreferences().getData().getReplaysDirectory();
    Files.createDirectories(replaysDirectory);
    // Files.newOutputStream truncates an existing file, so recording the same game again replaces
    // the earlier file.
    Path file = replaysDirectory.resolve(metadata.getUid() + ReplayFiles.EXTENSION);
    log.info("Writing replay file to {} ({} bytes)", file, data.size());
    try (OutputStream out = Files.newOutputStream(file)) {
      ReplayDataParser.write(out, metadata, data.toByteArray(), objectMapper);
    } catch (CompressorException e) {
      // Compression failures are rethrown as IOException, so the interface method declares a
      // single exception type.
      throw new IOException(e);
    }
  }
}
