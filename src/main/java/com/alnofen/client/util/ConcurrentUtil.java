/*
 * Unwraps exceptions that futures wrap around a task's failure.
 */
package com.alnofen.client.util;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Helpers for futures. */
public final class ConcurrentUtil {

  private ConcurrentUtil() {
  }

  /** The cause that a future's wrapper exception carries, or the throwable itself. */
  public static Throwable unwrapIfCompletionException(Throwable throwable) {
    Throwable current = throwable;
    // Nested wrappers are unwrapped in turn: a CompletionException around an ExecutionException
    // around an IOException gives the IOException. A wrapper with no cause is returned itself, and
    // null gives null.
    while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }
}
