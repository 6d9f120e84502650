/*
 * Throws IllegalStateException with the caller's message when a required object is null.
 */
package com.alnofen.client.util;

/** Checks of a caller's preconditions. */
public final class Assert {

  private Assert() {
  }

  /** Fails with IllegalStateException and the message when the object is null. */
  public static void checkNullIllegalState(Object object, String message) {
    if (object == null) {
      throw new IllegalStateException(message);
    }
  }
}
