/*
 * Checks ClientInstanceLock.tryAcquire on a fresh temporary profile directory. The first call
 * yields a lock, and a second call made while that lock is held yields an empty Optional. After
 * close, a new acquire succeeds again and is released by the try-with-resources block.
 */
package com.alnofen.client.startup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One client per profile: a second start finds the profile locked until the first lets go. */
class ClientInstanceLockTest {

  @Test
  void secondStartIsRefusedWhileTheFirstHoldsTheProfile(@TempDir Path profile) throws Exception {
    Optional<ClientInstanceLock> first = ClientInstanceLock.tryAcquire(profile);
    assertTrue(first.isPresent());
    assertFalse(ClientInstanceLock.tryAcquire(profile).isPresent());

    first.get().close();
    try (ClientInstanceLock again = ClientInstanceLock.tryAcquire(profile).orElseThrow()) {
      assertTrue(again != null);
    }
  }
}
