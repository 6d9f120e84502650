/*
 * Keeps the primary stage in a static field so that any code can reach it without injection.
 * setStage must run before getStage, because getStage throws IllegalStateException while no stage
 * is set.
 */
package com.alnofen.client.ui;

import javafx.stage.Stage;

/** Holds the application's primary stage, set once at start. */
public final class StageHolder {

  private static Stage stage;

  private StageHolder() {
  }

  public static Stage getStage() {
    if (stage == null) {
      throw new IllegalStateException("Stage has not been set");
    }
    return stage;
  }

  public static void setStage(Stage stage) {
    StageHolder.stage = stage;
  }
}
