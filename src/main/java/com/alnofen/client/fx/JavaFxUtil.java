/*
 * Static helpers used across the UI: thread checks and dispatch, thin listener and binding
 * wrappers, node layout shortcuts, colour to hex text, and fixes for sliders and settings windows.
 * None keeps state; each acts only on the objects passed in.
 */
package com.alnofen.client.fx;

import ch.micheljung.fxwindow.FxStage;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import java.util.Locale;

/** Small helpers for the JavaFX thread, listeners and nodes. */
public final class JavaFxUtil {

  private JavaFxUtil() {
  }

  /** Runs the task on the JavaFX thread: at once when called there, else later. */
  public static void runLater(Runnable runnable) {
    // On the FX thread the task runs before this method returns, so callers cannot count on it
    // running after their remaining code.
    if (Platform.isFxApplicationThread()) {
      runnable.run();
    } else {
      Platform.runLater(runnable);
    }
  }

  public static void assertApplicationThread() {
    if (!Platform.isFxApplicationThread()) {
      // The message names the running thread to help find the caller that broke the rule.
      throw new IllegalStateException("Must run in the JavaFX application thread but ran in " + Thread.currentThread().getName());
    }
  }

  public static void assertBackgroundThread() {
    if (Platform.isFxApplicationThread()) {
      throw new IllegalStateException("Must not run in the JavaFX application thread");
    }
  }

  /**
   * These addListener and removeListener wrappers only forward; removing works only with the same
   * listener instance that was added.
   */
  public static <T> void addListener(ObservableValue<T> observable, ChangeListener<? super T> listener) {
    observable.addListener(listener);
  }

  public static void addListener(Observable observable, InvalidationListener listener) {
    observable.addListener(listener);
  }

  public static <T> void addListener(ObservableList<T> list, ListChangeListener<? super T> listener) {
    list.addListener(listener);
  }

  public static <K, V> void addListener(ObservableMap<K, V> map, MapChangeListener<? super K, ? super V> listener) {
    map.addListener(listener);
  }

  /** Adds the listener and calls it once with the current value. */
  public static <T> void addAndTriggerListener(ObservableValue<T> observable, ChangeListener<? super T> listener) {
    observable.addListener(listener);
    // The first call gets null as the old value, so the listener must accept null there.
    listener.changed(observable, null, observable.getValue());
  }

  /** Adds the listener and calls it once. */
  public static void addAndTriggerListener(Observable observable, InvalidationListener listener) {
    observable.addListener(listener);
    listener.invalidated(observable);
  }

  public static <T> void removeListener(ObservableValue<T> observable, ChangeListener<? super T> listener) {
    observable.removeListener(listener);
  }

  public static void removeListener(Observable observable, InvalidationListener listener) {
    observable.removeListener(listener);
  }

  public static <T> void removeListener(ObservableList<T> list, ListChangeListener<? super T> listener) {
    list.removeListener(listener);
  }

  public static <K, V> void removeListener(ObservableMap<K, V> map, MapChangeListener<? super K, ? super V> listener) {
    map.removeListener(listener);
  }

  public static <T> void bind(Property<T> property, ObservableValue<? extends T> observable) {
    property.bind(observable);
  }

  /** A node that is not visible takes no space either. */
  public static void bindManagedToVisible(Node... nodes) {
    for (Node node : nodes) {
      // managed is bound, so calling setManaged on these nodes afterwards throws.
      node.managedProperty().bind(node.visibleProperty());
    }
  }

  /**
   * A null value removes all four anchors; a number sets the same distance on every side.
   */
  public static void setAnchors(Node node, Double value) {
    AnchorPane.setTopAnchor(node, value);
    AnchorPane.setRightAnchor(node, value);
    AnchorPane.setBottomAnchor(node, value);
    AnchorPane.setLeftAnchor(node, value);
  }

  /** "#RRGGBB" of the colour, opacity left out. */
  public static String toRgbCode(Color color) {
    // Each channel from 0..1 becomes 0..255 with rounding: red 1.0, green 0.5, blue 0.0 give
    // #FF8000, as 0.5 * 255 = 127.5 rounds to 128, hex 80.
    return String.format(Locale.ROOT, "#%02X%02X%02X", channel(color.getRed()), channel(color.getGreen()), channel(color.getBlue()));
  }

  /** "#RRGGBBAA" of the colour, as colours are kept in the preferences. */
  public static String toPreferenceHex(Color color) {
    // Opacity is appended the same way, so that colour fully opaque gives #FF8000FF.
    return toRgbCode(color) + String.format(Locale.ROOT, "%02X", channel(color.getOpacity()));
  }

  private static int channel(double value) {
    return (int) Math.round(value * 255);
  }

  /**
   * A slider's thumb drag can start before the skin has its track laid out; a press on the slider
   * before that then fails. Requesting a layout once the skin is there avoids it.
   */
  public static void fixSliderDragStartNpe(Slider slider) {
    // Only a later skin change triggers this, so the call must come before the slider gets its
    // skin.
    slider.skinProperty().addListener((observable, oldSkin, newSkin) -> {
      if (newSkin != null) {
        slider.requestLayout();
      }
    });
  }

  /** A settings-like window: fixed to the size of its content, never maximised. */
  public static void applyFixedSizeNonMaximizableSettingsWindow(FxStage fxStage, Stage stage) {
    stage.setResizable(false);
    // Any switch to maximised is undone at once by setting it back.
    stage.maximizedProperty().addListener((observable, oldValue, maximized) -> {
      if (maximized) {
        stage.setMaximized(false);
      }
    });
    // setOnShown replaces any earlier shown handler on this stage; sizing after showing fits the
    // window to the laid-out scene.
    stage.setOnShown(event -> stage.sizeToScene());
  }
}
