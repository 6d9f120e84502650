/*
 * Shows content in the middle of a dimmed layer that is added to a given StackPane. show adds the
 * dialog to the container; with CENTER it runs a CenterTransition and fires the opened handler
 * when the animation finishes, while NONE fires the handler at once. close removes the dialog and
 * fires the closed handler. A press on the dimmed area calls close while overlayClose is true. The
 * handlers are plain fields set through setters, so DIALOG_OPENED and DIALOG_CLOSED events reach
 * only those handlers and are not dispatched through the scene graph.
 */
package com.alnofen.client.ui.dialog;

import com.alnofen.client.ui.alert.animation.CenterTransition;
import javafx.animation.Animation;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A dialog inside a window: it covers its container with a dimmed overlay and shows its content in
 * the centre. Clicking the overlay closes it unless {@link #setOverlayClose(boolean)} turns that off.
 */
public class Dialog extends StackPane {

  public static final EventType<Event> DIALOG_OPENED = new EventType<>(Event.ANY, "DIALOG_OPENED");
  public static final EventType<Event> DIALOG_CLOSED = new EventType<>(Event.ANY, "DIALOG_CLOSED");

  /** How the dialog appears. */
  public enum DialogTransition { CENTER, NONE }

  /**
   * The pane the dialog adds itself to and removes itself from. It must be a StackPane so the
   * overlay can cover it fully.
   */
  private final StackPane container;
  private final StackPane contentHolder = new StackPane();
  private final DialogTransition transition;
  private boolean overlayClose = true;
  private EventHandler<Event> onDialogOpened;
  private EventHandler<Event> onDialogClosed;

  public Dialog(StackPane container, Region content, DialogTransition transition) {
    this.container = container;
    this.transition = transition;
    getStyleClass().addAll("dialog", "dialog-overlay");
    setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
    contentHolder.getStyleClass().add("dialog-content");
    // Capping the holder at its preferred size stops the surrounding StackPane from stretching it
    // over the whole overlay. The dimmed area around the content therefore stays clickable.
    contentHolder.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    contentHolder.getChildren().setAll(content);
    // Clicks on the content must not reach the overlay.
    contentHolder.addEventHandler(MouseEvent.MOUSE_PRESSED, Event::consume);
    setAlignment(Pos.CENTER);
    getChildren().setAll(contentHolder);
    // Presses on the content are consumed in the holder, so only presses on the dimmed area reach
    // this handler.
    addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
      if (overlayClose) {
        close();
      }
    });
  }

  public Dialog(StackPane container, Region content) {
    this(container, content, DialogTransition.CENTER);
  }

  public void show() {
    // Calling show twice never adds a second copy, but the transition and the opened handler run
    // again.
    if (!container.getChildren().contains(this)) {
      container.getChildren().add(this);
    }
    if (transition == DialogTransition.CENTER) {
      // The opened handler waits for the animation, so anything it does happens only once the
      // content has fully grown.
      Animation animation = new CenterTransition(contentHolder, this);
      animation.setOnFinished(event -> fireOpened());
      animation.play();
    } else {
      fireOpened();
    }
  }

  public void close() {
    // remove returns false when the dialog is not in the container. A second close, or a close
    // before show, therefore returns early and fires no closed handler.
    if (!container.getChildren().remove(this)) {
      return;
    }
    Event event = new Event(this, this, DIALOG_CLOSED);
    if (onDialogClosed != null) {
      onDialogClosed.handle(event);
    }
  }

  private void fireOpened() {
    if (onDialogOpened != null) {
      onDialogOpened.handle(new Event(this, this, DIALOG_OPENED));
    }
  }

  public boolean isOverlayClose() {
    return overlayClose;
  }

  public void setOverlayClose(boolean overlayClose) {
    this.overlayClose = overlayClose;
  }

  public void setOnDialogOpened(EventHandler<Event> handler) {
    this.onDialogOpened = handler;
  }

  public void setOnDialogClosed(EventHandler<Event> handler) {
    this.onDialogClosed = handler;
  }
}
