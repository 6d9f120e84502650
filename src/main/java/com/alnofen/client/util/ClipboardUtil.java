/*
 * Puts plain text on the system clipboard; setContent replaces everything on the clipboard, so the
 * text becomes its only content.
 */
package com.alnofen.client.util;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/** The system clipboard. */
public final class ClipboardUtil {

  private ClipboardUtil() {
  }

  /** Puts the text on the clipboard; must run on the JavaFX thread. */
  public static void copyToClipboard(String text) {
    // The JavaFX clipboard must be used on the JavaFX application thread, so callers elsewhere
    // need Platform.runLater.
    ClipboardContent content = new ClipboardContent();
    content.putString(text);
    Clipboard.getSystemClipboard().setContent(content);
  }
}
