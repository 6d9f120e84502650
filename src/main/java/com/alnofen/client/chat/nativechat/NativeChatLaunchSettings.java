/*
 * Turns a profile ID and two flags into an unmodifiable argument list. A profile must start with a
 * lowercase letter or digit and be at most 32 characters long; a null or empty profile adds no
 * argument.
 */
package com.alnofen.client.chat.nativechat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Builds the command-line arguments for launching the native chat. */
public final class NativeChatLaunchSettings {

    private NativeChatLaunchSettings() {}

    public static List<String> arguments(String profile, boolean matrixTest, boolean openPreview) {
        var arguments = new ArrayList<String>();
        if (profile != null && !profile.isEmpty()) {
            if (!profile.matches("[a-z0-9][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException("Invalid native chat profile ID");
            }
            arguments.add("--profile=" + profile);
        }
        if (matrixTest) {
            // The matrix test needs one of three fixed profile IDs and rejects the preview flag.
            if (openPreview || !Set.of("alice", "bob", "outsider").contains(profile == null ? "" : profile)) {
                throw new IllegalArgumentException("Matrix test requires an M0 profile and cannot use preview");
            }
            arguments.add("--matrix-test");
        }
        return List.copyOf(arguments);
    }
}
