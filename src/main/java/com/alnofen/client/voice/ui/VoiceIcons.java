/*
 * Builds SVG icons from fixed paths on a 24-unit grid. For the off state it adds a cross, a red
 * fill and a matching style class.
 */
package com.alnofen.client.voice.ui;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * Small vector icons of the voice controls; a crossed icon shows the muted state.
 */
public final class VoiceIcons {

  private static final String MIC = "M12 2a3 3 0 0 1 3 3v6a3 3 0 0 1-6 0V5a3 3 0 0 1 3-3zm-7 9h2a5 5 0 0 0 10 0h2a7 7 0 0 1-6 6.9V21h-2v-3.1A7 7 0 0 1 5 11z";
  private static final String HEADSET = "M12 3a9 9 0 0 0-9 9v7a2 2 0 0 0 2 2h3v-8H5v-1a7 7 0 0 1 14 0v1h-3v8h3a2 2 0 0 0 2-2v-7a9 9 0 0 0-9-9z";
  private static final String SPEAKER = "M3 9v6h4l5 5V4L7 9H3zm13.5 3A4.5 4.5 0 0 0 14 8v8a4.5 4.5 0 0 0 2.5-4z";
  private static final String CROSS = "M3 4.3L4.3 3 21 19.7 19.7 21z";

  private VoiceIcons() {
  }

  public static Node mic(boolean muted, double size) {
    return icon(MIC, muted, size);
  }

  public static Node headset(boolean deafened, double size) {
    return icon(HEADSET, deafened, size);
  }

  public static Node speaker(boolean muted, double size) {
    return icon(SPEAKER, muted, size);
  }

  private static Node icon(String path, boolean crossed, double size) {
    SVGPath svg = new SVGPath();
    // The cross is appended as a further subpath of the same path, so it takes the same fill.
    svg.setContent(crossed ? path + " " + CROSS : path);
    svg.setFill(crossed ? Color.web("#e05555") : Color.web("#dddddd"));
    svg.getStyleClass().add(crossed ? "voice-icon-off" : "voice-icon");
    // A size of 16 gives a scale of about 0.667. Scaling acts on the path node alone, and the
    // Group makes the parent lay out the scaled bounds.
    double scale = size / 24.0;
    svg.setScaleX(scale);
    svg.setScaleY(scale);
    return new javafx.scene.Group(svg);
  }
}
