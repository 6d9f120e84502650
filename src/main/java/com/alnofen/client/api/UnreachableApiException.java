package com.alnofen.client.api;

import java.io.IOException;

/** Signals that the Gap API cannot be reached. */
public class UnreachableApiException extends IOException {
  /**
   * Keeps the cause so the underlying network failure stays visible.
   */
  public UnreachableApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
