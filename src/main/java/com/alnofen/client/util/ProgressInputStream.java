/*
 * An input stream filter that passes each successful read or skip to a listener as the running
 * total of bytes consumed, on the reading thread.
 */
package com.alnofen.client.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongConsumer;

/** Tells a listener how many bytes have been read so far. */
public class ProgressInputStream extends FilterInputStream {

  private final LongConsumer listener;
  private long bytesRead;

  public ProgressInputStream(InputStream in, LongConsumer listener) {
    super(in);
    this.listener = listener;
  }

  @Override
  public int read() throws IOException {
    // End of stream returns -1 and is not counted.
    int value = super.read();
    if (value >= 0) {
      advance(1);
    }
    return value;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    // read(byte[]) in FilterInputStream delegates here, so every bulk read is counted once.
    // Example: reads of 8192 and then 100 bytes report 8192 and then 8292.
    int count = super.read(buffer, offset, length);
    if (count > 0) {
      advance(count);
    }
    return count;
  }

  @Override
  public long skip(long count) throws IOException {
    long skipped = super.skip(count);
    // Skipped bytes count as consumed; a skip of 0 still calls the listener with an unchanged
    // total.
    advance(skipped);
    return skipped;
  }

  private void advance(long count) {
    bytesRead += count;
    listener.accept(bytesRead);
  }
}
