/*
 * Describes a mod version and its file manifest for an incremental upload.
 */
package com.alnofen.client.mod;

import java.util.List;

public record ModIncrementalUploadRequest(
        String displayName,
        String uid,
        int version,
        String rootDirectory,
        List<ModUploadManifestFile> files
) {
}
