/*
 * Controls one list entry: a label plus a remove button whose action the owner supplies through
 * setOnRemove. Prototype scope gives each cell its own instance, so each entry keeps its own
 * callback.
 */
package com.alnofen.client.preferences.ui;

import com.alnofen.client.fx.Controller;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A list entry showing a text and a button that removes the entry. */
@Component
@Scope("prototype")
public class RemovableListCellController implements Controller<HBox> {

  public HBox removableCellRoot;
  public Label label;

  private Runnable onRemove;

  /** What the remove button does. */
  public void setOnRemove(Runnable onRemove) {
    this.onRemove = onRemove;
  }

  /**
   * Does nothing while no callback has been set.
   */
  public void onRemoveButtonClicked() {
    if (onRemove != null) {
      onRemove.run();
    }
  }

  @Override
  public HBox getRoot() {
    return removableCellRoot;
  }
}
