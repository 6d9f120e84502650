/*
 * Restarts the client by handing its own command line to a shell or batch helper that waits for
 * this PID to disappear. restartAndExit reads the command line and starts the helper, and only if
 * that worked closes the Spring context, JavaFX and the JVM.
 */
package com.alnofen.client.fx;

import javafx.application.Platform;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Restarts the client: a helper waits until this process has ended (and so has let go of the
 * profile lock), then starts the same command line again; this process exits.
 */
@Slf4j
@Service
public class ClientRestartService {

  private final ConfigurableApplicationContext applicationContext;

  public ClientRestartService(ConfigurableApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public void restartAndExit() {
    try {
      startRelauncher(currentCommandLine(), ProcessHandle.current().pid());
    } catch (IOException e) {
      log.error("Could not restart the client", e);
      return;
    }
    applicationContext.close();
    Platform.exit();
    System.exit(0);
  }

  private static List<String> currentCommandLine() throws IOException {
    Path procCommandLine = Path.of("/proc/self/cmdline");
    // The file holds each argument followed by a NUL byte; split drops the empty string after the
    // last one, leaving exactly the arguments.
    if (Files.isReadable(procCommandLine)) {
      // On Linux ProcessHandle gives no arguments for a command line over 4 KB (a long class path).
      return new ArrayList<>(List.of(new String(Files.readAllBytes(procCommandLine), StandardCharsets.UTF_8).split("\0")));
    }
    ProcessHandle.Info info = ProcessHandle.current().info();
    String command = info.command().orElseThrow(() -> new IOException("The command of this process is unknown"));
    List<String> commandLine = new ArrayList<>();
    commandLine.add(command);
    info.arguments().ifPresent(arguments -> commandLine.addAll(List.of(arguments)));
    return commandLine;
  }

  private static void startRelauncher(List<String> commandLine, long pid) throws IOException {
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win")) {
      // The batch loops while tasklist still lists the PID (find sets errorlevel 0 on a match),
      // waiting a second each round, then starts the quoted command and deletes its own file via
      // %~f0.
      StringBuilder batch = new StringBuilder("@echo off\r\n:wait\r\n")
          .append("tasklist /FI \"PID eq ").append(pid).append("\" | find \"").append(pid).append("\" >nul\r\n")
          .append("if not errorlevel 1 (timeout /t 1 /nobreak >nul & goto wait)\r\nstart \"\"");
      commandLine.forEach(part -> batch.append(" \"").append(part).append('"'));
      batch.append("\r\ndel \"%~f0\"\r\n");
      Path batFile = Files.createTempFile("gap-restart", ".bat");
      Files.writeString(batFile, batch, StandardCharsets.UTF_8);
      WindowsHiddenCmd.runBatch(batFile);
      return;
    }
    // kill -0 only tests that the process exists; the loop checks every 0.2 s, and exec then
    // replaces the shell with the client.
    StringBuilder script = new StringBuilder("while kill -0 ").append(pid).append(" 2>/dev/null; do sleep 0.2; done; exec");
    // Each part is single-quoted and an inner quote becomes '\'' so it's turns into 'it'\''s'.
    commandLine.forEach(part -> script.append(" '").append(part.replace("'", "'\\''")).append('\''));
    new ProcessBuilder("sh", "-c", script.toString())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
  }
}
