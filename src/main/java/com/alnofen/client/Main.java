/*
 * Starts the desktop client by setting JVM networking properties and then handing off to the
 * application bootstrap. On Linux and macOS it first takes a per-profile instance lock; if the
 * lock is unavailable or locking fails, it prints to stderr and returns without starting anything.
 * Linux gets its preferences path from LinuxClientPaths and prepares the CEF runtime before
 * JavaFX. macOS uses a system property or a default under the user's home. The locks are kept in
 * static fields so they stay reachable while the client runs.
 */
package com.alnofen.client;

import com.alnofen.client.chat.nativechat.LinuxCefRuntime;
import com.alnofen.client.install.LauncherInstallLock;
import com.alnofen.client.os.LinuxClientPaths;
import com.alnofen.client.startup.ClientInstanceLock;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(exclude = {JmxAutoConfiguration.class, SecurityAutoConfiguration.class})
public class Main {

  // Stays null on other platforms; set only after a successful acquire.
  private static ClientInstanceLock linuxInstanceLock;
  private static ClientInstanceLock macInstanceLock;

  public static void main(String[] args) {
    // putIfAbsent keeps a value already given with -D, while the next line always overwrites its
    // property.
    System.getProperties().putIfAbsent("java.net.useSystemProxies", "true");
    System.setProperty("com.sun.webkit.useHTTP2Loader", "false");

    if (Platform.isLinux()) {
      // Must run before current() is read below, which depends on this configuration.
      LinuxClientPaths.configure();
      try {
        Path preferences = LinuxClientPaths.current().preferences();
        // An empty Optional means another process holds the lock for this profile, and it is
        // turned into null for the check below.
        linuxInstanceLock = ClientInstanceLock.tryAcquire(preferences).orElse(null);
        if (linuxInstanceLock == null) {
          System.err.println("GAP Forever is already running for this profile.");
          try {
            new ProcessBuilder("notify-send", "GAP Forever",
                "The client is already open. Switch to its window.")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
          } catch (IOException ignored) {
            // notify-send is optional; stderr is the portable fallback.
          }
          // Leaving main here means the application bootstrap is never reached.
          return;
        }
      } catch (IOException error) {
        System.err.println("GAP Forever could not lock its preferences directory: "
            + error.getClass().getSimpleName());
        return;
      }
      // Runs only after the lock is held, so a second instance never touches the runtime.
      LinuxCefRuntime.prepareBeforeJavaFx();
    }

    if (Platform.isMac()) {
      try {
        // The faf.preferencesDir property overrides the default profile under Library/Application
        // Support/AlnoFen.
        Path preferences = Path.of(System.getProperty("faf.preferencesDir",
            Path.of(System.getProperty("user.home"), "Library", "Application Support", "AlnoFen").toString()));
        macInstanceLock = ClientInstanceLock.tryAcquire(preferences).orElse(null);
        if (macInstanceLock == null) {
          System.err.println("GAP Forever or its game importer is already running for this profile.");
          // Another instance owns the lock; exit without starting the client.
          return;
        }
      } catch (java.io.IOException error) {
        System.err.println("Could not lock the GAP Forever profile: " + error.getMessage());
        return;
      }
    }

    // Done after locking and before startup, so both platform branches and other systems share it.
    LauncherInstallLock.syncFromSystemProperties();
    GapClientApplication.applicationMain(args);
  }
}
