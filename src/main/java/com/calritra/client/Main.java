package com.calritra.client;

/**
 * Delegates to the Gap client entry point.
 */
public final class Main {

  private Main() {
  }

  public static void main(String[] args) {
    // Arguments pass through unchanged; all startup behaviour lives in the Gap entry point.
    com.alnofen.client.Main.main(args);
  }
}
