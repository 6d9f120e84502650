/*
 * Gives views fixed entry points for navigation: the final display and hide methods only forward
 * to onDisplay and onHide, which subclasses override and which do nothing by default.
 */
package com.alnofen.client.fx;

import com.alnofen.client.main.event.NavigateEvent;

import javafx.scene.Node;

/**
 * Controller of a view that the main window shows in its content pane. The main window calls
 * {@link #display(NavigateEvent)} when it navigates to the view and {@link #hide()} when it leaves.
 */
public abstract class AbstractViewController<ROOT extends Node> implements Controller<ROOT> {

  public final void display(NavigateEvent navigateEvent) {
    onDisplay(navigateEvent);
  }

  public final void hide() {
    onHide();
  }

  /** Called each time the view is shown, with the event that navigated to it. */
  protected void onDisplay(NavigateEvent navigateEvent) {
  }

  /** Called each time the view is left. */
  public void onHide() {
  }
}
