/*
 * Locates the chat executable under the active installation's resources/chat directory and fills
 * in the chat system properties that are still unset. On Linux the target is a shared library;
 * elsewhere it is the web chat executable if present, otherwise the older one. Browser-only
 * platforms get native chat without auto-start and no executable check.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.chat.ChatPlatformSupport;
import com.alnofen.client.update.ClientInstallationLayout;
import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

/** Resolves the bundled chat executable and sets the default chat properties. */
public final class NativeChatBundle {
    private NativeChatBundle() {
    }

    public static Path executable() {
        Path root = ClientInstallationLayout.detect().activeDirectory().resolve("resources/chat");
        if (Platform.isLinux()) return root.resolve("cef/libjcef.so");
        // Prefer the web chat executable and fall back to gaf-chat.exe.
        Path web = root.resolve("gaf-web-chat.exe");
        // The fallback path is returned even when that file does not exist, so callers must check
        // it.
        return Files.isRegularFile(web) ? web : root.resolve("gaf-chat.exe");
    }

    public static void configure() {
        if (ChatPlatformSupport.browserOnly()) {
            defaultProperty("gaf.experimental.native-chat", "true");
            defaultProperty("gaf.experimental.native-chat-auto-start", "false");
            return;
        }
        // Without an executable, no properties are set and native chat stays at whatever was
        // configured.
        if (!Files.isRegularFile(executable())) return;
        defaultProperty("gaf.experimental.native-chat", "true");
        defaultProperty("gaf.experimental.native-chat-auto-start", "true");
        defaultProperty("gaf.experimental.native-chat-host-auth-m2", "true");
        defaultProperty("gaf.experimental.native-chat-homeserver", "https://chat.host.example");
    }

    private static void defaultProperty(String key, String value) {
        // A value already given, for example on the command line, always wins over these defaults.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
