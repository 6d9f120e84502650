/*
 * Contract for parsing a replay file at a path into a ReplayDataParser, passing I/O and
 * decompression errors to the caller.
 */
package com.alnofen.client.replay;

import com.alnofen.commons.replay.ReplayDataParser;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.CompressorException;

public interface ReplayFileReader {

    ReplayDataParser parseReplay(Path file) throws IOException, CompressorException;
}
