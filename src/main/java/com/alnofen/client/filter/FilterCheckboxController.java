/*
 * Turns a check box into a filter: ticking or unticking it rebuilds the predicate with the current
 * state. The filter function gets that state on every test, also while unticked, so it must itself
 * let items pass when the state is false; the panel counts an unticked box as inactive.
 */
package com.alnofen.client.filter;

import java.util.function.BiPredicate;

import javafx.scene.control.CheckBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A filter that applies while its box is ticked. */
@Component
@Scope("prototype")
public class FilterCheckboxController<T> extends AbstractFilterNodeController<T, CheckBox> {

  public CheckBox root;

  private BiPredicate<Boolean, T> filter = (selected, item) -> true;

  @Override
  public void initialize() {
    root.selectedProperty().addListener(observable -> updatePredicate());
  }

  public void setText(String text) {
    root.setText(text);
  }

  public void setFilter(BiPredicate<Boolean, T> filter) {
    this.filter = filter;
    updatePredicate();
  }

  @Override
  protected void updatePredicate() {
    boolean selected = root.isSelected();
    setPredicate(item -> filter.test(selected, item));
  }

  @Override
  public boolean hasDefaultValue() {
    return !root.isSelected();
  }

  @Override
  public void resetFilter() {
    root.setSelected(false);
  }

  @Override
  public CheckBox getRoot() {
    return root;
  }
}
