/*
 * Lazily starts one shared embedded Chromium runtime for Linux chat and caches it as a single
 * future, so every caller shares the same attempt, including a failed one. At startup,
 * prepareBeforeJavaFx waits on that attempt when the packaged library exists and logs any failure
 * instead of throwing. Initialization locks the profile directory to its owner, builds switches
 * that force software rendering, and sets cache and error-log paths under that directory. It then
 * initializes natively, registers a shutdown hook that disposes the app, and checks that the state
 * reached INITIALIZED.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.os.LinuxClientPaths;
import com.alnofen.client.update.ClientInstallationLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.impl.step.init.CefInitializer;

import org.cef.CefApp;
import org.cef.CefSettings;

public final class LinuxCefRuntime {

    /**
     * Assigned only inside the synchronized get and never reset, so a failed future stays cached.
     */
    private static CompletableFuture<CefApp> instance;

    public static void prepareBeforeJavaFx() {
        final var nativeDirectory = ClientInstallationLayout.detect().activeDirectory().resolve("resources/chat/cef");
        // Without the packaged library, startup skips the wait entirely.
        if (!Files.isRegularFile(nativeDirectory.resolve("libjcef.so"))) {
            return;
        }
        // join blocks until initialization ends; on failure it throws a CompletionException, which
        // this catch handles.
        try {
            get().join();
        } catch (RuntimeException error) {
            System.getLogger(LinuxCefRuntime.class.getName()).log(System.Logger.Level.WARNING,
                    "Embedded Chromium could not initialize before JavaFX");
        }
    }

    /**
     * Synchronized so that concurrent first callers receive the same future.
     */
    static synchronized CompletableFuture<CefApp> get() {
        if(instance == null) {
            instance = CompletableFuture.supplyAsync(() -> {
                // Records the current step so the failure log names where initialization stopped.
                var stage = "PACKAGED_FILES";
                try {
                    final var nativeDirectory = ClientInstallationLayout.detect().activeDirectory().resolve("resources/chat/cef");
                    if (!Files.isRegularFile(nativeDirectory.resolve("libjcef.so"))) {
                        throw new IllegalStateException("Packaged Chromium missing");
                    }
                    stage = "PROFILE_DIRECTORY";
                    LinuxClientPaths.configure();
                    var base = Path.of(System.getProperty("gaf.chatDataDir")).toAbsolutePath().normalize();
                    // The attribute applies only to a newly created directory, so the next line
                    // also enforces owner-only access on an existing one.
                    Files.createDirectories(base, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
                    Files.setPosixFilePermissions(base, PosixFilePermissions.fromString("rwx------"));
                    // Mutable copy so that the Wayland flag can be appended.
                    var arguments = new ArrayList<>(List.of("--no-first-run", "--disable-gpu", "--disable-gpu-compositing", "--ozone-platform=x11", "--ui-toolkit=fallback", "--use-angle=swiftshader", "--enable-unsafe-swiftshader"));
                    if (LinuxMediaPermissions.isWayland(System.getenv())) {
                        arguments.add("--enable-features=WebRTCPipeWireCapturer");
                    }
                    var settings = new CefSettings();
                    settings.windowless_rendering_enabled = true; settings.cache_path = base.resolve("storage").toString(); settings.root_cache_path = base.toString();
                    settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_ERROR; settings.log_file = base.resolve("cef-errors.log").toString();
                    // A port of 0 leaves remote debugging off.
                    settings.remote_debugging_port = 0;
                    stage = "NATIVE_INITIALIZATION";
                    var app = CefInitializer.initialize(nativeDirectory.toFile(), arguments, settings);
                    // On JVM exit, dispose Chromium and wait up to 5 seconds for it to terminate
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { SwingUtilities.invokeAndWait(app::dispose); var until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); while (CefApp.getState() != CefApp.CefAppState.TERMINATED && System.nanoTime() < until) { Thread.sleep(25); } } catch (Exception ignored) { } }, "linux-chat-shutdown"));
                    stage = "BROWSER_CONTEXT";
                    app.createClient();
                    if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
                        throw new IllegalStateException("Chromium did not initialize");
                    }
                    return app;
                } catch (Exception | LinkageError error) {
                    System.getLogger(LinuxCefRuntime.class.getName()).log(System.Logger.Level.WARNING,
                            "Chromium initialization failed: " + stage + " / " + error.getClass().getSimpleName());
                    throw new IllegalStateException("Chromium initialization failed", error);
                }
            });
        }
        return instance;
    }
}
