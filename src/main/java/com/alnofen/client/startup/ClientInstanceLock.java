/*
 * Keeps two clients from using the same profile folder at once by taking an exclusive file lock.
 * tryAcquire creates the folder and the lock file if needed, and returns a holder only when the
 * lock was taken. The holder keeps the channel open for as long as the lock must last, and close
 * releases the lock and closes the channel.
 */
package com.alnofen.client.startup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/** One client per profile: an exclusive lock on a file in the profile folder, held while the client runs. */
public final class ClientInstanceLock implements AutoCloseable {

  static final String LOCK_FILE = ".client.lock";

  private final FileChannel channel;
  private final FileLock lock;

  private ClientInstanceLock(FileChannel channel, FileLock lock) {
    this.channel = channel;
    this.lock = lock;
  }

  /** Takes the lock of the profile folder; empty when another client (or this process) holds it. */
  public static Optional<ClientInstanceLock> tryAcquire(Path profileDirectory) throws IOException {
    Files.createDirectories(profileDirectory);
    // CREATE makes the lock file on first use; nothing is ever written to it.
    FileChannel channel = FileChannel.open(profileDirectory.resolve(LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    try {
      FileLock lock = channel.tryLock();
      // tryLock gives null when another process holds the lock; the channel is closed so no file
      // handle stays open.
      if (lock == null) {
        channel.close();
        return Optional.empty();
      }
      return Optional.of(new ClientInstanceLock(channel, lock));
    } catch (OverlappingFileLockException e) {
      channel.close();
      return Optional.empty();
    } catch (IOException e) {
      // On any other I/O failure the channel is closed before the error is passed on.
      channel.close();
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      lock.release();
    } finally {
      // The channel is closed even when releasing the lock throws.
      channel.close();
    }
  }
}
