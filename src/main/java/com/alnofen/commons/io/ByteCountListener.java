/*
 * A functional interface, so a lambda can take the processed and total byte counts of a transfer.
 */
package com.alnofen.commons.io;

/** Told how many bytes of a transfer are done. */
@FunctionalInterface
public interface ByteCountListener {

  void updateBytesProcessed(long processed, long total);
}
