/*
 * Starts the desktop's own open command for a URL or path and returns without waiting for it.
 * showDocument and reveal check their input and pass a string to open, which picks rundll32, open
 * or xdg-open by the os.name property.
 */
package com.alnofen.client.fx;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Hands documents and folders to the desktop: the browser for links, the file manager for folders. */
@Slf4j
@Service
public class PlatformService {

  /** Opens the URL in the user's browser. */
  public void showDocument(String url) {
    if (url == null || url.isBlank()) {
      return;
    }
    open(url);
  }

  /** Shows the file or folder in the file manager; for a file, its folder. */
  public void reveal(Path path) {
    if (path == null) {
      return;
    }
    // A directory or a root path is opened as is; anything else, also a path that does not exist,
    // opens its parent: /data/maps/a.txt opens /data/maps.
    Path target = Files.isDirectory(path) || path.getParent() == null ? path : path.getParent();
    open(target.toAbsolutePath().toString());
  }

  /** Asks the window manager to draw attention to the window (no-op where it has no such call). */
  public void startFlashingWindow(String windowTitle, long processId) {
    // Writes the title and process id to the debug log.
    log.debug("Attention requested for window '{}' of process {}", windowTitle, processId);
  }

  public void stopFlashingWindow(String windowTitle, long processId) {
    log.debug("Attention cleared for window '{}' of process {}", windowTitle, processId);
  }

  private void open(String target) {
    String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    List<String> command = osName.startsWith("win") ? List.of("rundll32", "url.dll,FileProtocolHandler", target)
        : osName.startsWith("mac") ? List.of("open", target)
        : List.of("xdg-open", target);
    try {
      // Errors are merged into the output and both discarded; a failure to start is logged, not
      // thrown.
      new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    } catch (IOException e) {
      log.warn("Could not open '{}'", target, e);
    }
  }
}
