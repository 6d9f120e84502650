/*
 * A replay bean that also carries the path of the file it was read from. fileOf tells local
 * replays from vault ones by this type alone.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.ReplayBean;

import java.nio.file.Path;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A replay read from a file of the replays folder. */
@Getter
@RequiredArgsConstructor
public class LocalReplayBean extends ReplayBean {

  private final Path replayFile;

  /** The file of a local replay; null for a vault replay. */
  public static Path fileOf(ReplayBean replay) {
    return replay instanceof LocalReplayBean local ? local.getReplayFile() : null;
  }
}
