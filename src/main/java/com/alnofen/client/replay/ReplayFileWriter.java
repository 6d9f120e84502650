/*
 * Contract for writing in-memory replay bytes, together with their metadata, to a file. I/O errors
 * reach the caller.
 */
package com.alnofen.client.replay;

import com.alnofen.commons.replay.ReplayMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface ReplayFileWriter {

    void writeReplayDataToFile(ByteArrayOutputStream data, ReplayMetadata metadata) throws IOException;
}
