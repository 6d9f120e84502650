/*
 * Holds the server's answer to an incremental upload, including which files it still needs.
 */
package com.alnofen.client.mod;

import java.util.List;

public record ModIncrementalUploadResponse(
        String mode,
        String uploadId,
        String baseUid,
        List<String> requiredFiles,
        long requiredBytes,
        long totalBytes,
        String reason
) {

    /**
     * Mode is matched case-sensitively; a null uploadId or requiredFiles counts as not
     * incremental.
     */
    public boolean isIncremental() {
        return "incremental".equals(mode) && uploadId != null && requiredFiles != null;
    }
}
