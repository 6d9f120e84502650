package com.alnofen.client.update;

import java.nio.file.Path;

/** A staged client release and the launcher that starts it. */
public record PreparedClientUpdate(String version, String slot, Path launcher, long downloadedBytes) {
}
