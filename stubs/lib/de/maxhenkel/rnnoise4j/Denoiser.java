package de.maxhenkel.rnnoise4j;

/**
 * Stand-in for the rnnoise4j noise suppressor, which no package registry here serves. It is a plain
 * pass-through: denoise returns a copy of the frame unchanged, so the capture path runs as without
 * noise suppression.
 */
public class Denoiser implements AutoCloseable {

  public short[] denoise(short[] frame) {
    return frame.clone();
  }

  @Override
  public void close() {
  }
}
