/*
 * One manifest entry: a file's path, SHA-256 digest string and size.
 */
package com.alnofen.client.mod;

public record ModUploadManifestFile(
        String path,
        String sha256,
        long size
) {
}
